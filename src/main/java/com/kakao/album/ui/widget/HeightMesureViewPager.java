/*
 * Measures each page with no height limit, takes the tallest, caps it by an AT_MOST limit and
 * hands the result to ViewPager as an exact height; an exact height from the parent passes through
 * untouched.
 */
package com.kakao.album.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that can wrap its content: with a height that is not exact it takes the height of its
 * tallest page.
 */
public class HeightMesureViewPager extends ViewPager {

    public HeightMesureViewPager(Context context) {
        super(context);
    }

    public HeightMesureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // An UNSPECIFIED height lets each page report its full natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // With an AT_MOST limit of 300 and pages of 200 and 450, height becomes min(450,
                // 300) = 300.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // ViewPager then lays out at this exact height; with no pages yet it is 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
