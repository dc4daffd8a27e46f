/*
 * Drives the notification list, incoming pushes and push-token registration against the test
 * server that AppTest exposes as server, with each test signing in a user under its own code.
 * Events on the server side are made with server.callAs acting as another user. The screen is then
 * built through Robolectric and its rows are read back through the list adapter. The push tests
 * start GCMIntentService directly with the intent a push would carry, then inspect the shadow
 * notification manager, sent broadcasts and EventBus. Static helpers at the end build albums,
 * friends and photos and drive the list by hand.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.model.DataHolder;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photos;
import com.kakao.album.model2.PushData;
import com.kakao.album.model2.User;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.service.GCMIntentService;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AnnouncementActivity;
import com.kakao.album.ui.activity.InvitedAlbumActivity;
import com.kakao.album.ui.activity.NotificationActivity;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.activity.SuggestionsActivity;

import de.greenrobot.event.EventBus;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The notification list, pushes, the unread badge and the push token. */
public class NotificationTest extends AppTest {

    @Test
    public void listsNotificationsPageByPageAndRefreshes() throws Exception {
        DataLocalUser me = signIn("list-ann");
        // The other user's album invites this user, who accepts it under their own code, so the 24
        // album comments below reach them as notifications.
        long albumId = joinAlbumOf("list-bob", me, "list-ann");
        for (int i = 1; i <= 24; i++) {
            server.callAs("list-bob", "POST", "/albums/" + albumId + "/comments", "{\"comment\":\"note " + i + "\"}");
        }

        // The list ends with 25 notifications: the 24 comment rows take indices 0 to 23, newest
        // first, and one older notification from the invitation follows them.
        NotificationActivity screen = openNotifications(25);
        ListView list = rows(screen);
        // The adapter holds one item before the rows and one after, so the row count is getCount()
        // - 2 and row n sits at adapter position n + 1; at first only a page of 20 rows is loaded.
        assertEquals(20, list.getAdapter().getCount() - 2);
        assertEquals("\"note 24\"", subtitle(list, 0));

        PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.notification_list_notifications);
        // Position getCount() - 2 is the last real row; the assertion makes sure the end of the
        // list is on screen before the idle scroll state is reported to the pull-to-refresh view.
        scrollTo(list, list.getAdapter().getCount() - 2);
        assertTrue(list.getLastVisiblePosition() >= list.getAdapter().getCount() - 2);
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings the remaining 5 rows, 20 + 5 = 25, with the oldest comment at
        // index 23.
        waitUntil(() -> list.getAdapter().getCount() - 2 == 25);
        assertEquals("\"note 1\"", subtitle(list, 23));

