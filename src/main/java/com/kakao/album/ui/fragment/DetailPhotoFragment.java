/*
 * Shows one photo, passed as a Meta under "image", in a zoomable view inside an activity that
 * implements ActivityLock. Zooming above 1x locks the host, zooming back to 1x or resetting
 * unlocks it, and a single tap calls release on it. The photo is read in onActivityCreated and
 * drawn on each onResume through the backup repository. onDestroy cancels any pending load and
 * drops the drawable.
 */
package com.kakao.album.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.image.ImageCacheManager;
import com.kakao.album.ui.base.ActivityLock;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.album.ui.widget.ZoomInImageView;
import com.kakao.common.log.Logger;

public final class DetailPhotoFragment extends BaseFragment {
	private static final Logger logTag = Logger
			.getLogger("DetailPhotoFragment");

	private ZoomInImageView imageView;

	private ActivityLock host;

	/**
	 * Throws right away when the activity does not implement ActivityLock, because the zoom and
	 * tap listeners call host without checks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ActivityLock) {
			host = (ActivityLock) getBaseActivity();
		} else {
			throw new IllegalStateException(logTag
					+ " must be attached to a PhotosActivity.");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_photo, container, false);
		imageView = (ZoomInImageView) root.findViewById(R.id.fragment_photo_img);
		imageView.setOnScaleListener(new ZoomInImageView.OnScaleListener() {

			@Override
			public void onZoomChanged(float scale) {
				// Any scale above 1 means the image is zoomed in, so the host is locked; 1 or
				// below unlocks it.
				if (scale > 1f) {
					host.setLocked(true);
				} else {
					host.setLocked(false);
				}
			}

			@Override
			public void onZoomReset() {
				host.setLocked(false);
			}
		});
		imageView.setOnSingleTapListener(new ZoomInImageView.OnSingleTapListener() {
			
			@Override
			public void onSingleTap() {
				host.release();
			}
		});
		
		// Centers the progress bar inside its frame while the image loads.
		ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.fragment_photo_progress);
		((FrameLayout.LayoutParams)progressBar.getLayoutParams()).gravity = Gravity.CENTER;
		
		return root;
	}
	

	private Meta photo;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		photo = getArguments().getParcelable("image");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the image is requested again each time the fragment returns.
		getBackupRepository().displayById(photo.id, photo.path,
				photo.thumbnailPath, imageView);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// imageView is null when no view was created. Cancelling the display task stops a load
		// that is still pending from setting an image after destruction.
		if (imageView != null) {
			ImageCacheManager cache = GlobalApplication.getInstance().getCacheService();
			cache.cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
		}
	}
	
	public static Fragment newInstance(Meta photo) {
		Fragment photoFragment = new DetailPhotoFragment();
		Bundle args = new Bundle();
		args.putParcelable("image", photo);
		photoFragment.setArguments(args);
		return photoFragment;
	}
}
