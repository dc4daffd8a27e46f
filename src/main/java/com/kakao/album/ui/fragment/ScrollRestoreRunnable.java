/*
 * Switches the album list between its two renderers and keeps about the same albums in view by
 * scaling the first visible position by a factor of two, then stores the new view mode.
 */
package com.kakao.album.ui.fragment;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.R;

final class ScrollRestoreRunnable implements Runnable {
	
	final ModeAnimationListener listener;
	ScrollRestoreRunnable(ModeAnimationListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		PullToRefreshExpandableListView albumListView =
			(PullToRefreshExpandableListView) listener.fragment.getView().findViewById(R.id.fragment_albums_list_albums);
		final int firstOldPosition = albumListView.getRefreshableView().getFirstVisiblePosition();
		int firstNewPosition;

		// Collapsing halves the position and rounds up, so 5 gives 5/2 + 1 = 3 and 4 gives 2;
		// expanding doubles it minus one, so 3 gives 5.
		if (listener.isCollapse) {
			firstNewPosition = firstOldPosition / 2 + (firstOldPosition % 2 > 0 ? 1 : 0);
		} else{
			firstNewPosition = firstOldPosition * 2 - 1;
		}

		// prepare to list change
		listener.fragment.adapter.setUseFirstRenderer(!listener.isCollapse);
		listener.fragment.refreshList();

		// change list view
		AlbumsFragment.getSettings().setViewMode(listener.isCollapse ? 1 : 0);

		// restore scroll position
		albumListView.getRefreshableView().setSelection(firstNewPosition);
	}
	
}
