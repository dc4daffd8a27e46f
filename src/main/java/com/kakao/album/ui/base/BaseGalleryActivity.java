/*
 * Shows the device's photos grouped by date in a pull-to-refresh expandable list, and hands the
 * user's picks to a subclass through onPhotosChosen. onCreate builds the list and then fills it in
 * one of two ways. In folder mode it builds sections from a folder's photos passed in the intent,
 * with refresh disabled. Otherwise it loads every stored Meta from the data source. Pulling to
 * refresh starts DataSynchronizerService, and its DataSyncComplete event on EventBus triggers the
 * reload. Selection flags come back from another screen as a sticky BooleanList event, and
 * CloseGallery events close the gallery screens together. Subclasses supply the title and the
 * selection callbacks and may hook onPrepareAdapter, onItemsLoaded and onFirstLoad.
 */
package com.kakao.album.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.google.common.collect.Iterables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.model.SyncEvents;
import com.kakao.album.model.EmptyHolders;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.actionprovider.ActionbarBtnItemProvider;
import com.kakao.album.ui.activity.FolderActivity;
import com.kakao.album.ui.activity.GalleryFromAlbumActivity;
import com.kakao.album.ui.albums.GalleryAdapter;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

public abstract class BaseGalleryActivity extends BaseActivity implements
               View.OnClickListener,
               ExpandableListView.OnChildClickListener,
               PullToRefreshBase.OnRefreshListener<ExpandableListView>,
               GalleryAdapter.Listener,
               ActionbarBtnItemProvider.ActionbarBtnItemListener {

    protected static final Logger         logger               = Logger.getLogger("BaseGalleryActivity");

    protected GalleryAdapter              adapter;
    protected ExpandableListView          expandableListView;
    /**
     * The wrapper that owns the pull gesture and spinner; expandableListView is its inner list.
     */
    PullToRefreshExpandableListView       pullToRefreshView;

    /**
     * False until a normal load succeeds. A finished sync resets it before reloading, so
     * onFirstLoad also runs again after each sync-driven reload.
     */
    boolean                               dataLoaded           = false;

    protected abstract void onPhotosChosen(List<Meta> photos);

    protected abstract void onCancelSelection();

    protected abstract void onFinishSelection();

    protected abstract String getScreenTitle();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In folder mode the folder button is left out; otherwise the action provider reports taps
        // to onActionBarBtnClick.
        if (!isFolderGallery()) {
            getSupportMenuInflater().inflate(R.menu.gallery_activity_menu, menu);
            ActionbarBtnItemProvider btnMenuItem = (ActionbarBtnItemProvider) menu.findItem(R.id.menu_gallery_action_bar_btn).getActionProvider();
            btnMenuItem.setListener(this);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final boolean isFromAddButton() {
        return getIntent().getBooleanExtra("isFromAddButton", false);
    }

    protected final boolean isFolderGallery() {
        return getIntent().getBooleanExtra("isFolderGallery", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_gallery);

        // Coming from a chat room shows home-up with a dedicated icon, and a push launch hides
        // home. In any other case the action bar keeps its defaults.
        if (hasChatRoom()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ico_kakaotalk);
        }
        else if (getIntent().getBooleanExtra("isPush", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setIcon(null);
        }

        // Registration is needed for both onEventMainThread handlers and is undone in onDestroy.
        EventBus.getDefault().register(this);

        pullToRefreshView = (PullToRefreshExpandableListView) findViewById(R.id.base_gallery_gallery);
        expandableListView = (ExpandableListView) pullToRefreshView.getRefreshableView();

        // The empty view is laid over the content and set as the list's empty view, so it shows
        // while the adapter has no groups, including before the first load finishes.
        View emptyView = createEmptyView();
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        expandableListView.setEmptyView(emptyView);

        adapter = new GalleryAdapter(this, this);

        // Called after the adapter exists but before it is attached, so a subclass can configure
        // it before the list first queries it.
        onPrepareAdapter();

        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Because groups can never be collapsed by tapping, refreshList is what keeps them
                // open.
                return true; // No expand or collapse.
            }
        });

        findViewById(R.id.base_gallery_btn_cancel).setOnClickListener(this);
        findViewById(R.id.base_gallery_btn_add).setOnClickListener(this);

        dataLoaded = false;

        if(isFolderGallery()) {
            // Folder mode disables pulling, so onRefresh and the sync reload are never reached
            // from this screen in that mode.
            pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
            setTitle(getString(R.string.create_new_album_by_gallery));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            final String folderName = getIntent().getStringExtra("folderName");
            new BaseTask<SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>>>(this, new BaseTask.FullTask<SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>>>() {
                @Override
                public SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>> execute() throws Exception {
                    // folderMetas is required in this mode, while metas (the photos already
                    // selected) is optional.
                    PhotoMetaList folderMetas = getIntent().getParcelableExtra("folderMetas");
                    List<Meta> metas = folderMetas.getMetas();

                    PhotoMetaList selectMetas = getIntent().getParcelableExtra("metas");

                    // Only when opened from the add button, each already-selected Meta is used as
                    // a predicate to remove matching items. If the list cannot be modified, the
                    // exception is swallowed and the photos stay in the list.
                    if (isFromAddButton() && selectMetas != null) {
                        for (Meta selectMeta : selectMetas.getMetas()) {
                            try {
                                Iterables.removeIf(metas, selectMeta);
                            } catch (UnsupportedOperationException ignore) { }
                        }
                    }
                    // The folder name is passed on to section building; the normal load passes
                    // null.
                    return GalleryAdapter.buildSections(metas, getLocalRepository(), folderName);
                }

                @Override
                public void onSuccess(SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>> mapMetas) {
                    adapter.setGroups(mapMetas);
                    refreshList();
                }

                @Override
                public boolean shouldShowError() {
                    // On failure the refresh spinner is stopped first, then the default error
                    // decision applies.
                    pullToRefreshView.onRefreshComplete();
                    return super.shouldShowError();
                }

            }).execute();

        }
        else {
            // Normal mode allows pulling from the top and starts the full load right away.
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            setTitle(getScreenTitle());
            loadGalleryData();
        }

        // Set last, after the mode; in folder mode the mode is DISABLED, so this listener has no
        // effect there.
        pullToRefreshView.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // Refreshing does not reload by itself; the list is reloaded only when the service's
        // completion event arrives.
        Intent intent = new Intent(this, DataSynchronizerService.class);
        startService(intent);
    }

    /*****************
     * Sync Events
     ******************/

    public void onEventMainThread(SyncEvents.DataSyncComplete answer) {
        Log2.info(logger, "onEvent DataSyncEvents.Complete");
        // Reloads only while this screen's own pull is in progress, so syncs started elsewhere do
        // not rebuild this list.
        if (pullToRefreshView.isRefreshing()) {
            dataLoaded = false;
            loadGalleryData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sticky event is removed after it is read so the returned flags are applied only
        // once; they replace the adapter's selection. The list is redrawn on every resume either
        // way.
        ListHolders.BooleanList event = (ListHolders.BooleanList) EventBus.getDefault().getStickyEvent(ListHolders.BooleanList.class);
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
            List<Boolean> isSelecteds = event.getValues();
            adapter.setSelectedFlags(isSelecteds);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void finish() {
        // Every close path, including cancel, confirm and a CloseGallery event, goes through here,
        // so onFinishSelection always runs.
        onFinishSelection();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 카카오톡 --> 갤러리 에서 넘어왔을 때 true
    private boolean hasChatRoom() {
        return !TextUtils.isEmpty(getIntent().getStringExtra("chatRoomId"));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Child clicks are not consumed here; selection is handled by the adapter.
        return false;
    }

    @Override
    protected boolean interceptsHomeUp() {
        // When launched for a chat room, home-up is consumed and shows an alert built from the
        // clientToken extra instead of navigating up.
        if (hasChatRoom()) {
            // 카카오톡 채팅방으로 복귀
            final Intent sourceIntent = getIntent();
            final String token = sourceIntent.getStringExtra("clientToken");
            UIUtil.showAlert(this, token);
            return true;
        }
        return super.interceptsHomeUp();
    }

    private void loadGalleryData() {
        new BaseTask<SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>>>(this, new BaseTask.FullTask<SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>>>() {

            @Override
            public SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>> execute() throws Exception {
                // The sorted set is copied into a mutable list so it can be reordered and
                // filtered. The comparator swaps its arguments, so the order becomes newest taken
                // date first.
                SortedSet<Meta> allMetas = GlobalApplication.getInstance().getDataSource().getMetas().getAllSorted();

                List<Meta> metas = new ArrayList<Meta>(allMetas);
                Collections.sort(metas, new Comparator<Meta>() {
                    @Override
                    public int compare(Meta lhs, Meta rhs) {
                        return rhs.compareByTakenDate(lhs);
                    }
                });
                // Subclasses see the full sorted list before any already-selected photos are
                // removed.
                onItemsLoaded(metas);

                PhotoMetaList photoMetaList = getIntent().getParcelableExtra("metas");
                // With no metas extra, an empty list is used so removeAll removes nothing.
                List<Meta> selectedMetas = photoMetaList == null ? new ArrayList<Meta>() : photoMetaList.getMetas();
                // Equal Metas are always removed. When opened from the add button, each selected
                // Meta is also applied as a predicate below, so items it matches are dropped too.
                Iterables.removeAll(metas, selectedMetas);
                if (isFromAddButton() && photoMetaList != null) {
                    for (Meta selectedMeta : photoMetaList.getMetas()) {
                        try {
                            Iterables.removeIf(metas, selectedMeta);
                        } catch (UnsupportedOperationException ignore) {}
                    }
                }

                return GalleryAdapter.buildSections(metas, getLocalRepository(), null);
            }

            @Override
            public void onSuccess(SortedMap<GalleryAdapter.DateGroup, List<GalleryAdapter.PhotoRow>> mapMetas) {
                adapter.setGroups(mapMetas);
                refreshList();

                // The hook fires on the first success after dataLoaded is reset, not on every
                // load.
                if (!dataLoaded) {
                    dataLoaded = true;
                    onFirstLoad();
                }
            }

            @Override
            public boolean shouldShowError() {
                pullToRefreshView.onRefreshComplete();
                return super.shouldShowError();
            }

        }).execute();

    }

    /**
     * Redraws, expands every group, since taps cannot open them, and stops the spinner. It runs
     * after each load and after a filter is applied.
     */
    protected final void refreshList() {
        adapter.notifyDataSetChanged();

        for (int group = 0; group < adapter.getGroupCount(); group++) {
            expandableListView.expandGroup(group);
        }

        pullToRefreshView.onRefreshComplete();
    }

    @Override
    public final void onDataChanged() {
        // The label shows the count when anything is picked. For example, 3 selected photos fills
        // the format_confirm_add_photos string with 3; with none selected it falls back to
        // text_confirm.
        int selectedCount = adapter.getSelectedCount();

        Button btnAdd = (Button) findViewById(R.id.base_gallery_btn_add);

        if (selectedCount > 0) {
            btnAdd.setText(String.format(getString(R.string.format_confirm_add_photos), selectedCount));
        } else {
            btnAdd.setText(R.string.text_confirm);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_gallery_btn_cancel:
                // Cancel calls onCancelSelection, and then finish calls onFinishSelection, so both
                // hooks run in that order.
                onCancelSelection();
                if (isFolderGallery()) {
                    // In folder mode the event reaches every registered gallery screen, so the
                    // gallery that opened the folder list closes as well.
                    EventBus.getDefault().post(new EmptyHolders.CloseGallery());
                }
                finish();
                break;
            case R.id.base_gallery_btn_add: {
                List<Meta> metas = adapter.getSelectedPhotos();
                // An empty selection only shows a toast and keeps the screen open.
                if (metas.isEmpty()) {
                    Toast.makeText(this, R.string.text_please_select_photo_to_share, Toast.LENGTH_SHORT).show();
                } else {
                    onPhotosChosen(metas);
                    if (isFolderGallery()) {
                        tracker.addEvent("A.ChoosePhoto.folderConfirm");
                        EventBus.getDefault().post(new EmptyHolders.CloseGallery());
                    }
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public final void onFilterApplied() {
        refreshList();
    }

    protected View createEmptyView() {
        return View.inflate(this, R.layout.empty_list, null);
    }

    protected void onFirstLoad() {}

    protected void onPrepareAdapter() {}

    protected void onItemsLoaded(List<Meta> items) {}

    @Override
    public void onActionBarBtnClick() {

        // The event name depends on whether this class's name contains GalleryFromAlbumActivity's
        // name, so subclasses of that screen log the album variant.
        if (this.getClass().getName().contains(GalleryFromAlbumActivity.class.getName())) {
            tracker.addEvent("A.AddPhotos.viewFolder");
        } else {
            tracker.addEvent("A.ChoosePhoto.viewFolder");
        }

        // FolderActivity receives this class's name and a copy of all current extras, such as
        // chatRoomId and metas, when there are any.
        Intent intent = new Intent(getApplicationContext(), FolderActivity.class);
        intent.putExtra("folderGalleryClassName", this.getClass().getName());
        if (getIntent().getExtras() != null ) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
    }

    /**
     * Posted by the cancel and confirm paths in folder mode; every gallery screen that receives it
     * finishes.
     */
    public void onEventMainThread(EmptyHolders.CloseGallery answer) {
        finish();
    }

    @Override
    public int inflateActionbarLayoutID() {
        // The layout the action provider inflates for the folder button.
        return R.layout.layout_action_provider_icon_btn_folder;
    }

}
