/*
 * Subclasses ViewPager with one flag that is checked at the start of both touch hooks; while the
 * flag is false, neither hook reaches the ViewPager logic.
 */
package com.mirevex.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off. setCurrentItem still pages, and touches then reach
 * the page views.
 */
public class AdvancedViewPager extends ViewPager {
    private boolean scrollEnabled = true;

    public AdvancedViewPager(Context context) {
        super(context);
    }

    public AdvancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the child views instead of taking it for a swipe.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the flag is false, super never sees the event, so no drag is tracked.
        return scrollEnabled && super.onTouchEvent(event);
    }
}
