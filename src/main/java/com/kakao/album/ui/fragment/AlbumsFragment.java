/*
 * Shows albums in a pull-to-refresh expandable list whose groups are kept expanded, and pages more
 * albums from a server endpoint chosen by listMode (home, favorite, albumbox, byuser or stamp).
 * Scroll-to-end, pull-to-refresh, a pending reload on resume and menu mode changes all go through
 * loadAlbums, which the shared loading and hasNext flags guard. Each page goes into AlbumsAdapter;
 * refreshList then expands the groups, and refreshUI switches between the list and the empty guide
 * for the current mode. EventBus handlers, live between onActivityCreated and onDestroyView, patch
 * the adapter in place or switch modes. The mode button flips between two list renderers through a
 * two-part rotation handled by the helper classes in this package.
 */
package com.kakao.album.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.google.common.collect.Iterables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.R;
import com.kakao.album.api.ApiResponse;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.event.MenuEvents;
import com.kakao.album.model.EventHolders;
import com.kakao.album.model.IndexHolder;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.AlbumSet;
import com.kakao.album.model2.ByUser;
import com.kakao.album.model2.UserTag;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.AlbumSettingsActivity;
import com.kakao.album.ui.activity.InvitesActivity;
import com.kakao.album.ui.activity.SelectStampActivity;
import com.kakao.album.ui.albums.AlbumsAdapter;
import com.kakao.album.ui.albums.AlbumsAdapter.AlbumActionListener;
import com.kakao.album.ui.albums.AlbumsAdapter.AlbumTab;
import com.kakao.album.ui.anim.Rotate3dAnimation;
import com.kakao.album.ui.base.BaseFragment;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.List;

/**
 * Serves as the click listener for the mode button, the refresh listener for the list and the
 * action listener the adapter calls back on album taps.
 */
public class AlbumsFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ExpandableListView>, AlbumActionListener {
	protected static final Logger log = Logger.getLogger("AlbumsFragment");
	/**
	 * Package-private so ScrollRestoreRunnable can switch its renderer directly.
	 */
	AlbumsAdapter adapter;

    private View footerView;
    
    /**
     * Set when a page fetch starts and cleared by refreshUI on success, by shouldShowError on
     * failure and by onResume; while it is set, loadAlbums ignores further requests, so repeated
     * last-item callbacks do not stack fetches.
     */
    private boolean loading;
	/**
	 * Set by AlbumReloadEvent; the reload is put off until the next onResume, which clears the
	 * flag before reloading.
	 */
	private boolean reloadPending;
    /**
     * 더 불러올 앨범이 남아 있는지
     */
	private boolean hasNext = true;
	/**
	 * Picks the endpoint in loadAlbums, the screen tag and the empty guide; albumBox, user or tag
	 * must be set before switching to the matching mode, as the menu event handlers do.
	 */
	private AlbumTab listMode = AlbumTab.home;
	/**
	 * The background drawable of the inflated layout variant, restored by refreshUI whenever the
	 * list has content.
	 */
	private int backgroundResId;
	private View backgroundView;
	/**
	 * listmode가 albumbox일때 해당 albumbox
	 */
	private AlbumBox albumBox;
	/**
	 * byuser일때 해당 user
	 */
	private ByUser user;
	/**
	 * stamp일때 해당 stamp
	 */
	private UserTag tag;
	
	/**
	 * Package-private so ModeAnimationListener, ModeFlipRunnable and ClearAnimationListener can
	 * animate it and swap its drawable.
	 */
	Button modeButton;

