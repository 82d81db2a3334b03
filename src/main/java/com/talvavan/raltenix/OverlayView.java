package com.talvavan.raltenix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.SurfaceView;

public class OverlayView extends SurfaceView {

    private Paint textPaint = new Paint();
    private Paint boxPaint = new Paint();
    private Bitmap background = null;
    private PixelPoint center = new PixelPoint(0, 0);
    private PixelSize size = new PixelSize(0, 0);
    private SizeRatio sizeRatio = new SizeRatio();
    private PixelSize canvasSize = null;

    public CenterRatio centerRatio = new CenterRatio();

    public PixelPoint getCenter() {
        return center;
    }

    public PixelSize getSize() {
        return size;
    }

    // class SizeRatio
    public class SizeRatio {

        // generic size handling
        float widthRatio = 0.375f;        // as fraction
        float heightRatio = 0.25f;        // as fraction
    }

    // class PixelSize
    public class PixelSize {

        // generic size handling
        int width;
        int height;

        // PixelSize
        PixelSize(int w, int h) {

            // store
            width = w;
            height = h;
        }
    }

    // class CenterRatio
    public class CenterRatio {

        // generic size handling
        float xRatio = 0.5f;        // as fraction
        float yRatio = 0.5f;        // as fraction
    }

    // class PixelPoint
    public class PixelPoint {

        // generic size handling
        int x;
        int y;

        // PixelPoint
        PixelPoint(int x, int y) {

            // store
            this.x = x;
            this.y = y;
        }


    }

    // constructor
    public OverlayView(Context context) {

        // let derived
        super(context);

        // set text properties
        textPaint.setARGB(255, 200, 0, 0);
        textPaint.setTextSize(60);

        // set box properties
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.rgb(0, 255, 0));
        boxPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics()));

        // force this to redraw
        setWillNotDraw(false);

        // make it unfocusable and unclickable
        setFocusable(false);
        setClickable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // if there is any background...
        if (background != null) {

            // draw it
            canvas.drawBitmap(background, 0, 0, null);
        }

        // if invalid canvas size, or the view has been resized since
        if (canvasSize == null || canvasSize.width != canvas.getWidth() || canvasSize.height != canvas.getHeight()) {

            // init size
            canvasSize = new PixelSize(canvas.getWidth(), canvas.getHeight());
        }

        // set center
        center.x = (int) (canvasSize.width * centerRatio.xRatio);
        center.y = (int) (canvasSize.height * centerRatio.yRatio);

        // set real size
        size.width = (int) (canvasSize.width * sizeRatio.widthRatio);
        size.height = (int) (canvasSize.height * sizeRatio.heightRatio);

        // drw the box
        canvas.drawRect((float) (center.x - size.width / 2.0), (float) (center.y - size.height / 2.0), (float) (center.x + size.width / 2.0), (float) (center.y + size.height / 2.0), boxPaint);
    }

    public void setCenter(PixelPoint center) {

        // set center
        this.center = center;

        // force redraw
        invalidate();
    }

    public void setDrawBitmap(Bitmap bitmap) {

        // copy out this one
        background = Bitmap.createBitmap(bitmap);

        // force view redraw
        invalidate();
    }

    public void setSize(PixelSize size) {

        // set size
        this.size = size;

        // redraw
        invalidate();
    }
}
