/*
 * Maps vertical swipes on the fragment container to layout changes, up to the alternate layout and
 * down to the default, and consumes horizontal swipes without action.
 */
package com.talvavan.raltenix;

import android.content.Context;

class FragmentSwipeListener
		extends AlertListFragment.SwipeTouchListener
{
	final AlertListFragment listFragment;
	
	FragmentSwipeListener(AlertListFragment holder, Context ctx)
	{
		holder.super(ctx);
		listFragment= holder;
	}
	
    public boolean onSwipeRight() {
        
    	// do nothing
    	return true;
    }

    public boolean onSwipeLeft() {
        
        // do nothing
    	return true;
    }

    public boolean onSwipeUp() {
        
    	listFragment.showAlternateLayout();
    	return false;
    }

	public boolean onSwipeDown() {

    	listFragment.showDefaultLayout();
    	return false;
    }
}
