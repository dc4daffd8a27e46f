/*
 * Shows the live upload list and lets the user cancel pending items. onCreate binds to
 * ImageUploadService to get a binder for cancelling, uses the watcher's own upload list rather
 * than a copy, and registers a handler so every message from the watcher redraws the list. A
 * cancel is only forwarded to the binder; the list changes only when the watcher reports it.
 * onDestroy undoes the setup: it removes the handler from the watcher, unbinds the service and
 * drops the binder.
 */
package com.kakao.album.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.upload.UploadItem;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Show upload item list.
 */
public class UploadStatusActivity extends BaseActivity implements ServiceConnection,
	OnClickListener {
	protected static final Logger logger = Logger.getLogger("UploadStatusActivity");

	List<UploadItem> uploadList;

	Handler handler;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so a cancel tapped in those
	 * windows is ignored.
	 */
	private ImageUploadService.ImageUploadBinder uploadBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_status);
		setTitle(getString(R.string.photo_upload));

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// bind service
		Intent serviceIntent = new Intent(this, ImageUploadService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later, in
		// onServiceConnected.
		bindService(serviceIntent, this, BIND_AUTO_CREATE);

		// This is the watcher's list itself, so every change the watcher makes shows up once the
		// adapter is told to redraw.
		uploadList = GlobalApplication.getInstance().getUploadWatcher().getUploads();

		handler = new UploadStatusHandler(this);
		// The watcher posts through this handler, and each message triggers a redraw of the list.
		GlobalApplication.getInstance().getUploadWatcher().setHandler(handler);

		ListView photoListView = (ListView)findViewById(R.id.uploadstatus_list_status);
		View emptyView = View.inflate(this, R.layout.empty_list, null);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(emptyView, p);
		photoListView.setEmptyView(emptyView);
		photoListView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The handler is detached from the watcher before unbinding, so the watcher stops posting
		// redraws to a screen that is going away.
		GlobalApplication.getInstance().getUploadWatcher().setHandler(null);
		handler = null;
		unbindService(this);
		uploadBinder = null;
		super.onDestroy();
	}

	/**
	 * The suppression covers the deprecated getColor call in getView.
	 */
	@SuppressWarnings("deprecation")
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(UploadStatusActivity.this, R.layout.item_uploadstatus, null);
				convertView.setTag(new UploadItemHolder(convertView));
			}

			UploadItemHolder holder = (UploadItemHolder)convertView.getTag();

			UploadItem uploadItem = uploadList.get(position);

			holder.cancelButton.setTag(position);
			holder.cancelButton.setOnClickListener(UploadStatusActivity.this);

			// Loads the item's thumbnail into the row's image view, keyed by its order, local path
			// and remote id.
			getLocalRepository().displayById(uploadItem.getOrder(),
				uploadItem.getPath(), uploadItem.getRemoteId(), holder.photoImage);

			holder.progressBar.setProgress(uploadItem.getProgress());
			holder.progressBar.setVisibility(View.VISIBLE);
			// Every branch sets the visibility of all four status views, because a recycled row
			// may still show another item's state. The init and in-progress branches leave the
			// progress bar visible.
			if (uploadItem.getStatus() == UploadItem.UploadStatus.complete) {
				holder.errorText.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.uploadingProgressBar.setVisibility(View.GONE);
				holder.completeText.setVisibility(View.VISIBLE);
				holder.completeText.setText(R.string.text_complete);
				holder.completeText.setTextColor(getResources().getColor(R.color.text_blue));
			} else if (uploadItem.getStatus() == UploadItem.UploadStatus.error) {
				holder.progressBar.setProgress(0);
				holder.progressBar.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.uploadingProgressBar.setVisibility(View.GONE);
				holder.completeText.setVisibility(View.GONE);
				holder.errorText.setVisibility(View.VISIBLE);
				holder.errorText.setText(uploadItem.getErrorMessage());
			} else if (uploadItem.getStatus() == UploadItem.UploadStatus.init) {
				holder.errorText.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.uploadingProgressBar.setVisibility(View.GONE);
				holder.completeText.setVisibility(View.GONE);
			} else {
				holder.errorText.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.uploadingProgressBar.setVisibility(View.VISIBLE);
				holder.completeText.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return uploadList.get(position);
		}

		@Override
		public int getCount() {
			return uploadList.size();
		}

		@Override
		public boolean isEnabled(int position) {
			if (uploadList.size() <= position)
				return false;
			else
				return uploadList.get(position).getStatus() != UploadItem.UploadStatus.complete;
		}

		final class UploadItemHolder {
			public final ImageView photoImage;

			public final ProgressBar progressBar;

			public final Button cancelButton;

			public final TextView completeText;

			public final ProgressBar uploadingProgressBar;

			public final TextView errorText;

			public UploadItemHolder(View v) {
				photoImage = (ImageView)v.findViewById(R.id.item_uploadstatus_img_photo);
				progressBar = (ProgressBar)v.findViewById(R.id.item_uploadstatus_progress);
				cancelButton = (Button)v.findViewById(R.id.item_uploadstatus_btn_cancel);
				completeText = (TextView)v.findViewById(R.id.item_uploadstatus_txt_complete);
				uploadingProgressBar = (ProgressBar)v.findViewById(R.id.item_uploadstatus_progressbar_uploading);
				errorText = (TextView)v.findViewById(R.id.item_uploadstatus_txt_error);
				progressBar.setMax(100);
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.item_uploadstatus_btn_cancel) {
			// The tag holds the position from the last bind; the size check skips it if the list
			// has shrunk since then.
			final int position = (Integer)view.getTag();

			if (uploadList.size() > position) {
				UploadItem uploadItem = uploadList.get(position);
				Log2.debug(logger, "cancel click : " + uploadItem.getOrder());
				if (uploadBinder != null) {
					// The binder gets the item's source. Removing or updating the row is left to
					// the watcher's next message.
					uploadBinder.cancelUpload(uploadItem.getSource());
				}
			}

		}
	}

	@Override
	public void onServiceConnected(ComponentName _name, IBinder _service) {
		Log2.debug(logger, "connected bind");
		// Assumes the service returns an ImageUploadBinder; the cast fails for any other binder.
		uploadBinder = (ImageUploadService.ImageUploadBinder)_service;

	}

	@Override
	public void onServiceDisconnected(ComponentName _name) {
		Log2.debug(logger, "disconnected bind");
		uploadBinder = null;
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity in memory.
	 */
	static final class UploadStatusHandler extends Handler {

		private final WeakReference<UploadStatusActivity> activityRef;

		public UploadStatusHandler(UploadStatusActivity activity) {
			activityRef = new WeakReference<UploadStatusActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UploadStatusActivity activity = activityRef.get();
			// The message content is ignored: any message redraws the whole list, unless the
			// activity is already gone.
			if (activity != null) {
				activity.adapter.notifyDataSetChanged();
			}
		}
	}
}
