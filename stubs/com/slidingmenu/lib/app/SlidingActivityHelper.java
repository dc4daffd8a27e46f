/*
 * Stand-in for SlidingActivityHelper of the SlidingMenu library (com.slidingmenu.lib.app), which
 * no package registry serves. Written from its one caller, BaseSlidingFragmentActivity, whose
 * one-letter calls are kept: a() on create, a(Bundle) on post-create (puts the content view into
 * the SlidingMenu), a(View) registers the content view, b(View) sets the menu view, b(Bundle) on
 * save-instance-state, a(int) finds a view in the menu, b(int) on key-up (Back closes an open
 * menu), b() returns the SlidingMenu.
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
	public void a() {
		slidingMenu = new SlidingMenu(activity);
	}

	/** On post-create: the content view moves into the SlidingMenu, which takes its place. */
	public void a(Bundle savedInstanceState) {
		attached = true;
		attach();
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_SHOWING)) {
			slidingMenu.showMenu(false);
		}
	}

	/** Registers the view just set as the activity's content. */
	public void a(View view) {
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

	public void b(Bundle outState) {
		outState.putBoolean(KEY_MENU_SHOWING, slidingMenu.g());
	}

	/** Finds a view of the SlidingMenu, the menu view included. */
	public View a(int id) {
		return slidingMenu == null ? null : slidingMenu.findViewById(id);
	}

	/** On key-up: Back closes an open menu and is consumed. */
	public boolean b(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.g()) {
			slidingMenu.f();
			return true;
		}
		return false;
	}

	public SlidingMenu b() {
		return slidingMenu;
	}

	/** Sets the menu view. */
	public void b(View view) {
		slidingMenu.setMenu(view);
	}
}
