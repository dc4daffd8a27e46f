/*
 * Lets the user pick an existing album to copy the photos from the "photos" intent extra into.
 * Albums arrive page by page from "/albums" into an AlbumsAdapter; a page is requested on
 * creation, on pull-to-refresh and when the last item scrolls into view, and the hasNext and
 * loading flags decide whether a request starts. Each loaded page has the first photo's source
 * album removed. Selecting an album posts a copy request and then a notice for the first copied
 * photo, broadcasts reload and copy events, opens the chosen album and finishes.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.common.collect.Iterables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.ApiResponse;
import com.kakao.album.api.request.PhotoCopyRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model.IndexHolder;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumSet;
import com.kakao.album.model2.Photo;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.albums.AlbumsAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class ChooseAlbumsActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ExpandableListView>, AlbumsAdapter.AlbumActionListener {

    protected static final Logger LOG = Logger.getLogger("ChooseAlbumsActivity");

    /**
     * Filled once from the intent; photos.get(0).albumId is used as the source album, so at least
     * one photo must be supplied.
     */
    private List<Photo> photos = new ArrayList<Photo>();

    private View footerView;
    private PullToRefreshExpandableListView pullToRefreshList;
    private AlbumsAdapter albumAdapter;

    /**
     * Set from the last page's isSuccess() and reset to true on pull-to-refresh; while false,
     * loadAlbums returns without a request.
     */
    private boolean hasNext;

    /**
     * True while a page request is in flight, so repeated last-item callbacks don't start
     * overlapping requests; cleared both on success and in shouldShowError.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_albums);

        setTitle(getString(R.string.choose_album));

        ArrayList<Photo> photos = getIntent().getParcelableArrayListExtra("photos");
        this.photos.addAll(photos);
        hasNext = true;

        footerView = View.inflate(this, R.layout.footer_progressbar, null);


        pullToRefreshList = (PullToRefreshExpandableListView) findViewById(R.id.choose_albums_list_albums);
        pullToRefreshList.setOnRefreshListener(this);

        View emptyView = View.inflate(this, R.layout.empty_list, null);
        pullToRefreshList.setEmptyView(emptyView);

        // The footer is not selectable; its spinner and end image are switched after each page
        // according to hasNext.
        pullToRefreshList.getRefreshableView().addFooterView(footerView, null, false);

        albumAdapter = new AlbumsAdapter(this, getAlbumRepository(), getSettingsRepository(), 0L, this, pullToRefreshList.getRefreshableView());

        pullToRefreshList.getRefreshableView().setAdapter(albumAdapter);
        // Group clicks are consumed so groups can't be collapsed; every group is expanded again
        // after each page loads.
        pullToRefreshList.getRefreshableView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
                return true; // return true if you don't want to trigger click actions
            }
        });


        // Scrolling to the bottom requests the next page; the flags in loadAlbums drop the call
        // when nothing is left or a load is running.
        pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Log2.info(LOG, "[onLastItemVisible] last item");
                loadAlbums();
            }
        });

        pullToRefreshList.getLoadingLayoutProxy().setPullLabel("");
        pullToRefreshList.getLoadingLayoutProxy().setReleaseLabel("");
        pullToRefreshList.getLoadingLayoutProxy().setRefreshingLabel("");

        albumAdapter.setUseFirstRenderer(false);
        loadAlbums();
    }

    @Override
    public void selectAlbum(Album album) {
        new BaseTask<Album>(this, new BaseTask.FullTask<Album>() {
            @Override
            public Album execute() throws Exception {
                // The first photo's albumId is sent as the source album for the whole list.
                PhotoCopyRequest request = new PhotoCopyRequest(photos.get(0).albumId, album, photos);

                Photo[] copied = getSession().postForObject(AppConfig.copyPhotosUrl, request, Photo[].class);
                // The notice request is sent only when at least one photo came back, and carries
                // the first copied photo's id.
                if (null != copied && 0 < copied.length)
                    getSession().postForObject(String.format(AppConfig.photoNoticeUrl, copied[0].id), null, Void.class);

                return album;
            }

            @Override
            public void onSuccess(Album result) {

                EventBus.getDefault().post(new AlbumEvents.AlbumReloadEvent());
                EventBus.getDefault().post(Events.TimedEvent.of(result, Events.COPY));

                Intent intent = new Intent(ChooseAlbumsActivity.this, AlbumActivity.class);
                intent.putExtra("album", result);
                startActivity(intent);

                finish();
            }
        }).execute();
    }

    @Override
    public void deselectAlbum(Album album) {

    }

    @Override
    public void onAddClick() {
        // do nothing.
    }


    @Override
    public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
        // user pulled to reload albums. i.e. onRefresh
        hasNext = true;

        // The adapter gets the previous launch time before it is replaced with now; doing these in
        // the other order would hand the adapter the current time.
        albumAdapter.setLastSyncTime(GlobalApplication.getInstance().getLocalUser().getLastLaunchedTime());
        GlobalApplication.getInstance().getLocalUser().setLastLaunchedTime(System.currentTimeMillis());

        findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.VISIBLE);
        findViewById(R.id.footer_progressbar_img_end).setVisibility(View.GONE);

        Log2.debug(LOG, "calling loadAlbums at reloadAlbums");
        loadAlbums();
    }


    /**
     * Fetches one page of albums, sorted by the user's sort mode, using the adapter's total count
     * as the paging offset.
     */
    private void loadAlbums() {

        if (!hasNext) {
            Log2.debug(LOG, "[loadAlbums]eos");
            return;
        } else {
            Log2.debug(LOG, "[loadAlbums] hasNext");
        }

        if (loading) {

            Log2.debug(LOG, "[loadAlbums] already loading");
            return;
        }
        loading = true;

        new BaseTask<ApiResponse<AlbumSet>>(this, new BaseTask.ErrorOnlyTask<ApiResponse<AlbumSet>>() {
            @Override
            public ApiResponse<AlbumSet> execute() throws Exception {
                // Sort mode 1 sorts by album date; any other value sorts by last update.
                String params = getLocalUser().getSortMode() == 1 ? "sort=albumDate" : "sort=albumUpdated";
                return getSession().getPagedResponseByKey("/albums", AlbumSet.class, albumAdapter.getTotalCount(), params);
            }

            @Override
            public void onSuccess(ApiResponse<AlbumSet> result) {

                AlbumSet body = result.getResult();
                // The response's success flag decides whether further pages are requested.
                hasNext = result.isSuccess();

                try {
                    albumAdapter.loadAlbums(body, getLocalUser().getSortMode(), AlbumsAdapter.AlbumTab.home, null);
                } catch (ParseException e) {
                    showError(e.getMessage(), false);
                }

                // Iterables.find throws NoSuchElementException when the source album is not in
                // this page, which is caught so the rest of the UI update still runs.
                try {
                    long albumId = photos.get(0).albumId;
                    Album original = Iterables.find(body.albums, Album.withId(albumId));
                    albumAdapter.removeAlbum(original);
                } catch (NoSuchElementException e) {
                    // the source album is not in this page
                }
                pullToRefreshList.onRefreshComplete();
                for (int i = 0; i < albumAdapter.getGroupCount(); i++) {
                    pullToRefreshList.getRefreshableView().expandGroup(i);
                }

                albumAdapter.notifyDataSetChanged();
                loading = false;

                pullToRefreshList.setVisibility(View.VISIBLE);
                Log2.info(LOG, "[refreshUI]");

                // While more pages remain the footer shows the spinner, otherwise the end image.
                if (hasNext) {
                    findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.footer_progressbar_img_end).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.footer_progressbar_progressbar).setVisibility(View.GONE);
                    findViewById(R.id.footer_progressbar_img_end).setVisibility(View.VISIBLE);
                }

                // new notice update when loading complete
                EventBus.getDefault().post(IndexHolder.IndexValue.of(body.newNoticeCount));
            }

            // Runs on failure: it stops the pull-to-refresh indicator and clears loading so a
            // later scroll or pull can retry, then keeps the default error decision.
            @Override
            public boolean shouldShowError() {
                pullToRefreshList.onRefreshComplete();
                loading = false;
                return super.shouldShowError();
            }

        }).execute();
    }
}
