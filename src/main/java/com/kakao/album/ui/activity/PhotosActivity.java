/*
 * Shows a list of photos one per page in a swipeable pager. For the page in view it shows the like
 * count, comment count, owner name and caption, and its options menu can share, save, delete or
 * set the photo as the album's main photo. The list comes from one of four places: saved state, a
 * sticky EventBus pair, intent extras, or a single photo fetched by id when the screen opens from
 * a push. The pager adapter, refreshView, the click and menu handlers and the background tasks all
 * share the photos and currentIndex fields. Network work runs in FullTasks wrapped by BaseTask,
 * and their onSuccess callbacks update the views and post EventBus events about the changed photo.
 */
package com.kakao.album.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.common.collect.Iterables;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.analytics.Analytics;
import com.kakao.album.analytics.AnalyticsFactory;
import com.kakao.album.referrer.ReferrerExtractor;
import com.kakao.album.api.request.MainPhotoRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Upload;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model.PhotoSources;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.LikeUser;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.model2.PushData;
import com.kakao.album.task.BaseTask;
import com.kakao.album.task.BaseTask.FullTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseFragmentActivity;
import com.kakao.album.ui.fragment.PhotoFragment;
import com.kakao.album.ui.widget.DeactivableViewPager;
import com.kakao.album.util.ImageDownloader;
import com.kakao.album.util.MapUtils;
import com.kakao.album.util.NotificationUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Acts as its own pager page listener, view click listener and menu item click listener. It
 * registers on the default EventBus so onEventMainThread receives photo updates.
 */
public class PhotosActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, MenuItem.OnMenuItemClickListener {
	protected static final Logger logger = Logger.getLogger("PhotosActivity");

	/**
	 * Opened in onCreate and onResume and closed in onPause, so screen events are only added while
	 * the tracker is open.
	 */
	Analytics tracker;

	/**
	 * Replaced with a fresh instance after a delete, so always go through this field rather than
	 * caching the adapter.
	 */
	PhotoPagerAdapter photosPagerAdapter;

	/**
	 * Deactivated while the memo editor is open, which stops swiping to another photo mid-edit.
	 */
	DeactivableViewPager photoPager;

	EditText memoEdit;

	private Album album;
	/** INFO :: showing photo index */
	int currentIndex;
	/**
	 * The adapter reads this field on every call, and the field is reassigned as a whole (restore,
	 * intent, push fetch). A new list therefore takes effect once notifyDataSetChanged or a new
	 * adapter runs.
	 */
	List<Photo> photos = new ArrayList<Photo>();

	/**
	 * Read by onPrepareOptionsMenu to show the delete and main-photo items. canDelete is
	 * recomputed for each page from the photo owner, while canSetMain is decided once in onCreate
	 * from the album.
	 */
	private boolean canDelete = true;
	private boolean canSetMain = false;

	/**
	 * While true, toggleChrome does nothing and the back key closes the editor instead of leaving
	 * the screen.
	 */
	private boolean memoEditing;

	private ShareActionProvider shareActionProvider;

