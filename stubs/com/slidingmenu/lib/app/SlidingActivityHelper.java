/*
 * Stand-in for SlidingActivityHelper of the SlidingMenu library (com.slidingmenu.lib.app), which
 * no package registry serves. Written from its one caller, BaseSlidingFragmentActivity:
 * onPostCreate puts the content view into the SlidingMenu, registerAboveContentView registers the
 * content view, setBehindContentView sets the menu view, and on key-up Back closes an open menu.
 */
package com.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

	private static final String KEY_MENU_SHOWING = "SlidingActivityHelper.menuShowing";

	private final Activity activity;
	private SlidingMenu slidingMenu;
	private View viewAbove;
	private boolean attached;

	public SlidingActivityHelper(Activity activity) {
		this.activity = activity;
	}

	/** On create: makes the SlidingMenu. */
	public void onCreate() {
		slidingMenu = new SlidingMenu(activity);
	}

	/** On post-create: the content view moves into the SlidingMenu, which takes its place. */
	public void onPostCreate(Bundle savedInstanceState) {
		attached = true;
		attach();
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_SHOWING)) {
			slidingMenu.showMenu(false);
		}
	}

	/** Registers the view just set as the activity's content. */
	public void registerAboveContentView(View view) {
		viewAbove = view;
		if (attached) {
			attach();
		}
	}

	private void attach() {
		if (viewAbove == null || viewAbove.getParent() == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) viewAbove.getParent();
		if (parent.getParent() == slidingMenu) {
			return;
		}
		int index = parent.indexOfChild(viewAbove);
		ViewGroup.LayoutParams params = viewAbove.getLayoutParams();
		parent.removeView(viewAbove);
		if (slidingMenu.getParent() != null) {
			((ViewGroup) slidingMenu.getParent()).removeView(slidingMenu);
		}
		slidingMenu.setContent(viewAbove);
		parent.addView(slidingMenu, index, params);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_MENU_SHOWING, slidingMenu.isMenuShowing());
	}

	/** Finds a view of the SlidingMenu, the menu view included. */
	public View findViewById(int id) {
		return slidingMenu == null ? null : slidingMenu.findViewById(id);
	}

	/** On key-up: Back closes an open menu and is consumed. */
	public boolean onKeyUp(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
			return true;
		}
		return false;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Sets the menu view. */
	public void setBehindContentView(View view) {
		slidingMenu.setMenu(view);
	}
}
