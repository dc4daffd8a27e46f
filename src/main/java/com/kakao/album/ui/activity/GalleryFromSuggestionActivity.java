package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;

import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.base.BaseGalleryActivity;

import java.util.List;

/**
 * Returns the chosen metas to the caller through EventBus.getDefault().postSticky as a suggestion holder and closes,
 * without any result intent.
 */
public class GalleryFromSuggestionActivity extends BaseGalleryActivity {
    @Override
    protected final void onPhotosChosen(List<Meta> metas) {
        EventBus.getDefault().postSticky(ListHolders.SuggestionMetasHolder.of(metas));
        finish();
    }

    @Override
    protected final String getScreenTitle() {
        return getString(R.string.create_album);
    }

    @Override
    public final String getScreenName() {
        return "A.SuggestionAddPhotos";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    protected final void onCancelSelection() {
    }

    @Override
    protected final void onFinishSelection() {
        UIUtil.startRootIfBackground(this);
    }

    /**
     * Folder mode passes the items and selection flags as extras. Otherwise the items go through
     * EventBus.getDefault().postSticky to the sticky detail screen.
     */
    @Override
    public final void onSelectionReady(Intent intent) {
        this.tracker.addEvent("A.ChoosePhoto.detail");
        if (isFolderGallery()) {
            intent.putExtra("photos", PhotoMetaList.of(this.adapter.getAllPhotos()));
            intent.putExtra("selected_idx", Booleans.toArray(this.adapter.getSelectedFlags()));
            intent.setClass(getApplicationContext(), DetailPhotosWithIntentActivity.class);
        } else {
            EventBus.getDefault().postSticky(ListHolders.ItemListHolder.of(this.adapter.getAllPhotos()));
            intent.setClass(getApplicationContext(), DetailPhotosWithStickyActivity.class);
        }
        startActivity(intent);
    }
}