        server.callAs("list-bob", "POST", "/albums/" + albumId + "/comments", "{\"comment\":\"late news\"}");
        // Position 1 is the first real row, so the list is at its top when the downward drag
        // starts.
        scrollTo(list, 1);
        pullDown(pull);
        waitUntil(() -> "\"late news\"".equals(subtitle(list, 0)));
        // The refresh reloads only the first page, so the count falls back from 25 to 20, now
        // headed by the new comment.
        assertEquals(20, list.getAdapter().getCount() - 2);
    }

    @Test
    public void eachRowOpensWhatItIsAbout() throws Exception {
        DataLocalUser me = signIn("rows-ann");
        // The signed-in user makes an album that invites the other user by the account id read
        // from the friend list, so the other user can accept it and act on its photo and album.
        String mine = server.callAs("rows-ann", "POST", "/albums", "{\"title\":\"Mine\",\"inviteRequest\":{\"users\":{\"kakaoTalk\":"
                + "[{\"serviceUserId\":" + kakaoId("rows-ann", "rows-bob") + "}]}}}");
        long myAlbum = json(mine).path("id").asLong();
        server.callAs("rows-bob", "POST", "/invites/" + myAlbum + "/accept", null);
        long photoId = uploadPhoto(myAlbum);
        server.callAs("rows-bob", "POST", "/photos/" + photoId + "/likes", null);
        server.callAs("rows-bob", "POST", "/photos/" + photoId + "/comments", "{\"comment\":\"nice\"}");
        server.callAs("rows-bob", "POST", "/albums/" + myAlbum + "/comments", "{\"comment\":\"hello all\"}");
        server.callAs("rows-bob", "POST", "/photos/" + photoId + "/notice", null);
        // A null code leaves this invitation pending, which gives the NEW_INVITE row.
        long bobsAlbum = joinAlbumOf("rows-bob", me, null);
        server.callAs("rows-ann", "POST", "/metadata", "[{\"d\":\"20240301100000\",\"lat\":37.5,\"lng\":127.0},"
                + "{\"d\":\"20240301110000\",\"lat\":37.5,\"lng\":127.0},{\"d\":\"20240301120000\",\"lat\":37.5,\"lng\":127.0}]");
        // One event of each of seven types is made here, and the list shows them newest first, so
        // the expected order at the end is the reverse of the order they were made in.
        server.addNotice("Maintenance tonight", server.baseUrl() + "/web/notice");

        NotificationActivity screen = openNotifications(7);
        ListView list = rows(screen);
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount() - 2; i++) {
            // Adapter position i + 1 skips the leading item; nextStarted gives the intent the
            // click started, and the row's own type decides which extras are checked.
            list.performItemClick(null, i + 1, 0);
            Intent next = nextStarted(screen);
            String type = ((com.kakao.album.model.Notification) list.getAdapter().getItem(i + 1)).type;
            types.add(type);
            if (type.equals("NEW_INVITE")) {
                assertEquals(InvitedAlbumActivity.class.getName(), next.getComponent().getClassName());
                ArrayList<Album> albums = next.getParcelableArrayListExtra("albums");
                assertEquals(bobsAlbum, albums.get(0).id);
            } else if (type.equals("NEW_LIKE") || type.equals("NEW_COMMENT")) {
                assertEquals(PhotosActivity.class.getName(), next.getComponent().getClassName());
                Photos photos = next.getParcelableExtra("photos");
                assertEquals(photoId, photos.photos.get(0).id);
            } else if (type.equals("NEW_PHOTO") || type.equals("NEW_ALBUM_COMMENT")) {
                assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(myAlbum, ((Album) next.getParcelableExtra("album")).id);
                // Only an album comment opens the album screen with new_comment set; a new photo
                // opens it with the flag false.
                assertEquals(type.equals("NEW_ALBUM_COMMENT"), next.getBooleanExtra("new_comment", false));
            } else if (type.equals("SUGGEST_ALBUM")) {
                assertEquals(SuggestionsActivity.class.getName(), next.getComponent().getClassName());
            } else if (type.equals("NOTICE")) {
                assertEquals(AnnouncementActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(server.baseUrl() + "/web/notice", next.getStringExtra("url"));
            }
        }
        assertEquals(Arrays.asList("NOTICE", "SUGGEST_ALBUM", "NEW_INVITE", "NEW_PHOTO", "NEW_ALBUM_COMMENT", "NEW_COMMENT",
                "NEW_LIKE"), types);
    }

    @Test
    public void pushShowsANotificationThatOpensItsScreenAndUpdatesTheBadge() throws Exception {
        DataLocalUser me = signIn("push-ann");
        long albumId = joinAlbumOf("push-bob", me, null);
        // A package under the home launcher's name is put in the shadow package manager before the
        // push, and the badge broadcast at the end is looked for under that package's action.
        PackageInfo home = new PackageInfo();
        home.packageName = "com.kakao.home";
        shadowOf(app().getPackageManager()).installPackage(home);
        OpenScreen screen = new OpenScreen();
        // OpenScreen stands in for an open screen on the global default EventBus; it is
        // unregistered once checked, since the default bus outlives this test.
        EventBus.getDefault().register(screen);

        // The service runs with the receive action, the message text and the push payload as JSON
        // in the album extra; the payload names this user, the album and the inviter's nickname.
        runService(new Intent(GcmRegistrar.ACTION_RECEIVE).setClass(app(), GCMIntentService.class)
                .putExtra("content", "push-bob invited you")
                .putExtra("album", "{\"type\":\"NEW_INVITE\",\"params\":{\"userId\":" + me.getUserId() + ",\"albumId\":"
                        + albumId + ",\"inviteUserNickname\":\"push-bob\"}}"));

        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("push-bob invited you", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The intent saved inside the notification's PendingIntent is what a tap on the
        // notification would start.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(InvitedAlbumActivity.class.getName(), opens.getComponent().getClassName());
        ArrayList<Album> albums = opens.getParcelableArrayListExtra("albums");
        assertEquals(albumId, albums.get(0).id);
        assertEquals("push-bob", ((User) opens.getParcelableExtra("send_user")).nickname);
        // The push is also posted on EventBus, and the registered screen must get it exactly once.
        waitUntil(() -> screen.told.size() == 1);
        EventBus.getDefault().unregister(screen);

        // Handling the push starts a further service, which is run in turn; the loop keeps the
        // last broadcast with the badge action, so badge stays null if none was sent and the
        // assertion then fails.
        runService(nextStartedService());
        Intent badge = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.kakao.home.action.KAKAO_HOME_BADGE")) {
                badge = sent;
            }
        }
        // One unread push gives a badge count of 1; -1 only comes back when the extra is missing.
        assertEquals(1, badge.getIntExtra("BadgeCount", -1));
    }

    @Test
    public void pushTokenReachesTheServerWhenRegisteredOrRenewed() {
        signIn("token-ann");
        // register starts a service, and running it must leave getRegistrationId equal to the
        // token the server holds for this user.
        GcmRegistrar.register(app());
        runService(nextStartedService());
        String first = GcmRegistrar.getRegistrationId(app());
        assertEquals(first, server.pushToken("token-ann"));

        // A second registration must yield a different id, and the server must then hold the new
        // one instead of the first.
        GcmRegistrar.register(app());
        runService(nextStartedService());
        assertFalse(first.equals(GcmRegistrar.getRegistrationId(app())));
        assertEquals(GcmRegistrar.getRegistrationId(app()), server.pushToken("token-ann"));
    }

    /** A screen that listens for pushes while it is open. */
    public static final class OpenScreen {
        /**
         * Every event delivered while registered, in arrival order; the push test expects exactly
         * one.
         */
        final List<PushData> told = new ArrayList<PushData>();

        /**
         * greenrobot EventBus finds handlers by the onEvent name prefix, and the MainThread suffix
         * delivers on the main thread; the DataHolder parameter type selects which posts arrive
         * here.
         */
        public void onEventMainThread(DataHolder event) {
            told.add(event.data);
        }
    }

    // ---- helpers

    static NotificationActivity openNotifications(int newCount) {
        // The new_count extra goes to the screen with FLAG_ACTIVITY_SINGLE_TOP, and setup takes
        // the activity through create, start and resume.
        Intent intent = new Intent(app(), NotificationActivity.class).putExtra("new_count", newCount);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        ListView list = rows(screen);
        // More than the 2 fixed items means the first page of rows has arrived, so callers can
        // read rows right away.
        waitUntil(() -> list.getAdapter().getCount() > 2);
        return screen;
    }

    /** Scrolls the list so that the row at the position shows. */
    static void scrollTo(ListView list, int position) {
        // setSelection alone does not move the children; measuring and laying out at the list's
        // current size applies it, so getLastVisiblePosition reads the new position straight
        // after.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The user's finger pulls the list down from its top and lets go. */
    static void pullDown(View pull) {
        // All events share one timestamp: a press at y 10, then 40 moves in steps of 20 up to y
        // 810, an 800-pixel drag, and a release there.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 810; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 810, 0));
    }

    static ListView rows(NotificationActivity screen) {
        // The pull-to-refresh wrapper is found by id, and the ListView inside it holds the
        // adapter.
        return ((PullToRefreshListView) screen.findViewById(R.id.notification_list_notifications)).getRefreshableView();
    }

    static String subtitle(ListView list, int row) {
        // getView without a recycled view builds a fresh row from the adapter, so rows off screen
        // can be read too; row + 1 skips the leading item.
        return ((TextView) list.getAdapter().getView(row + 1, null, list)
                .findViewById(R.id.item_notification_txt_subtitle)).getText().toString();
    }

    /** The other user makes an album and invites the signed-in user, who joins it when a code is given. */
    static long joinAlbumOf(String other, DataLocalUser me, String myCode) throws Exception {
        // The album invites the signed-in user by service user id, and the id in the JSON reply is
        // returned whether or not the invite is accepted.
        String album = server.callAs(other, "POST", "/albums", "{\"title\":\"Trip of " + other + "\",\"inviteRequest\":"
                + "{\"users\":{\"kakaoTalk\":[{\"serviceUserId\":" + me.getServiceUserId() + "}]}}}");
        long id = json(album).path("id").asLong();
        // Callers pass the signed-in user's code to join the album, or null to leave the invite
        // pending.
        if (myCode != null) {
            server.callAs(myCode, "POST", "/invites/" + id + "/accept", null);
        }
        return id;
    }

    /** The Kakao account id of another user, read from the signed-in user's friend list. */
    static long kakaoId(String myCode, String friend) throws Exception {
        // Once the two users are friends and the friend has read their own list, the signed-in
        // side's app_friends_info is searched by nickname for the friend's user_id.
        server.makeFriends(myCode, friend);
        server.callAs(friend, "GET", "/friends", null);
        for (JsonNode each : json(server.callAs(myCode, "GET", "/friends", null)).path("app_friends_info")) {
            if (each.path("nickname").asText().equals(friend)) {
                return each.path("user_id").asLong();
            }
        }
        // A nickname with no match fails the test.
        throw new AssertionError(friend + " is not a friend");
    }

    /** Uploads a small JPEG to the album through the app's own API client, as the signed-in user. */
    static long uploadPhoto(long albumId) throws Exception {
        // nanoTime in the file name and in the checksum keeps each upload apart from earlier ones.
        File file = new File(app().getCacheDir(), "photo" + System.nanoTime() + ".jpg");
        // A blank 8 by 8 RGB image is written as a real JPEG whose size matches the width and
        // height sent with the request.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        PhotoRequest photo = new PhotoRequest();
        photo.filename = file.getName();
        photo.checksum = "sum" + System.nanoTime();
        photo.timestamp = "20240301100000";
        photo.width = 8;
        photo.height = 8;
        PhotosUploadRequest request = new PhotosUploadRequest();
        request.photoRequests = Arrays.asList(photo);
        request.files = new File[] {file};
        // One photo request gives a one-element response, and the id of its first photo is
        // returned.
        return app().getApiService().getPhotos(request, albumId).get(0).id;
    }

    static JsonNode json(String text) throws Exception {
        // Jackson's path() on the parsed tree gives a missing node rather than null for an absent
        // key, so asLong then reads 0.
        return new ObjectMapper().readTree(text);
    }
}
