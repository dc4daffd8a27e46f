/*
 * Lets the user tick photos of one album and copy them to an existing album or a new one.
 * PhotoGridAdapter holds the selection and calls onChanged when it changes, which syncs the
 * all-check toggle and the copy button label. The header toggle goes the other way through
 * setAllSelected. Choosing a target starts ChooseAlbumsActivity or
 * CreateAlbumWhenCopyPhotoActivity with the selected photos. The screen stays open until a COPY
 * TimedEvent arrives on the EventBus, which it is registered with from onCreate to onDestroy.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model.Events;
import com.kakao.album.model2.Album;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.PhotoGridAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Log2;

import java.util.ArrayList;
import java.util.List;

public class AlbumCopyPhotosActivity extends BaseActivity implements View.OnClickListener, PhotoGridAdapter.Callback {
    private PhotoGridAdapter adapter;
    private boolean allChecked;
    private Album album;
    private ListView photosList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_album_copy_photos);
        setTitle(R.string.copy_photos);
        this.album = (Album) getIntent().getParcelableExtra("album");
        this.photosList = (ListView) findViewById(R.id.album_copy_photos_list_photos);
        View emptyView = View.inflate(this, R.layout.empty_list, null);
        // The empty view fills the content area (-1 is match_parent) and the list shows it while
        // it has no rows.
        addContentView(emptyView, new ViewGroup.LayoutParams(-1, -1));
        this.photosList.setEmptyView(emptyView);
        View headerView = View.inflate(this, R.layout.header_album_choose_photos, null);
        // The header row is passed false for isSelectable, so tapping it is not a list item click.
        this.photosList.addHeaderView(headerView, null, false);
        this.adapter = new PhotoGridAdapter(this, this.album, getAlbumRepository(), GlobalApplication.getInstance().getLocalUser().getUserId(), this, this.photosList);
        this.photosList.setAdapter(this.adapter);
        findViewById(R.id.header_album_choose_photos_btn_all_check).setOnClickListener(
                this);
        findViewById(R.id.album_copy_photos_btn_copy).setOnClickListener(this);
        findViewById(R.id.album_copy_photos_btn_cancel).setOnClickListener(this);
        findViewById(R.id.header_album_choose_photos_btn_check_friend_photos)
                .setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // isAlbumTimeline starts true. It sets whether the copy dialog is cancelable, and in the
        // all-check branch it becomes the new allChecked value.
        boolean isAlbumTimeline = true;
		
		if (view.getId() == R.id.album_copy_photos_btn_cancel) {
            finish();
        } else if (view.getId() == R.id.album_copy_photos_btn_copy) {
		
		    // With nothing selected, only a long toast is shown.
		    if (adapter.getSelectedPhotos().size() <= 0) {
                Toast.makeText(this, getString(R.string.choose_photo), 1).show();
            } else {
                CharSequence[] cArr = new CharSequence[] {
			            getString(R.string.copy_to_exist_album), getString(R.string.copy_to_new_album)
			    };
                AlertDialog.Builder buidler = new AlertDialog.Builder(this).setTitle(
			            getString(R.string.copy_photos)).setItems(cArr,
			            new DialogInterface.OnClickListener() {

			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    // 0 is the first item, copying to an existing album; 1 copies to a
			                    // new album.
			                    switch (which) {
                                    case 0:
                                        startChooseAlbums();
                                        break;
                                    case 1:
                                        startCreateAlbum();
                                        break;
                                }
			                }
			            }).setCancelable(isAlbumTimeline);
		
                AlertDialog dialog = buidler.create();
                dialog.setCanceledOnTouchOutside(isAlbumTimeline);
                dialog.show();
            }
        } else if (view.getId() == R.id.header_album_choose_photos_btn_all_check) {
            UIUtil.playBounceAnimation(view);
            // This flips the flag: false becomes true and true becomes false, and the adapter is
            // then told to select or clear all photos.
            if (this.allChecked) {
                isAlbumTimeline = false;
            }
            this.allChecked = isAlbumTimeline;
            this.adapter.setAllSelected(this.allChecked);
            updateAllCheckToggle();
            updateCopyButton();
        }
    }

    @Override
    public final void onChanged() {
        int selectedCount = this.adapter.getSelectedCount();
        // The toggle is checked only when every photo is selected, so 12 of 12 checks it and 11 of
        // 12 unchecks it.
        this.allChecked = this.album.photos.size() == selectedCount;
        updateAllCheckToggle();
        updateCopyButton();
    }

    private void updateAllCheckToggle() {
        ((ToggleButton) findViewById(R.id.header_album_choose_photos_btn_all_check))
                .setChecked(this.allChecked);
    }

    private void updateCopyButton() {
        Button copyButton = (Button) findViewById(R.id.album_copy_photos_btn_copy);
        int selectedCount = this.adapter.getSelectedCount();
        // With 3 photos selected, the label is the copy string followed by "(3)"; with none, it is
        // the plain copy string.
        if (selectedCount > 0) {
            copyButton.setText(new StringBuilder(String.valueOf(getString(R.string.copy)))
                    .append("(").append(selectedCount).append(")").toString());
        } else {
            copyButton.setText(getString(R.string.copy));
        }
    }

    protected final void startCreateAlbum() {
        List selectedPhotos = this.adapter.getSelectedPhotos();
        Intent intent = new Intent(this, CreateAlbumWhenCopyPhotoActivity.class);
        // putParcelableArrayListExtra needs an ArrayList, so the selection is copied into one.
        intent.putParcelableArrayListExtra("photos", new ArrayList(selectedPhotos));
        startActivity(intent);
    }

    protected final void startChooseAlbums() {
        List selectedPhotos = this.adapter.getSelectedPhotos();
        Intent intent = new Intent(this, ChooseAlbumsActivity.class);
        intent.putParcelableArrayListExtra("photos", new ArrayList(selectedPhotos));
        startActivity(intent);
    }

    /**
     * EventBus calls this on the main thread for each TimedEvent. Only one whose time equals
     * Events.COPY closes this screen; others are ignored.
     */
    public void onEventMainThread(Events.TimedEvent event) {
        if (event.getTime() == Events.COPY) {
            Log2.info(LOG, "event AlbumEvents.Copy ");
            finish();
        }
    }
}
