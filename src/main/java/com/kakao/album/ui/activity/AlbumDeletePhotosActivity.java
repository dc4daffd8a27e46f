/*
 * Lets the local user pick some of their own photos in an album and delete them on the server.
 * onCreate narrows album.photos to the user's photos before building the PhotoGridAdapter, so the
 * grid and the all-selected comparison in onChanged both use that filtered list. The delete button
 * opens a confirmation dialog, and confirming runs deletePhotos, a BaseTask whose execute sends
 * the selected ids and whose onSuccess posts an event and closes the screen. Selection changes,
 * from the adapter callback or the select-all click, both end in updateAllCheckState and
 * updateDeleteButton, which keep the header toggle and button label in step with allChecked and
 * the adapter.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events.DeleteEvent;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.PhotoGridAdapter;
import com.kakao.album.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

public class AlbumDeletePhotosActivity extends BaseActivity implements View.OnClickListener, PhotoGridAdapter.Callback {

    private ListView listView;

    PhotoGridAdapter adapter;
    Album album;
    /**
     * Mirrors the header select-all toggle: flipped on its click and recomputed in onChanged from
     * the adapter's selected count.
     */
    private boolean allChecked;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_album_delete_photos);

        setTitle(R.string.delete_photos);

        album = getIntent().getParcelableExtra("album");
        // Held in a final local so the anonymous predicate below can read it.
        final long userId = GlobalApplication.getInstance().getLocalUser().getUserId();
        // Only the current user's own photos can be deleted
        album.photos = Lists.newArrayList(Iterables.filter(album.photos, new Predicate<Photo>() {
            @Override
            public boolean apply(Photo input) {
                return input.user.id == userId;
            }
        }));

        listView = (ListView) findViewById(R.id.album_delete_photos_list_photos);

        View emptyView = View.inflate(this, R.layout.empty_delete_photos, null);
        // -1 is MATCH_PARENT for both sizes, so the empty view covers the screen whenever the list
        // has no items.
        this.addContentView(emptyView, new ViewGroup.LayoutParams(-1, -1));
        listView.setEmptyView(emptyView);

        View headerView = View.inflate(this, R.layout.header_album_choose_photos, null);

        // The header is not selectable, and it is added before setAdapter, which older ListView
        // versions require.
        listView.addHeaderView(headerView, null, false);
        adapter = new PhotoGridAdapter(this, album, getAlbumRepository(), GlobalApplication.getInstance().getLocalUser().getUserId(), this, listView);
        listView.setAdapter(adapter);

        findViewById(R.id.header_album_choose_photos_btn_all_check).setOnClickListener(this);
        findViewById(R.id.album_delete_photos_btn_delete).setOnClickListener(this);
        findViewById(R.id.album_delete_photos_btn_cancel).setOnClickListener(this);
        // The shared header's friend-photo toggle is hidden on this screen.
        findViewById(R.id.header_album_choose_photos_btn_check_friend_photos).setVisibility(View.GONE);
    }

    protected final void deletePhotos() {
        new BaseTask<Boolean>(this, new BaseTask.FullTask<Boolean>() {
            @Override
            public void onSuccess(Boolean wholeAlbumDeleted) {
                if (wholeAlbumDeleted) {
                    EventBus.getDefault().post(AlbumEvents.Delete.of(album));
                } else {
                    EventBus.getDefault().post(DeleteEvent.of(album));
                }
                finish();
            }

            @Override
            public Boolean execute() throws Exception {
                // The selection is read when the task runs, not when the dialog was confirmed.
                List<Photo> photos = adapter.getSelectedPhotos();
                boolean wholeAlbumDeleted = false;
                // With nothing selected no request is sent and false is returned, though onClick
                // already blocks that case.
                if (!photos.isEmpty()) {
                    List<Long> photoIds = Lists.newArrayList(Iterables.transform(photos, new Function<Photo, Long>() {
                        @Override
                        public Long apply(Photo input) {
                            return input.id;
                        }
                    }));

                    // The album id comes from the first selected photo, and every selected id goes
                    // in one request body with no response body expected.
                    getSession().exchangeForObject("/albums/" + photos.get(0).albumId + "/photos", photoIds, Void.class);
                    // photoCount is untouched by the filter in onCreate, so this holds only when
                    // the selection matches it: 5 selected with photoCount 5 gives true, all 3 own
                    // photos with photoCount 5 gives false.
                    if (album.photoCount == photoIds.size()) {
                        wholeAlbumDeleted = true;
                    }
                }

                return wholeAlbumDeleted;
            }
        }).execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.album_delete_photos_btn_cancel) {
            finish();

        } else if (view.getId() == R.id.album_delete_photos_btn_delete) {
            // An empty selection shows a toast instead of the confirmation dialog.
            if (adapter.getSelectedPhotos().size() <= 0) {
                Toast.makeText(this, getString(R.string.choose_photo), Toast.LENGTH_LONG).show();

            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.content_delete_photo))
                        .setPositiveButton(getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePhotos();
                            }
                        })
                        .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        } else if (view.getId() == R.id.header_album_choose_photos_btn_all_check) {
            UIUtil.playBounceAnimation(view);
            // The adapter is told the new state first, so the refresh below reads the updated
            // selected count.
            allChecked = !allChecked;
            adapter.setAllSelected(allChecked);
            updateAllCheckState();
            updateDeleteButton();
        }
    }

    @Override
    public final void onChanged() {
        // Called by the adapter after a selection change; with 4 own photos, 4 selected makes
        // allChecked true and 3 makes it false.
        int size = adapter.getSelectedCount();
        allChecked = album.photos.size() == size;
        updateAllCheckState();
        updateDeleteButton();
    }

    private void updateAllCheckState() {
        ToggleButton toggle = (ToggleButton) findViewById(R.id.header_album_choose_photos_btn_all_check);
        toggle.setChecked(allChecked);
    }

    private void updateDeleteButton() {
        Button delBtn = (Button) findViewById(R.id.album_delete_photos_btn_delete);
        int size = adapter.getSelectedCount();
        if (size > 0) {
            // With 3 selected the label reads the delete text followed by (3).
            delBtn.setText(getString(R.string.delete) + "(" + size + ")");
        } else {
            delBtn.setText(getString(R.string.delete));
        }
    }
}