	public static AlbumsFragment newInstance() {
		AlbumsFragment fragment = new AlbumsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_albums, container, false);
		this.setHasOptionsMenu(true);
		this.setMenuVisibility(true);
		this.hasNext = true;
		// The footer holds both the progress bar and the end image that refreshUI and the reload
		// methods toggle to show whether more pages may come.
		this.footerView = View.inflate(getActivity(), R.layout.footer_progressbar, null);
		PullToRefreshExpandableListView albumsListView = (PullToRefreshExpandableListView) view.findViewById(R.id.fragment_albums_list_albums);
		albumsListView.setOnRefreshListener(this);
		albumsListView.setEmptyView(View.inflate(getActivity(), R.layout.empty_list, null));
		// The footer is added as non-selectable before the adapter is set.
		albumsListView.getRefreshableView().addFooterView(footerView, null, false);
		this.adapter = new AlbumsAdapter(getActivity(), getRepository(), getCacheRepository(),
				GlobalApplication.getInstance().getLocalUser().getLastLaunchedTime(), this, albumsListView.getRefreshableView());
		// The adapter is given the previous refresh time before now is stored, as in reloadAlbums.
		GlobalApplication.getInstance().getLocalUser().setLastLaunchedTime(System.currentTimeMillis());
		albumsListView.getRefreshableView().setAdapter(this.adapter);
		// Consuming every group click stops the user from collapsing a group, so the groups
		// refreshList expands stay open.
		albumsListView.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
        // Fires on each scroll to the end; hasNext and loading decide whether a fetch actually
        // starts.
        albumsListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
            	Log2.info(log, "[onLastItemVisible] last item");
            	loadAlbums();
            }
        });
		// Blank labels leave only the pull-to-refresh indicator visible.
		albumsListView.getLoadingLayoutProxy().setPullLabel("");
		albumsListView.getLoadingLayoutProxy().setReleaseLabel("");
		albumsListView.getLoadingLayoutProxy().setRefreshingLabel("");
        this.modeButton = (Button) view.findViewById(R.id.fragment_albums_btn_mode);
        // View mode 0 pairs the expand drawable with the first renderer, and any other value pairs
        // the collapse drawable with the second; ScrollRestoreRunnable keeps the same pairing when
        // it flips.
        modeButton.setBackgroundResource(GlobalApplication.getInstance().getLocalUser().getViewMode() == 0 ? 
        		R.drawable.selector_btn_albums_mode_expand : R.drawable.selector_btn_albums_mode_collapse);
        modeButton.setOnClickListener(this);
        
        adapter.setUseFirstRenderer(GlobalApplication.getInstance().getLocalUser().getViewMode() == 0);
        final int bgId;
        // The root view's id tells which layout variant was inflated, and the matching background
        // view and drawable are kept for refreshUI.
        if(view.getId() == R.id.fragment_albums_bg) {
        	bgId = R.id.fragment_albums_bg;
        	backgroundResId = R.drawable.main_bg;
        } else {
        	bgId = R.id.fragment_albums_bg_xlarge;
        	backgroundResId = R.drawable.main_xlarge_bg;
        }
        backgroundView = view.findViewById(bgId);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log2.debug(log, "calling loadAlbums at onActivityCreated");
		// Registered before the first load and unregistered in onDestroyView, so the
		// onEventMainThread handlers run only while the view exists.
		EventBus.getDefault().register(this);
		loadAlbums();
	}
	
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		trackScreen();
		tracker.tagScreen("A.Home.SCR");
		// Resets loading so loadAlbums can run after resume even if an earlier fetch never called
		// back.
		this.loading = false;
		adapter.notifyDataSetChanged();
		if (reloadPending) {
			reloadPending = false;
			reloadAlbums();
		}
	}
	
	/**
	 * Maps listMode to its analytics screen tag; onResume tags the home screen again right after
	 * calling this.
	 */
	private void trackScreen() {
		if (listMode == AlbumTab.albumbox) {
			tracker.tagScreen("A.Albumbox.SCR");
		} else if (listMode == AlbumTab.byuser) {
			tracker.tagScreen("A.WithFriend.SCR");
		} else if (listMode == AlbumTab.favorite) {
			tracker.tagScreen("A.Favorite.SCR");
		} else if (listMode == AlbumTab.stamp) {
			tracker.tagScreen("A.Stamp.SCR");
		} else {
			tracker.tagScreen("A.Home.SCR");
		}
	}
	
	/**
	 * hasNext와 로딩 상태에 따라 현재 listMode의 다음 앨범 목록을 불러온다.
	 */
	private void loadAlbums() {
		// Three guards in order: nothing more to load, a fetch already running, or no activity
		// attached. Only when all of them pass does a task start.
		if(!hasNext) {
			// eos
			Log2.debug(log, "[loadAlbums]eos");
		} else {
			Log2.debug(log, "[loadAlbums] hasNext");
			if (loading ) {
				Log2.debug(log, "[loadAlbums] already loading");
			}  else if (getBaseActivity() == null) {
				Log2.debug(log, "[loadAlbums] already detach");
			} else {
				// Set before the task is built so that a last-item callback arriving during the
				// request is ignored.
				loading = true;
				
				BaseTask<Object> task = new BaseTask<Object>(getBaseActivity(), new BaseTask.ErrorOnlyTask() {
					@Override
					public boolean shouldShowError() {
						// Runs on failure: it stops the pull-to-refresh spinner if the view still
						// exists and clears loading so that a later scroll or refresh can try
						// again, then leaves the decision on showing the error to the base class.
						if (getBaseActivity() != null && getView() != null) {
							PullToRefreshExpandableListView albumListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.fragment_albums_list_albums);
							albumListView.onRefreshComplete();
						}
						loading = false;
						return super.shouldShowError();
					}
					
					@Override
					public Object execute() throws Exception {
						// Sort mode 1 sorts by album date; any other value sorts by last update.
						final String param = getSettings().getSortMode() == 1 ? "sort=albumDate" : "sort=albumUpdated";
						if (listMode == AlbumTab.favorite) {
							// The adapter's current album count is passed as the paging position,
							// so each call asks for the albums after those already held. The
							// albumbox, byuser and stamp branches need albumBox, user or tag to be
							// non-null.
							return getAlbumSession().getPagedResponseByKey("/albums/byfavorite", AlbumSet.class, adapter.getTotalCount(), param);
						} else if (listMode == AlbumTab.albumbox) {
							return getAlbumSession().getPagedResponseByKey("/albums/byalbumbox/" + albumBox.id, AlbumSet.class, adapter.getTotalCount(), param);
						} else if (listMode == AlbumTab.byuser) {
							return getAlbumSession().getPagedResponseByKey("/albums/byuser/" + user.user.id, AlbumSet.class, adapter.getTotalCount(), param);
						} else if (listMode == AlbumTab.stamp) {
							return getAlbumSession().getPagedResponseByKey("/albums/bytag/" + tag.tagCode, AlbumSet.class, adapter.getTotalCount(), param);
						} else {
							return getAlbumSession().getPagedResponseByKey("/albums", AlbumSet.class, adapter.getTotalCount(), param);
						}
					}
					
					@Override
					public void onSuccess(Object object) {
						ApiResponse apiResponse = (ApiResponse) object;
						AlbumSet albumSet = (AlbumSet) apiResponse.getResult();
						// The response's success flag also serves as the has-more marker: once it
						// is false, loadAlbums stops fetching until a reload or mode change sets
						// hasNext to true again.
						hasNext = apiResponse.isSuccess();
						try {
							// A ParseException from the adapter is shown as a non-fatal error;
							// refreshUI and the notice-count post still run afterwards.
							adapter.loadAlbums(albumSet, getSettings().getSortMode(), listMode, tag);
							refreshList();
						} catch(ParseException e) {
							getBaseActivity().showError(e.getMessage(), false);
						}
						refreshUI();
						// Publishes the server's new-notice count from this page to other
						// subscribers.
						EventBus.getDefault()
								.post(IndexHolder.IndexValue
										.of(albumSet.newNoticeCount));
					}
			    });
		    task.execute();
		  }
		}
	}
	
	@Override
	public void selectAlbum(Album album) {
		Intent albumIntent = new Intent(getActivity(), AlbumActivity.class);
		albumIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		albumIntent.putExtra("album", album);
		albumIntent.putExtra("transition", true);
        // The old lastSeenTime goes into the intent before the fields below are updated, so
        // AlbumActivity receives the time from before this visit.
        albumIntent.putExtra("lastSeenTime", album.lastSeenTime);
		startActivity(albumIntent);
		getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.article_detail_old_out);
		// Marks the row as seen locally, using the last launch time as the new seen time.
		album.somethingNew = false;
		album.lastSeenTime = GlobalApplication.getInstance().getLocalUser().getLastLaunchedTime();
	}
	
	@Override
	public void deselectAlbum(final Album album) {
		// The order of these items must match the cases 0 to 3 in the click switch below; the
		// second label depends on whether the album is already a favorite.
		String[] items = { 
				getResources().getString(R.string.albumbox_setting),
				album.favorite ? getResources().getString(R.string.delete_favorite) : getResources().getString(R.string.add_favorite),
				getResources().getString(R.string.stamp_setting),
				getResources().getString(R.string.show_album_setting),
		};

		// An untitled album is titled in the dialog by its date, formatted with the album-date
		// pattern.
		final String albumText = TextUtils.isEmpty(album.title) ?
				TimeUtils.reformatDate(getString(R.string.text_format_album_date_title), album.date)
					: album.title;
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).
				setTitle(albumText).
				setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(getActivity(), AlbumBoxActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("album", album);
							startActivity(intent);
							break;
						case 1:
							// The task flips the favorite flag on the server and then on the
							// album, and it posts an Update event that onEventMainThread(Update)
							// applies to the list.
							BaseTask<Void> task = new BaseTask<Void>(getBaseActivity(), new FavoriteToggleTask(AlbumsFragment.this, album));
							task.execute();
							break;
						case 2:
							Intent stampIntent = new Intent(getActivity(), SelectStampActivity.class);
							stampIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							stampIntent.putExtra("album", album);
							startActivity(stampIntent);
							break;
						case 3:
							Intent settingsIntent = new Intent(getActivity(), AlbumSettingsActivity.class);
							settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							settingsIntent.putExtra("album", album);
							startActivity(settingsIntent);
							break;
						default:
							break;
						}
					}
				}).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	public void onAddClick() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), InvitesActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Clears loading first, then hides all five guides so that at most one is made visible below.
	 */
	private void refreshUI() {
		this.loading = false;
		if(getView() != null) {
			Log2.info(log, "[refreshUI]");
			PullToRefreshExpandableListView albumListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.fragment_albums_list_albums);
			// List album Guide Layout
			View emptyGuide = getView().findViewById(R.id.fragment_albums_layout_empty_album_guide);
			View inviteGuide = getView().findViewById(R.id.fragment_albums_layout_invite_guide);
			View noFavoriteGuide = getView().findViewById(R.id.fragment_albums_layout_no_favorite_guide);
			View noAlbumboxGuide = getView().findViewById(R.id.fragment_albums_layout_no_albumbox_guide);
			View noAlbumGuide = getView().findViewById(R.id.fragment_albums_layout_no_album_guide);
			emptyGuide.setVisibility(View.GONE);
			inviteGuide.setVisibility(View.GONE);
			noFavoriteGuide.setVisibility(View.GONE);
			noAlbumboxGuide.setVisibility(View.GONE);
			noAlbumGuide.setVisibility(View.GONE);
			// In the empty state the list and the mode button are hidden and a gray background
			// shows the guide for the current mode; home mode shows the general empty-album guide.
			if(adapter.isEmptyState()) {
				Log2.info(log, "empty album");
				backgroundView.setBackgroundColor(getResources().getColor(R.color.background_gray));
				modeButton.setVisibility(View.GONE);
				albumListView.setVisibility(View.GONE);
				if (listMode == AlbumTab.favorite) {
					noFavoriteGuide.setVisibility(View.VISIBLE);
				} else if (listMode == AlbumTab.albumbox) {
					noAlbumboxGuide.setVisibility(View.VISIBLE);
				} else if (listMode == AlbumTab.stamp || listMode == AlbumTab.byuser) {
					noAlbumGuide.setVisibility(View.VISIBLE);
				} else if (adapter.isEmptyState() && listMode == AlbumTab.home) {
					emptyGuide.setVisibility(View.VISIBLE);
				}
			} else {
				backgroundView.setBackgroundResource(backgroundResId);
				modeButton.setVisibility(View.VISIBLE);
				albumListView.setVisibility(View.VISIBLE);
				// In home mode, when there are no albums but there are invites, the list stays
				// visible on a gray background with the invite guide.
				if(adapter.hasNoAlbums() && !adapter.hasNoInvites() && listMode == AlbumTab.home) {
					inviteGuide.setVisibility(View.VISIBLE);
					albumListView.getRefreshableView().setBackgroundResource(R.color.background_gray);
				} else {
					inviteGuide.setVisibility(View.GONE);
				}
				// The footer shows a spinner while more pages may come and the end image once
				// hasNext is false.
				if (hasNext) {
					getView().findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.footer_progressbar_img_end).setVisibility(View.GONE);
				} else {
					getView().findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.GONE);
					getView().findViewById(R.id.footer_progressbar_img_end).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ExpandableListView> pullToRefreshBase) {
		reloadAlbums();
	}
	
	/**
	 * Unlike reloadForModeChange, this does not reset the adapter. It sets hasNext back to true
	 * and rolls the sync time: the adapter gets the previous launch time, and the current time is
	 * stored for the next reload. When the view is gone, only loadAlbums runs.
	 */
	public final void reloadAlbums() {
		View view = getView();
		if(view != null) {
			hasNext = true;
			adapter.setLastSyncTime(GlobalApplication.getInstance().getLocalUser().getLastLaunchedTime());
			GlobalApplication.getInstance().getLocalUser().setLastLaunchedTime(System.currentTimeMillis());
			view.findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.VISIBLE);
			view.findViewById(R.id.footer_progressbar_img_end).setVisibility(View.GONE);
		}
		Log2.debug(log, "calling loadAlbums at reloadAlbums");
		loadAlbums();
	}

	/**
	 * Resets the adapter so the fetch starts from a count of zero for the new mode or sort order,
	 * and retags the screen for the new listMode.
	 */
	private void reloadForModeChange() {
		View view = getView();
		if(view != null) {
			hasNext = true;
			adapter.reset();
			view.findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.VISIBLE);
			view.findViewById(R.id.footer_progressbar_img_end).setVisibility(View.GONE);
		}
		Log2.debug(log, "calling mode change");
		trackScreen();
		loadAlbums();
	}
	
	/**
	 * Stops the pull-to-refresh spinner, expands every group and then notifies the adapter; it
	 * does nothing once the view is destroyed.
	 */
	final void refreshList() {
		if(getView() != null) {
			PullToRefreshExpandableListView pullToRefreshListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.fragment_albums_list_albums);
			pullToRefreshListView.onRefreshComplete();
			for(int i = 0; i < adapter.getGroupCount(); i++) {
				pullToRefreshListView.getRefreshableView().expandGroup(i);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public String getScreenName() {
		return "A.Home";
	}
	
	@Override
	public boolean isTrackingEnabled() {
		return true;
	}
	
	// events
	public void onEventMainThread(AlbumEvents.UploadPhotos event) {
		Log2.info(log, "onEvent AlbumEvents.UploadPhotos");
		long albumId = event.getAlbumId();
		List photos = event.getPhotoSet().photos;
		Log2.info(log, "[reloadPhotos] album id : " +  albumId + " / size : " + photos.size());
        // Redraws only when the adapter reports that it held the album and updated its members.
        if (adapter.updateMembers(albumId, photos)) {
            Log2.info(log, "[reloadPhotos] update photos true");
            refreshList();
        }
	}

	public void onEventMainThread(AlbumEvents.Create event) {
		Log2.info(log, "onEvent AlbumEvents.Create");
		Album album = event.getAlbum();
		Log2.info(log, "[createAlbum] album id : " +  album.id);
		if(adapter.addSelected(album)) {
			Log2.info(log, "[createAlbum] add create album true");
			refreshList();
		}
	}
	
	public void onEventMainThread(AlbumEvents.Delete event) {
		Log2.info(log, "onEvent AlbumEvents.Delete");
		removeCreatedAlbum(event.getAlbum());
		refreshList();
		refreshUI();
	}

	public void onEventMainThread(AlbumEvents.NotFound event) {
		Log2.info(log, "onEvent AlbumEvents.NotFound");
		removeCreatedAlbum(event.getAlbum());
		refreshList();
		refreshUI();
	}
	
	/**
	 * In a filtered mode, an album that no longer matches the filter is removed: unfavorited while
	 * showing favorites, losing the current stamp while showing a stamp, or leaving the current
	 * box while showing a box. Any other update, or a removal the adapter rejects, falls through
	 * to an in-place updateAlbum.
	 */
	public void onEventMainThread(AlbumEvents.Update event) {
		Album album = event.getAlbum();
		Log2.info(log, "onEvent AlbumEvents.Update : " + album + " / " + album.title + " / " + event.getType());
		if (event.getType() == AlbumEvents.Update.Type.favorite) {
			if (!event.getAlbum().favorite && listMode == AlbumTab.favorite) {
				if (adapter.removeAlbumFromAll(album)) {
					refreshList();
					refreshUI();
					// Returning here skips updateAlbum for an album that has just been removed.
					return;
				}
			}
		} else if (event.getType() == AlbumEvents.Update.Type.stamp) {
			if (listMode == AlbumTab.stamp) {
				// The current tag serves as the Guava predicate over the album's userTags.
				if (!Iterables.any(event.getAlbum().userTags, tag)) {
					if (adapter.removeAlbumFromAll(album)) {
						refreshList();
						refreshUI();
						return;
					}
				}
			}
		} else if (event.getType() == AlbumEvents.Update.Type.albumbox) {
			if (listMode == AlbumTab.albumbox) {
				if ((event.getAlbum().albumBox == null || event.getAlbum().albumBox.id != albumBox.id)) {
					if (adapter.removeAlbumFromAll(album)) {
						refreshList();
						refreshUI();
						return;
					}
				}
			}
		}
		if (adapter.updateAlbum(album)) {
			refreshList();
			refreshUI();
		}
	}

	public void onEventMainThread(AlbumEvents.AlbumReloadEvent event) {
		Log2.info(log, "onEvent reload albums");
		reloadPending = true;
	}

	public void onEventMainThread(MenuEvents.ChangeSortOrder event) {
		Log2.info(log, "onEvent change sort order");
		// Only an actual change of sort order resets the list and fetches again.
		if (event.isChanged()) {
			reloadForModeChange();
		}
	}

	public void onEventMainThread(MenuEvents.OnClickFavoriteAlbum event) {
		Log2.info(log, "onEvent OnClickFavoriteAlbum");
		if (listMode != AlbumTab.favorite) {
			listMode = AlbumTab.favorite;
			reloadForModeChange();
		}
	}
	
	public void onEventMainThread(MenuEvents.OnClickHome event) {
		Log2.info(log, "onEvent OnClickHome");
		if (listMode != AlbumTab.home) {
			listMode = AlbumTab.home;
			reloadForModeChange();
		}
	}
	
	public void onEventMainThread(MenuEvents.OnClickAlbumbox event) {
		Log2.info(log, "onEvent OnClickAlbumbox");
		// The album box is dereferenced only when the fragment is already in albumbox mode, where
		// albumBox has been set; reselecting the same box does nothing.
		if (listMode != AlbumTab.albumbox || albumBox.id != event.getAlbumBox().id) {
			listMode = AlbumTab.albumbox;
			albumBox = event.getAlbumBox();
			reloadForModeChange();
		}
	}
	
	public void onEventMainThread(MenuEvents.OnClickByUser event) {
		Log2.info(log, "onEvent OnClickByUser");
		// Same short-circuit as for album boxes: user is read only in byuser mode, and picking the
		// same user again is ignored.
		if (listMode != AlbumTab.byuser || user.user.id != event.getByUser().user.id) {
			listMode = AlbumTab.byuser;
			user = event.getByUser();
			reloadForModeChange();
		}
	}
	
	public void onEventMainThread(MenuEvents.OnClickTag event) {
		Log2.info(log, "onEvent OnClickTag");
		// The tag is read only in stamp mode; stamps are compared by tagCode with equals.
		if (listMode != AlbumTab.stamp || !tag.tagCode.equals(event.getTag().tagCode)) {
			listMode = AlbumTab.stamp;
			tag = event.getTag();
			reloadForModeChange();
		}
	}
	
	public void onEventMainThread(EventHolders.AlbumWrapper event) {
		// Keeps the shown box and the activity title in sync when the box currently displayed is
		// updated elsewhere.
		if (listMode == AlbumTab.albumbox && albumBox.id == event.getAlbum().id) {
			albumBox = event.getAlbum();
			getActivity().setTitle(albumBox.boxName);
		}
	}
	
	private void removeCreatedAlbum(Album album) {
		Log2.info(log, "[removeCreateAlbum] album id : " +  album.id);
		// Refreshes only when the adapter actually held and removed the album.
		if( adapter.removeAlbum(album) ) {
			Log2.info(log, "[removeCreateAlbum] remove create album true");
			refreshList();
		}
	}
	
	public final AlbumTab getListMode() {
		return listMode;
	}
	
	/**
	 * Ends the second half of the mode-button flip: clearAnimation drops the transform that
	 * ModeFlipRunnable holds with fillAfter.
	 */
	final class ClearAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(final Animation animation) {
		}
		@Override
		public void onAnimationRepeat(final Animation animation) {
		}
		@Override
		public void onAnimationEnd(final Animation animation) {
			modeButton.clearAnimation();
		}
		
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.fragment_albums_btn_mode) {
			// View mode 0 means the list is expanded now, so a click collapses it.
			final boolean isCollapse = GlobalApplication.getInstance().getLocalUser().getViewMode() == 0;
			final float centerX = modeButton.getWidth() / 2f;
			final float centerY = modeButton.getHeight() / 2f;
			// First half of the flip, 100 ms: when collapsing, the button turns from 180 to 90
			// degrees, and when expanding, from 0 to 90. At 90 degrees it is edge-on, and
			// ModeAnimationListener takes over from there.
			final int fromDegrees = isCollapse ? 180 : 0;
			final Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, 90f, centerX, centerY, true);
			rotation.setDuration(100);
			rotation.setFillAfter(false);
			rotation.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimationListener(new ModeAnimationListener(this, isCollapse, centerX, centerY));
			modeButton.startAnimation(rotation);
		}
	}

	public final AlbumBox getAlbumBox() {
		return albumBox;
	}
	
}
