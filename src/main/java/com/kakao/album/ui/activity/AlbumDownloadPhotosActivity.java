/*
 * Lets the user pick photos from an album, optionally including those the adapter counts as
 * outside the album, and hands them to ImageDownloadService for saving. Two header toggles mirror
 * allChecked and friendPhotosChecked; the adapter reports selection changes through onChanged, and
 * toggle clicks change the adapter's selection directly, both paths ending in updateCheckBoxes and
 * updateSaveButton. The save button wraps the selection in Photos, starts the service and closes
 * the screen.
 */
package com.kakao.album.ui.activity;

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
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photos;
import com.kakao.album.service.ImageDownloadService;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.PhotoGridAdapter;
import com.kakao.album.ui.base.BaseActivity;

public class AlbumDownloadPhotosActivity extends BaseActivity implements View.OnClickListener, PhotoGridAdapter.Callback {

    private Album album;
    private PhotoGridAdapter adapter;
    private ListView listView;
    private boolean allChecked;
    /**
     * Mirrors the friend-photo toggle; it is synced from adapter.areAllSelected() rather than kept
     * on its own, except when that toggle is clicked.
     */
    private boolean friendPhotosChecked;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_album_download_photos);
        setTitle(R.string.title_photos_download);

        album = getIntent().getParcelableExtra("album");

        listView = (ListView) findViewById(R.id.album_download_photos_list_photos);

        View emptyView = View.inflate(this,R.layout.empty_list,null);
        this.addContentView(emptyView,new ViewGroup.LayoutParams(-1,-1));
        listView.setEmptyView(emptyView);

        View headerView = View.inflate(this,R.layout.header_album_choose_photos,null);

        listView.addHeaderView(headerView, null, false);
        adapter = new PhotoGridAdapter(this, album, getAlbumRepository(), GlobalApplication.getInstance().getLocalUser().getUserId(),this,listView);
        listView.setAdapter(adapter);

        findViewById(R.id.header_album_choose_photos_btn_all_check).setOnClickListener(this);
        findViewById(R.id.album_download_photos_btn_cancel).setOnClickListener(this);
        findViewById(R.id.album_download_photos_btn_download).setOnClickListener(this);
        if (adapter.countOutsideAlbum() > 0) {//显示“加入好友照片”按钮
            findViewById(R.id.header_album_choose_photos_btn_check_friend_photos).setOnClickListener(this);
        }
        else {
            findViewById(R.id.header_album_choose_photos_btn_check_friend_photos).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onChanged() {

        int size = adapter.getSelectedCount();
        // album.photos is not filtered here, so allChecked needs every photo in the album
        // selected: 6 photos and 6 selected gives true.
        allChecked = album.photos.size() == size;
        friendPhotosChecked = adapter.areAllSelected();
        updateCheckBoxes();
        updateSaveButton();
    }

    private void updateSaveButton() {

        // Counts getSelectedPhotos() here, while onChanged and the click handlers use
        // getSelectedCount().
        int size = adapter.getSelectedPhotos().size();
        Button saveBtn = (Button) findViewById(R.id.album_download_photos_btn_download);

        if (size == 0) {
            saveBtn.setText(R.string.text_save);
        }
        else {
            saveBtn.setText(getString(R.string.text_save) + "(" + size + ")");
        }
    }

    private void updateCheckBoxes() {
        ToggleButton toggle;
        toggle = (ToggleButton) findViewById(R.id.header_album_choose_photos_btn_all_check);
        toggle.setChecked(allChecked);
        toggle = (ToggleButton) findViewById(R.id.header_album_choose_photos_btn_check_friend_photos);
        toggle.setChecked(friendPhotosChecked);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.album_download_photos_btn_cancel) {
            this.finish();
        }

        else if (view.getId() == R.id.album_download_photos_btn_download) {
            // An empty selection shows a toast and starts nothing.
            if (adapter.getSelectedPhotos().size() <= 0) {
                Toast.makeText(this, getString(R.string.choose_photo), Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, ImageDownloadService.class);
                // The selected list is wrapped in Photos so it can travel as an intent extra.
                intent.putExtra("photos", Photos.fromList(adapter.getSelectedPhotos()));
                startService(intent);
                // The screen closes right after the service is started.
                finish();
            }
        }

        else if (view.getId() == R.id.header_album_choose_photos_btn_all_check) {
            UIUtil.playBounceAnimation(view);
            allChecked = !allChecked;
            adapter.setAllSelected(allChecked);

            // Select-all can change the outside-album selection too, so the friend flag is read
            // back from the adapter.
            friendPhotosChecked = adapter.areAllSelected();

            updateCheckBoxes();
            updateSaveButton();
        }

        else if (view.getId() == R.id.header_album_choose_photos_btn_check_friend_photos) {
            UIUtil.playBounceAnimation(view);
            friendPhotosChecked = !friendPhotosChecked;
            // setAllSelected with the current allChecked runs before selectOutsideAlbum, so the
            // outside-album choice is applied on top of the select-all state.
            adapter.setAllSelected(allChecked);
            adapter.selectOutsideAlbum(friendPhotosChecked);

            int size = adapter.getSelectedCount();
            // allChecked is recomputed because adding or removing outside-album photos changes the
            // selected count.
            allChecked = album.photos.size() == size;

            updateCheckBoxes();
            updateSaveButton();
        }
    }
}
