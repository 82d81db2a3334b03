package com.talvavan.raltenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap and pans with a drag. A single tap is a
 * click. The default scale fits the whole image inside the view, or shows it at its own size.
 */
public class ZoomableImageView extends ImageView
{
	public static final int DEFAULT_SCALE_FIT_INSIDE = 0;
	public static final int DEFAULT_SCALE_ORIGINAL = 1;

	// Zoom goes from the default scale up to this many times it.
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private int defaultScale = DEFAULT_SCALE_FIT_INSIDE;
	private float baseScale = 1f;

	public ZoomableImageView(Context context)
	{
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				return performClick();
			}

			// Zooms in twice at the tap, or back to the default scale when already zoomed.
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (currentScale() > baseScale * 1.01f)
					resetMatrix();
				else
					zoomBy(2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				matrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	/**
	 * DEFAULT_SCALE_FIT_INSIDE or DEFAULT_SCALE_ORIGINAL; the image goes back to it.
	 */
	public void setDefaultScale(int defaultScale)
	{
		this.defaultScale = defaultScale;
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	// Centres the image at the default scale. Nothing happens before there is an image and a size.
	private void resetMatrix()
	{
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0)
			return;

		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		baseScale = defaultScale == DEFAULT_SCALE_ORIGINAL ? 1f : Math.min((float) getWidth() / dw, (float) getHeight() / dh);

		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((getWidth() - dw * baseScale) / 2f, (getHeight() - dh * baseScale) / 2f);
		setImageMatrix(matrix);
	}

	private float currentScale()
	{
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY)
	{
		float scale = currentScale();
		float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		keepInView();
	}

	// An image smaller than the view is centred on that axis. A larger one leaves no gap at its
	// edges.
	private void keepInView()
	{
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float offset(float start, float end, int size)
	{
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
