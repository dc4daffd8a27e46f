/*
 * Photo picker for the first photos of a new album. On a first visit its empty view is a guide
 * layout, and the first load marks the guide as read, so later visits get the base empty view.
 * createEmptyView and onFirstLoad share guideShown: the first sets it from the local user and the
 * second reads it.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.view.View;

import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseGalleryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker for starting a new album. From the add button it returns the chosen metas through EventBus.getDefault().postSticky
 * and closes. Otherwise it opens ManualFromPhotoActivity.
 */
public class GalleryFromPhotoActivity extends BaseGalleryActivity {
    /**
     * Whether the local user had already read the guide when the empty view was built; false until
     * createEmptyView runs.
     */
    private boolean guideShown;

    @Override
    protected void onResume() {
        super.onResume();
        this.tracker.addEvent("A.ChoosePhoto.SCR");
    }

    @Override
    public void onBackPressed() {
        this.tracker.addEvent("A.ChoosePhoto.Back");
        super.onBackPressed();
    }

    @Override
    protected final boolean interceptsHomeUp() {
        this.tracker.addEvent("A.ChoosePhoto.Back");
        return super.interceptsHomeUp();
    }

    @Override
    protected final void onPhotosChosen(List<Meta> metas) {
        // Confirm is tracked on both the add-button path and the new-album path.
        this.tracker.addEvent("A.ChoosePhoto.Confirm");
        if (isFromAddButton()) {
            EventBus.getDefault().postSticky(ListHolders.AddedMetasHolder.of(metas));
            finish();
            return;
        }
        Intent newAlbum = new Intent(getApplicationContext(), ManualFromPhotoActivity.class);
        newAlbum.setFlags(536870912);
        // The date comes from the first chosen meta, so metas must be non-empty.
        newAlbum.putExtra("date", ((Meta) metas.get(0)).takenDay);
        // Copied into a new ArrayList before being wrapped for the extra.
        newAlbum.putExtra("metas", PhotoMetaList.of(new ArrayList(metas)));
        AlbumBox albumBox = (AlbumBox) getIntent().getParcelableExtra("albumBox");
        // albumBox is forwarded only when the starting intent carried one.
        if (albumBox != null) {
            newAlbum.putExtra("albumBox", albumBox);
        }
        startActivity(newAlbum);
    }

    @Override
    protected final void onCancelSelection() {
        this.tracker.addEvent("A.ChoosePhoto.Back");
    }

    @Override
    protected final String getScreenTitle() {
        return getString(R.string.create_album);
    }

    @Override
    protected final View createEmptyView() {
        this.guideShown = GlobalApplication.getInstance().getLocalUser().isReadedPhotoGroupActivityGuide();
        // If the guide was already read, the base empty view is used; otherwise the guide layout
        // takes its place.
        if (this.guideShown) {
            return super.createEmptyView();
        }
        return View.inflate(this, R.layout.layout_photo_group_activity_guide, null);
    }

    @Override
    protected final void onFirstLoad() {
        super.onFirstLoad();
        // Marks the guide as read only when it was shown, so the next createEmptyView returns the
        // base view.
        if (!this.guideShown) {
            GlobalApplication.getInstance().getLocalUser().setReadedPhotoGroupActivityGuide();
        }
    }

    @Override
    public final String getScreenName() {
        return "A.ChoosePhoto";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    protected final void onFinishSelection() {
        UIUtil.startRootIfBackground(this);
    }

    @Override
    public final void onSelectionReady(Intent intent) {
        this.tracker.addEvent("A.ChoosePhoto.detail");
        if (isFolderGallery()) {
            intent.putExtra("photos", PhotoMetaList.of(this.adapter.getAllPhotos()));
            intent.putExtra("selected_idx", Booleans.toArray(this.adapter.getSelectedFlags()));
            intent.setClass(getApplicationContext(), DetailPhotosWithIntentActivity.class);
        } else {
            // Outside folder mode the items go out as a sticky ItemListHolder instead of extras.
            EventBus.getDefault().postSticky(ListHolders.ItemListHolder.of(this.adapter.getAllPhotos()));
            intent.setClass(getApplicationContext(), DetailPhotosWithStickyActivity.class);
        }
        startActivity(intent);
    }
}
