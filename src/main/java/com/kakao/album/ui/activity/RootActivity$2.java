package com.kakao.album.ui.activity;

import static com.kakao.common.log.Log2.info;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Sliding-menu listener set in onCreate. It refreshes side menu adapters.
 */
final class RootActivity$2 implements SlidingMenu.OnOpenListener {

	RootActivity$2(RootActivity rootActivity) {
		this.rootActivity = rootActivity;
	}
	final RootActivity rootActivity;

	@Override
	public final void onOpen() {
		info(RootActivity.LOG, "onPreOpened");
		// Requires menuFragment, which onCreate assigns before this listener is set.
		rootActivity.menuFragment.notifyAdapters();
	}
}
