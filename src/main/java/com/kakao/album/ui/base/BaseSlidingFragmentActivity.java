package com.kakao.album.ui.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityHelper;

/**
 * Every setContentView overload ends in the three-argument one, so the helper is handed each
 * content view.
 */
public class BaseSlidingFragmentActivity extends BaseFragmentActivity {
    private SlidingActivityHelper slidingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created only after super.onCreate; content views must be set after this, or the
        // overloads below dereference null.
        slidingHelper = new SlidingActivityHelper(this);
        slidingHelper.a();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        slidingHelper.a(savedInstanceState);
    }

    /**
     * setContentView
     *
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent; the layout params come from the one-argument overload below.
        this.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * setContentView
     *
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view) {
        this.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }
    /**
     * setContentView
     *
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     *
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        // The view is attached to the activity first, then passed to the helper.
        slidingHelper.a(view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        slidingHelper.b(outState);
    }

    /**
     * findViewById
     *
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // The activity's own views take priority; the helper is asked only when super finds
        // nothing.
        if (v != null)
            return v;
        return slidingHelper.a(id);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean b = slidingHelper.b(keyCode);
        // When the helper reports true, the activity's own key-up handling is skipped.
        if (b) return b;
        return super.onKeyUp(keyCode, event);
    }

    public final SlidingMenu getSlidingMenu() {
        return slidingHelper.b();
    }
    /**
     * Set the behind view content to an explicit view.
     *
     * @param view The desired content to display.
     */
    public void setBehindContentView(View view) {
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        slidingHelper.b(view);
    }
}
