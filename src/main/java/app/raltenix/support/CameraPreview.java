/*
 * SurfaceView that shows a camera's live preview and starts autofocus when touched. As a
 * SurfaceHolder callback it attaches the camera when the surface appears. When the surface changes
 * size it picks a supported preview size and restarts the preview, and it stops the preview when
 * the surface goes away. The host context must be a CameraCaptureActivity, which supplies the
 * screen rotation and the size-matching routine. Multi-touch events go to a scale detector whose
 * callbacks only accept the gesture. After release(), surfaceCreated and surfaceDestroyed no
 * longer touch the camera.
 */
package app.raltenix.support;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talvavan.raltenix.CameraCaptureActivity;

import java.io.IOException;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, ScaleGestureDetector.OnScaleGestureListener {
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private int[] pixels = null;
    private Bitmap bitmap = null;
    /**
     * Only when this is true does surfaceChanged allocate the pixel array and bitmap for the
     * chosen preview size.
     */
    private boolean captureEnabled = false;
    private CameraCaptureActivity activity;
    private SurfaceHolder holder;

    ScaleGestureDetector scaleDetector = null;


    /**
     * The context is cast, so passing any Context other than a CameraCaptureActivity throws
     * ClassCastException.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.activity = (CameraCaptureActivity) context;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        scaleDetector = new ScaleGestureDetector(context, this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Delegates to the activity's matcher, passing every preview size the camera reports as
     * supported.
     */
    private Camera.Size getPreviewSize(int desiredWidth, int desiredHeight, Camera.Parameters parameters) {
        return CameraCaptureActivity.findPreviewSize(parameters.getSupportedPreviewSizes(), desiredWidth, desiredHeight);
    }

    /**
     * Drops only this view's reference; the camera is neither stopped nor released here.
     */
    public void release() {
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.d("CameraView", "Error setting camera preview: " + e.getMessage());
        } catch (Throwable e) {
            Log.d("CameraView", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Stopping and restarting sit in separate try blocks, so a failed stop, for example when no
     * preview was running, does not prevent the restart.
     */
    public void startPreview() {
        if (this.holder.getSurface() == null)
            return;
        // stop preview before making changes
        try {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (Exception e) {
            Log.d("CameraView", "Error closing camera preview: " + e.getMessage());
        }
        // rotate to match the screen orientation and start preview with new settings
        try {
            // Only the two landscape orientations set an angle, and any other rotation keeps the
            // current display orientation; rotateImage swaps 0 and 180, so landscape with
            // rotateImage true gives 180.
            int rotation = activity.getScreenRotation();
            if (rotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                camera.setDisplayOrientation(CameraCaptureActivity.rotateImage ? 0 : 180);
            }
            if (rotation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                camera.setDisplayOrientation(CameraCaptureActivity.rotateImage ? 180 : 0);
            }
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("CameraView", "Error starting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (camera != null)
                camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null)
            return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = getPreviewSize(w, h, parameters);
            // The chosen size is applied with the preview stopped, as a camera may refuse a new
            // size while it previews; startPreview below starts it again.
            parameters.setPreviewSize(size.width, size.height);
            camera.stopPreview();
            camera.setParameters(parameters);
            previewWidth = size.width;
            previewHeight = size.height;
            if (captureEnabled) {
                // Sized to the preview: a 640x480 preview needs 307,200 ints, and the ARGB_8888
                // bitmap takes four bytes for each of those pixels.
                pixels = new int[previewWidth * previewHeight];
                bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            }
            startPreview();
        } catch (Exception e) {
            Log.d("CameraView", "Error starting camera preview: " + e.getMessage());
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With two or more pointers the event goes only to the scale detector, so a pinch never
        // starts autofocus.
        if (event.getPointerCount() > 1) {
            return scaleDetector.onTouchEvent(event);
        }
        // Autofocus starts on the first finger down and its callback logs only failures; returning
        // true keeps the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (!success)
                            Log.i("CameraCapture", "Autofocus success=" + success);
                    }
                });
            } catch (Exception e) {
                Log.d("CameraCaptureActivity", "Error focusing picture: " + e.getMessage());
            }
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning true accepts each scale step, but no zoom is applied to the camera.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

}
