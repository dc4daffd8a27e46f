package com.kakao.album.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be turned off, for example while the shown photo is zoomed in, so
 * that drags reach the page instead.
 */
public class DeactivableViewPager extends ViewPager {

    private boolean active = true;

    public DeactivableViewPager(Context context) {
        super(context);
    }

    public DeactivableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return active && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return active && super.onTouchEvent(ev);
    }
}
