/*
 * A ViewPager that ignores all touch input, so the user cannot drag between pages.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Pages change only through setCurrentItem, never by swiping
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets child views inside a page still receive their own touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are left unhandled and go back up to the parent.
        return false;
    }
}
