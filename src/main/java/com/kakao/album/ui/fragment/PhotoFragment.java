/*
 * Shows one remote Photo, passed under "photo", in a zoomable view inside PhotosActivity. Zooming
 * above 1x disables the activity's pager, and returning to 1x or resetting re-enables it. A single
 * tap toggles the activity's chrome. The image is loaded from AppConfig.mediaHost plus the photo
 * path on each resume, and any pending load is cancelled on destroy.
 */
package com.kakao.album.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.image.ImageCacheManager;
import com.kakao.album.model2.Photo;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.album.ui.widget.ZoomInImageView;
import com.kakao.common.log.Logger;

public final class PhotoFragment extends BaseFragment {
	private static final Logger logTag = Logger
			.getLogger("PhotoFragment");

	private ZoomInImageView imageView;

	private PhotosActivity host;

	/**
	 * Only PhotosActivity is accepted, because the listeners call its setPagerEnabled and
	 * toggleChrome directly.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PhotosActivity) {
			host = (PhotosActivity) getBaseActivity();
		} else {
			throw new IllegalStateException(logTag
					+ " must be attached to a PhotosActivity.");
		}
	}
	
	/**
	 * Sizes the image view to the full display height and pushes the progress bar down by half
	 * that height minus half its own height, which centers it. For example, a 1920 px display and
	 * a 96 px bar give a top margin of 960 - 48 = 912.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_photo, container, false);
		imageView = (ZoomInImageView) root.findViewById(R.id.fragment_photo_img);
		imageView.setOnScaleListener(new ZoomInImageView.OnScaleListener() {
			@Override
			public void onZoomChanged(float scale) {
				if (scale > 1f) {
					host.setPagerEnabled(false);
				} else {
					host.setPagerEnabled(true);
				}
			}

			@Override
			public void onZoomReset() {
				host.setPagerEnabled(true);
			}
		});
		imageView.setOnSingleTapListener(new ZoomInImageView.OnSingleTapListener() {
			
			@Override
			public void onSingleTap() {
				host.toggleChrome();
			}
		});
		int deviceHeight = getResources().getDisplayMetrics().heightPixels;
		root.findViewById(R.id.fragment_photo_img).getLayoutParams().height = deviceHeight;
		ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.fragment_photo_progress);
		int progressHeight = getResources().getDimensionPixelSize(R.dimen.h_progress_photo);
		int topMargin = deviceHeight/2 - progressHeight/2;
		((ViewGroup.MarginLayoutParams)progressBar.getLayoutParams()).topMargin = topMargin;
		return root;
	}
	

	private Photo photo;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		photo = getArguments().getParcelable("photo");
	}

	@Override
	public void onResume() {
		super.onResume();
		// photo is set in onActivityCreated, which runs before the first onResume. The image is
		// requested again on every resume.
		getRemoteRepository().display(AppConfig.mediaHost + photo.path, imageView);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageView != null) {
			ImageCacheManager cache = GlobalApplication.getInstance().getCacheService();
			cache.cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
		}
	}
	
	public static Fragment newInstance(Photo photo) {
		Fragment photoFragment = new PhotoFragment();
		Bundle args = new Bundle();
		args.putParcelable("photo", photo);
		photoFragment.setArguments(args);
		return photoFragment;
	}
	
}
