/*
 * Lists the photos whose download failed, passed as the "error_photos" extra, with a thumbnail,
 * the error text and a retry button on each row. Pressing retry starts ImageDownloadService for
 * that single photo and marks the failure as retried. After that, its row hides both the button
 * and the error. An empty view covers the screen when the list has no entries.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.model2.Photos;
import com.kakao.album.photo.PhotoDownloadFailure;
import com.kakao.album.service.ImageDownloadService;
import com.kakao.album.ui.base.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class DownloadErrorStatusActivity extends BaseActivity implements View.OnClickListener {

	private List<PhotoDownloadFailure> failedPhotos;
	/**
	 * Reads failedPhotos lazily, so it is attached to the list only in onCreate, after that field
	 * has been set.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public final int getCount() {
			return failedPhotos.size();
		}

		@Override
		public final Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(DownloadErrorStatusActivity.this, R.layout.item_download_error_status, null);
				convertView.setTag(new DownloadItemHolder(convertView));
			}
			PhotoDownloadFailure failure = failedPhotos.get(position);
			DownloadItemHolder holder = (DownloadItemHolder) convertView.getTag();

			getAlbumRepository().display(AppConfig.getTinyThumbnailUrl(failure.photo.path), holder.thumbnail);

			// Rows already retried show only the thumbnail; the others show the error and a retry
			// button tagged with the row position for onClick.
			if (failure.retry) {
				holder.retryButton.setVisibility(View.GONE);
				holder.errorText.setVisibility(View.GONE);
			} else {
				holder.retryButton.setVisibility(View.VISIBLE);
				holder.errorText.setVisibility(View.VISIBLE);

				holder.errorText.setText(failure.error);

				holder.retryButton.setTag(position);
				holder.retryButton.setOnClickListener(DownloadErrorStatusActivity.this);
			}

			return convertView;
		}

		final class DownloadItemHolder {
			public final ImageView thumbnail;
			public final Button retryButton;
			public final TextView errorText;

			public DownloadItemHolder(View v) {
				thumbnail = (ImageView) v.findViewById(R.id.item_download_error_status_img_photo);
				retryButton = (Button) v.findViewById(R.id.item_download_error_status_btn_retry);
				errorText = (TextView) v.findViewById(R.id.item_download_error_status_txt_error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_error_status);

		failedPhotos = getIntent().getParcelableArrayListExtra("error_photos");
		setTitle(getString(R.string.fail_to_download_list));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		ListView list = (ListView) findViewById(R.id.download_error_status_list_status);
		View emptyList = View.inflate(this, R.layout.empty_list, null);
		// The empty view is added over the whole content and registered with the list, which shows
		// it only while the adapter count is zero.
		addContentView(emptyList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setEmptyView(emptyList);
		list.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return so that retry flags set earlier are shown.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.item_download_error_status_btn_retry) {
			// The tag is the position set in getView; the size check ignores clicks whose position
			// no longer exists in the list.
			int index = (Integer) v.getTag();
			if (failedPhotos.size() > index) {
				PhotoDownloadFailure failure = failedPhotos.get(index);

				Intent intent = new Intent(this, ImageDownloadService.class);
				intent.putExtra("photos", Photos.fromList(Arrays.asList(failure.photo)));
				startService(intent);

				// Flagging the failure and notifying hides its retry button, so the row stops
				// offering another retry.
				failure.retry = true;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
