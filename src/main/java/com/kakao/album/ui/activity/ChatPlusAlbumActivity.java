/*
 * Turns the photo metas received in the "metas" extra into a new group-chat album for the chat
 * room named in the intent extras. onCreate fills metaItems with every photo preselected, builds
 * the screen title from the photos' taken dates and wires the header controls. onResume applies
 * sticky EventBus results to the shared metaItems list and its adapter: a list of photo ids to
 * keep, an album box choice and extra metas. Confirming runs a BaseTask that creates the album on
 * the server, uploads the earliest checked photo straight away and stores the rest as Upload rows;
 * ImageUploadService is then started. Back, home-up and the cancel button all go through the same
 * confirmation dialog.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.SuggestedAlbumPhotoAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChatPlusAlbumActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SuggestedAlbumPhotoAdapter.PhotoActionListener {

    protected final static Logger LOG6 = Logger.getLogger("ChatPlusActivity");

    private ListView listView;

    private CheckBox permissionCheckBox;

    /**
     * The adapter is built on this same list, so edits made here show up only after
     * notifyDataSetChanged.
     */
    private List<CheckablePhotoUIItem> metaItems = new ArrayList<CheckablePhotoUIItem>();

    SuggestedAlbumPhotoAdapter adapter;

    private TextView albumBoxText;

    /**
     * Null means no box is chosen; it is set from the sticky holder in onResume.
     */
    AlbumBox selectedAlbumBox;

    EditText titleEdit;

    /**
     * Mirrors the permission checkbox and starts as true; it is sent with the album-create
     * request.
     */
    boolean permissionChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_plus_album);

        // 가져온 사진 출력
        PhotoMetaList pml = getIntent().getParcelableExtra("metas");
        // The launching intent must carry a PhotoMetaList under "metas".
        List<Meta> metaList = pml.getMetas();

        metaItems.clear();
        for (Meta meta : metaList) {
            metaItems.add(CheckablePhotoUIItem.ofSelected(meta));
        }

        listView = (ListView) findViewById(R.id.chat_plus_album_list_detail);

        View view = View.inflate(this, R.layout.header_chat_plus_album, null);

        listView.addHeaderView(view, null, false);

        adapter = new SuggestedAlbumPhotoAdapter(getApplicationContext(), metaItems, getLocalRepository(), this);
        listView.setAdapter(adapter);

        titleEdit = (EditText) findViewById(R.id.header_chat_plus_album_edittext_title);

        // Records the takenDate of the first item in each run of equal takenDay values and skips
        // items with no day; only neighbouring repeats are skipped, so days d1, d1, d2 give two
        // entries while d1, d2, d1 give three.
        String previousDate = "";
        final List<Long> dateInList = new ArrayList<Long>();
        for (CheckablePhotoUIItem item : metaItems) {
            String day = item.meta.takenDay;
            if (TextUtils.isEmpty(day) || previousDate.equals(day)) {
                continue;
            }
            previousDate = day;
            dateInList.add(item.meta.takenDate);
        }
        // Sorted ascending, so index 0 is the earliest date and becomes the title date.
        Collections.sort(dateInList, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return lhs.compareTo(rhs);
            }
        });
        SimpleDateFormat format = TimeUtils.getDateFormat();
        // Needs at least one photo with a taken day, or get(0) has nothing to read.
        String dateString = format.format(new Date(dateInList.get(0)));
        // With three entries the "more" format gets a count of 2 (size minus one); that string and
        // the earliest date both go to TimeUtils.reformatDate.
        if (dateInList.size() > 1) {
            dateString = TimeUtils.reformatDate(String.format(getString(R.string.format_title_manual_album_more), (dateInList.size() - 1)), dateString);
        } else {
            dateString = TimeUtils.reformatDate(getString(R.string.format_title_manual_album), dateString);
        }
        setTitle(dateString);

        permissionCheckBox = (CheckBox) findViewById(R.id.header_manual_album_checkbox_permission);
        permissionCheckBox.setOnCheckedChangeListener(this);

        // 앨범박스 관련 뷰
        albumBoxText = (TextView) findViewById(R.id.header_chat_plus_album_txt_albumbox);

        // 버튼류 이벤트 처리
        findViewById(R.id.header_chat_plus_album_layout_albumbox).setOnClickListener(this);
        findViewById(R.id.header_manual_album_txt_permission).setOnClickListener(this);
        findViewById(R.id.chat_plus_album_btn_cancel).setOnClickListener(this);
        findViewById(R.id.chat_plus_album_btn_ok).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each sticky event is removed as soon as it is read, so it is applied once even though
        // onResume runs again later.
        ListHolders.LongList photoIds = EventBus.getDefault().getStickyEvent(ListHolders.LongList.class);
        if (photoIds != null) {
            EventBus.getDefault().removeStickyEvent(photoIds);
            List<Long> ids = photoIds.getValues();
            // Removes through the iterator while walking the list; calling metaItems.remove inside
            // the loop would break the iteration.
            Iterator<CheckablePhotoUIItem> items = metaItems.iterator();
            while (items.hasNext()) {
                CheckablePhotoUIItem item = items.next();
                // Keeps an item only if its meta id appears in the received id list;
                // AlbumIdPredicate is given the photo's meta id here.
                if (!Iterables.any(ids, new AlbumIdPredicate(item.meta.id))) {
                    items.remove();
                }
            }
        }

        ListHolders.SingleHolder holder = EventBus.getDefault().getStickyEvent(ListHolders.SingleHolder.class);
        if (holder != null) {
            EventBus.getDefault().removeStickyEvent(holder);
            selectedAlbumBox = holder.getAlbumBox();
            // A holder carrying no album box resets the label to the select-album-box prompt.
            if (null != selectedAlbumBox) {
                albumBoxText.setText(selectedAlbumBox.boxName);
            } else {
                albumBoxText.setText(getString(R.string.select_album_box));
            }
        }

        ListHolders.AddedMetasHolder recoveredList = EventBus.getDefault().getStickyEvent(ListHolders.AddedMetasHolder.class);
        if (recoveredList != null) {
            EventBus.getDefault().removeStickyEvent(recoveredList);

            // Appended photos come in already selected, after the existing items.
            for(Meta each : recoveredList.getItems()) {
                metaItems.add(CheckablePhotoUIItem.ofSelected(each));
            }
        }

        TextView chatPlusTitle = (TextView) findViewById(R.id.header_chat_plus_album_txt_chat_plus_title);
        chatPlusTitle.setText(getIntent().getStringExtra("chatRoomTitle"));

        // One refresh covers all three changes above, including when none of them arrived.
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches any Long equal to the one it was built with, using equals so boxed values compare by
     * value.
     */
    final class AlbumIdPredicate implements Predicate<Long> {
        private final Long albumId;

        public AlbumIdPredicate(Long albumId) {
            this.albumId = albumId;
        }

        @Override
        public boolean apply(Long other) {
            return albumId.equals(other);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.chat_plus_album_btn_cancel:
            showCancelDialog();
            break;

        case R.id.chat_plus_album_btn_ok:
            ChatPlusAlbumActivity.this.tracker.addEvent("A.ChatPlusAlbum.create");

            // Nothing happens beyond the toast when no photo is checked.
            if (!adapter.hasCheckedPhoto()) {
                Toast.makeText(ChatPlusAlbumActivity.this, getString(R.string.text_please_select_photo_to_share), Toast.LENGTH_LONG).show();
                break;
            }

            // More than 1000 checked photos is refused; exactly 1000 goes through.
            if (1000 < adapter.getCheckedPhotos().size()) {
                Toast.makeText(ChatPlusAlbumActivity.this, getString(R.string.msg_over_max_uploadsize), Toast.LENGTH_LONG).show();
                break;
            }

            new AlertDialog.Builder(ChatPlusAlbumActivity.this)
                    .setMessage(getString(R.string.dialog_msg_create_chat_plus_album))
                    .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.create_album), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new BaseTask<Album>(ChatPlusAlbumActivity.this, new BaseTask.FullTask<Album>() {
                                @Override
                                public void onSuccess(Album album) {
                                    Toast.makeText(ChatPlusAlbumActivity.this, getString(R.string.toast_msg_after_create_chat_plus_album), Toast.LENGTH_LONG).show();

                                    // Started only after execute() has inserted every Upload row.
                                    startService(new Intent(ChatPlusAlbumActivity.this, ImageUploadService.class));

                                    UIUtil.showAlert(ChatPlusAlbumActivity.this, getIntent().getStringExtra("clientToken"));
                                }

                                @Override
                                public Album execute() throws Exception {

                                    final List<Meta> checkedItems = adapter.getCheckedPhotos();

                                    // Sorting by takenDate ascending makes the earliest photo
                                    // first; it supplies the album date and is the one uploaded
                                    // directly.
                                    Collections.sort(checkedItems, new Comparator<Meta>() {
                                        @Override
                                        public int compare(Meta lhs, Meta rhs) {
                                            return Long.valueOf(lhs.takenDate).compareTo(rhs.takenDate);
                                        }
                                    });

                                    long albumPhotoDateLong = checkedItems.get(0).takenDate;
                                    String albumPhotoDate = TimeUtils.getDateFormat().format(new Date(albumPhotoDateLong));

                                    String title = titleEdit.getText().toString();
                                    AlbumRequest createAlbumRequest;
                                    // A box is used only when one is selected and its id is above
                                    // zero; a null box or id of 0 takes the plain createGroupChat
                                    // path.
                                    if(selectedAlbumBox != null && selectedAlbumBox.id > 0)
                                        createAlbumRequest = AlbumRequest.createGroupChatWithBox(albumPhotoDate, getIntent().getStringExtra("chatRoomId"), title, permissionChecked, selectedAlbumBox);
                                    else
                                        createAlbumRequest = AlbumRequest.createGroupChat(albumPhotoDate, getIntent().getStringExtra("chatRoomId"), title, permissionChecked);

                                    Album createdAlbum = getSession().requestWithBody(Album.class, createAlbumRequest);
                                    Log2.info(LOG6, "[shareAlbum] created Album = " + createdAlbum.toString());

                                    // mark for upload
                                    Upload upload;
                                    Log2.info(LOG6, "[shareAlbum] start upload db");
                                    long ms = System.currentTimeMillis();

                                    String uuid = ChatPlusAlbumActivity.getLocalUser().getUuid();
                                    Meta m = checkedItems.get(0);
                                    // Everything after the first photo; with one checked photo cdr
                                    // is empty, so the single upload request is flagged as the end
                                    // of the request.
                                    List<Meta> cdr = checkedItems.subList(1, checkedItems.size());
                                    boolean isEndOfRequest = cdr.isEmpty();
                                    Log2.info(LOG6, "[shareAlbum] start pre meta upload");
                                    // The first photo's row is inserted, turned into a one-item
                                    // request marked as part of album creation, sent through the
                                    // API service, then marked uploaded by its checksum for the
                                    // new album.
                                    Upload now = Upload.fromMetaAuto(m, uuid, createdAlbum);
                                    GlobalApplication.getInstance().getDataSource().insert(now);
                                    ArrayList<PhotoRequest> photoRequests = new ArrayList<PhotoRequest>(1);
                                    PhotoRequest photoRequest = ImageUploadService.toRequest(now);
                                    photoRequests.add(photoRequest);
                                    com.kakao.album.api.request.PhotosUploadRequest request = new PhotosUploadRequest();
                                    request.addByAlbumCreate = true;
                                    request.endOfRequest = isEndOfRequest;
                                    request.files = ImageUploadService.buildImageFiles(getApplicationContext(), createdAlbum.id, photoRequests);
                                    request.photoRequests = photoRequests;
                                    GlobalApplication.getInstance().getApiService().getPhotos(request, createdAlbum.id);
                                    GlobalApplication.getInstance().getDataSource().getUploads().markUploaded(now.checksum, createdAlbum.id);
                                    Log2.info(LOG6, "[shareAlbum] end pre meta upload");
                                    if (!cdr.isEmpty()) {
                                        // The remaining photos are only stored as Upload rows
                                        // here; nothing sends them in this task.
                                        for (Meta meta : cdr) {
                                            upload = com.kakao.album.database.Upload.fromMetaAuto(meta, uuid, createdAlbum);
                                            GlobalApplication.getInstance().getDataSource().insert(upload);
                                        }
                                    }
                                    Log2.info(LOG6, "[shareAlbum] end upload db : time " + (System.currentTimeMillis() - ms));
                                    // Holds the task for three seconds before returning, so
                                    // onSuccess runs at least that long after the last insert.
                                    Thread.sleep(3000l);
                                    return createdAlbum;
                                }
                            }).execute();
                        }
                    }).show();
            break;

        case R.id.header_manual_album_txt_permission:
            // Toggling the box also fires onCheckedChanged, which keeps permissionChecked in step.
            permissionCheckBox.setChecked(permissionCheckBox.isChecked() ? false : true);
            break;

        case R.id.header_chat_plus_album_layout_albumbox:
            Intent intent = new Intent(getApplicationContext(), AlbumBoxActivity.class);
            intent.putExtra("isOnCreateAlbum", true);
            // Passes the current choice, which may be null; the pick comes back as a sticky
            // SingleHolder handled in onResume.
            intent.putExtra("albumBox", selectedAlbumBox);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

    /**
     * Yes records the back event and finishes the screen; No just closes the dialog and keeps the
     * draft.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_msg_cancel_make_album))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ChatPlusAlbumActivity.this.tracker.addEvent("A.ChatPlusAlbum.back");
                        ChatPlusAlbumActivity.this.finish();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public String getScreenName() {
        return "A.ChatPlusAlbum";
    }

    @Override
    public boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected boolean interceptsHomeUp() {
        // Home-up gets the same confirmation as back, and true is returned after the dialog is
        // shown.
        showCancelDialog();
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Called both for direct taps on the box and for the toggle done from the permission text.
        UIUtil.playBounceAnimation(buttonView);
        permissionChecked = isChecked;
    }

    @Override
    public void onPhotoClick(int position) {
        Intent intent = new Intent(this, DetailPhotosForDeletionActivity.class);
        // Sends every photo held by the adapter along with the tapped position.
        intent.putExtra("photos", PhotoMetaList.of(adapter.getPhotos()));
        intent.putExtra("idx", position);

        startActivity(intent);
    }

    @Override
    public void onAddPhotoClick() {

        Intent intent = new Intent(this, GalleryFromChatPlusActivity.class);
        // The checked states go as a boolean array in adapter order, alongside only the checked
        // photos.
        intent.putExtra("selected_idx", Booleans.toArray(adapter.getCheckedStates()));
        intent.putExtra("metas", com.kakao.album.model2.PhotoMetaList.of(adapter.getCheckedPhotos()));
        intent.putExtra("isFromAddButton", true);
        startActivity(intent);
    }
}
