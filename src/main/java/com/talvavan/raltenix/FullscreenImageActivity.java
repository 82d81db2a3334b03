/*
 * Shows the image whose path comes in the imageBitmapPath extra, and tapping the image toggles a
 * controls panel together with the system bars. One main-thread Handler stages the changes: hiding
 * the controls hides the bars 300 ms later, and showing the bars shows the controls 300 ms later.
 * Each step cancels the other's pending runnable, and controlsVisible records which state was last
 * requested. Shortly after creation, and 3 seconds after any touch on dummy_button, the controls
 * are hidden again.
 */
package com.talvavan.raltenix;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class FullscreenImageActivity extends Activity {

    private ZoomableImageView imageView;

    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View controlsView;
    private final Runnable hideSystemBarsRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed hiding of the system bars
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        }
    };

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = FullscreenImageActivity.this.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };

    private boolean controlsVisible;
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Cancels any pending hide first, so only the latest delay counts and each touch pushes the
     * hide back.
     */
    private void scheduleHide(int millis){
        // We set the handler to hide the menu items:
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, millis);
    }

    private void hideControls() {
        // Hide UI first
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        // Cancel a pending display of UI elements and schedule the hiding of the system bars
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideSystemBarsRunnable, UI_ANIMATION_DELAY);
    }

    private void showControls(){
        // Lets content draw behind the system bars, so the layout does not shift when they appear
        // or disappear.
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController insetsController = getWindow().getInsetsController();
        if (insetsController != null) {
            insetsController.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            // While hidden, a swipe brings the bars back briefly without changing this activity's
            // state.
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // The flag flips at once although the controls appear 300 ms later, so a quick second tap
        // hides them and cancels the pending show.
        controlsVisible = true;

        // Schedule a runnable to display UI elements after a delay
        handler.removeCallbacks(hideSystemBarsRunnable);
        handler.postDelayed(showControlsRunnable, UI_ANIMATION_DELAY);
    }

    private void toggleControls(){
        if (controlsVisible)
            hideControls();
        else
            showControls();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);

        Intent intent = getIntent();

        String bmpFile = intent.getStringExtra("imageBitmapPath");
        Bitmap bmp = BitmapFactory.decodeFile(bmpFile);

        // Starts true because the layout first shows the controls; onPostCreate hides them 100 ms
        // later.
        controlsVisible = true;
        controlsView = findViewById(R.id.fullscreen_image_controls);
        imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(bmp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        });
        // Touches on dummy_button keep the controls up by delaying the hide.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		scheduleHide(100);
	}

	@Override
    protected void onStart() {
        // Paired with the release in onStop.
        UserSession.acquire("FullScreenActivity/Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
    	UserSession.release("FullScreenActivity/Stop", getApplicationContext());
        super.onStop();
    }
    
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
    
            // Hide the controls again after a while:
			scheduleHide(3000);
            // performClick keeps click and accessibility handling, and returning false lets the
            // view process the touch as well.
            view.performClick();
            return false;
        }
    };

}
