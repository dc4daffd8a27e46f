/*
 * Creates a new album and copies the photos from the "photos" intent extra into it. onCreate lists
 * the photos under an editable header and derives the title from the earliest photo day and the
 * number of distinct days. onResume takes the results of the friend and album box screens from
 * sticky EventBus events, stores them in friends and selectedAlbumBox, and redraws up to six
 * friend avatars. OK runs a background task that creates the album (in the chosen box if any),
 * copies the photos, posts a notice for the first copied photo and saves the friends as favorites,
 * then broadcasts create, reload and copy events and finishes.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.api.request.PhotoCopyRequest;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.Events;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.Photo;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.albums.CopyPhotosAdapter;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class CreateAlbumWhenCopyPhotoActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CopyPhotosAdapter.PhotoClickListener {

    protected static final Logger LOG = Logger.getLogger("CreateAlbumWhenCopyPhotoActivity");

    private CopyPhotosAdapter friendAdapter;

    private ListView listView;
    EditText titleEdit;
    private CheckBox permissionCheck;
    private TextView albumBoxText;
    /**
     * Comparators format dates with this pattern, so two times on the same calendar day compare
     * equal and a TreeSet keeps one entry per day; photos taken at 09:00 and 21:00 on one day give
     * a single entry.
     */
    final static FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd");
    List<Photo> photos = new ArrayList<Photo>();
    /**
     * Set from the SingleHolder sticky event in onResume; when null or its id is not positive, the
     * album is created without a box.
     */
    AlbumBox selectedAlbumBox;
    /**
     * Starts true and is overwritten with the checkbox state on each change; sent as the album's
     * visibility.
     */
    boolean isPublic = true;
    /**
     * Replaced by the user list of a CommentList sticky event; sent as the invite list and handed
     * to the add-friend screen.
     */
    List<KakaoUser> friends = new ArrayList<KakaoUser>();
    /**
     * Six avatar slots; when there are more than six friends the sixth slot is hidden and an
     * overflow count is shown instead.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_photo_album);

        photos.clear();

        ArrayList<Photo> photos = getIntent().getParcelableArrayListExtra("photos");
        this.photos.addAll(photos);

        listView = (ListView) findViewById(R.id.copy_photo_album_list_detail);

        View header = View.inflate(this, R.layout.header_manual_album, null);
        listView.addHeaderView(header, null, false);

        friendAdapter = new CopyPhotosAdapter(getApplicationContext(), this.photos, getAlbumRepository(), this);
        listView.setAdapter(friendAdapter);

        titleEdit = (EditText) findViewById(R.id.header_manual_album_edittext_title);

        TreeSet<Date> dates = new TreeSet<Date>(new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return DATE_FORMAT.format(o1).compareTo(DATE_FORMAT.format(o2));
            }
        });
        dates.addAll(Collections2.transform(this.photos, new Function<Photo, Date>() {
            @Override
            public Date apply(Photo photo) {
                return photo.created;
            }
        }));

        // TreeSet.first() throws on an empty set, so at least one photo is required here; it
        // yields the earliest day.
        Date date = dates.first();
        String sDate = TimeUtils.getDateFormat().format(date);

        // With several distinct days the "more" format receives the number of other days: photos
        // on three days pass 2; a single day uses the plain format.
        setTitle(dates.size() > 1 ? TimeUtils.reformatDate(String.format(getString(R.string.format_title_manual_album_more), dates.size() - 1), sDate) : TimeUtils
                .reformatDate(getString(R.string.format_title_manual_album), sDate));

        permissionCheck = (CheckBox) findViewById(R.id.header_manual_album_checkbox_permission);
        permissionCheck.setOnCheckedChangeListener(this);

        albumBoxText = (TextView) findViewById(R.id.header_manual_album_txt_albumbox);

        findViewById(R.id.header_manual_album_layout_albumbox).setOnClickListener(this);
        findViewById(R.id.header_manual_album_txt_permission).setOnClickListener(this);
        findViewById(R.id.copy_photo_album_btn_cancel).setOnClickListener(this);
        findViewById(R.id.copy_photo_album_btn_ok).setOnClickListener(this);

        if (selectedAlbumBox != null) {
            albumBoxText.setText(selectedAlbumBox.boxName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sticky results are removed once read so each is applied only once, even after several
        // resumes.
        ListHolders.CommentList cl = (ListHolders.CommentList) EventBus.getDefault().getStickyEvent(ListHolders.CommentList.class);
        if (cl != null) {
            EventBus.getDefault().removeStickyEvent(cl);
            friends = cl.getUsers();
        }

        ListHolders.SingleHolder sh = (ListHolders.SingleHolder) EventBus.getDefault().getStickyEvent(ListHolders.SingleHolder.class);
        if (sh != null) {
            EventBus.getDefault().removeStickyEvent(sh);
            selectedAlbumBox = sh.getAlbumBox();

            if (selectedAlbumBox != null) {
                albumBoxText.setText(selectedAlbumBox.boxName);
            } else {
                albumBoxText.setText(getString(R.string.select_album_box));
            }
        }

        View noFriendGuide = findViewById(R.id.header_manual_album_txt_no_friend_guide);
        TextView exPersonCount = (TextView) findViewById(R.id.header_manual_album_txt_ex_person_count); // 더보기
        View addFriendButton = findViewById(R.id.header_manual_album_btn_add_friend);

        // All slots are hidden first, then only the needed ones are shown again.
        for (int i = 0; i < personViewIds.size(); i++) {
            findViewById(personViewIds.get(i)).setVisibility(View.GONE);
        }

        addFriendButton.setOnClickListener(this);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) addFriendButton.getLayoutParams();

        // With no friends the guide text shows and the add button drops its margins; otherwise the
        // guide is INVISIBLE, keeping its space.
        if (friends.isEmpty()) {
            noFriendGuide.setVisibility(View.VISIBLE);
            marginParams.topMargin = 0;
            marginParams.rightMargin = 0;
        } else {
            noFriendGuide.setVisibility(View.INVISIBLE);
            marginParams.topMargin = getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
            marginParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.m_small_small_small);
        }
        addFriendButton.setLayoutParams(marginParams);

        // At most five slots for normal display; exactly six friends fill all six slots. Examples:
        // 3 friends show 3, 6 show 6, 9 show 5 plus "+4", 0 show none.
        final int personNum = Math.min(personViewIds.size() - 1, friends.size());

        int max = (personViewIds.size() - friends.size()) == 0 ? personViewIds.size() : personNum;

        for (int i = 0; i < max; i++) {
            KakaoUser friend = friends.get(i);

            String url = friend.profileImageUrl;

            int psnViewId = personViewIds.get(i);

            View psnLayout = findViewById(psnViewId);
            psnLayout.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) psnLayout.findViewById(R.id.user_info_img_profile);
            TextView text = (TextView) psnLayout.findViewById(R.id.user_info_txt_name);

            getUploadRepository().display(url, img);

            text.setText(friend.nickname);
        }

        // Only when friends exceed six is the sixth slot hidden and the overflow count (friends
        // minus five) shown; 7 friends give "+2".
        if (personViewIds.size() - friends.size() < 0) {
            findViewById(personViewIds.get(personViewIds.size() - 1)).setVisibility(View.GONE);
            exPersonCount.setVisibility(View.VISIBLE);
            exPersonCount.setText("+" + (friends.size() - (personViewIds.size() - 1)));
        } else {
            exPersonCount.setVisibility(View.GONE);
        }

        friendAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.header_manual_album_txt_permission:
                permissionCheck.setChecked(!permissionCheck.isChecked());
                break;

            // Passes a copy of the current friends; the chosen list comes back as a CommentList
            // sticky event read in onResume.
            case R.id.header_manual_album_btn_add_friend:

                Intent intent2 = new Intent(CreateAlbumWhenCopyPhotoActivity.this, AddUserToManualAlbumActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.putParcelableArrayListExtra("friends", new ArrayList<KakaoUser>(friends));
                startActivity(intent2);

                break;

            // The chosen box comes back as a SingleHolder sticky event read in onResume.
            case R.id.header_manual_album_layout_albumbox:

                Intent intent = new Intent(getApplicationContext(), AlbumBoxActivity.class);
                intent.putExtra("isOnCreateAlbum", true);
                intent.putExtra("albumBox", selectedAlbumBox);
                startActivity(intent);

                break;

            //상세정보에서 Cancel버튼 클릭 시
            case R.id.copy_photo_album_btn_cancel:
                finish();
                break;

            //상세정보에서 Ok버튼 클릭 시
            case R.id.copy_photo_album_btn_ok:
                if (photos.isEmpty()) {
                    Toast.makeText(this, getString(R.string.text_please_select_photo_to_share), Toast.LENGTH_LONG).show();
                    return;
                }

                // More than 1000 photos are refused with a toast before any request is made.
                if (1000 < photos.size()) {
                    Toast.makeText(this, getString(R.string.msg_over_max_uploadsize), Toast.LENGTH_LONG).show();
                    return;
                }

                // 버튼이 눌리면 앨범 생성 후 album 객체를 리턴받아 사진을 카피한다.
                new BaseTask<Album>(this, new BaseTask.FullTask<Album>() {

                    @Override
                    public Album execute() throws Exception {
                        // 1. Album 생성

                        TreeSet<Date> dates = new TreeSet<Date>(new Comparator<Date>() {
                            @Override
                            public int compare(Date o1, Date o2) {
                                return DATE_FORMAT.format(o1).compareTo(DATE_FORMAT.format(o2));
                            }
                        });
                        dates.addAll(Collections2.transform(photos, new Function<Photo, Date>() {
                            @Override
                            public Date apply(Photo photo) {
                                return photo.created;
                            }
                        }));

                        // The same earliest-day computation as onCreate, repeated at submit time
                        // to give the album its date.
                        Date date = dates.first();
                        String sDate = TimeUtils.getDateFormat().format(date);

                        String title = titleEdit.getEditableText().toString();
                        InviteRequest invite = new InviteRequest(friends);

                        Album newAlbum;
                        // A box is attached only when one is selected and its id is positive.
                        if (selectedAlbumBox != null && selectedAlbumBox.id > 0) {
                            newAlbum = getSession().requestWithBody(Album.class, AlbumRequest.createGeneralWithBox(sDate, invite, title, isPublic, selectedAlbumBox));
                        } else {
                            newAlbum = getSession().requestWithBody(Album.class, AlbumRequest.createGeneral(sDate, invite, title, isPublic));
                        }

                        Log2.info(LOG, "created Album = " + newAlbum.toString());

                        // 2. created album id, origin photo album id => copy
                        PhotoCopyRequest request = new PhotoCopyRequest(photos.get(0).albumId, newAlbum, photos);
                        // The copy uses the first photo's albumId as source for all photos; the
                        // notice goes out only when at least one photo was copied, using the first
                        // copied id.
                        Photo[] copied = getSession().postForObject(AppConfig.copyPhotosUrl, request, Photo[].class);
                        if (null != copied && 0 < copied.length)
                            getSession().postForObject(String.format(AppConfig.photoNoticeUrl, copied[0].id), null, Void.class);

                        // 3. 최근 추가 친구 목록
                        GlobalApplication.getInstance().getDataSource().getFavoriteUsers().insertUsers(friends);

                        return newAlbum;
                    }

                    @Override
                    public void onSuccess(Album result) {
                        // Listeners receive a create event for the new album, then a reload and a
                        // timed copy event.
                        AlbumEvents.Create commentEvent = AlbumEvents.Create.of(result);
                        EventBus.getDefault().post(commentEvent);

                        EventBus.getDefault().post(new AlbumEvents.AlbumReloadEvent());
                        EventBus.getDefault().post(Events.TimedEvent.of(result, Events.COPY));

                        // Called before finish(), so the root screen is started when the app is in
                        // the background.
                        UIUtil.startRootIfBackground(CreateAlbumWhenCopyPhotoActivity.this);
                        CreateAlbumWhenCopyPhotoActivity.this.finish();
                    }

                }).execute();

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The bounce runs on every toggle, including those made by tapping the permission label,
        // which flips the checkbox.
        UIUtil.playBounceAnimation(buttonView);
        this.isPublic = isChecked;
    }
}
