/*
 * Lists the uploads that UploadWatcher reports as completed, each row showing a thumbnail, its
 * progress and its status. The rows come from a copy taken once in onCreate, so later changes in
 * the watcher are not shown here. The only way a row is removed is the cancel button. A cancel
 * runs a task that calls update on the data source with the item's source, and on success removes
 * that item and redraws.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;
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
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.upload.UploadItem;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Show upload error list.
 */
public class UploadErrorStatusActivity extends BaseActivity implements OnClickListener {
	protected static final Logger logger = Logger.getLogger("UploadErrorStatusActivity");

	List<UploadItem> uploadList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_error_status);
		setTitle(getString(R.string.fail_upload_list));

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// A copy, so removing rows in onSuccess never touches the watcher's own list.
		uploadList = new ArrayList<UploadItem>(GlobalApplication.getInstance().getUploadWatcher().getCompletedUploads());

		ListView photoListView = (ListView)findViewById(R.id.upload_error_status_list_status);
		// The inflated empty view is laid over the whole content, and the ListView shows it only
		// while the adapter count is zero.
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

		// Redraws every row from uploadList when the screen returns to the front.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Error items are dropped once the screen closes, so each error is listed only until then.
		// A rotation recreates the screen and keeps them.
		if (isFinishing())
			GlobalApplication.getInstance().getUploadWatcher().clearCompleted();
	}

	/**
	 * Binds each row from uploadList by position, and the item id is that position.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(UploadErrorStatusActivity.this, R.layout.item_uploadstatus, null);
				convertView.setTag(new UploadErrorItemHolder(convertView));
			}

			UploadErrorItemHolder holder = (UploadErrorItemHolder)convertView.getTag();

			UploadItem uploadItem = uploadList.get(position);

			// Recycled rows keep old tags, so the current position is stored on each bind for
			// onClick.
			holder.cancelButton.setTag(position);
			holder.cancelButton.setOnClickListener(UploadErrorStatusActivity.this);

			// Loads the item's thumbnail into the row's image view, keyed by its order, local path
			// and remote id.
			getLocalRepository().displayById(uploadItem.getOrder(),
				uploadItem.getPath(), uploadItem.getRemoteId(), holder.photoImage);

			// Progress is measured against the maximum of 100 set in the holder. The bar is made
			// visible here, and only the error branch hides it again.
			holder.progressBar.setProgress(uploadItem.getProgress());
			holder.progressBar.setVisibility(View.VISIBLE);
			// Every branch sets the visibility of all four status views, because a recycled row
			// may still show another item's state. Complete shows only the blue label. Error shows
			// the message and the cancel button. Init shows the cancel button. Any other status
			// shows the spinner.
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

		// Completed rows are disabled. A position past the end of the list returns false instead
		// of throwing.
		@Override
		public boolean isEnabled(int position) {
			if (uploadList.size() <= position)
				return false;
			else
				return uploadList.get(position).getStatus() != UploadItem.UploadStatus.complete;
		}

		// Caches the child views of one inflated row and sets the progress maximum once, when the
		// row is created.
		final class UploadErrorItemHolder {
			public final ImageView photoImage;

			public final ProgressBar progressBar;

			public final Button cancelButton;

			public final TextView completeText;

			public final ProgressBar uploadingProgressBar;

			public final TextView errorText;

			public UploadErrorItemHolder(View v) {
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
			// The size is checked and the item looked up at click time, so execute works on the
			// row that was tapped even if another cancel removes a row first.
			final int position = (Integer)view.getTag();

			// Ignores a tag that now points past the end of the list.
			if (uploadList.size() > position) {
				final UploadItem uploadItem = uploadList.get(position);
				BaseTask<UploadItem> task = new BaseTask<UploadItem>(this, new BaseTask.FullTask() {

					@Override
					public Object execute() throws Exception {
						Log2.debug(logger, "cancel click : " + uploadItem.getOrder());
						GlobalApplication.getInstance().getDataSource()
							.update(uploadItem.getSource());
						return uploadItem;
					}

					@Override
					public void onSuccess(Object result) {
						UploadItem uploadItem = (UploadItem)result;
						// Removes by object, not by index, so the right row goes even if positions
						// have shifted since the click.
						uploadList.remove(uploadItem);
						adapter.notifyDataSetChanged();
					}

				});
				task.execute();
			}
		}
	}
}
