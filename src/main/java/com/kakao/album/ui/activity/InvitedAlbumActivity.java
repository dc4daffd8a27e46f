/*
 * Shows an album invitation and lets the user accept it, optionally with some of their own photos,
 * or decline it. It reads a queue of albums plus the sender, invite key and invite type from the
 * launching intent. A background task fetches the head album: if the user already belongs to it,
 * the album opens at once; otherwise the screen shows an album summary and a checkable list of
 * local Meta records for the album's day. Accepting posts an accept request, stores each checked
 * item as an Upload record and starts ImageUploadService; declining posts a decline. Either way
 * the head album leaves the queue and the activity relaunches itself single-top with the rest
 * (handled by onNewIntent), or leaves when the queue is empty.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.primitives.Booleans;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.event.AlbumEvents.AlbumReloadEvent;
import com.kakao.album.model.ListHolders.BooleanList;
import com.kakao.album.referrer.ReferrerExtractor;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.model2.User;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.CheckablePhotoAdapter;
import com.kakao.album.ui.albums.ExpandAlbumsBuilder;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.LocaleUtils;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Displays invites to a user to participate in an (existing) album and its content.
 */
public class InvitedAlbumActivity extends BaseActivity implements View.OnClickListener, CheckablePhotoAdapter.CheckablePhotoListener {

    protected static final Logger LOG = Logger.getLogger("InvitedAlbumActivity");

    // --------------------------------------------------------------------------
    // App models
    Album                         album;
    /**
     * Sender of the invite, read from the "send_user" extra; refreshViews uses its nickname in the
     * screen title, and it is passed along whenever the activity relaunches for the next queued
     * album.
     */
    User                          sendUser;
    /**
     * Backs photoList with selectableItems and owns each item's checked state, which select-all,
     * accept and the photo detail screen all read.
     */
    CheckablePhotoAdapter                adapter;
    /**
     * When non-empty, the album fetch and the accept and decline URLs all use the invite-key form
     * of the path; when null or empty they use the plain album-id form.
     */
    String inviteKey;
    /**
     * Raw "type" extra, turned into a URL query suffix by buildInviteTypeQuery; any non-null value
     * also turns off the home-up button in loadInvite.
     */
    String inviteType;

    /**
     * The adapter holds this same list object, so each load clears and refills it rather than
     * assigning a new list.
     */
    List<CheckablePhotoUIItem> selectableItems = new ArrayList<CheckablePhotoUIItem>();

    /**
     * Albums still to answer, with the one on screen at the head; accept and decline remove the
     * head and pass what is left to a new single-top launch.
     */
    LinkedList<Album> albumQueue = new LinkedList<Album>();
    /**
     * Carried through every relaunch; when true, loadInvite turns off the home-up button.
     */
    boolean                       isPush     = false;

    // --------------------------------------------------------------------------
    // Views
    private ListView        photoList;
    private ToggleButton                  selectAllButton;
    /**
     * Mirrors whether every adapter item is checked; reset on each new intent, flipped by the
     * select-all button and recomputed by updateSelectAll.
     */
    private boolean allSelected = false;

    // --------------------------------------------------------------------------
    private final SparseArray<List<Integer>> selectedIndexes = ExpandAlbumsBuilder.createPhotoSlotIds();

    /**
     * Maps inviteType to a suffix for the invite URLs: "friendInvite" gives
     * "?inviteType=kakaoFriendChat", "groupInvite" gives "?inviteType=kakaoGroupChat", and null,
     * empty or any other value gives "", which leaves the URL unchanged.
     */
    private String buildInviteTypeQuery() {
        String typeQuery = "";
        if (!TextUtils.isEmpty(inviteType)) {
            if (inviteType.equals("friendInvite")) {
                typeQuery = "?inviteType=kakaoFriendChat";
            } else if (inviteType.equals("groupInvite")) {
                typeQuery = "?inviteType=kakaoGroupChat";
            }
        }
        Log2.info(LOG, "inviteType = " + typeQuery);
        return typeQuery;
    }

