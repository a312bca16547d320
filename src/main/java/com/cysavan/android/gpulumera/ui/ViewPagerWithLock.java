/*
 * A ViewPager with a lock flag. While the flag is set, both touch hooks return false without
 * consulting the pager, so it neither intercepts nor scrolls. lock and unlock can be called at any
 * time and take effect from the next event.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be locked, so gestures go to whatever lies over it.
 */
public class ViewPagerWithLock extends ViewPager {
    private boolean locked = false;

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves events with the children. Together with onTouchEvent,
        // unhandled gestures then pass on instead of turning pages.
        return !locked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }
}
