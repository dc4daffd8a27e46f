/*
 * Runs the second half of the mode-button flip: while the button is edge-on at 90 degrees, it
 * swaps the drawable and then rotates the button on to its final angle over 100 ms.
 */
package com.kakao.album.ui.fragment;

import android.view.animation.DecelerateInterpolator;

import com.kakao.album.R;
import com.kakao.album.ui.anim.Rotate3dAnimation;

final class ModeFlipRunnable implements Runnable {
final ModeAnimationListener listener;
ModeFlipRunnable(ModeAnimationListener listener) {
	this.listener = listener;
}
@Override
public void run() {
	final int toDegrees;

	// Collapsing ends at 0 degrees with the collapse drawable, and expanding ends at 180 with the
	// expand drawable. fillAfter holds that pose until ClearAnimationListener clears it.
	if (listener.isCollapse) {
		toDegrees = 0;
		listener.fragment.modeButton.setBackgroundResource(R.drawable.selector_btn_albums_mode_collapse);
	} else {
		toDegrees = 180;
		listener.fragment.modeButton.setBackgroundResource(R.drawable.selector_btn_albums_mode_expand);
	}

	final Rotate3dAnimation rotation = new Rotate3dAnimation(90, toDegrees, listener.centerX, listener.centerY, false);
	rotation.setDuration(100);
	rotation.setFillAfter(true);
	rotation.setInterpolator(new DecelerateInterpolator());
	rotation.setAnimationListener(listener.fragment.new ClearAnimationListener());

	listener.fragment.modeButton.startAnimation(rotation);
}
}