	/**
	 * Either flag makes home-up open the album screen. Either one also stops deleting the last
	 * photo from turning into leaving the album.
	 */
	boolean fromPush;
	boolean fromNotice;
	/**
	 * Set in interceptsHomeUp and consumed by the next finish().
	 */
	private boolean launchedAlbum;
	/**
	 * launchedFromPush and pendingRefresh together delay the comment jump until the screen resumes
	 * a second time when the user has a lock. handlePushActions clears both.
	 */
	boolean launchedFromPush;
	private boolean pendingRefresh;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Makes the action bar float over the photo. Window features must be requested before
		// setContentView.
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos);
		// Paired with the unregister in onDestroy. Without it onEventMainThread never runs.
		EventBus.getDefault().register(this);
		tracker = AnalyticsFactory.create(this);
		tracker.open();
		tracker.tagScreen("A.Photo");
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A non-null push payload selects the path that fetches one photo by id instead of showing
        // the list at once.
        PushData pushData = getIntent().getParcelableExtra("push_data");

        fromPush = getIntent().getBooleanExtra("isPush", false);
        fromNotice = getIntent().getBooleanExtra("from_notice", false);

        photosPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        photoPager = (DeactivableViewPager) findViewById(R.id.photos_pager);
        photoPager.setAdapter(photosPagerAdapter);
        photoPager.setOnPageChangeListener(this);
        // Like, comment, memo-write and memo-ok views all go to onClick, which switches on the
        // view id.
        findViewById(R.id.layout_photo_description_txt_like).setOnClickListener(this);
        findViewById(R.id.layout_photo_description_txt_comment).setOnClickListener(this);
        findViewById(R.id.photos_btn_memo_write).setOnClickListener(this);
        findViewById(R.id.photos_btn_memo_ok).setOnClickListener(this);

		// Owner name and its prefix stay hidden until refreshView has a photo to describe, which
		// matters on the push path while the fetch runs.
		findViewById(R.id.layout_photo_description_txt_name).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_photo_description_txt_prefix_name).setVisibility(View.INVISIBLE);

		memoEdit = (EditText) findViewById(R.id.photos_edittext_memo);

		// While a finger is on the memo field, parents may not steal the gesture, so the field can
		// scroll its own text. ACTION_UP gives interception back. Returning false lets the
		// EditText still handle the touch itself.
		memoEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Let the ScrollView know we handle this event
				if (v.getId() == R.id.photos_edittext_memo) {
					v.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							// Remove the interceptor, now scrolling can happen.
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
				}
				return false;
			}
		});

		TextView descriptionTextView = (TextView) findViewById(R.id.photos_txt_memo);
		// Lets a long caption scroll inside its own TextView.
		descriptionTextView.setMovementMethod(new ScrollingMovementMethod());

        // Restore order: saved state first, then the sticky pair handed over by the album screen,
        // then plain intent extras.
        if (savedInstanceState != null && savedInstanceState.getBundle("save_data") != null) {
            Bundle data = savedInstanceState.getBundle("save_data");
			album = data.getParcelable("album");
			Photos restoredPhotos = data.getParcelable("photos");
			// When no photos were saved the list stays empty rather than null.
			if (restoredPhotos != null) {
				photos = restoredPhotos.photos;
			}
        } else if (getIntent().getBooleanExtra("from_album", false)) {
            // The sticky pair is used once and removed. The from_album extra is also removed, so a
            // recreated activity with the same intent does not look for the event again.
            ListHolders.AlbumPair p = (ListHolders.AlbumPair) EventBus.getDefault().getStickyEvent(ListHolders.AlbumPair.class);
			EventBus.getDefault().removeStickyEvent(p); // delete used event
            getIntent().removeExtra("from_album");

			album = p.getAlbum();
			Photos b = p.getPhotos();
			photos = b.photos;
        } else {
            album = getIntent().getParcelableExtra("album");
            Photos b = getIntent().getParcelableExtra("photos");
			if (b != null) {
				photos = b.photos;
			}
        }

		// The album owner may always set the main photo. Other participants may do so only when
		// the album allows participants to modify its info. Without an album the item stays
		// hidden.
		if (album != null) {
			if (GlobalApplication.getInstance().getLocalUser().getUserId() == album.user.id) {
				canSetMain = true;
			} else if (album.properties.allowParticipantModifyAlbumInfo) {
				canSetMain = true;
			} else {
				canSetMain = false;
			}
		} else {
			canSetMain = false;
		}

        // The start page defaults to 0. The push path ignores this value and shows its single
        // photo at index 0.
        currentIndex = getIntent().getIntExtra("idx", 0);

        // Without a push the list is already known, so the views are filled now and any comment
        // jump asked for by the intent is scheduled.
        if (pushData == null) {
            refreshView();
			handlePushActions();
        } else {
            PushData d = getIntent().getParcelableExtra("push_data");
			Log2.debug(logger, getIntent().toString());
			// A missing photoId key becomes 0 before the request is built.
			Long photoIdValue = MapUtils.getLong(d.params, "photoId");
			long photoId = photoIdValue == null ? 0L : photoIdValue;
			Log2.debug(logger, "photoId = " + photoId);

            launchedFromPush = getIntent().getBooleanExtra("isLaunch", false);
			// Anonymous classes cannot declare constructors, so the id is passed through
			// setPhotoId, which returns the task for chaining.
			FullTask<Photo> fetchPhotoTask = new FullTask<Photo>() {
                private long photoId;

                public FullTask<Photo> setPhotoId(long photoId) {
                    this.photoId = photoId;
                    return this;
                }

				@Override
				public Photo execute() throws Exception {
					// Fetches the photo by id and passes along the referrer taken from the
					// launching intent.
					return getSession().getByIdWithParams(Photo.class, photoId, ReferrerExtractor.extractReferrer(getIntent()));
				}

				@Override
				public void onSuccess(Photo photo) {
					// The screen then holds only the pushed photo, so the title reads "1/1".
					photos = new ArrayList<Photo>();
					photos.add(photo);
					currentIndex = 0;

					refreshView();
					// When launched from a push while a password lock is set, the comment
					// jump is not done here. onResume runs it later (after the lock screen) through pendingRefresh.
					if (!launchedFromPush || !GlobalApplication.getInstance().getLocalUser().hasLock()) {
						handlePushActions();
					}
				}
			}.setPhotoId(photoId);

            // Runs the fetch in the background. onSuccess then runs the view update and decides
            // about the comment jump.
            new BaseTask<Photo>(PhotosActivity.this, fetchPhotoTask).execute();
			Log2.info(logger, "[onCreate] use push data");
        }

    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved for an empty list, so a recreated activity falls back to the intent
		// branches in onCreate.
		if (!photos.isEmpty()) {
			Bundle data = new Bundle();
			data.putParcelable("album", album);
			data.putParcelable("photos", Photos.fromList(photos));
			outState.putBundle("save_data", data);
		}
	}

	/**
	 * Clears both handshake flags first, so later onResume calls do not run this again. The
	 * comment screen opens only when the intent marks a new comment or like.
	 */
	final void handlePushActions() {
		pendingRefresh = false;
		launchedFromPush = false;
		// INFO :: 푸쉬에서 들어온 경우 댓글 보기로 처리.
		if (getIntent().getBooleanExtra("new_comment", false) || getIntent().getBooleanExtra("new_like", false)) {
			// The one-second delay runs on a Handler tied to the current thread's looper.
			// openComments itself skips the jump when no photo is loaded yet.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openComments();
				}
			}, 1000);
		}
	}

    @Override
    protected final boolean interceptsHomeUp() {
        // When opened from a push or notice, home-up also opens the album of the first photo. It
        // uses an Album built from that id alone, and the base class result still decides the rest
        // of home-up handling.
        if (fromPush || fromNotice) {
            if (!photos.isEmpty()) {
                // Tells finish() to skip UIUtil.startRootIfBackground once for this album hand-off.
                launchedAlbum = true;
                Intent intent = new Intent(PhotosActivity.this, AlbumActivity.class);
                Log2.info(logger, "album id : " + photos.get(0).albumId);
                intent.putExtra("album", Album.withId(photos.get(0).albumId));
                startActivity(intent);
            }
        }
        return super.interceptsHomeUp();
    }

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.open();
		tracker.addEvent("A.Photo.SCR");
		// Makes the pager query the adapter again for the current list on every resume.
		photosPagerAdapter.notifyDataSetChanged();
		// Example with a lock set: the first onResume after a push launch sees launchedFromPush
		// true and sets pendingRefresh. The fetch succeeds but skips the jump. The next onResume,
		// after the lock screen, runs handlePushActions. Without a lock, onSuccess runs it
		// directly and clears both flags.
		if (pendingRefresh) {
			handlePushActions();
			launchedFromPush = false;
		}
		if (launchedFromPush) {
			pendingRefresh = true;
		}
	}
	
	@Override
	protected void onPause() {
		tracker.close();
		super.onPause();
	}

	/**
	 * Expects photos to hold an element at currentIndex. It syncs the pager position, title, menu
	 * visibility, like and comment counts, owner name, like icon, memo button and caption with
	 * that photo.
	 */
	final void refreshView() {
		photosPagerAdapter.notifyDataSetChanged();
		photoPager.setCurrentItem(currentIndex);
		// One-based position over total, e.g. index 2 of 5 photos gives "3/5".
		setTitle(String.format("%d/%d", currentIndex + 1, photos.size()));
		if (photos.get(currentIndex).user.id == GlobalApplication.getInstance().getLocalUser().getUserId()) {
			canDelete = true;
		} else {
			canDelete = false;
		}

        // Makes onPrepareOptionsMenu run again with the updated canDelete.
        supportInvalidateOptionsMenu();

		Photo photo = photos.get(currentIndex);
		TextView likeView = (TextView) findViewById(R.id.layout_photo_description_txt_like);
		TextView commentView = (TextView) findViewById(R.id.layout_photo_description_txt_comment);
		TextView nameView = (TextView) findViewById(R.id.layout_photo_description_txt_name);
		likeView.setText(photo.likeCount + "");
		commentView.setText(photo.commentCount + "");
		nameView.setText(photo.user.nickname);
		nameView.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_photo_description_txt_prefix_name).setVisibility(View.VISIBLE);

		// Picks one of two drawables by myLike. setCompoundDrawables uses the drawable's own
		// bounds, so they are set from the like dimensions first.
		Drawable likeDrawable = photo.myLike
				? getResources().getDrawable(R.drawable.like_r)
				: getResources().getDrawable(R.drawable.like_w);
		likeDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.w_img_like),
				getResources().getDimensionPixelSize(R.dimen.h_img_like));
		likeView.setCompoundDrawables(likeDrawable, null, null, null);

		// Only the photo's owner gets the button that opens the memo editor.
		if (photo.user.id == GlobalApplication.getInstance().getLocalUser().getUserId()) {
			findViewById(R.id.photos_btn_memo_write).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.photos_btn_memo_write).setVisibility(View.GONE);
		}

		TextView memoTextView = (TextView) findViewById(R.id.photos_txt_memo);
		String memo = photo.caption;
		memoTextView.setText(memo);
		// The editor starts out holding the current caption, so opening it edits the existing
		// text.
		memoEdit.setText(memo);
	}

	@Override
	public void finish() {
		// The flag covers only one finish and is reset so later finishes run startRootIfBackground again.
		if (!launchedAlbum) {
			UIUtil.startRootIfBackground(this);
		} else {
			launchedAlbum = false;
		}
		super.finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// Both flags must be current before the menu is shown. refreshView and onPageSelected
		// invalidate the menu after changing them.
		menu.findItem(R.id.menu_photo_delete).setVisible(canDelete);
		menu.findItem(R.id.menu_photo_main_photo).setVisible(canSetMain);

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Main-photo, download and delete clicks go to onMenuItemClick. The share item is handled
		// by its action provider.
		getSupportMenuInflater().inflate(R.menu.photo_menu, menu);
		menu.findItem(R.id.menu_photo_main_photo).setOnMenuItemClickListener(this);
		menu.findItem(R.id.menu_photo_download).setOnMenuItemClickListener(this);
		menu.findItem(R.id.menu_photo_delete).setOnMenuItemClickListener(this);

		MenuItem item = menu.findItem(R.id.menu_photo_share);

		// Fetch and store ShareActionProvider
		shareActionProvider = (ShareActionProvider) item.getActionProvider();
		// disable automatic setting shared history by setting null value
		shareActionProvider.setShareHistoryFileName(null);
		// When a share target is picked, the photo is first written to a local file on a
		// background task. The file's Uri is then put into the picked intent as EXTRA_STREAM and
		// that intent is started. A null file only shows an error.
		shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, final Intent intent) {
				Log2.info(logger, "share start");
				tracker.addEvent("A.Photo.SharePhoto");
				FullTask<File> shareTask = new FullTask<File>() {
					@Override
					public File execute() throws Exception {
						return prepareShareFile();
					}

					@Override
					public void onSuccess(File result) {
						if (result != null) {
							Uri uri = Uri.fromFile(result);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(intent);
						} else {
							showError("failed to download file", false);
						}
					}

					@Override
					public boolean isCancelable() {
						return false;
					}
				};
				new BaseTask<File>(PhotosActivity.this, shareTask).execute();
				return true;
			}

			// Caches one file per photo id in a shared folder on external storage. An existing
			// file is reused without downloading again. A failed download deletes the partly
			// written file and returns null, and the outer finally always closes the stream.
			private File prepareShareFile() throws Exception {
				FileOutputStream outStream = null;
				try {
					Photo photo = photos.get(currentIndex);
					File downloadedFile;
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath() + File.separator + "Kakao_Album" + File.separator
							+ "shared");
					if (!dir.exists())
						dir.mkdirs();
					File f = new File(dir.getAbsolutePath() + "/.nomedia");
					if (!f.exists())
						f.mkdirs();

					// The file name is the photo id with a .jpg suffix, so sharing the same photo
					// twice hits the cached file.
					downloadedFile = new File(dir.getAbsolutePath(), photo.id + ".jpg");

					if (!downloadedFile.exists()) {
						downloadedFile.createNewFile();

						outStream = new FileOutputStream(downloadedFile);
						boolean downloaded = false;
						try {
							downloaded = ImageDownloader.downloadUrl(AppConfig.mediaHost + photo.path, outStream);
						} finally {
							if (!downloaded) {
								downloadedFile.delete();
							}
						}
						return downloaded
								? downloadedFile
								: null;
					} else {
						return downloadedFile;
					}
				} finally {
					if (outStream != null)
						outStream.close();
				}
			}
		});
		// set share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareActionProvider.setShareIntent(shareIntent);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Required by the pager listener interface. Scroll state and offsets are not used.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
		setTitle(String.format("%d/%d", currentIndex + 1, photos.size()));

		if (photos.get(currentIndex).user.id == GlobalApplication.getInstance().getLocalUser().getUserId()) {
			canDelete = true;
		} else {
			canDelete = false;
		}

		supportInvalidateOptionsMenu();
		refreshView();
	}

	/**
	 * Builds a PhotoFragment for each position from the live photos list. The state adapter keeps
	 * fragment state for pages that are off screen.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Fragment getItem(int i) {
			return PhotoFragment.newInstance(photos.get(i));
		}
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Saves the current photo into the app folder on external storage as <id>.jpg. An existing
        // file is truncated and overwritten. On success the media scanner is told about the file
        // and a notification is shown; otherwise an error is shown.
        if (item.getItemId() == R.id.menu_photo_download) {
            tracker.addEvent("A.Photo.SavePhoto");
            BaseTask<Boolean> downloadTask = new BaseTask<Boolean>(PhotosActivity.this, new FullTask<Boolean>() {
                // Set in execute and read in onSuccess, so the scan and notification use the same
                // path that was written.
                private File downloadedFile;

                @Override
                public Boolean execute() throws Exception {
                    return downloadPhoto();
                }

                private Boolean downloadPhoto() throws Exception {
                    Photo photo = photos.get(currentIndex);
                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + File.separator + "Kakao_Album");
                    dir.mkdirs();

                    downloadedFile = new File(dir.getAbsolutePath(), photo.id + ".jpg");
                    FileOutputStream outStream = null;
                    try {
                        downloadedFile.createNewFile();
                        outStream = new FileOutputStream(downloadedFile);
                        Boolean result = ImageDownloader.downloadUrl(AppConfig.mediaHost + photo.path, outStream);
                        return result;
                    } finally {
                        if (outStream != null)
                            outStream.close();
                    }

                }

                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        MediaScannerConnection.scanFile(PhotosActivity.this, new String[]{downloadedFile
                                .getAbsolutePath()}, null, null);
                        NotificationUtils.showDownloadCompleteNotification(getApplicationContext(), downloadedFile);
                    } else {
                        showError("failed to download file", false);
                    }
                }

                @Override
                public boolean isCancelable() {
                    return false;
                }
            });
            downloadTask.execute();
        } else if (item.getItemId() == R.id.menu_photo_delete) {
            tracker.addEvent("A.Photo.DeletePhoto");
            String dialogMsg = getString(R.string.content_delete_photo);
            // The delete runs only after the confirm button. Cancel just dismisses the dialog.
            new AlertDialog.Builder(this).setMessage(dialogMsg)
                    .setPositiveButton(getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FullTask<Boolean> deleteTask = new FullTask<Boolean>() {
                                @Override
                                public Boolean execute() throws Exception {
                                    return deletePhotoRequest();
                                }

                                private Boolean deletePhotoRequest() throws Exception {
                                    final Photo photo = photos.get(currentIndex);
                                    // INFO :: 하나 지우면 앨범자체를 지워야하는 상태인지
                                    boolean shouldRemoveLocal = photos.size() == 1 && !fromNotice && !fromPush;
                                    if (!shouldRemoveLocal) {
                                        getSession().deleteById(Photo.class, photo.id);
                                    } else {
                                        String leaveAlbumUrl = "/albums/" + photo.albumId + "/users";
                                        getSession().delete(leaveAlbumUrl, Album.class);
                                    }

									// Any failure to update the local upload record is logged and
									// ignored, so the server-side delete still counts as success.
									try {
										Upload upload = Upload.fromMediaItem(photo);
										GlobalApplication.getInstance().getDataSource().update(upload);
									} catch (Exception e) {
										// INFO :: don't care the exception if photo doesn't saved on local
										Log2.error(logger, e);
									}
									return shouldRemoveLocal;
								}

                                // Removes the photo from the list. An empty list finishes the
                                // screen, first posting an album delete event if the album was
                                // left. Otherwise the screen steps back one page and rebuilds the
                                // pager.
                                @Override
                                public void onSuccess(Boolean shouldRemoveLocal) {
                                    Photo photo = photos.get(currentIndex);
									Log2.info(logger, "[deletePhoto] start current idx : " + currentIndex);
                                    photos.remove(currentIndex);
									Log2.info(logger, "[deletePhoto] remove view");
                                    if (photos.isEmpty()) {
										if (shouldRemoveLocal) {
											Log2.info(logger, "[deletePhoto] empty photos finish");
                                            EventBus.getDefault().post(AlbumEvents.Delete.of(Album.withId(photo.albumId)));
                                        }
                                        finish();
                                    } else {
										// Posts the deleted photo as a CachedSource event for
										// other EventBus subscribers.
										EventBus.getDefault().post(PhotoSources.CachedSource.of(photo));
										// Example: deleting index 3 of 5 leaves 4 photos and shows
										// index 2. Deleting index 0 keeps index 0, which is now
										// the next photo.
										if (currentIndex == 0) {
											currentIndex = 0;
										} else {
											currentIndex = currentIndex - 1;
										}
										Log2.info(logger, "[deletePhoto] end current idx : " + currentIndex);
										// A new adapter makes the pager build fresh fragments.
										// With the old one, the default getItemPosition would keep
										// the stale pages in place.
										photosPagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
										photoPager.setAdapter(photosPagerAdapter);
                                        refreshView();
                                    }
                                }

                                @Override
                                public boolean isCancelable() {
                                    return false;
                                }
                            };
                            BaseTask<Boolean> deletePhotoTask = new BaseTask<Boolean>(PhotosActivity.this, deleteTask);
                            deletePhotoTask.execute();
                        }
                    }).setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (item.getItemId() == R.id.menu_photo_main_photo) {
			// Asks for confirmation before setAsMainPhoto sends the request.
			new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_msg_main_photo))
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setAsMainPhoto();
						}
					}).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}

        // Returns false for every item.
        return false;
    }

	/**
	 * Does nothing while the memo editor is open. Otherwise it flips the action bar and the bottom
	 * panel with its gradient between shown and hidden. isShown also checks the ancestors'
	 * visibility.
	 */
	public final void toggleChrome() {
		if (!memoEditing) {

			if (getActionBarSherlock().getActionBar().isShowing()) {
				getActionBarSherlock().getActionBar().hide();

			} else {
				getActionBarSherlock().getActionBar().show();
			}
			refreshView();

			View v = findViewById(R.id.photos_layout_bottom_layout);
			View backgroundGradation = findViewById(R.id.photos_bg_for_gradation);
			if (!v.isShown()) {
				v.setVisibility(View.VISIBLE);
				backgroundGradation.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
				backgroundGradation.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Acts only when the updated photo is in the same album as the photo on screen. The event's
	 * photo serves as the Iterables.find predicate, and a match is replaced in place. When nothing
	 * matches, the NoSuchElementException is swallowed and only the views are refreshed.
	 */
	public void onEventMainThread(PhotoSources.StreamSource event) {
		if (photos.get(currentIndex).albumId == event.getFile().albumId) {
			try {
				Photo update = Iterables.find(photos, event.getFile());
				int index = photos.indexOf(update);
				photos.set(index, event.getFile());
			} catch (NoSuchElementException e) { }

			refreshView();
		}
	}

	@Override
    public void onClick(View v) {
		switch (v.getId()) {
			// Sends the memo with a PUT to the photo's URL. An empty memo is sent as a null
			// caption. On success the editor closes and the model and caption view are updated. A
			// StreamSource event is posted, which onEventMainThread in this activity also
			// receives.
			case R.id.photos_btn_memo_ok:
				FullTask<String> setMemoTask = new FullTask<String>() {
					@Override
					public String execute() throws Exception {
						String memo = memoEdit.getText().toString();
						memo = !TextUtils.isEmpty(memo) ? memo : null;
						Map<String, String> param = new HashMap<String, String>();
						param.put("caption", memo);
						getSession().putForObject(AppConfig.apiHost + "/photos/" + photos.get(currentIndex).id, param, Void.class);
						return memo;
					}

					@Override
					public void onSuccess(String caption) {
						setMemoEditing(false);
						memoEdit.setText(null);
						photos.get(currentIndex).caption = caption;
						TextView memoText = (TextView) findViewById(R.id.photos_txt_memo);
						memoText.setText(caption);
						EventBus.getDefault().post(PhotoSources.StreamSource.of(photos.get(currentIndex)));
					}
				};

				BaseTask<String> setMemoBaseTask = new BaseTask<String>(PhotosActivity.this, setMemoTask);
				setMemoBaseTask.execute();
				break;
			case R.id.photos_btn_memo_write:
				setMemoEditing(true);
				break;
			case R.id.layout_photo_description_txt_like:
				// Sends the like or unlike first, then changes the local count by one and flips
				// myLike. If the request throws, the photo keeps its old values. onSuccess redraws
				// and posts the photo as a RemoteSource.
				FullTask<Photo> likeToggleTask = new FullTask<Photo>() {
					@Override
					public Photo execute() throws Exception {
						final Photo photo = photos.get(currentIndex);
						if (photo.myLike) {
							tracker.addEvent("A.Photo.Unlike");
							getSession().delete("/photos/" + photo.id + "/likes", Void.class);
							photo.likeCount--;
						} else {
							tracker.addEvent("A.Photo.Like");
							getSession().post("/photos/" + photo.id + "/likes", null, LikeUser.class);
							photo.likeCount++;
						}
						photo.myLike = !photo.myLike;

						return photo;
					}

					@Override
					public void onSuccess(Photo photo) {
						refreshView();
						EventBus.getDefault().post(PhotoSources.RemoteSource.of(photo));
					}
				};
				BaseTask<Photo> likeToggleBaseTask = new BaseTask<Photo>(PhotosActivity.this, likeToggleTask);
				likeToggleBaseTask.execute();
				break;
			// Same path as the delayed comment jump after a push, including the guard on an empty
			// list.
			case R.id.layout_photo_description_txt_comment:
				openComments();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open memo editor first. Only a second back leaves the screen.
		if (memoEditing) {
			setMemoEditing(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Opening the editor locks the pager, swaps the caption panel for the edit panel, and focuses
	 * the field with all text selected. Closing reverses this and hides the keyboard using the
	 * field's window token.
	 */
	final void setMemoEditing(boolean editing){
		memoEditing = editing;
		if (editing) {
			photoPager.deactivate();
			findViewById(R.id.photos_bg_for_memo).setVisibility(View.VISIBLE);
			findViewById(R.id.photos_layout_edit_memo).setVisibility(View.VISIBLE);
			findViewById(R.id.photos_layout_memo_and_description).setVisibility(View.GONE);
			memoEdit.requestFocus();
			memoEdit.selectAll();
			// The keyboard is asked for 100 ms later, on a Runnable posted to the field, after the
			// focus change has been applied.
			memoEdit.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(memoEdit, 0);
				}
			}, 100);
		} else {
			photoPager.activate();
			findViewById(R.id.photos_bg_for_memo).setVisibility(View.GONE);
			findViewById(R.id.photos_layout_edit_memo).setVisibility(View.GONE);
			findViewById(R.id.photos_layout_memo_and_description).setVisibility(View.VISIBLE);
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(memoEdit.getWindowToken(), 0);
		}
	}

	/**
	 * Opens the comment screen for the current photo only when currentIndex is inside the list.
	 * SINGLE_TOP reuses a comment screen already on top, and it fades in.
	 */
	private void openComments() {
		if (!photos.isEmpty() && photos.size() > currentIndex) {
			tracker.addEvent("A.Photo.Comments");
			Photo photo = photos.get(currentIndex);
			Intent i = new Intent(PhotosActivity.this, PhotoCommentActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("photo", photo);
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, 0);
		}
	}

    /**
     * Switches swiping through the same activate and deactivate calls the memo editor uses.
     */
    public final void setPagerEnabled(boolean enabled) {
        if (enabled) {
            photoPager.activate();
        } else {
            photoPager.deactivate();
        }
	}

	/**
	 * Sends a PUT to the album URL built from the current photo's album id, with a
	 * MainPhotoRequest for that photo. On success the photo is posted as a LocalSource event.
	 */
	protected final void setAsMainPhoto() {
		FullTask<Void> setMainPhoto = new FullTask<Void>() {
			@Override
			public Void execute() throws Exception {
				getSession().putForObject(String.format(AppConfig.albumUrl, photos.get(currentIndex).albumId), new MainPhotoRequest(
						photos.get(currentIndex)), Void.class);
				return null;
			}

			@Override
			public void onSuccess(Void result) {
				Photo photo = photos.get(currentIndex);
				EventBus.getDefault().post(PhotoSources.LocalSource.of(photo));
			}
		};
		BaseTask<Void> setMainPhotoTask = new BaseTask<Void>(PhotosActivity.this, setMainPhoto);
		setMainPhotoTask.execute();
	}
}