    /**
     * Overwrites all three fields from the given intent, so a relaunch that carries no "inviteKey"
     * or "type" extra sets them back to null.
     */
    private void readIntentExtras(Intent intent) {
        sendUser = intent.getParcelableExtra("send_user");
        inviteKey = intent.getStringExtra("inviteKey");
        inviteType = intent.getStringExtra("type");
    }

    // --------------------------------------------------------------------------
    // Life-cycle

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when a single-top relaunch from accept or decline reaches this instance; it repeats
        // the intent parsing from onCreate on the existing views and then reloads.
        super.onNewIntent(intent);
        allSelected = false;
        readIntentExtras(intent);
        ArrayList<Album> albums = intent.getParcelableArrayListExtra("albums");
        // The "albums" extra must be present and non-empty: a null list makes the LinkedList
        // constructor throw, and an empty one makes get(0) throw.
        albumQueue = new LinkedList<Album>(albums);
        Log2.info(LOG, "[onNewIntent] albums : " + albumQueue.size());
        // The head of the queue is the album being shown; loadInvite later replaces it with the
        // fetched copy.
        album = albumQueue.get(0);
        isPush = intent.getBooleanExtra("isPush", false);

        loadInvite(intent);
    }

    /**
     * Sets up the list with a non-selectable header that holds the album summary and a spacer
     * footer, and wires the buttons. Only after that does it parse the intent and call loadInvite,
     * because loadInvite uses photoList and selectAllButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --------------------------------------------------------------------------
        // Content view
        setContentView(R.layout.activity_invited_album);

        // --------------------------------------------------------------------------
        allSelected = false;
        readIntentExtras(getIntent());
        ArrayList<Album> albums = getIntent().getParcelableArrayListExtra("albums");
        albumQueue = new LinkedList<Album>(albums);
        Log2.info(LOG, "[onCreate] albums : " + albumQueue.size());
        album = albumQueue.get(0);
        isPush = getIntent().getBooleanExtra("isPush", false);

        // --------------------------------------------------------------------------
        // Photo list
        photoList = (ListView) findViewById(R.id.invited_album_list_photos);

        View header = View.inflate(this, R.layout.header_invited_album, null);
        View footer = new View(this);
        // The footer height of 40 is in raw pixels, not dp.
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 40));
        photoList.addHeaderView(header, null, false);
        photoList.addFooterView(footer, null, false);

        // selectableItems is passed by reference, so later changes to that list show up after
        // notifyDataSetChanged.
        adapter = new CheckablePhotoAdapter(getApplicationContext(),
                selectableItems, getLocalRepository(), this);
        photoList.setAdapter(adapter);

        // --------------------------------------------------------------------------
        // Buttons&etc
        selectAllButton = (ToggleButton) findViewById(R.id.header_invited_album_btn_select_all);
        selectAllButton.setOnClickListener(this);

        findViewById(R.id.invited_album_btn_cancel).setOnClickListener(this);
        findViewById(R.id.invited_album_btn_ok).setOnClickListener(this);

        // --------------------------------------------------------------------------
        loadInvite(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.addEvent("A.InviteAlbum.SCR");

        // A sticky BooleanList is read as one checked flag per item in selectableItems, in the
        // same order; a shorter list makes get throw. It is removed first so a later resume does
        // not apply it a second time.
        BooleanList wrapper = (BooleanList) EventBus.getDefault().getStickyEvent(BooleanList.class);
        if (wrapper != null) {
            EventBus.getDefault().removeStickyEvent(wrapper);
            List<Boolean> selecteds = wrapper.getValues();
            int idx = 0;
            for (CheckablePhotoUIItem item : selectableItems) {
                item.selected = selecteds.get(idx);
                idx++;
            }
            updateSelectAll();
        }

        // Runs on every resume so rows redraw even when no selection came back.
        adapter.notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------
    // Data loads

    private void loadInvite(final Intent intent) {
        // Clears the title and hides the list until the fetch returns, so a reload through
        // onNewIntent does not show the previous album's content in the meantime.
        setTitle("");

        photoList.setVisibility(View.INVISIBLE);

        // Push and typed invites get no home-up button.
        if (isPush || inviteType != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        selectAllButton.setChecked(false);

        // The task's execute does the network and database work; its Boolean result goes to
        // onSuccess.
        new BaseTask<>(this, new BaseTask.FullTask() {

            // Filled in execute only for a non-member of an album that lets participants add
            // photos; otherwise it stays empty and the header hides select-all.
            List<Meta> invitees = new ArrayList<Meta>();
            @Override
            public final void onSuccess(Object isAlbumUsers) {
                // True means the user is already a member, so the invite screen is skipped and
                // openAlbum finishes this activity.
                if (((Boolean) isAlbumUsers).booleanValue()) {
                    openAlbum();

                } else {
                    selectableItems.clear();

                    for (Meta meta : invitees) {
                        selectableItems.add(new CheckablePhotoUIItem(meta));
                    }

                    // The entries have been copied into selectableItems, so this list is dropped.
                    invitees.clear();
                    invitees = null;
                    refreshViews();
                }
            }

            @Override
            public final Object execute() throws Exception {
                // The fetched album replaces the field as a whole; refreshViews,
                // onConfigurationChanged and the accept and decline URLs all read the server copy
                // from here on.
                if (!TextUtils.isEmpty(inviteKey)) {
                    album = getSession().requestForObject(
                            "albums/" + album.id + "/invites/" + inviteKey + buildInviteTypeQuery(), Album.class);
                } else {
                    // Without an invite key, the album is fetched by id, with referrer parameters
                    // taken from the launching intent.
                    album = getSession().getByIdWithParams(Album.class, album.id, ReferrerExtractor.extractReferrer(intent));
                }

                Boolean isAlbumUser = false;
                // Only a userType of "albumUser" counts as membership.
                if (album.userType.equals("albumUser")) {
                    isAlbumUser = true;
                } else {
                    // Local items for the album's day are offered only when the album allows
                    // participants to add photos.
                    if (album.properties.allowParticipantAddPhotos) {
                        invitees = GlobalApplication.getInstance().getDataSource().getMetas().findByDay(album.date);
                    }
                }
                return Boolean.valueOf(isAlbumUser);
            }

        }).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips the redraw when album has no users list or no date.
        if (album.users == null || album.date == null) return;

        refreshViews();
    }

    /**
     * Fills the header from the fetched album and the sender, shows the list, and refreshes the
     * adapter; called after each load for a non-member and on configuration changes.
     */
    protected final void refreshViews() {
        photoList.setVisibility(View.VISIBLE);

        // --------------------------------------------------------------------------
        // Select all visibility
        if (selectableItems.isEmpty()) {
            // With nothing to select, the select-all row is removed from the layout.
            findViewById(R.id.header_invited_album_layout_select_all).setVisibility(View.GONE);

        } else {
            findViewById(R.id.header_invited_album_layout_select_all).setVisibility(View.VISIBLE);
        }

        // --------------------------------------------------------------------------
        // Album
        ExpandAlbumsBuilder.ExpandAlbumsHolder albumUI = new ExpandAlbumsBuilder.ExpandAlbumsHolder(findViewById(R.id.header_invited_album_layout_album));
        Album albumModel = album;

        albumUI.date.setVisibility(View.GONE);
        albumUI.title.setVisibility(View.VISIBLE);

        String title = albumModel.title;
        // An untitled album falls back to its date formatted with text_format_album_date_title.
        if (title == null || TextUtils.isEmpty(title)) {
            title = TimeUtils.reformatDate(getString(R.string.text_format_album_date_title), albumModel.date);
        }
        albumUI.title.setText(title);

        if (albumModel.somethingNew) {
            albumUI.newBadge.setVisibility(View.VISIBLE);
        } else {
            albumUI.newBadge.setVisibility(View.GONE);
        }

        String locations = albumModel.locations;

        StringBuilder comment = new StringBuilder();

        // The users part is added only for more than one user; for example, userCount 3 adds the
        // formatted users text and ", ", while 1 adds nothing.
        if (albumModel.userCount > 1) {
            comment.append(String.format(getString(R.string.format_albums_users), albumModel.userCount)).append(", ");
        }

        comment.append(String.format(getString(R.string.format_albums_photos), albumModel.photoCount));

        // Overseas locales get a plain English plural: a photoCount of 2 appends "s".
        if (albumModel.photoCount > 1 && LocaleUtils.isOverseasLocale(this)) {
            comment.append("s");
        }

        // The two-space separator is added even when there are no locations.
        comment.append("  ");

        if (locations != null && !TextUtils.isEmpty(locations)) {
            comment.append(locations);
        }

        albumUI.subComment.setText(comment.toString());

        // A comment count of zero hides the badge instead of showing "0".
        if (albumModel.albumCommentCount == 0) {
            albumUI.commentCount.setVisibility(View.GONE);
        } else {
            albumUI.commentCount.setVisibility(View.VISIBLE);
            albumUI.commentCount.setText(albumModel.albumCommentCount + "");
        }

        // An album with no photos shows the empty view and skips thumbnail binding.
        if (albumModel.photoCount == 0) {
            albumUI.photosGroup.setVisibility(View.GONE);
            albumUI.emptyPhotos.setVisibility(View.VISIBLE);
        } else {
            albumUI.photosGroup.setVisibility(View.VISIBLE);
            albumUI.emptyPhotos.setVisibility(View.GONE);
            bindThumbnails(albumModel.photos, albumUI, albumModel);
        }

        // sendUser must be non-null here, because its nickname fills the title format.
        setTitle(String.format(getString(R.string.format_invited_album_from_friend), sendUser.nickname));

        // --------------------------------------------------------------------------
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks a slot set by photo count (1, 2, or 3 and more) and fills photoViews in order. Slot 0
     * shows the large main-photo thumbnail when the album's main photo has a nonzero id. Later
     * slots take photos in list order, skipping one whose path equals the main photo's. For
     * example, with 3 photos and a main photo at the path of photos[0]: slot 0 shows the main
     * photo, the next slot skips photos[0] and shows photos[1], and the next shows photos[2].
     * refreshViews ignores the returned slot ids.
     */
    private List<Integer> bindThumbnails(List<Photo> photos, ExpandAlbumsBuilder.ExpandAlbumsHolder albumUI,
                                         Album album) {
        List<Integer> slotIds = null;

        int photoCount = photos.size();

        // Zero or one photo hides photosLayout and uses the single-slot set.
        if (photoCount <= 1) {
            albumUI.photosLayout.setVisibility(View.GONE);
            slotIds = selectedIndexes.get(1);

        } else if (photoCount == 2) {
            albumUI.photosLayout.setVisibility(View.VISIBLE);
            slotIds = selectedIndexes.get(2);

        } else if (photoCount >= 3) {
            albumUI.photosLayout.setVisibility(View.VISIBLE);
            slotIds = selectedIndexes.get(3);
        }

        int photoIdx = 0;
        String mainPhotoId = null;
        for (int k = 0; k < albumUI.photoViews.size(); k++) {
            View photoView = albumUI.photoViews.get(k);
            // A view is filled only when its id is in the chosen slot set and photos remain; every
            // other view is hidden.
            if (slotIds.contains(photoView.getId()) && photoIdx < photoCount) {
                photoView.setVisibility(View.VISIBLE);
                ImageView photo = (ImageView) photoView.findViewById(R.id.item_albums_photo);

                // Only the first view can show the main photo, and only when the album has one
                // with a nonzero id.
                if (k == 0 && album.mainPhoto != null && album.mainPhoto.id != 0) {
                    getAlbumRepository().display(AppConfig.getLargeThumbnailUrl(album.mainPhoto.path),
                            photo);
                    // The main photo's path is remembered so the same photo is not shown again in
                    // a later slot.
                    mainPhotoId = album.mainPhoto.path;

                } else {
                    if (photos.get(photoIdx).path.equals(mainPhotoId)) photoIdx++;
                    getAlbumRepository().display(AppConfig.getThumbnailUrl(photos.get(photoIdx).path),
                            photo);
                    photoIdx++;
                }

            } else {
                photoView.setVisibility(View.GONE);
            }
        }

        return slotIds;
    }

    // --------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Select-all flips allSelected and pushes it to every adapter item; the button's selected
        // state is updated to match.
        if (v.getId() == R.id.header_invited_album_btn_select_all) {
            UIUtil.playBounceAnimation(v);

            allSelected = !allSelected;
            adapter.setAllChecked(allSelected);
            selectAllButton.setSelected(allSelected);
            adapter.notifyDataSetChanged();
        }

        else if (v.getId() == R.id.invited_album_btn_ok) {
            // check size
            long remainedCount = album.properties.photoLimitCount - (album.photoCount + adapter.getCheckedPhotos().size());
            // Refuses when existing photos plus checked ones would pass photoLimitCount: a limit
            // of 100 with 95 existing and 6 checked gives -1 and shows the toast, while reaching
            // exactly 100 gives 0 and is allowed.
            if (remainedCount < 0) {
                Toast.makeText(this, getString(R.string.msg_over_max_uploadsize), Toast.LENGTH_LONG).show();
            } else {
                {
                    tracker.addEvent("A.InviteAlbum.accept");
                    // execute accepts the invite and stores each checked photo as an Upload
                    // record. onSuccess then starts the upload service, so the records exist before
                    // the service runs.
                    new BaseTask<>(this, new BaseTask.FullTask() {

                        @Override
                        public final void onSuccess(Object anything) {
                            // Start the upload service:
                            {
                                Intent i = new Intent(InvitedAlbumActivity.this, ImageUploadService.class);
                                startService(i);
                            }

                            // Drops the accepted album from the queue. Unlike a decline, an empty
                            // queue leads to the accepted album rather than to finish.
                            albumQueue.poll();

                            // Listeners such as InvitesActivity take this as a cue to reload.
                            EventBus.getDefault().post(new AlbumReloadEvent());

                            if (!albumQueue.isEmpty()) {
                                // Only the albums, the sender and isPush are passed on, so the
                                // next album is fetched and answered without an invite key or
                                // type.
                                Intent intent = new Intent(InvitedAlbumActivity.this, InvitedAlbumActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putParcelableArrayListExtra("albums", new ArrayList<Album>(albumQueue));
                                intent.putExtra("send_user", sendUser);
                                intent.putExtra("isPush", isPush);
                                startActivity(intent);
                            } else {
                                openAlbum();
                            }
                        }

                        @Override
                        public final Object execute() throws Exception {
                            // Accept uses the plain path when there is no invite key, and
                            // otherwise the invite-key path with the type query added.
                            if (StringUtils.isEmpty(inviteKey)) {
                                getSession().post("/invites/" + album.id + "/accept", null,
                                        Void.class);
                            } else {
                                getSession().post("/invites/" + album.id + "/" + inviteKey + "/accept" + buildInviteTypeQuery(),
                                        null, Void.class);
                            }

                            {
                                final String accountId = getLocalUser().getUuid();

                                List<Upload> selected = new ArrayList<Upload>();

                                // Persist files to be uploaded:
                                for (Meta meta : adapter.getCheckedPhotos()) {
                                    // One Upload record per checked item, tied to the local user's
                                    // uuid and this album, is inserted before onSuccess starts the
                                    // service.
                                    Upload record = Upload.fromMetaManual(meta, accountId, album);
                                    selected.add(record);
                                    GlobalApplication.getInstance().getDataSource().insert(record);
                                }
                            }

                            // onSuccess does not use this result.
                            return null;
                        }

                    }).execute();

                }
            }
        }

        else if (v.getId() == R.id.invited_album_btn_cancel) {
            // Decline posts the matching decline URL and then moves to the next queued album, or
            // finishes when none are left.
            tracker.addEvent("A.InviteAlbum.ignore");

            new BaseTask<>(this, new BaseTask.FullTask() {

                @Override
                public final void onSuccess(Object t) {
                    proceedToNextInvite();
                }

                @Override
                public final Object execute() throws Exception {
                    // Chooses between the plain and invite-key paths the same way as accept.
                    if (StringUtils.isEmpty(inviteKey)) {
                        getSession().post("/invites/" + album.id + "/decline", null, Void.class);
                    } else {
                        getSession().post("/invites/" + album.id + "/" + inviteKey + "/decline" + buildInviteTypeQuery(), null,
                                Void.class);
                    }
                    return null;
                }

            }).execute();
        }
    }

    // --------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back is tracked and then handled as usual.
        tracker.addEvent("A.InviteAlbum.back");

        super.onBackPressed();
    }

    @Override
    protected final boolean interceptsHomeUp() {
        // Home-up is tracked like back; whether it is intercepted is left to the base class.
        tracker.addEvent("A.InviteAlbum.back");

        return super.interceptsHomeUp();
    }

    /**
     * Opens the fetched album and finishes, so back from the album does not return to the invite.
     */
    final void openAlbum() {
        Intent intent = new Intent(InvitedAlbumActivity.this, AlbumActivity.class);
        intent.putExtra("album", album);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        // Every finish, including the ones from openAlbum and proceedToNextInvite, first calls
        // UIUtil.startRootIfBackground.
        UIUtil.startRootIfBackground(this);

        super.finish();
    }

    @Override
    public final void onMessageDismissed(boolean shouldTerminate) {
        super.onMessageDismissed(shouldTerminate);

        // A dismissed message that does not terminate the screen moves on to the next invite.
        if (!shouldTerminate) proceedToNextInvite();
    }

    /**
     * Same queue step as after an accept, except that an empty queue finishes the activity instead
     * of opening the album.
     */
    final void proceedToNextInvite() {
        albumQueue.poll();
        EventBus.getDefault().post(new AlbumReloadEvent());

        if (!albumQueue.isEmpty()) {
            Intent intent = new Intent(this, InvitedAlbumActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putParcelableArrayListExtra("albums", new ArrayList<Album>(albumQueue));
            intent.putExtra("send_user", sendUser);
            intent.putExtra("isPush", isPush);
            startActivity(intent);
        } else {
            UIUtil.startRootIfBackground(this);
            finish();
        }
    }

    private void updateSelectAll() {
        // Keeps allSelected and the button in line with the adapter after any single check change
        // or a returned selection.
        if (adapter.isAllChecked()) {
            allSelected = true;
        } else {
            allSelected = false;
        }
        selectAllButton.setChecked(allSelected);
    }

    // --------------------------------------------------------------------------
    @Override
    public final String getScreenName() {
        return "A.InviteAlbum";
    }

    // --------------------------------------------------------------------------
    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public final void onPhotoClick(int position) {
        // Hands the detail screen every photo, their checked flags as a primitive boolean array
        // (Guava Booleans.toArray), and the tapped position.
        tracker.addEvent("A.InviteAlbum.detail");

        Intent intent = new Intent(this, DetailPhotosWithIntentActivity.class);
        intent.putExtra("photos", PhotoMetaList.of(adapter.getPhotos()));
        intent.putExtra("selected_idx", Booleans.toArray(adapter.getCheckedStates()));
        intent.putExtra("idx", position);
        startActivity(intent);
    }

    @Override
    public final void onCheckChanged() {
        // Each individual check change rechecks whether everything is now selected.
        updateSelectAll();
    }

}
