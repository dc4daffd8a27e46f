/*
 * Adds a sliding side menu to BaseFragmentActivity by passing create, post-create, save-state,
 * key-up and view lookup through to a SlidingActivityHelper. Every setContentView overload ends in
 * the two-argument one, which registers the content with the helper as the view above the menu.
 * The helper is created in onCreate after super.onCreate, and every other method here dereferences
 * it.
 */
package com.kakao.album.ui.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivityHelper;

public class BaseSlidingFragmentActivity extends BaseFragmentActivity {
    /**
     * Null until onCreate has called super.onCreate and created it; it is never replaced after
     * that.
     */
    private SlidingActivityHelper slidingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slidingHelper = new SlidingActivityHelper(this);
        slidingHelper.onCreate();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper's post-create step runs after the framework's and after the content view has
        // been registered through setContentView.
        slidingHelper.onPostCreate(savedInstanceState);
    }

    /**
     * setContentView
     *
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent and sent through the View overload, so layout-ID content is
        // registered with the helper too.
        this.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    /**
     * setContentView
     *
     * @see android.app.Activity#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view) {
        // A bare view is given match-parent size in both directions before registration.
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
        // Each content view has to be registered here, or the helper would not know which view
        // sits above the menu.
        slidingHelper.registerAboveContentView(view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        slidingHelper.onSaveInstanceState(outState);
    }

    /**
     * findViewById
     *
     * @see android.app.Activity#findViewById(int)
     */
    @Override
    public View findViewById(int id) {
        // Looks in the activity's own hierarchy first and asks the helper only when nothing is
        // found, so views in the menu can be found by id.
        View v = super.findViewById(id);
        if (v != null)
            return v;
        return slidingHelper.findViewById(id);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The helper sees key-up first; when it handles the key, the activity's default handling
        // is skipped.
        boolean handled = slidingHelper.onKeyUp(keyCode);
        if (handled) return handled;
        return super.onKeyUp(keyCode, event);
    }

    public final SlidingMenu getSlidingMenu() {
        return slidingHelper.getSlidingMenu();
    }
    /**
     * Set the behind view content to an explicit view.
     *
     * @param view The desired content to display.
     */
    public void setBehindContentView(View view) {
        // Sets what is shown behind the content; the helper must exist, so call this only after
        // onCreate.
        slidingHelper.setBehindContentView(view);
    }
}
