/*
 * Lets the user turn a set of passed-in photos into a new shared album. The screen lists the
 * photos as checkable items under a header that holds the title field, an edit-permission
 * checkbox, an album box selector and the invited friends. onCreate reads the "metas" and
 * "albumBox" intent extras, builds the list and derives the screen title from the photos' days.
 * Other screens hand results back through sticky EventBus events, which onResume reads and removes
 * so each is applied once, then it redraws the friend slots and the list. Confirming runs a
 * BaseTask that sorts the checked photos, requests the album, writes one Upload row per photo and
 * starts ImageUploadService; Back, Up and Cancel all go through a confirmation dialog.
 */
package com.kakao.album.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.image.ImageDisplayer;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.ListHolders.AddedMetasHolder;
import com.kakao.album.model.ListHolders.CommentList;
import com.kakao.album.model.ListHolders.LongList;
import com.kakao.album.model.ListHolders.SingleHolder;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.album.ui.albums.SuggestedAlbumPhotoAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click, checkbox and adapter photo-action listener, so all user input arrives
 * through the callbacks below.
 */
public class ManualFromPhotoActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SuggestedAlbumPhotoAdapter.PhotoActionListener {

    protected static final Logger LOG = Logger.getLogger("ManualAlbumActivity");
    private ListView listView;
    /**
     * Backing list handed to the adapter; onCreate fills it from the intent, and onResume filters
     * and extends it in place before notifying the adapter.
     */
    private List<CheckablePhotoUIItem> selectedPhotos;
    EditText titleEditText;
    private CheckBox permissionCheckBox;
    private TextView albumBoxText;
    /**
     * Edit permission sent with the album request; it starts true and then follows the permission
     * checkbox through onCheckedChanged.
     */
    boolean allowEdit;
    SuggestedAlbumPhotoAdapter adapter;
    /**
     * Friends to invite, shown in the header slots and sent in the InviteRequest; the whole list
     * is replaced when a CommentList event arrives.
     */
    List<KakaoUser> friends;
    /**
     * Chosen album box, or null; a box whose id is zero or below is treated as no box when the
     * album is created.
     */
    AlbumBox albumBox;
    /**
     * Six header slots for friend avatars, in display order; the last one gives way to the "+N"
     * counter when there are more friends than slots.
     */
    private List<Integer> personViewIds;

