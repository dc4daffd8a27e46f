/*
 * Shows notifications as a pull-to-refresh list that is filled page by page from the session, and
 * opens the matching screen when a row is tapped. onCreate wires up the list, seeds unread flags
 * from the "new_count" extra and starts the first load. loadNotices appends pages by offset, and a
 * pull starts again from the first page. The adapter reads the shared notices and readFlags lists.
 * onItemClick marks a row read, builds an Intent inside a BaseTask and starts it on success.
 */
package com.kakao.album.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.ApiResponse;
import com.kakao.album.referrer.ReferrerExtractor;
import com.kakao.album.model2.Album;
import com.kakao.album.model.Notification;
import com.kakao.album.model.NotificationList;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.NotificationType;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.album.util.MapUtils;
import com.kakao.album.util.TimeUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    protected static final Logger log = Logger.getLogger("NotificationActivity");

    /**
     * Set from whether the last page request succeeded; once false, loadNotices returns early
     * until a reset (pull to refresh) sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Count of notices fetched so far, used as the paging offset of the next request; a reset puts
     * it back to 0.
     */
    private int offset = 0;
    private int pageSize = 20;
    private List<Notification> notices;
    private PullToRefreshListView listView;
    /**
     * Adapter over the notices list; getCount reads notices directly, so that list must exist
     * before the adapter is attached in onCreate.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public final int getCount() {
            return notices.size();
        }

        @Override
        public final Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a row is inflated and given a ViewHolder only when none is handed
            // in, and each visibility below is set on both branches so a recycled row does not
            // keep state from the notice it showed before.
            if (convertView == null) {
                convertView = View.inflate(NotificationActivity.this, R.layout.item_notification,
                    null);
                convertView.setTag(new ViewHolder(convertView));
            }

            Notification notice = notices.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            Log2.debug(log, "notice : " + notice.toString());
            holder.titleText.setText(notice.title);
            if (notice.subtitle == null || notice.subtitle.length() == 0) {
                holder.subtitleText.setVisibility(View.GONE);
            } else {
                // Non-empty subtitles are shown wrapped in double quotes, e.g. nice becomes
                // "nice"; an empty or null subtitle hides the view instead.
                holder.subtitleText.setText("\"" + notice.subtitle + "\"");
                holder.subtitleText.setVisibility(View.VISIBLE);
            }
            // A ParseException from the relative-time conversion is only printed; the rest of the
            // row is still bound.
            try {
                holder.timeText.setText(TimeUtils.getRelativeTime(notice.time));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            NotificationType type = NotificationType.fromMessage(notice);

            // Suggestion notices hide the thumbnail; every other type loads notice.sender's
            // profile image, so those notices need a non-null sender.
            if (type.equals(NotificationType.SUGGEST_PHOTO)
                || type.equals(NotificationType.SUGGEST_ALBUM)) {
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                getUploadRepository().display(notice.sender.profileImageUrl, holder.thumbnail);
            }

            // The photo block starts hidden and appears only when extras carry a non-empty
            // "photoPath", which is turned into a tiny-thumbnail URL.
            holder.photoLayout.setVisibility(View.GONE);
            if (notice.extras != null && notice.extras.containsKey("photoPath")) {
                String photoPath = MapUtils.getString(notice.extras, "photoPath");
                if (photoPath != null && photoPath.length() > 0) {
                    getAlbumRepository().display(AppConfig.getTinyThumbnailUrl(photoPath), holder.photo);
                    holder.photoLayout.setVisibility(View.VISIBLE);
                }
            }

            holder.notSupportedText.setVisibility(View.GONE);
            // Types that fromMessage maps to UNKNOWN show the not-supported message; tapping them
            // opens the store page (see onItemClick).
            if (type.equals(NotificationType.UNKNOWN)) {
                holder.notSupportedText.setVisibility(View.VISIBLE);
            }

            // Only the first readFlags.size() rows can look unread: with new_count 3, rows 0 to 2
            // get the white background until tapped, while rows 3 and later, or any flagged true,
            // use the gray style. The bounds check matters because later pages add notices without
            // adding flags.
            if (position < readFlags.size() && readFlags.get(position) == false) {
                convertView.setBackgroundResource(R.drawable.selector_cell_white);
                holder.grayLine.setVisibility(View.GONE);
                holder.whiteGrayLine.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_cell_white_gray);
                holder.grayLine.setVisibility(View.VISIBLE);
                holder.whiteGrayLine.setVisibility(View.GONE);
            }
            return convertView;
        }

        // Caches the row's child views so getView looks them up once per inflated row.
        final class ViewHolder {

            public final ImageView thumbnail;
            public final TextView titleText;
            public final TextView subtitleText;
            public final TextView timeText;
            public final ImageView photo;
            public final View photoLayout;
            public final TextView notSupportedText;
            public final View whiteGrayLine;
            public final View grayLine;


            public ViewHolder(View v) {
                thumbnail = (ImageView) v.findViewById(R.id.item_user_img_picture);
                titleText = (TextView) v.findViewById(R.id.item_notification_txt_title);
                subtitleText = (TextView) v.findViewById(R.id.item_notification_txt_subtitle);
                timeText = (TextView) v.findViewById(R.id.item_notification_txt_time);
                photo = (ImageView) v.findViewById(R.id.item_notification_img_photo);
                photoLayout = v.findViewById(R.id.item_notification_layout_photo);
                notSupportedText = (TextView) v
                    .findViewById(R.id.item_notification_txt_not_supported_msg);
                whiteGrayLine = v.findViewById(R.id.item_notification_line_white_gray);
                grayLine = v.findViewById(R.id.item_notification_line_gray);
            }
        }

    };
    /**
     * One flag per row from the top, false meaning unread; filled in onCreate from "new_count" and
     * set true in onItemClick. A refresh does not clear it, so it stays indexed by list position.
     */
    List<Boolean> readFlags = new ArrayList<Boolean>();

    /**
     * Holds the single photo fetched for a comment or like notice before it is put into the
     * Intent.
     */
    private ArrayList<Photo> selectedPhotos;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The progress window feature has to be requested before any content view is set, so this
        // comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // new notice 갯수만큼 읽음 여부 플래그 추가
        int intExtra = getIntent().getIntExtra("new_count", 0);
        for (int i = 0; i < intExtra; i++) {
            readFlags.add(false);
        }


        // Must exist before the adapter is attached below, since getCount reads it.
        notices = new ArrayList<Notification>();
        getSherlock().setProgressBarIndeterminate(true);
        getSherlock().setProgressBarIndeterminateVisibility(false);
        listView = (PullToRefreshListView) findViewById(R.id.notification_list_notifications);
        // Reaching the last row fetches the next page; pulling down reloads from offset 0.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override public final void onLastItemVisible() {
                loadNotices(false);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNotices(true);
            }
        });
        View empty = View.inflate(this, R.layout.empty_list, null);
        listView.setEmptyView(empty);
        listView.getRefreshableView().setAdapter(adapter);
        listView.getRefreshableView().setOnItemClickListener(this);
        // Empty labels keep the pull header free of text.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");

        getSupportActionBar().setTitle(getString(R.string.recent_notification));
        loadNotices(true);
    }


    @Override protected void onResume() {
        super.onResume();
        // Redraws rows on return so read states changed by onItemClick are shown.
        adapter.notifyDataSetChanged();
    }


    /**
     * Loads one page of pageSize notices. With reset true it restarts at offset 0 and replaces the
     * list on success; with reset false it appends the next page, and it does nothing once hasMore
     * is false.
     */
    private void loadNotices(final boolean reset) {
        if (reset) {
            hasMore = true;
            offset = 0;
        }

        if (!hasMore) {
            Log2.debug(log, "[loadNotices]eos");
            return;
        }

        getSherlock().setProgressBarIndeterminateVisibility(true);
        new BaseTask<>(this, new BaseTask.ErrorOnlyTask() {
            // Collects the page inside execute so that notices itself is only changed in
            // onSuccess.
            private List<Notification> loaded = new ArrayList<Notification>();


            @Override public final Object execute() throws Exception {
                ApiResponse response = getSession().getPagedResponse(
                    Notification.class, NotificationList.class, offset, pageSize);
                NotificationList result = (NotificationList) response.getResult();
                // hasMore follows request success, and offset moves by the number of items
                // actually returned: offset 20 plus a page of 7 gives 27.
                hasMore = response.isSuccess();
                offset += result.items.size();

                loaded.addAll(result.items);
                return null;
            }


            @Override public final void onSuccess(Object resultObject) {
                // A reset clears the old rows only here, after the new page has arrived, so a
                // failed refresh keeps the current list on screen.
                if (reset)
                    notices.clear();
                notices.addAll(loaded);
                // Ends the pull animation, redraws, hides the title-bar spinner and drops the page
                // buffer.
                listView.onRefreshComplete();
                adapter.notifyDataSetChanged();
                getSherlock().setProgressBarIndeterminateVisibility(false);
                loaded.clear();
                loaded = null;
            }


            // Error path: hides the spinner, then leaves to BaseTask the decision whether to show
            // the error.
            @Override public final boolean shouldShowError() {
                getSherlock().setProgressBarIndeterminateVisibility(false);
                return super.shouldShowError();
            }
        }).execute();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // The clicked position is treated as one past the notices index, so position 1 reads
        // notices.get(0) and readFlags index 0; the flag is set only when that index lies within
        // readFlags.
        if (readFlags.size() > position - 1) {
            // 읽음으로 체크
            readFlags.set(position - 1, true);
            adapter.notifyDataSetChanged();
        }

        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override public final Object execute() throws Exception {
                // Builds the destination Intent for the notice's type; every branch except UNKNOWN
                // keeps the "frm" extra set to "noti".
                Notification notice = notices.get(position - 1);
                Log2.debug(log, "title = " + notice.title + " / position = " + position);
                Intent intent = new Intent();
                intent.putExtra("frm", "noti");
                NotificationType type = NotificationType.fromMessage(notice);
                // Invites pass a one-element album list built from the "albumId" extra, plus the
                // sender.
                if (type.equals(NotificationType.NEW_INVITE)) {
                    intent.setClass(NotificationActivity.this, InvitedAlbumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ArrayList<Album> albums = new ArrayList<Album>();
                    Long uid = MapUtils.getLong(notice.extras, "albumId");
                    albums.add(Album.withId(uid.longValue()));
                    intent.putParcelableArrayListExtra("albums", albums);
                    intent.putExtra("send_user", notice.sender);
                } else if (type.equals(NotificationType.NEW_PHOTO)) {
                    intent.setClass(NotificationActivity.this, AlbumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("album", Album.withId(
                        MapUtils.getLong(notice.extras, "albumId")));
                } else if (type.equals(NotificationType.NEW_COMMENT)) {
                    intent.setClass(NotificationActivity.this, PhotosActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("from_notice", true);
                    intent.putExtra("new_comment", true);

                    // Comment and like notices fetch their photo here, after "frm" has been put on
                    // the Intent, so the referrer extracted from it includes that extra.
                    putPhotoExtras(notice, intent);
                } else if (type.equals(NotificationType.NEW_LIKE)) {
                    intent.setClass(NotificationActivity.this, PhotosActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("from_notice", true);
                    intent.putExtra("new_like", true);

                    putPhotoExtras(notice, intent);
                } else if (type.equals(NotificationType.SUGGEST_ALBUM)) {
                    intent.setClass(NotificationActivity.this, SuggestionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else if (type.equals(NotificationType.SUGGEST_ALBUMS)) {
                    intent.setClass(NotificationActivity.this, SuggestionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else if (type.equals(NotificationType.SUGGEST_PHOTO)) {
                    intent.setClass(NotificationActivity.this, AlbumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("album", Album.withId(
                        MapUtils.getLong(notice.extras, "albumId")));
                } else if (type.equals(NotificationType.SUGGEST_INVITE)) {
                    intent.setClass(NotificationActivity.this, AlbumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("album", Album.withId((MapUtils.getLong(notice.extras,
                        "albumId"))));
                } else if (type.equals(NotificationType.NEW_ALBUM_COMMENT)) {
                    intent.setClass(NotificationActivity.this, AlbumActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("album", Album.withId((MapUtils.getLong(notice.extras,
                        "albumId"))));
                    intent.putExtra("from_notice", true);
                    intent.putExtra("new_comment", true);
                } else if (type.equals(NotificationType.NOTICE)) {
                    intent.setClass(NotificationActivity.this, AnnouncementActivity.class);
                    intent.putExtra("url", MapUtils.getString(notice.extras, "url"));
                } else if (type.equals(NotificationType.UNKNOWN)) {
                    // Unmapped types replace the Intent with a view of the store page, dropping
                    // the earlier "frm" extra.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.kakao.album"));
                }
                return intent;
            }


            // Fetches one Photo by the "photoId" extra from the session, stores it as the only
            // entry of selectedPhotos, and passes it as "photos" with start index 0.
            private void putPhotoExtras(Notification notice, Intent intent) {
                selectedPhotos = new ArrayList<Photo>();
                Photo p = getSession().getByIdWithParams(Photo.class,
                    MapUtils.getLong(notice.extras, "photoId"), ReferrerExtractor.extractReferrer(intent));
                selectedPhotos.add(p);
                intent.putExtra("photos", Photos.fromList(selectedPhotos));
                intent.putExtra("idx", 0);
            }


            // Starts whichever Intent execute built.
            @Override public final void onSuccess(Object resultObject) {
                Intent intent = (Intent) resultObject;
                startActivity(intent);
            }
        }).execute();
    }

    @Override public final boolean isTrackingEnabled() {
        return true;
    }

    @Override public final String getScreenName() {
        return "A.Notification";
    }
}
