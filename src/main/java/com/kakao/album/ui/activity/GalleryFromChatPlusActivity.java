/*
 * Photo picker opened from a chat room. Each back path (back key, home-up and cancel) records the
 * same tracker event. The detail view gets its items through extras in folder mode and through a
 * sticky event otherwise.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;

import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.base.BaseGalleryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo picker opened with chat room extras. Opened from the add button, it returns the chosen
 * metas through EventBus.getDefault().postSticky and closes. Otherwise it opens ChatPlusAlbumActivity with them.
 */
public class GalleryFromChatPlusActivity extends BaseGalleryActivity {
    @Override
    protected final void onPhotosChosen(List<Meta> metaToSend) {
        if (isFromAddButton()) {
            EventBus.getDefault().postSticky(ListHolders.AddedMetasHolder.of(metaToSend));
            finish();
            return;
        }
        // Confirm is tracked only on the album path, not on the add-button path.
        this.tracker.addEvent("A.ChatPlusPhoto.Confirm");
        Intent intent = new Intent(getApplicationContext(), ChatPlusAlbumActivity.class);
        intent.setFlags(536870912);
        // The date comes from the first chosen meta, so metaToSend must hold at least one item.
        intent.putExtra("date", ((Meta) metaToSend.get(0)).takenDay);
        // The metas are copied into a new ArrayList before being wrapped for the extra.
        intent.putExtra("metas", PhotoMetaList.of(new ArrayList(metaToSend)));
        // The three chat room extras are forwarded unchanged from the starting intent.
        intent.putExtra("chatRoomId", getIntent().getStringExtra("chatRoomId"));
        intent.putExtra("chatRoomTitle", getIntent().getStringExtra("chatRoomTitle"));
        intent.putExtra("clientToken", getIntent().getStringExtra("clientToken"));
        startActivity(intent);
    }

    @Override
    protected final String getScreenTitle() {
        return getString(R.string.create_album);
    }

    @Override
    protected final void onCancelSelection() {
        this.tracker.addEvent("A.ChatPlusPhoto.Back");
    }

    @Override
    public void onBackPressed() {
        this.tracker.addEvent("A.ChatPlusPhoto.Back");
        super.onBackPressed();
    }

    @Override
    protected final boolean interceptsHomeUp() {
        this.tracker.addEvent("A.ChatPlusPhoto.Back");
        // Tracks the back event, then leaves the home-up decision to the base class.
        return super.interceptsHomeUp();
    }

    @Override
    public final String getScreenName() {
        return "A.ChatPlusPhoto";
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    /**
     * Does nothing here, unlike the other galleries, which call UIUtil.startRootIfBackground.
     */
    @Override
    protected final void onFinishSelection() {
    }

    @Override
    public final void onSelectionReady(Intent intent) {
        this.tracker.addEvent("A.ChoosePhoto.detail");
        // Folder mode passes all items plus one selection flag per item as extras.
        if (isFolderGallery()) {
            intent.putExtra("photos", PhotoMetaList.of(this.adapter.getAllPhotos()));
            intent.putExtra("selected_idx", Booleans.toArray(this.adapter.getSelectedFlags()));
            intent.setClass(getApplicationContext(), DetailPhotosWithIntentActivity.class);
        } else {
            // Outside folder mode the full item list goes out as a sticky ItemListHolder instead
            // of an extra.
            EventBus.getDefault().postSticky(ListHolders.ItemListHolder.of(this.adapter.getAllPhotos()));
            intent.setClass(getApplicationContext(), DetailPhotosWithStickyActivity.class);
        }
        startActivity(intent);
    }
}