    public ManualFromPhotoActivity() {
        this.selectedPhotos = new ArrayList();
        this.allowEdit = true;
        this.friends = new ArrayList<>();
        this.personViewIds = Arrays.asList(R.id.header_manual_album_layout_person_1, R.id.header_manual_album_layout_person_2,
                R.id.header_manual_album_layout_person_3, R.id.header_manual_album_layout_person_4, R.id.header_manual_album_layout_person_5,
                R.id.header_manual_album_layout_person_6);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_album);
        // Expects a PhotoMetaList under "metas", and every photo starts checked through
        // ofSelected.
        final PhotoMetaList metaList = (PhotoMetaList) this.getIntent().getParcelableExtra("metas");
        final List<Meta> metas = metaList.getMetas();
        this.selectedPhotos.clear();
        for (final Meta meta : metas) {
            this.selectedPhotos.add(CheckablePhotoUIItem.ofSelected(meta));
        }
        this.albumBox = this.getIntent().getParcelableExtra("albumBox");
        this.listView = (ListView) this.findViewById(R.id.manual_album_list_detail);
        final View header = View.inflate(this, R.layout.header_manual_album, null);
        // The header scrolls with the list, and because it is added as not selectable it does not
        // act as a list row.
        this.listView.addHeaderView(header, null, false);
        final Context applicationContext = this.getApplicationContext();
        final List<CheckablePhotoUIItem> selectedPhotos = this.selectedPhotos;
        final ImageDisplayer imageDisplayer = this.getLocalRepository();
        final ListView listView = this.listView;
        this.adapter = new SuggestedAlbumPhotoAdapter(applicationContext, selectedPhotos, imageDisplayer, this);
        this.listView.setAdapter(this.adapter);
        this.titleEditText = (EditText) this.findViewById(R.id.header_manual_album_edittext_title);
        // Collects one takenDate per run of equal takenDay values, both to count the days and to
        // find the earliest one for the title.
        final List<Long> list = new ArrayList<Long>();
        String lastDateKey = "";
        for (final CheckablePhotoUIItem checkablePhotoUIItem : this.selectedPhotos) {
            final String dateKey = checkablePhotoUIItem.meta.takenDay;
            // A day is counted only when its takenDay differs from the previous photo's, so the
            // count depends on photo order. For days A, A, B, A it adds three entries (the
            // first A, B, then the second run of A), not two. Empty or null days are skipped
            // and do not reset lastDateKey.
            if (!TextUtils.isEmpty(dateKey) && !lastDateKey.equals(dateKey)) {
                list.add(checkablePhotoUIItem.meta.takenDate);
                lastDateKey = dateKey;
            }
        }
        // Ascending sort, so index 0 becomes the earliest collected date.
        Collections.sort(list, new Comparator<Long>() {
            @Override
            public int compare(final Long first, final Long second) {
                return first.compareTo(second);
            }
        });
        final SimpleDateFormat dateFormat = TimeUtils.getDateFormat();
        // Assumes at least one photo has a non-empty takenDay; the earliest date is formatted for
        // the title.
        final long longValue = list.get(0);
        final String format = dateFormat.format(new Date(longValue));
        String title;
        // With several days the title names the earliest and how many more follow: photos spread
        // over three runs give a list size of 3, so the format receives 2.
        if (list.size() > 1) {
            title = TimeUtils.reformatDate(String.format(this.getString(R.string.format_title_manual_album_more), list.size() - 1), format);
        } else {
            title = TimeUtils.reformatDate(this.getString(R.string.format_title_manual_album), format);
        }
        this.setTitle(title);
        this.permissionCheckBox = (CheckBox) this.findViewById(R.id.header_manual_album_checkbox_permission);
        // Toggles reach onCheckedChanged, which updates allowEdit.
        this.permissionCheckBox.setOnCheckedChangeListener(this);
        this.albumBoxText = (TextView) this.findViewById(R.id.header_manual_album_txt_albumbox);
        this.findViewById(R.id.header_manual_album_layout_albumbox).setOnClickListener(this);
        this.findViewById(R.id.header_manual_album_txt_permission).setOnClickListener(this);
        this.findViewById(R.id.manual_album_btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.manual_album_btn_ok).setOnClickListener(this);
        // Shows the name of a preselected box; otherwise the layout's default text stays.
        if (this.albumBox != null) {
            this.albumBoxText.setText(this.albumBox.boxName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final CommentList commentList = (CommentList) de.greenrobot.event.EventBus.getDefault().getStickyEvent(CommentList.class);
        if (commentList != null) {
            de.greenrobot.event.EventBus.getDefault().removeStickyEvent(commentList);
            this.friends = commentList.getUsers();
        }
        final LongList list = (LongList) de.greenrobot.event.EventBus.getDefault().getStickyEvent(LongList.class);
        if (list != null) {
            de.greenrobot.event.EventBus.getDefault().removeStickyEvent(list);
            final List<Long> ids = list.getValues();
            // Keep only the photos whose id is still in the received list
            final Iterator<CheckablePhotoUIItem> iterator = this.selectedPhotos.iterator();
            while (iterator.hasNext()) {
                final CheckablePhotoUIItem checkablePhotoUIItem = iterator.next();
                // Compares by the photo meta id, and a photo whose id is not in ids is dropped
                // from the list.
                if (!Iterables.any(ids, new UserIdMatchPredicate(checkablePhotoUIItem.meta.id))) {
                    iterator.remove();
                }
            }
        }
        final SingleHolder singleHolder = (SingleHolder) de.greenrobot.event.EventBus.getDefault().getStickyEvent(SingleHolder.class);
        if (singleHolder != null) {
            de.greenrobot.event.EventBus.getDefault().removeStickyEvent(singleHolder);
            // A holder with a null box clears the choice and restores the prompt text.
            this.albumBox = singleHolder.getAlbumBox();
            if (this.albumBox != null) {
                this.albumBoxText.setText(this.albumBox.boxName);
            } else {
                this.albumBoxText.setText(this.getString(R.string.select_album_box));
            }
        }
        // These photos are added after the id filter above, so new photos are kept even when the
        // same resume also delivered an id list.
        final AddedMetasHolder itemListB = (AddedMetasHolder) de.greenrobot.event.EventBus.getDefault().getStickyEvent(AddedMetasHolder.class);
        if (itemListB != null) {
            de.greenrobot.event.EventBus.getDefault().removeStickyEvent(itemListB);
            final List<Meta> metas = itemListB.getItems();
            for (final Meta meta : metas) {
                this.selectedPhotos.add(CheckablePhotoUIItem.ofSelected(meta));
            }
        }
        final View viewById = this.findViewById(R.id.header_manual_album_txt_no_friend_guide);
        final TextView textView = (TextView) this.findViewById(R.id.header_manual_album_txt_ex_person_count);
        final View viewById2 = this.findViewById(R.id.header_manual_album_btn_add_friend);
        // All slots are hidden first and only those for current friends are shown again, so
        // friends who were removed do not leave stale slots.
        for (int i = 0; i < this.personViewIds.size(); ++i) {
            this.findViewById(this.personViewIds.get(i)).setVisibility(View.GONE);
        }
        viewById2.setOnClickListener(this);
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewById2.getLayoutParams();
        // With no friends the guide text shows and the add button has no top or right margin;
        // otherwise the guide becomes invisible but keeps its space, and the button gets a small
        // top and right margin.
        if (this.friends.isEmpty()) {
            viewById.setVisibility(View.VISIBLE);
            layoutParams.topMargin = 0;
            layoutParams.rightMargin = 0;
        } else {
            viewById.setVisibility(View.INVISIBLE);
            layoutParams.topMargin = this.getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
            layoutParams.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
        }
        viewById2.setLayoutParams(layoutParams);
        // The last slot is kept for the "+N" counter unless all friends fit exactly
        int n = Math.min(this.personViewIds.size() - 1, this.friends.size());
        // Example with six slots: 6 friends give n=6 and no counter; 8 friends give n=5, the sixth
        // slot stays hidden and the counter reads +3; 3 friends give n=3.
        if (this.personViewIds.size() - this.friends.size() == 0) {
            n = this.personViewIds.size();
        }
        for (int j = 0; j < n; ++j) {
            final KakaoUser kakaoUser = this.friends.get(j);
            final String profileImageUrl = kakaoUser.profileImageUrl;
            final View viewById3 = this.findViewById(this.personViewIds.get(j));
            viewById3.setVisibility(View.VISIBLE);
            final ImageView imageView = (ImageView) viewById3.findViewById(R.id.user_info_img_profile);
            final TextView textView2 = (TextView) viewById3.findViewById(R.id.user_info_txt_name);
            // Profile images load through the upload repository, while names are set directly.
            this.getUploadRepository().display(profileImageUrl, imageView);
            textView2.setText(kakaoUser.nickname);
        }
        // When there are more friends than slots, the counter shows how many were not drawn, which
        // is the friend count minus the five slots shown.
        if (this.personViewIds.size() - this.friends.size() < 0) {
            this.findViewById(this.personViewIds.get(this.personViewIds.size() - 1)).setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText("+" + (this.friends.size() - (this.personViewIds.size() - 1)));
        } else {
            textView.setVisibility(View.GONE);
        }
        // Refreshes the list after the filter and additions above changed selectedPhotos.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(final View view) {
        final boolean unchecked = false;
        switch (view.getId()) {
            case R.id.manual_album_btn_ok:
                // Confirming needs at least one checked photo and no more than 1000; a failed
                // check only shows a toast and nothing is sent.
                if (!this.adapter.hasCheckedPhoto()) {
                    Toast.makeText(this, this.getString(R.string.text_please_select_photo_to_share), Toast.LENGTH_LONG).show();
                } else if (1000 < this.adapter.getCheckedPhotos().size()) {
                    Toast.makeText(this, this.getString(R.string.msg_over_max_uploadsize), Toast.LENGTH_LONG).show();
                } else {
                    (new BaseTask<Album>(this, new BaseTask.FullTask<Album>() {
                        @Override
                        public void onSuccess(final Album album) {
                            // These steps run only after execute() returns an album. The activity
                            // finishes after going home, so the new-album screen is not left on
                            // the back stack.
                            de.greenrobot.event.EventBus.getDefault().post(AlbumEvents.Create.of(album));
                            ManualFromPhotoActivity.this.tracker.addEvent("A.ManualAlbum.create");
                            ManualFromPhotoActivity.this.startService(new Intent(ManualFromPhotoActivity.this, ImageUploadService.class));
                            UIUtil.startRootAndForeground(ManualFromPhotoActivity.this);
                            ManualFromPhotoActivity.this.finish();
                        }

                        @Override
                        public Album execute() throws Exception {
                            // Only checked photos go into the album, even though unchecked ones
                            // stay in the list.
                            final List<Meta> metas = ManualFromPhotoActivity.this.adapter.getCheckedPhotos();
                            Collections.sort(metas, new Comparator<Meta>() {
                                @Override
                                public int compare(final Meta meta, final Meta meta2) {
                                    return Long.valueOf(meta.takenDate).compareTo(meta2.takenDate);
                                }
                            });
                            // Non-empty because this task only starts after hasCheckedPhoto()
                            // passed. The sort makes index 0 the earliest checked photo, and its
                            // date is sent as the album date.
                            final long firstTakenTime = metas.get(0).takenDate;
                            final String format = TimeUtils.getDateFormat().format(new Date(firstTakenTime));
                            // The typed title is sent as it is, even if empty, together with the
                            // date string, the invite list and allowEdit.
                            final String string = ManualFromPhotoActivity.this.titleEditText.getEditableText().toString();
                            final InviteRequest inviteRequest = new InviteRequest(ManualFromPhotoActivity.this.friends);
                            Album album;
                            // A null box, or a box id of zero or below, creates the album without
                            // a box.
                            if (ManualFromPhotoActivity.this.albumBox == null || ManualFromPhotoActivity.this.albumBox.id <= 0L) {
                                album = ManualFromPhotoActivity.this.getSession().requestWithBody(Album.class, AlbumRequest.createGeneral(format, inviteRequest, string, ManualFromPhotoActivity.this.allowEdit));
                            } else {
                                album = ManualFromPhotoActivity.this.getSession().requestWithBody(Album.class, AlbumRequest.createGeneralWithBox(format, inviteRequest, string, ManualFromPhotoActivity.this.allowEdit, ManualFromPhotoActivity.this.albumBox));
                            }
                            Log2.info(ManualFromPhotoActivity.LOG, "created Album = " + album.toString());
                            Log2.info(ManualFromPhotoActivity.LOG, "start upload db");
                            final String userId = ManualFromPhotoActivity.getLocalUser().getUuid();
                            // Writes one Upload row per checked photo, tied to the new album and
                            // the local user's uuid; the upload service is started only in
                            // onSuccess, after all rows are written.
                            for (final Meta meta : metas) {
                                GlobalApplication.getInstance().getDataSource().insert(Upload.fromMetaAuto(meta, userId, album));
                            }
                            Log2.info(ManualFromPhotoActivity.LOG, "end upload db");
                            // The invited friends are also saved as favorite users.
                            GlobalApplication.getInstance().getDataSource().getFavoriteUsers().insertUsers(ManualFromPhotoActivity.this.friends);
                            return album;
                        }
                    })).execute(new Void[0]);
                }
                break;
            case R.id.manual_album_btn_cancel:
                this.showCancelDialog();
                break;
            case R.id.header_manual_album_btn_add_friend:
                // Passes the current friends so the picker starts from them; the friend list here
                // is replaced only when onResume finds a CommentList event.
                final Intent intent = new Intent(this, AddUserToManualAlbumActivity.class);
                intent.setFlags(536870912);
                intent.putParcelableArrayListExtra("friends", new ArrayList<Parcelable>(this.friends));
                this.startActivity(intent);
                break;
            case R.id.header_manual_album_layout_albumbox:
                // Opens the box picker in its create-album mode with the current box; the choice
                // here changes only when onResume finds a SingleHolder event.
                final Intent intent2 = new Intent(this.getApplicationContext(), AlbumBoxActivity.class);
                intent2.putExtra("isOnCreateAlbum", true);
                intent2.putExtra("albumBox", (Parcelable) this.albumBox);
                this.startActivity(intent2);
                break;
            case R.id.header_manual_album_txt_permission:
                // Tapping the label flips the checkbox, which in turn fires onCheckedChanged.
                final CheckBox permissionCheckBox = this.permissionCheckBox;
                boolean checked = unchecked;
                if (!this.permissionCheckBox.isChecked()) {
                    checked = true;
                }
                permissionCheckBox.setChecked(checked);
                break;
        }
    }

    /**
     * Shared by the cancel button, Back and Up. Yes logs the back event and finishes without
     * creating anything, and No only closes the dialog.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this).setMessage(this.getString(R.string.dialog_msg_cancel_make_album))
                .setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                        ManualFromPhotoActivity.this.tracker.addEvent("A.ManualAlbum.back");
                        ManualFromPhotoActivity.this.finish();
                    }
                }).setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    @Override
    public String getScreenName() {
        return "A.ManualAlbum";
    }

    @Override
    public boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.showCancelDialog();
    }

    @Override
    protected boolean interceptsHomeUp() {
        this.showCancelDialog();
        return true;
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean allowEdit) {
        UIUtil.playBounceAnimation(compoundButton);
        this.allowEdit = allowEdit;
        this.tracker.addEvent("A.ManualAlbum.allowEdit");
    }

    @Override
    public void onPhotoClick(final int index) {
        // Hands the adapter's photos and the tapped index to the detail screen.
        final Intent intent = new Intent(this, DetailPhotosForDeletionActivity.class);
        intent.putExtra("photos", PhotoMetaList.of(this.adapter.getPhotos()));
        intent.putExtra("idx", index);
        this.startActivity(intent);
    }

    @Override
    public void onAddPhotoClick() {
        this.tracker.addEvent("A.ManualAlbum.addPhoto");
        final Intent intent = new Intent(this, GalleryFromPhotoActivity.class);
        intent.putExtra("selected_idx", Booleans.toArray(this.adapter.getCheckedStates()));
        intent.putExtra("metas", PhotoMetaList.of(this.adapter.getCheckedPhotos()));
        intent.putExtra("isFromAddButton", true);
        this.startActivity(intent);
    }

    /**
     * Guava predicate that matches a Long id by equals; it is used with Iterables.any in onResume,
     * where a null entry in the list never matches.
     */
    final class UserIdMatchPredicate implements Predicate<Long> {
        private final Long userId;

        @Override
        public boolean apply(final Long n) {
            return this.userId.equals(n);
        }

        public UserIdMatchPredicate(final Long userId) {
            this.userId = userId;
        }
    }
}
