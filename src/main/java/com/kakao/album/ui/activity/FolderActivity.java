/*
 * Shows the device photos grouped by folder and opens a gallery screen for the folder picked. A
 * background task loads all photo metas and orders them by parent directory. It skips those
 * matched by the optional "metas" extra, groups consecutive photos of one directory into
 * PhotoFolder entries and sorts each group newest first. onSuccess then swaps the result into
 * folders and refreshes the list. A row click starts the activity class named in
 * "folderGalleryClassName" with that folder's photos, and a CloseGallery event on EventBus
 * finishes the screen.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.model.EmptyHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class FolderActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Each row's thumbnail is the folder's first photo, the newest one after the task's sort;
	 * every folder is created with one photo, so index 0 exists.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(FolderActivity.this, R.layout.item_folder, null);
				convertView.setTag(new FolderItemHolder(convertView));
			}
			FolderItemHolder holder = (FolderItemHolder) convertView.getTag();
			getLocalRepository().displayById(folders.get(position).photos.get(0).id, folders.get(position).photos.get(0).path, folders.get(position).photos.get(0).thumbnailPath, holder.thumbnail);
			holder.nameText.setText(folders.get(position).name);
			holder.countText.setText(String.valueOf(folders.get(position).photos.size()));
			return convertView;
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public final int getCount() {
			return folders.size();
		}

		final class FolderItemHolder {
			public final ImageView thumbnail;
			public final TextView nameText;
			public final TextView countText;

			public FolderItemHolder(View v) {
				thumbnail = (ImageView) v.findViewById(R.id.item_folder_img);
				nameText = (TextView) v.findViewById(R.id.item_folder_txt);
				countText = (TextView) v.findViewById(R.id.item_folder_txt_count);
			}
		}
	};

	/**
	 * Photos of one directory: name is the directory's last path segment, and photos starts with
	 * the meta that opened the folder.
	 */
	protected static final class PhotoFolder {

		public final String name;
		public List<Meta> photos;

		private PhotoFolder(String name, Meta meta) {
			this.name = name;
			photos = new ArrayList<Meta>();
			photos.add(meta);
		}

		public static final PhotoFolder create(String name, Meta meta) {
			return new PhotoFolder(name, meta);
		}
	}

	List<PhotoFolder> folders = new ArrayList<PhotoFolder>();
	private String galleryClassName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);
		EventBus.getDefault().register(this);
		setTitle(getString(R.string.select_folder));
		galleryClassName = getIntent().getStringExtra("folderGalleryClassName");

		ListView list = (ListView) findViewById(R.id.folder_listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// With a "chatRoomId" extra, the action bar shows the home icon and the up arrow, and
		// interceptsHomeUp takes over the up action.
		if (hasChatRoom()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(R.drawable.ico_kakaotalk);
		}
		new BaseTask<Void>(this, new BaseTask.FullTask() {
			// The task groups into its own list and hands it over in onSuccess, so the adapter's
			// list stays untouched while the grouping runs.
			private List<PhotoFolder> folders = new ArrayList<PhotoFolder>();

			@Override
			public void onSuccess(Object result) {
				FolderActivity.this.folders.clear();
				FolderActivity.this.folders.addAll(folders);
				adapter.notifyDataSetChanged();
			}

			@Override
			public Void execute() throws Exception {
				SortedSet<Meta> metaSet = GlobalApplication.getInstance().getDataSource().getMetas().getAllSorted();
				List<Meta> metas = new ArrayList<Meta>(metaSet);
				// Sorting by parent and then by full path puts all photos of one directory next to
				// each other; for example, /sd/DCIM/a.jpg and /sd/DCIM/b.jpg come before
				// /sd/Pictures/c.jpg.
				Collections.sort(metas, new Comparator<Meta>() {
					@Override
					public final int compare(Meta lhs, Meta rhs) {
						int byParent = new File(lhs.path).getParent().compareTo(new File(rhs.path).getParent());
						return byParent != 0 ? byParent : lhs.path.compareTo(rhs.path);
					}
				});

				PhotoMetaList filterList = getIntent().getParcelableExtra("metas");
				List<Meta> filters = new ArrayList<Meta>();
				// Without a "metas" extra, the filter list stays empty and nothing is skipped.
				filters = filterList == null ? filters : filterList.getMetas();

				// metas are sorted by parent path, so photos of one folder follow each other
				String parentPath = "";
				int i = -1;
				for (Meta meta : metas) {
					// Each meta acts as a Guava predicate over the filter list; if it accepts any
					// entry, the photo is left out of every folder.
					if (Iterables.any(filters, meta)) {
						continue;
					}
					String folderPath = new File(meta.path).getParent();
					String[] paths = folderPath.split(File.separator);
					// The folder name is the last segment; for example, /sd/DCIM/Camera gives
					// Camera.
					String folderName = paths[paths.length - 1];

					// A parent that differs from the previous photo's starts a new folder and
					// advances i, the index of the folder being filled; a matching parent appends
					// the photo to that folder.
					if (folderPath.equals(parentPath)) {
						folders.get(i).photos.add(meta);
					} else {
						folders.add(PhotoFolder.create(folderName, meta));
						parentPath = folderPath;
						i++;
					}
				}
				for (Iterator<PhotoFolder> iterator = folders.iterator(); iterator.hasNext(); ) {
					final PhotoFolder folder = iterator.next();
					if (folder.photos.isEmpty()) {
						iterator.remove();
					} else {
						// newest photo first
						Collections.sort(folder.photos, new Comparator<Meta>() {
							@Override
							public int compare(Meta lhs, Meta rhs) {
								// Sorts descending by takenDate: a later lhs returns -1 and goes
								// first, and equal dates return 0.
								return lhs.takenDate > rhs.takenDate ? -1 : lhs.takenDate < rhs.takenDate ? 1 : 0;
							}
						});
					}
				}
				return null;
			}
		}).execute();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate, so no CloseGallery event reaches a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected final boolean interceptsHomeUp() {
		// With a chat room, up shows an alert built from the "clientToken" extra and returns true,
		// so the default up handling does not run.
		if (hasChatRoom()) {
			String token = getIntent().getStringExtra("clientToken");
			UIUtil.showAlert(this, token);
			return true;
		}
		return super.interceptsHomeUp();
	}

	private boolean hasChatRoom() {
		return !TextUtils.isEmpty(getIntent().getStringExtra("chatRoomId"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			PhotoFolder folder = folders.get(position);
			PhotoMetaList photoMetaList = PhotoMetaList.of(folder.photos);
			// The target class comes from the "folderGalleryClassName" extra; an unknown name only
			// prints the stack trace and opens nothing.
			Intent intent = new Intent(getApplicationContext(), Class.forName(galleryClassName));
			intent.putExtra("folderMetas", photoMetaList);
			intent.putExtra("isFolderGallery", true);
			intent.putExtra("folderName", folder.name);
			// All of this activity's extras are copied after the folder ones, so a caller extra
			// with the same key replaces them.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by EventBus on the main thread when a CloseGallery event is posted, and closes this
	 * screen.
	 */
	public void onEventMainThread(EmptyHolders.CloseGallery event) {
		finish();
	}

	@Override
	public final boolean isTrackingEnabled() {
		return true;
	}

	@Override
	public final String getScreenName() {
		return "A.Folder";
	}
}
