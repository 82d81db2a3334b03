/*
 * A FrameLayout that logs touch events at verbose level without acting on them. It never
 * intercepts its children's events, and it consumes every event that reaches it, so the rest of
 * each gesture keeps coming to it.
 */
package com.talvavan.raltenix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeViewGroup extends FrameLayout {
    private final String logTag = this.getClass().getSimpleName();

    public SwipeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.v(logTag, "onInterceptTouchEvent");

        // Returning false leaves child views to receive touches first.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ev = event.getAction();
        switch (ev) {
            case MotionEvent.ACTION_DOWN:
                Log.v(logTag, "MotionEvent.ACTION_DONE");
                break;
            case MotionEvent.ACTION_UP:
                Log.v(logTag, "MotionEvent.ACTION_UP");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.v(logTag, "MotionEvent.ACTION_MOVE");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.v(logTag, "MotionEvent.ACTION_CANCEL");
                break;
        }
        // Returning true for every action, including ACTION_DOWN, makes this view take the
        // gesture, so the later MOVE and UP events also reach it.
        return true;
    }
}
