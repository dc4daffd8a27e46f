/*
 * Holds the direction and pivot of the first half of the mode-button flip and, when that half
 * ends, hands them on. ModeFlipRunnable is posted to the button to run the second half, and
 * ScrollRestoreRunnable runs on the UI thread to switch the list renderer and keep the scroll
 * place.
 */
package com.kakao.album.ui.fragment;

import android.view.animation.Animation;

final class ModeAnimationListener implements Animation.AnimationListener {
	final AlbumsFragment fragment;
	final boolean isCollapse;
	final float centerX;
	final float centerY;
	ModeAnimationListener(AlbumsFragment albumFragment, final boolean isCollapse, final float centerX,
			final float centerY) {
		this.fragment = albumFragment;
		this.isCollapse = isCollapse;
		this.centerX = centerX;
		this.centerY = centerY;
	}
	@Override
	public void onAnimationStart(final Animation animation) {
	}
	@Override
	public void onAnimationRepeat(final Animation animation) {
	}
	@Override
	public void onAnimationEnd(final Animation animation) {
		fragment.modeButton.post(new ModeFlipRunnable(this));
		fragment.getActivity().runOnUiThread(new ScrollRestoreRunnable(this));
	}
}
