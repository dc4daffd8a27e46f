package com.kakao.album.ui.activity;

import static com.kakao.common.log.Log2.info;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Sliding-menu listener set in onCreate. It reloads side menu data.
 */
final class RootActivity$1 implements SlidingMenu.OnOpenedListener {

	RootActivity$1(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}
	final RootActivity rootActivity;

	@Override
	public final void onOpened() {
		info(RootActivity.LOG, "onOpened");
		// Requires menuFragment, which onCreate assigns before this listener is set.
		rootActivity.menuFragment.loadMenuData();
	}
}
