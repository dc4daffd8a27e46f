/*
 * Lets the user add device photos to an existing album, which arrives as the "album" parcelable
 * extra and is read from the intent again wherever it is needed. When items load, photos whose md5
 * matches a checksum already in the album are dropped. On first load the screen picks the date or
 * the all filter from the album's dates. showProgress applies that filter to the adapter and
 * restyles the two header tabs, and onFilterComplete shows the empty header when nothing matches.
 * Confirming checks the album's photo limit, then inserts one Upload row per photo in a BaseTask
 * and starts ImageUploadService.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseGalleryActivity;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class GalleryFromAlbumActivity extends BaseGalleryActivity implements Filter.FilterListener {
    protected static final Logger LOG = Logger.getLogger("GalleryFromAlbumActivity");
    private Button allButton;
    private Button dateButton;
    /**
     * Last filter applied by showProgress; none until a first choice is made.
     */
    private FilterType filterType;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at none makes onFirstLoad derive the filter from the album's dates instead of
        // reapplying an earlier choice.
        this.filterType = FilterType.none;
    }

    @Override
    protected final void onPhotosChosen(final List<Meta> metas) {
        Album album = (Album) getIntent().getParcelableExtra("album");
        // Negative when the album would exceed its photo limit
        int excess = album.properties.photoLimitCount - (album.photoCount + metas.size());
        Log2.info(LOG, "limit count : " + album.properties.photoLimitCount + " / excess" + excess);
        // Example: a limit of 100 with 95 photos already and 8 chosen gives 100 - 103 = -3, so the
        // error reports 3 over a limit of 100 and nothing is inserted.
        if (excess < 0) {
            showError(String.format(getResources().getString(R.string.format_error_limit_photo_count), new Object[]{Integer.valueOf(Math.abs(excess)), Integer.valueOf(album.properties.photoLimitCount)}), false);
        } else {
            // Rows are inserted in execute, while the service start and finish sit in onSuccess,
            // so they follow the inserts.
            new BaseTask(this, new BaseTask.FullTask() {
                @Override
                public final Object execute() throws Exception {
                    List<Upload> uploads = new ArrayList<>();
                    // Every upload in this batch carries the device uuid, as the other upload callers pass it.
                    String uuid = GalleryFromAlbumActivity.getLocalUser().getUuid();
                    Album album = (Album) GalleryFromAlbumActivity.this.getIntent().getParcelableExtra("album");
                    for (Meta meta : metas) {
                        Upload upload = Upload.fromMetaManual(meta, uuid, album);
                        uploads.add(upload);
                        // Each Upload is persisted through the application's data source as soon
                        // as it is built.
                        GlobalApplication.getInstance().getDataSource().insert(upload);
                    }
                    return null;
                }

                @Override
                public final void onSuccess(Object o) {
                    Intent startingIntent = new Intent(GalleryFromAlbumActivity.this, ImageUploadService.class);
                    GalleryFromAlbumActivity.this.startService(startingIntent);
                    GalleryFromAlbumActivity.this.finish();
                }
            }).execute(new Void[0]);
        }
    }

    @Override
    protected final String getScreenTitle() {
        return getString(R.string.add_photos);
    }

    @Override
    protected final void onPrepareAdapter() {
        // Header tabs and the empty view are built only outside folder mode, and onFirstLoad
        // likewise picks a filter only outside folder mode.
        if (!isFolderGallery()) {
            View headerView = View.inflate(this, R.layout.header_gallery_from_album, null);
            this.dateButton = (Button) headerView.findViewById(R.id.header_gallery_from_album_btn_show_date);
            this.dateButton.setOnClickListener(this);
            this.allButton = (Button) headerView.findViewById(R.id.header_gallery_from_album_btn_show_all);
            this.allButton.setOnClickListener(this);
            // Added as a non-selectable header, ahead of the empty-view header added next.
            this.expandableListView.addHeaderView(headerView, null, false);
            View emptyView = View.inflate(this, R.layout.empty_gallery_from_album, null);
            this.expandableListView.addHeaderView(emptyView, null, false);
            this.emptyView = emptyView.findViewById(R.id.empty_gallery_from_album_layout_view);
            this.emptyView.setVisibility(View.GONE);
            // The adapter's own empty check is turned off; onFilterComplete toggles this header
            // instead, based on the filtered count.
            this.adapter.disableEmptyCheck();
            // Initial styling marks the all tab as selected until showProgress restyles the tabs.
            this.allButton.setBackgroundResource(R.color.background_gray);
            this.allButton.setTextColor(getResources().getColor(R.color.text_6364c0));
            this.dateButton.setBackgroundResource(R.drawable.addphoto_tab);
            this.dateButton.setTextColor(getResources().getColor(R.color.text_white_gray));
        }
    }

    @Override
    protected final void onCancelSelection() {
    }

    @Override
    protected final void onFinishSelection() {
        UIUtil.startRootIfBackground(this);
    }

    @Override
    protected final void onItemsLoaded(List<Meta> metas) {
        // Leave out photos that are already in the album
        for (final Photo photo : ((Album) getIntent().getParcelableExtra("album")).photos) {
            try {
                // Iterables.find throws NoSuchElementException when no meta matches, and the empty
                // catch turns that into skipping the photo. Only the first match is removed per
                // album photo, so two device metas with the same md5 against one album photo leave
                // one behind. metas is edited in place, so it must be a mutable list.
                metas.remove(Iterables.find(metas, new Predicate<Meta>() {
                    @Override
                    public final boolean apply(Meta element) {
                        return photo.checksum.equals(element.md5);
                    }
                }));
            } catch (NoSuchElementException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.tracker.addEvent("A.AddPhotos.SCR");
    }

    @Override
    protected final void onFirstLoad() {
        super.onFirstLoad();
        // Once a filter has been chosen, it is reapplied unchanged instead of being derived again.
        if (this.filterType == FilterType.none) {
            if (!isFolderGallery()) {
                Album album = (Album) getIntent().getParcelableExtra("album");
                // Without a dates list the single album.date is used: the date tab opens only if
                // the adapter has a group for that key, else all, so the first view is not
                // filtered down to nothing.
                if (album.dates == null || album.dates.isEmpty()) {
                    if (this.adapter.hasGroupKey(album.date)) {
                        showProgress(FilterType.date);
                    } else {
                        showProgress(FilterType.all);
                    }
                } else if (this.adapter.hasAnyGroupKey(album.dates)) {
                    Log2.info(LOG, "is exsist days : " + album.dates);
                    showProgress(FilterType.date);
                } else {
                    Log2.info(LOG, "not found days : " + album.dates);
                    showProgress(FilterType.all);
                }
            }
        } else {
            showProgress(this.filterType);
        }
    }

    /**
     * Records the chosen type, filters the adapter with this activity as the listener, and
     * restyles the tabs so the chosen one gets the gray background. The all case filters with null
     * and returns early; any other type, none included, takes the date path.
     */
    private void showProgress(FilterType type) {
        this.filterType = type;
        if (type == FilterType.all) {
            this.adapter.getFilter().filter(null, this);
            this.allButton.setBackgroundResource(R.color.background_gray);
            this.allButton.setTextColor(getResources().getColor(R.color.text_6364c0));
            this.dateButton.setBackgroundResource(R.drawable.addphoto_tab);
            this.dateButton.setTextColor(getResources().getColor(R.color.text_white_gray));
            return;
        }
        Album album = (Album) getIntent().getParcelableExtra("album");
        // A missing or empty dates list falls back to the single album.date as the filter text.
        if (album.dates == null || album.dates.isEmpty()) {
            this.adapter.getFilter().filter(album.date, this);
        } else {
            // Days are joined with ";" and no trailing separator: dates d1, d2, d3 give
            // "d1;d2;d3".
            StringBuilder days = new StringBuilder();
            for (String day : album.dates) {
                if (days.length() != 0) {
                    days.append(";");
                    days.append(day);
                } else {
                    days.append(day);
                }
            }
            this.adapter.getFilter().filter(days.toString(), this);
        }
        // Date tab styled as selected and all tab as unselected, the reverse of the all branch
        // above.
        this.allButton.setBackgroundResource(R.drawable.addphoto_tab);
        this.allButton.setTextColor(getResources().getColor(R.color.text_white_gray));
        this.dateButton.setBackgroundResource(R.color.background_gray);
        this.dateButton.setTextColor(getResources().getColor(R.color.text_6364c0));
    }

    @Override
    public final String getScreenName() {
        return "A.AddPhotos";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Folder mode sends the items and selection flags as extras. The other modes hand the items to
     * EventBus.getDefault().postSticky, and the destination depends on whether the adapter is date filtered. The album
     * extra is forwarded in every case.
     */
    @Override
    public final void onSelectionReady(Intent data) {
        this.tracker.addEvent("A.AddPhotos.detail");
        if (isFolderGallery()) {
            data.putExtra("photos", PhotoMetaList.of(this.adapter.getAllPhotos()));
            data.putExtra("selected_idx", Booleans.toArray(this.adapter.getSelectedFlags()));
            data.setClass(getApplicationContext(), DetailPhotosWithIntentActivity.class);
        } else if (this.adapter.isFiltered()) {
            EventBus.getDefault().postSticky(ListHolders.ItemListHolder.of(this.adapter.getAllPhotos()));
            data.setClass(getApplicationContext(), DetailPhotosWithDateActivity.class);
        } else {
            EventBus.getDefault().postSticky(ListHolders.ItemListHolder.of(this.adapter.getAllPhotos()));
            data.setClass(getApplicationContext(), DetailPhotosWithStickyActivity.class);
        }
        data.putExtra("album", (Parcelable) getIntent().getParcelableExtra("album"));
        startActivity(data);
    }

    @Override
    public void onClick(View v) {
        // Both tabs go through showProgress, which also stores filterType so onFirstLoad can
        // reapply it; any other view goes to the base class.
        if (v.getId() == R.id.header_gallery_from_album_btn_show_date) {
            this.tracker.addEvent("A.AddPhotos.filter");
            showProgress(FilterType.date);
        } else if (v.getId() == R.id.header_gallery_from_album_btn_show_all) {
            this.tracker.addEvent("A.AddPhotos.filter");
            showProgress(FilterType.all);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // The filter reports the number of matching items, and zero shows the empty header added
        // in onPrepareAdapter.
        if (count == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * date filters by the album's day or days, all clears the filter, and none means no choice has
     * been made yet.
     */
    private enum FilterType {
        date,
        all,
        none
    }
}
