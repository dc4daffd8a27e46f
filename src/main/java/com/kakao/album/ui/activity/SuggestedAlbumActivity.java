/*
 * Shows a queue of album suggestions one at a time, listing the photos whose metadata fall in the
 * current suggestion's range and letting the user pick photos, invitees, an album box and a title
 * before creating an album or ignoring the suggestion. onCreate inflates the layout and the shared
 * header once, and setupViews then rebuilds friends, photo items and the adapter for
 * currentSuggestion, the head of the queue. onResume consumes sticky EventBus events (friend list,
 * per-photo check states, added photo metas, chosen album box) and removes each one so it is
 * applied only once. After a successful ignore or create, the head is polled and the rest of the
 * queue is sent back to this activity with FLAG_ACTIVITY_SINGLE_TOP, which arrives in onNewIntent;
 * an empty queue finishes the activity.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.api.request.SuggestionIgnoreRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.model2.Suggestion;
import com.kakao.album.model2.User;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.CheckablePhotoUIItem;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.CheckablePhotoGridAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SuggestedAlbumActivity extends BaseActivity implements View.OnClickListener, CheckablePhotoGridAdapter.CheckablePhotoGridListener {

    protected static final Logger logger = Logger.getLogger("SuggestedAlbumActivity");

    /**
     * Taken from the head of suggestions whenever the queue is loaded; setupViews, the ignore
     * request and the create request all read its key, range and withs.
     */
    Suggestion currentSuggestion;
    /**
     * Pending suggestions in order; the head is removed with poll only after a request succeeds,
     * and what remains is forwarded to the next launch of this activity.
     */
    LinkedList<Suggestion> suggestions;

    //photo list
    private ListView photoListView;

    /**
     * Looked up in setupViews, so it exists before onResume or updateSelectAll touch it.
     */
    private ToggleButton selectAllToggle;

    /**
     * Rebuilt for every suggestion in setupViews; it is given photoItems itself, so changes made
     * to that list here show up after notifyDataSetChanged.
     */
    private CheckablePhotoGridAdapter photoAdapter;

    private TextView photosCountText;

    /**
     * Assigned in setupViews; onResume writes the chosen box name or the default prompt into it.
     */
    private TextView albumBoxText;

    /**
     * Lives in the list header; its text is read inside the create task when the album request is
     * built.
     */
    EditText titleEdit;

    /**
     * Null or an id of zero or less means the album is created without a box.
     */
    AlbumBox selectedAlbumBox;

    /**
     * Shared with photoAdapter; cleared and refilled per suggestion, appended to by added metas,
     * and its selected flags are overwritten by index from a BooleanList event.
     */
    List<CheckablePhotoUIItem> photoItems = new ArrayList<CheckablePhotoUIItem>();

    /**
     * Mirrors the select-all toggle; flipped on each toggle click and recomputed from the adapter
     * in updateSelectAll.
     */
    private boolean allSelected = true;

    /**
     * Starts as the suggestion's withs and is replaced by the users of a CommentList event; it is
     * sent as the invite list and stored as favorite users after creation.
     */
    List<KakaoUser> friends = new ArrayList<KakaoUser>();

    /**
     * Decides, after the last suggestion is created, whether to open the new album or return to
     * the root screen.
     */
    boolean isPush = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ArrayList<Suggestion> suggestionList = intent.getParcelableArrayListExtra("suggestions");
        suggestions = new LinkedList<Suggestion>(suggestionList);
        isPush = intent.getBooleanExtra("isPush", false);
        // The "suggestions" extra must be present and non-empty; an empty list makes get(0) throw
        // before any view is set up.
        currentSuggestion = suggestions.get(0);
        setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_album);
        ArrayList<Suggestion> suggestionList = getIntent().getParcelableArrayListExtra("suggestions");
        isPush = getIntent().getBooleanExtra("isPush", false);
        suggestions = new LinkedList<Suggestion>(suggestionList);
        currentSuggestion = suggestions.get(0);
        photoListView = (ListView) findViewById(R.id.suggested_album_list_photos);
        // The header is added before setupViews calls setAdapter, since ListView before API 19
        // refuses addHeaderView once an adapter is set; ListView also searches its header views in
        // findViewById, which is how the activity reaches titleEdit and the other header widgets.
        View view = View.inflate(this, R.layout.header_manual_album, null);
        photoListView.addHeaderView(view, null, false);
        titleEdit = (EditText) findViewById(R.id.header_manual_album_edittext_title);

        findViewById(R.id.suggested_album_btn_cancel).setOnClickListener(this);
        findViewById(R.id.suggested_album_btn_ok).setOnClickListener(this);

        // The header layout is shared with manual album creation; these two sections are only made
        // visible for suggestions.
        findViewById(R.id.header_manual_album_txt_guide).setVisibility(View.VISIBLE);
        findViewById(R.id.header_manual_album_layout_for_suggested_album).setVisibility(View.VISIBLE);
        setupViews();
    }

    @Override
    protected void onResume() {
        // Each sticky event below is removed as soon as it is read, so returning to the screen
        // again does not reapply stale results.
        super.onResume();

        // A replaced friend list immediately redraws the title and person chips through
        // updateHeader.
        ListHolders.CommentList commentList = EventBus.getDefault().getStickyEvent(ListHolders.CommentList.class);
        if (commentList != null) {
            EventBus.getDefault().removeStickyEvent(commentList);
            friends = commentList.getUsers();
            updateHeader();
        }

        ListHolders.BooleanList metaCheckList = EventBus.getDefault().getStickyEvent(ListHolders.BooleanList.class);
        if (metaCheckList != null) {
            EventBus.getDefault().removeStickyEvent(metaCheckList);

            // Entry i is applied to photoItems item i, so the list must be in the same order as
            // photoItems and at least as long.
            List<Boolean> checkList = metaCheckList.getValues();
            int i = 0;
            for (CheckablePhotoUIItem uiItem : photoItems) {
                uiItem.selected = checkList.get(i++);
            }
            updateSelectAll();
        }

        ListHolders.SuggestionMetasHolder metaAddList = EventBus.getDefault().getStickyEvent(ListHolders.SuggestionMetasHolder.class);
        if (metaAddList != null) {
            EventBus.getDefault().removeStickyEvent(metaAddList);
            List<Meta> metas = metaAddList.getItems();

            // Added photos are appended already selected, so they count toward the checked total
            // that updateSelectAll shows.
            for (Meta meta : metas) {
                photoItems.add(CheckablePhotoUIItem.ofSelected(meta));
            }
            updateSelectAll();
        }

        ListHolders.SingleHolder tempAlbumBox = EventBus.getDefault().getStickyEvent(ListHolders.SingleHolder.class);
        if (tempAlbumBox != null) {
            EventBus.getDefault().removeStickyEvent(tempAlbumBox);
            selectedAlbumBox = tempAlbumBox.getAlbumBox();
            // A null box in the event clears the selection and resets the label to the select
            // prompt.
            if (selectedAlbumBox != null) {
                albumBoxText.setText(selectedAlbumBox.boxName);
            } else {
                albumBoxText.setText(getString(R.string.select_album_box));
            }
        }
        // One refresh covers every change to photoItems made by the events above.
        photoAdapter.notifyDataSetChanged();

        View noFriendGuide = findViewById(R.id.header_manual_album_txt_no_friend_guide);
        TextView extraUserCountView = (TextView) findViewById(R.id.header_manual_album_txt_ex_person_count);

        //
        //  add friend button
        //
        View addFriendBtn = findViewById(R.id.header_manual_album_btn_add_friend);
        // All six chips are hidden first so that a shorter friend list leaves no chips from a
        // longer earlier one.
        for (int i = 0; i < personViewIds.size(); i++) {
            findViewById(personViewIds.get(i)).setVisibility(View.GONE);
        }
        addFriendBtn.setOnClickListener(this);
        addFriendBtn.setClickable(true);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addFriendBtn.getLayoutParams();
        // With no friends the guide text shows and the add button sits flush; otherwise it gets a
        // small top and right margin.
        if (friends.isEmpty()) {
            noFriendGuide.setVisibility(View.VISIBLE);
            params.topMargin = 0;
            params.rightMargin = 0;
        } else {
            noFriendGuide.setVisibility(View.INVISIBLE);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
        }
        addFriendBtn.setLayoutParams(params);

        // Only as many chips as both slots and friends allow are filled, in friend-list order.
        int limit = Math.min(personViewIds.size(), friends.size());
        for (int i = 0; i < limit; ++i) {
            KakaoUser user = friends.get(i);
            String photo = user.profileImageUrl;

            View person = findViewById(personViewIds.get(i));
            person.setVisibility(View.VISIBLE);

            ImageView profileImage = (ImageView) person.findViewById(R.id.user_info_img_profile);
            TextView name = (TextView) person.findViewById(R.id.user_info_txt_name);

            getUploadRepository().display(photo, profileImage);
            name.setText(user.nickname);
        }

        // With more friends than slots, the last slot becomes a count label; for 8 friends and 6
        // slots, 5 chips stay visible and the label reads "+3", which is 8 - (6 - 1).
        if (personViewIds.size() < friends.size()) { // show more button instead of last
            View person = findViewById(personViewIds.get(personViewIds.size() - 1));
            person.setVisibility(View.GONE);
            extraUserCountView.setVisibility(View.VISIBLE);
            extraUserCountView.setText("+" + (friends.size() - (personViewIds.size() - 1)));
        } else
            extraUserCountView.setVisibility(View.GONE);
    }

    /**
     * Resets all per-suggestion state from currentSuggestion, so it must run after
     * currentSuggestion is set and after onCreate has found photoListView.
     */
    private void setupViews() {

        allSelected = false;

        friends = new ArrayList<KakaoUser>();
        // The suggestion's withs become the initial invite list.
        for (User friend : currentSuggestion.withs) {
            friends.add(KakaoUser.fromProfile(friend));
        }

        photoItems.clear();

        // The local metadata store returns the photos in the suggestion's start, finish and range
        // window, each wrapped as a checkable item.
        Iterable<Meta> photoMetas = GlobalApplication.getInstance().getDataSource().getMetas()
                .findInRange(currentSuggestion.start, currentSuggestion.finish, currentSuggestion.range);

        for (Meta meta : photoMetas)
            photoItems.add(new CheckablePhotoUIItem(meta));

        photoAdapter = new CheckablePhotoGridAdapter(getApplicationContext(), photoItems, getLocalRepository(), this);
        photoListView.setAdapter(photoAdapter);
        // The list stays hidden until updateHeader, called at the end of this method, makes it
        // visible.
        photoListView.setVisibility(View.INVISIBLE);

        selectAllToggle = (ToggleButton) findViewById(R.id.header_manual_album_btn_select_all);
        selectAllToggle.setVisibility(View.VISIBLE);
        selectAllToggle.setOnClickListener(this);
        // A new suggestion always starts with the toggle unchecked, since allSelected was set to
        // false above.
        selectAllToggle.setChecked(allSelected);

        photosCountText = (TextView) findViewById(R.id.header_manual_album_txt_photos_count);
        // The count comes from the adapter's check states, not from allSelected.
        photosCountText.setText(String.valueOf(photoAdapter.getCheckedCount()));

        albumBoxText = (TextView) findViewById(R.id.header_manual_album_txt_albumbox);
        View albumBoxButton = findViewById(R.id.header_manual_album_layout_albumbox);
        albumBoxButton.setOnClickListener(this);

        updateHeader();
    }

    /**
     * Builds the window title from the distinct taken days of the photos and redraws the person
     * chips from friends.
     */
    private void updateHeader() {
        List<Long> dates = new ArrayList<Long>();
        String prevDay = "";
        // A date is added only when takenDay differs from the previous item's, so consecutive
        // photos from one day count once; for days A, A, B, A the list holds three entries. Items
        // with an empty takenDay are skipped.
        for (CheckablePhotoUIItem uiItem : photoItems) {
            Meta meta = uiItem.meta;

            String takenDay = meta.takenDay;
            if (!TextUtils.isEmpty(takenDay) && !prevDay.equals(takenDay)) {
                dates.add(meta.takenDate);
                prevDay = takenDay;
            }
        }

        // 순차적으로 정렬
        Collections.sort(dates, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return lhs.compareTo(rhs);
            }
        });
        // After the ascending sort, index 0 is the earliest day; with no dated photos the
        // suggestion's start time is used instead.
        Date date = new Date(dates.isEmpty() ? currentSuggestion.start : dates.get(0));
        DateFormat dateFormat = TimeUtils.getDateFormat();
        String dateString = dateFormat.format(date);

        // With three collected dates the "more" format receives 2, the count of days beyond the
        // first; with one or none the plain format is used.
        if (dates.size() > 1)
            setTitle(TimeUtils.reformatDate(String.format(getString(R.string.format_title_manual_album_more), dates.size() - 1), dateString));
        else
            setTitle(TimeUtils.reformatDate(getString(R.string.format_title_manual_album), dateString));

        photoAdapter.notifyDataSetChanged();
        photoListView.setVisibility(View.VISIBLE);

        TextView extraUserCountView = (TextView) findViewById(R.id.header_manual_album_txt_ex_person_count);

        // Same chip layout as onResume, hiding all six slots first and replacing the last with a
        // "+N" label when friends outnumber slots.
        for (int personViewId : personViewIds) {
            findViewById(personViewId).setVisibility(View.GONE);
        }

        int limit = Math.min(personViewIds.size(), friends.size());
        for (int i = 0; i < limit; ++i) {
            KakaoUser user = friends.get(i);
            String photo = user.profileImageUrl;

            View person = findViewById(personViewIds.get(i));
            person.setVisibility(View.VISIBLE);

            ImageView profileImage = (ImageView) person.findViewById(R.id.user_info_img_profile);
            TextView name = (TextView) person.findViewById(R.id.user_info_txt_name);

            getUploadRepository().display(photo, profileImage);
            name.setText(user.nickname);
        }

        if (personViewIds.size() < friends.size()) { // show more button instead of last
            View person = findViewById(personViewIds.get(personViewIds.size() - 1));
            person.setVisibility(View.GONE);
            extraUserCountView.setVisibility(View.VISIBLE);
            extraUserCountView.setText("+" + (friends.size() - (personViewIds.size() - 1)));
        } else
            extraUserCountView.setVisibility(View.GONE);
    }

    /**
     * Syncs the toggle and the checked-count label with the adapter after a check change or a
     * returned check list.
     */
    private void updateSelectAll() {
        if (photoAdapter.isAllChecked())
            allSelected = true;
        else
            allSelected = false;
        selectAllToggle.setChecked(allSelected);
        photosCountText.setText(String.valueOf(photoAdapter.getCheckedCount()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Sends an ignore for the current key; the queue only changes in onSuccess, where the
            // head is dropped, a reload event is posted, and the rest of the queue is relaunched
            // or the activity finishes.
            case R.id.suggested_album_btn_cancel: {
                tracker.addEvent("A.SuggestAlbum.ignore");
                new BaseTask<Void>(this, new BaseTask.FullTask<Void>() {

                    @Override
                    public Void execute() throws Exception {
                        SuggestionIgnoreRequest request = new SuggestionIgnoreRequest();
                        request.key = currentSuggestion.key;
                        getSession().post("/suggestions/ignore", request, Void.class);
                        return null;
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        suggestions.poll();
                        EventBus.getDefault().post(new AlbumEvents.AlbumReloadEvent());
                        if (!suggestions.isEmpty()) {
                            Intent i = new Intent(SuggestedAlbumActivity.this, SuggestedAlbumActivity.class);
                            // FLAG_ACTIVITY_SINGLE_TOP routes the remaining queue into onNewIntent
                            // of this instance rather than stacking a new screen.
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putParcelableArrayListExtra("suggestions", new ArrayList<Suggestion>(suggestions));
                            i.putExtra("isPush", isPush);
                            startActivity(i);
                        } else
                            finish();
                    }
                }).execute();
            }
            break;

            case R.id.suggested_album_btn_ok: {
                // Creation needs at least one checked photo; the sorted list below reads its first
                // element.
                if (!photoAdapter.hasCheckedPhoto()) {
                    Toast.makeText(this, getString(R.string.text_please_select_photo_to_share), Toast.LENGTH_LONG).show();
                    return;
                }
                int count = 0;
                for (CheckablePhotoUIItem uiItem : photoItems) {
                    if (uiItem.selected)
                        count++;
                }
                // At most 1000 selected photos are allowed: 1000 passes, 1001 shows the over-limit
                // message.
                if (1000 < count) {
                    Toast.makeText(this, getString(R.string.msg_over_max_uploadsize), Toast.LENGTH_LONG).show();
                    return;
                }

                // The checkbox is read on the click, before the task starts, and captured as a
                // final value for the request.
                final CheckBox hiddenCheck = (CheckBox) findViewById(R.id.header_manual_album_checkbox_permission);
                final boolean isHidden = hiddenCheck.isChecked();

                new BaseTask<Album>(this,
                        new BaseTask.FullTask<Album>() {

                            @Override
                            public Album execute() throws Exception {

                                //사진 리스트만듬
                                final List<Meta> photoList = new ArrayList<Meta>();
                                for (CheckablePhotoUIItem item : photoItems) {
                                    if (item.selected)
                                        photoList.add(item.meta);
                                }

                                //사진 찍힌 순으로 정렬
                                Collections.sort(photoList, new Comparator<Meta>() {
                                    @Override
                                    public int compare(Meta lhs, Meta rhs) {
                                        Long lhsTime = lhs.takenDate;
                                        Long rhsTime = rhs.takenDate;
                                        return lhsTime.compareTo(rhsTime);
                                    }
                                });
                                //사진의 제일 첫번째 사진찍힌날을 가져오기
                                long date = photoList.get(0).takenDate;
                                DateFormat dateFormat = TimeUtils.getDateFormat();
                                String dateString = dateFormat.format(new Date(date));

                                String title = titleEdit.getEditableText().toString();

                                InviteRequest inviteRequest = new InviteRequest(friends);

                                Album album;
                                // A box is attached only when one is selected with a positive id;
                                // otherwise the suggestion is created without a box.
                                if (selectedAlbumBox != null && selectedAlbumBox.id > 0) {
                                    album = getSession().requestWithBody(Album.class, AlbumRequest.createSuggestionWithBox(dateString, title, inviteRequest, currentSuggestion.key, isHidden, selectedAlbumBox));
                                } else {
                                    album = getSession().requestWithBody(Album.class, AlbumRequest.createSuggestion(dateString, title, inviteRequest, currentSuggestion.key, isHidden));
                                }

                                Log2.info(logger, "created Album = " + album.toString());

                                Log2.info(logger, "start upload db");

                                // One Upload row per selected photo, tied to the new album and the
                                // local user's uuid, is stored locally; ImageUploadService,
                                // started in onSuccess, is what sends them.
                                String uuid = getLocalUser().getUuid();
                                for (Meta meta : photoList) {
                                    Upload upload = Upload.fromMetaAuto(meta, uuid, album);
                                    GlobalApplication.getInstance().getDataSource().insert(upload);
                                }
                                Log2.info(logger, "end upload db ");

                                // The invitees are saved as favorite users after the album request
                                // returns.
                                GlobalApplication.getInstance().getDataSource().getFavoriteUsers().insertUsers(friends);

                                return album;
                            }

                            @Override
                            public void onSuccess(Album album) {

                                // Announces the new album, starts the upload service, then
                                // advances the queue the same way the ignore path does.
                                EventBus.getDefault().post(AlbumEvents.Create.of(album));

                                tracker.addEvent("A.SuggestAlbum.create");

                                startService(new Intent(SuggestedAlbumActivity.this, ImageUploadService.class));

                                suggestions.poll();
                                EventBus.getDefault().post(new AlbumEvents.AlbumReloadEvent());
                                if (!suggestions.isEmpty()) {
                                    Intent i = new Intent(SuggestedAlbumActivity.this, SuggestedAlbumActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    i.putParcelableArrayListExtra("suggestions", new ArrayList<Suggestion>(suggestions));
                                    i.putExtra("isPush", isPush);
                                    startActivity(i);
                                } else if (isPush) {
                                    Intent intent = new Intent(SuggestedAlbumActivity.this, AlbumActivity.class);
                                    intent.putExtra("album", album);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    UIUtil.startRootIfBackground(SuggestedAlbumActivity.this);
                                    finish();
                                }
                            }
                        }
                ).execute();

            }
            break;

            // The current box is passed to the picker; a SingleHolder sticky event read in
            // onResume is how a new choice is applied here.
            case R.id.header_manual_album_layout_albumbox: {
                Intent intent = new Intent(getApplicationContext(), AlbumBoxActivity.class);
                intent.putExtra("isOnCreateAlbum", true);
                intent.putExtra("albumBox", selectedAlbumBox);
                startActivity(intent);
            }
            break;

            // The picker receives the current invite list and, separately, the suggestion's
            // original withs; a CommentList event read in onResume replaces friends.
            case R.id.header_manual_album_btn_add_friend: {
                Intent intent = new Intent(this, AddUserToManualAlbumActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                ArrayList<KakaoUser> addFriend = new ArrayList<KakaoUser>();
                ArrayList<KakaoUser> suggested = new ArrayList<KakaoUser>();

                for (KakaoUser user : friends) {
                    addFriend.add(user);
                }
                intent.putParcelableArrayListExtra("friends", addFriend);
                for (User withUser : currentSuggestion.withs) {
                    suggested.add(KakaoUser.fromProfile(withUser));
                }
                intent.putParcelableArrayListExtra("suggested", suggested);
                startActivity(intent);
            }
            break;

            // Flips every photo's check state through the adapter and refreshes the toggle and
            // count.
            case R.id.header_manual_album_btn_select_all: {
                UIUtil.playBounceAnimation(v);

                allSelected = !allSelected;
                photoAdapter.setAllChecked(allSelected);
                selectAllToggle.setSelected(allSelected);
                photosCountText.setText(String.valueOf(photoAdapter.getCheckedCount()));
                photoAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are tracked before the normal back handling runs.
        tracker.addEvent("A.SuggestAlbum.back");
        super.onBackPressed();
    }

    /**
     * Every exit path, including the finish calls in the task callbacks, goes through
     * UIUtil.startRootIfBackground.
     */
    @Override
    public void finish() {
        UIUtil.startRootIfBackground(this);
        super.finish();
    }

    @Override
    public final boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public final String getScreenName() {
        // Matches the "A.SuggestAlbum" prefix used for this screen's tracker events.
        return "A." + "SuggestAlbum";
    }

    /**********
     * Adapter 이벤트 모음
     **********/

    @Override
    public final void onPhotoClick(int position) {
        // Passes all photos, their check states as a boolean array and the tapped position;
        // onResume applies a returned BooleanList by the same index order as photoItems.
        Intent view = new Intent(this, DetailPhotosWithIntentActivity.class);
        view.putExtra("photos", PhotoMetaList.of(photoAdapter.getPhotos()));
        view.putExtra("selected_idx", Booleans.toArray(photoAdapter.getCheckedStates()));
        view.putExtra("idx", position);
        startActivity(view);
    }

    @Override
    public final void onCheckChanged() {
        // Each checkbox change in the grid recomputes the select-all state and the count.
        updateSelectAll();
    }

    /**
     * Six person chip slots in display order; the count bounds the chips shown, and the last slot
     * gives way to the "+N" label when there are more friends.
     */
    private List<Integer> personViewIds = Arrays.asList(
            R.id.header_manual_album_layout_person_1,
            R.id.header_manual_album_layout_person_2,
            R.id.header_manual_album_layout_person_3,
            R.id.header_manual_album_layout_person_4,
            R.id.header_manual_album_layout_person_5,
            R.id.header_manual_album_layout_person_6
    );

    @Override
    public final void onAddPhotoClick() {
        // Sends the photos already listed; added metas come back as a SuggestionMetasHolder event
        // that onResume appends as selected items.
        Intent intent = new Intent(this, GalleryFromSuggestionActivity.class);
        intent.putExtra("metas", PhotoMetaList.of(photoAdapter.getPhotos()));
        intent.putExtra("isFromAddButton", true);
        tracker.addEvent("A.SuggestAlbum.addPhoto");
        startActivity(intent);
    }
}
