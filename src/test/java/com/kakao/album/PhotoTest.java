/*
 * Drives the photo viewer screens under Robolectric against the server field inherited from
 * AppTest. seedAlbum signs a user in and creates an album of small generated JPEGs through the
 * app's own API client. openPhotos posts that album as a sticky event and starts PhotosActivity on
 * it. Each test then taps views, menus or dialogs and checks both the screen and the server's copy
 * of the photo or album. Touch helpers build raw MotionEvent sequences, so paging, zoom and tap
 * handling run through the real widgets, and the inherited waitUntil is polled before assertions
 * that depend on background work.
 */
package com.kakao.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.ApiException;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.database.Meta;
import com.kakao.album.database.Upload;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.DetailPhotosForDeletionActivity;
import com.kakao.album.ui.activity.LikeMoreActivity;
import com.kakao.album.ui.activity.PhotoCommentActivity;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.widget.DeactivableViewPager;
import com.kakao.album.ui.widget.ZoomInImageView;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The photo screens, opened from an album: PhotosActivity, its comment screen and who liked. */
public class PhotoTest extends AppTest {

    /** Signs the code in and makes an album with n small photos through the app's API client. */
    private static Album seedAlbum(String code, int n) throws IOException {
        // The code doubles as the signed-in user's identity: the pager test later expects it as
        // the uploader name shown under the photo.
        signIn(code);
        AlbumApi api = app().getApiService();
        // The album is created with an empty invite list, so only the signed-in user is a member
        // until a test has a second user accept the album's invite key.
        Album album = api.requestWithBody(Album.class,
                AlbumRequest.createGeneral("20240501", new InviteRequest(new ArrayList<KakaoUser>()), "Trip", true));
        PhotosUploadRequest upload = new PhotosUploadRequest();
        // The loop below fills photoRequests and files at the same index i, one metadata entry per
        // temp file, and endOfRequest is set on this single request.
        upload.endOfRequest = true;
        upload.photoRequests = new ArrayList<PhotoRequest>();
        upload.files = new File[n];
        for (int i = 0; i < n; i++) {
            PhotoRequest photo = new PhotoRequest();
            photo.filename = "p" + i + ".jpg";
            // The checksum is prefixed with the code so albums seeded by different tests do not
            // share checksums; keepUploadRow later copies it into the device's Upload row.
            photo.checksum = code + "-sum" + i;
            photo.timestamp = "2024050110000" + i;
            // Width and height match the 8 by 6 image that jpeg() draws.
            photo.width = 8;
            photo.height = 6;
            upload.photoRequests.add(photo);
            upload.files[i] = File.createTempFile("photo", ".jpg");
            // Each photo gets its own fill value, the base value times i+1, so photo 0 uses
            // jpeg(0x203040) and the save and share tests can compare its bytes with a fresh call.
            Files.write(upload.files[i].toPath(), jpeg(0x203040 * (i + 1)));
        }
        // After the upload the album is fetched again, so the returned photos list carries the ids
        // the server assigned, which the tests read.
        api.getPhotos(upload, album.id);
        return api.getById(Album.class, album.id);
    }

    /**
     * Draws an 8 by 6 image filled with one colour and encodes it as JPEG with ImageIO; the tests
     * rely on the same colour giving the same bytes when comparing saved files.
     */
    private static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 6; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Opens the photo screen the way the album grid does (AlbumFragment: sticky pair, idx). */
    private static PhotosActivity openPhotos(Album album, int idx) {
        Intent intent = new Intent(app(), PhotosActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // idx is the zero-based starting page: idx 0 of three photos shows the title 1/3, and idx
        // 1 of two shows 2/2.
        intent.putExtra("idx", idx);
        intent.putExtra("from_album", true);
        // The sticky post happens before the activity is built, so the pair is already on the bus
        // while the screen is created.
        EventBus.getDefault().postSticky(ListHolders.AlbumPair.of(album, Photos.fromList(album.photos)));
        PhotosActivity activity = Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs an item of the screen's options menu, as a tap on it would. */
    private static void menu(Activity activity, int id) {
        // Fails if the item is hidden, so each use also checks that the screen offers the action
        // in its current state.
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        waitUntil(() -> true);
    }

    /** The options menu as the window builds it when the user opens it. */
    private static Menu optionsMenu(Activity activity) {
        // Runs creation and then preparation, the order a window uses, so items the activity shows
        // or hides while preparing have their final visibility.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog; calling it with no dialog shown
        // fails on a null.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Photo serverPhoto(long id) {
        // Reads the photo back through the API, so assertions see the server's state rather than
        // the screen's.
        return app().getApiService().getById(Photo.class, id);
    }

    @Test
    public void pagesThroughTheAlbumsPhotosAndZooms() throws IOException {
        Album album = seedAlbum("photo-pager", 3);
        PhotosActivity photos = openPhotos(album, 0);
        assertEquals("1/3", photos.getTitle().toString());
        DeactivableViewPager pager = (DeactivableViewPager) photos.findViewById(R.id.photos_pager);
        // Moving from item 0 to item 1 must change the title from 1/3 to 2/3.
        pager.setCurrentItem(1);
        waitUntil(() -> true);
        assertEquals("2/3", photos.getTitle().toString());
        assertEquals("photo-pager", text(photos, R.id.layout_photo_description_txt_name));

        ZoomInImageView image = shownImage(pager);
        // The image loads in the background, so the gestures are only checked once a drawable is
        // set.
        waitUntil(() -> image.getDrawable() != null);
        // Swiping is on before zoom, off after the first double tap and on again after the second,
        // so a double tap toggles zoom and the pager declines touches while zoomed.
        assertTrue(swipes(pager));
        doubleTap(image);
        assertFalse(swipes(pager));
        doubleTap(image);
        assertTrue(swipes(pager));

        View bottom = photos.findViewById(R.id.photos_layout_bottom_layout);
        // A single tap hides the bottom bar and the next one shows it again.
        singleTap(image);
        assertEquals(View.GONE, bottom.getVisibility());
        singleTap(image);
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void previewOfDevicePhotosZoomsAndClosesOnATap() throws IOException {
        List<Meta> metas = new ArrayList<Meta>();
        // Two device photos written to temp files; idx 1 opens on the second, hence the title 2/2.
        for (int i = 0; i < 2; i++) {
            Meta meta = new Meta();
            meta.id = i + 1;
            meta.path = File.createTempFile("device", ".jpg").getAbsolutePath();
            Files.write(new File(meta.path).toPath(), jpeg(0x405060));
            metas.add(meta);
        }
        Intent intent = new Intent(app(), DetailPhotosForDeletionActivity.class)
                .putExtra("photos", PhotoMetaList.of(metas)).putExtra("idx", 1);
        DetailPhotosForDeletionActivity preview = Robolectric.buildActivity(DetailPhotosForDeletionActivity.class, intent).setup().get();
        assertEquals("2/2", preview.getTitle().toString());
        DeactivableViewPager pager = (DeactivableViewPager) preview.findViewById(R.id.photos_pager);
        ZoomInImageView image = shownImage(pager);
        waitUntil(() -> image.getDrawable() != null);

        doubleTap(image);
        assertFalse(swipes(pager));
        doubleTap(image);
        assertTrue(swipes(pager));
        singleTap(image);
        // On this preview a single tap closes the screen instead of toggling any bar.
        assertTrue(preview.isFinishing());
    }

    /** The zoomable image of the page the pager shows. */
    private static ZoomInImageView shownImage(DeactivableViewPager pager) {
        // Takes the page the adapter holds for the current position; the test expects it to be a
        // Fragment whose view contains the zoomable image.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (ZoomInImageView) page.getView().findViewById(R.id.fragment_photo_img);
    }

    private static boolean swipes(DeactivableViewPager pager) {
        // Reports whether the pager takes a touch-down; the cancel that follows ends that gesture
        // so the next call starts fresh, and false is read as paging being switched off.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        boolean taken = pager.onTouchEvent(down);
        pager.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        return taken;
    }

    private static void singleTap(View view) {
        // A down and an up 50 ms apart at the same point form one tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // a tap is a single one once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void doubleTap(View view) {
        // The second down comes 150 ms after the first, at the same point and inside the
        // platform's double-tap window, so the pair is handled as one double tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void likesAndUnlikesAPhoto() throws IOException {
        Album album = seedAlbum("photo-liker", 1);
        long id = album.photos.get(0).id;
        PhotosActivity photos = openPhotos(album, 0);
        // Each click toggles the like: 0 to 1 with myLike set, then back to 0; waiting on the
        // label first lets the request finish before the server is read.
        photos.findViewById(R.id.layout_photo_description_txt_like).performClick();
        waitUntil(() -> text(photos, R.id.layout_photo_description_txt_like).equals("1"));
        assertEquals(1, serverPhoto(id).likeCount);
        assertTrue(serverPhoto(id).myLike);

        photos.findViewById(R.id.layout_photo_description_txt_like).performClick();
        waitUntil(() -> text(photos, R.id.layout_photo_description_txt_like).equals("0"));
        assertEquals(0, serverPhoto(id).likeCount);
    }

    @Test
    public void uploaderWritesTheCaption() throws IOException {
        Album album = seedAlbum("photo-caption", 1);
        PhotosActivity photos = openPhotos(album, 0);
        // The write button opens the memo editor, OK sends the text, and the label shows it once
        // it has been saved.
        photos.findViewById(R.id.photos_btn_memo_write).performClick();
        ((EditText) photos.findViewById(R.id.photos_edittext_memo)).setText("Sunset at the pier");
        photos.findViewById(R.id.photos_btn_memo_ok).performClick();
        waitUntil(() -> text(photos, R.id.photos_txt_memo).equals("Sunset at the pier"));
        assertEquals("Sunset at the pier", serverPhoto(album.photos.get(0).id).caption);
    }

    @Test
    public void commentsAndDeletesOwnComment() throws IOException {
        Album album = seedAlbum("photo-commenter", 1);
        long id = album.photos.get(0).id;
        // A second user joins the album through its invite key and then posts the first comment on
        // the photo.
        server.callAs("photo-commenter-friend", "POST", "/invites/" + album.id + "/" + album.inviteKey + "/accept", null);
        server.callAs("photo-commenter-friend", "POST", "/photos/" + id + "/comments", "{\"comment\":\"First!\"}");
        PhotosActivity photos = openPhotos(album, 0);
        PhotoCommentActivity comments = openComments(photos);
        ListView list = (ListView) comments.findViewById(R.id.comment_list_comments);
        // A count of 1 means the comment screen has loaded the existing comment.
        waitUntil(() -> text(comments, R.id.layout_photo_description_txt_comment).equals("1"));

        EditText input = (EditText) comments.findViewById(R.id.layout_comment_input_edittext_comment);
        input.setText("Lovely light");
        pressEnter(input);
        // the photo screen below hears of the change too
        waitUntil(() -> text(photos, R.id.layout_photo_description_txt_comment).equals("2"));
        assertEquals("2", text(comments, R.id.layout_photo_description_txt_comment));
        // Comments are listed oldest first: the friend's at 0 and the user's new one at 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First!", commentText(list, 0));
        assertEquals("Lovely light", commentText(list, 1));
        assertEquals(2, serverPhoto(id).commentCount);

        // A long press on row 1, the user's own comment, is followed by the confirmation; the
        // friend's comment must remain as the only one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        confirm();
        waitUntil(() -> text(photos, R.id.layout_photo_description_txt_comment).equals("1"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("First!", serverPhoto(id).comments.get(0).comment);
        assertEquals(1, serverPhoto(id).commentCount);
    }

    private static PhotoCommentActivity openComments(PhotosActivity photos) {
        // Tapping the comment count must start PhotoCommentActivity; the check on the started
        // component fails fast if the tap led elsewhere.
        photos.findViewById(R.id.layout_photo_description_txt_comment).performClick();
        Intent intent = nextStarted(photos);
        assertEquals(PhotoCommentActivity.class.getName(), intent.getComponent().getClassName());
        return startDrawn(PhotoCommentActivity.class, intent);
    }

    /**
     * Starts a screen and lets its first frame (the action bar and its menu) come before the
     * answers of the tasks it starts, as on a device where the server is not on loopback.
     */
    private static <T extends Activity> T startDrawn(Class<T> type, Intent intent) {
        // While the override is in place, AsyncTasks started during setup are only collected, not
        // run; after 100 ms of main looper time the finally block restores the normal executor for
        // later code, and the held tasks are then handed to the thread pool.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity;
        try {
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        for (Runnable task : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }
        return activity;
    }

    private static String commentText(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so it works
        // whether or not the list has laid out that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.item_comment_txt_comment)).getText().toString();
    }

    @Test
    public void likesAndUnlikesOnTheCommentScreenAndListsWhoLiked() throws IOException {
        Album album = seedAlbum("photo-fan", 1);
        long id = album.photos.get(0).id;
        // The friend joins and likes first, so the liker strip starts with one entry; the user's
        // like makes it two, and unliking brings it back to one.
        server.callAs("photo-fan-friend", "POST", "/invites/" + album.id + "/" + album.inviteKey + "/accept", null);
        server.callAs("photo-fan-friend", "POST", "/photos/" + id + "/likes", null);
        PhotosActivity photos = openPhotos(album, 0);
        PhotoCommentActivity comments = openComments(photos);
        ViewGroup likers = (ViewGroup) comments.findViewById(R.id.comment_layout_liked_user);
        waitUntil(() -> likers.getChildCount() == 1);

        TextView like = (TextView) comments.findViewById(R.id.layout_photo_description_txt_like);
        like.performClick();
        waitUntil(() -> likers.getChildCount() == 2);
        assertEquals("2", like.getText().toString());
        assertEquals(2, serverPhoto(id).likeCount);
        like.performClick();
        waitUntil(() -> likers.getChildCount() == 1);
        assertEquals(1, serverPhoto(id).likeCount);
        assertFalse(serverPhoto(id).myLike);

        // Tapping a liker opens the full list of likers; with one like the title is the singular 1
        // like.
        likers.getChildAt(0).performClick();
        Intent intent = nextStarted(comments);
        LikeMoreActivity more = Robolectric.buildActivity(LikeMoreActivity.class, intent).setup().get();
        assertEquals("1 like", more.getSupportActionBar().getTitle());
        ListView list = (ListView) more.findViewById(R.id.more_like_list_likes);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("photo-fan-friend", ((TextView) row.findViewById(R.id.item_user_txt_name)).getText().toString());
    }

    @Test
    public void savesThePhotoOnTheDevice() throws IOException {
        Album album = seedAlbum("photo-saver", 1);
        Photo photo = album.photos.get(0);
        PhotosActivity photos = openPhotos(album, 0);
        menu(photos, R.id.menu_photo_download);
        // The expected file is named by the photo id under Kakao_Album in external storage, and
        // the test waits for any notification before reading it.
        File saved = new File(Environment.getExternalStorageDirectory(), "Kakao_Album/" + photo.id + ".jpg");
        waitUntil(() -> shadowOf((NotificationManager) photos.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
        // Photo 0 was seeded with the base fill value, so the saved bytes must equal a fresh
        // jpeg(0x203040).
        assertArrayEquals(jpeg(0x203040), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sharesThePhotoWithTheChosenApp() throws Exception {
        // Registers one app that accepts ACTION_SEND of images, so the share submenu has exactly
        // one target.
        ComponentName target = new ComponentName("org.example.chat", "org.example.chat.ShareActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(target, filter);
        Album album = seedAlbum("photo-sharer", 2);
        Photo photo = album.photos.get(0);
        PhotosActivity photos = openPhotos(album, 0);

        shareWithFirstApp(photos);
        Intent sent = nextStarted(photos);
        assertEquals(target, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        File shared = new File(Environment.getExternalStorageDirectory(), "Kakao_Album/shared/" + photo.id + ".jpg");
        // The shared file is a copy in the shared subfolder, passed to the target as a file Uri in
        // EXTRA_STREAM.
        assertEquals(Uri.fromFile(shared), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(jpeg(0x203040), Files.readAllBytes(shared.toPath()));

        // the next photo leaves the server meanwhile: each try fails again and sends no empty file
        server.callAs("photo-sharer", "DELETE", "/photos/" + album.photos.get(1).id, null);
        ((DeactivableViewPager) photos.findViewById(R.id.photos_pager)).setCurrentItem(1);
        // Each try must end with an error dialog and no started activity; dismissing it lets the
        // next try's wait see a newly shown dialog.
        for (int i = 0; i < 2; i++) {
            shareWithFirstApp(photos);
            waitUntil(() -> shadowOf(photos).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNull(shadowOf(photos).peekNextStartedActivity());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    /** Opens the share menu and picks its first app. */
    private static void shareWithFirstApp(Activity activity) {
        // The submenu is read after the share item is performed and must hold exactly one entry,
        // the app the test registered.
        Menu menu = optionsMenu(activity);
        menu.performIdentifierAction(R.id.menu_photo_share, 0);
        SubMenu targets = menu.findItem(R.id.menu_photo_share).getSubMenu();
        assertEquals(1, targets.size());
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
    }

    /** The Upload row the device keeps for a photo it uploaded, as the upload flow writes it. */
    private static void keepUploadRow(Album album, Photo photo) {
        // The row ties the photo's checksum to a device path built from its filename, so
        // activeUploads counts one per kept photo until a deletion changes it.
        Meta meta = new Meta();
        meta.md5 = photo.checksum;
        meta.path = "/sdcard/DCIM/" + photo.filename;
        app().getDataSource().insert(Upload.fromMetaAuto(meta, app().getLocalUser().getUuid(), album));
    }

    private static int activeUploads(Album album) {
        return app().getDataSource().getUploads().countActiveByAlbum(album.id);
    }

    @Test
    public void deletesOwnPhoto() throws IOException {
        // Deleting the second of two photos must leave the title 1/1, one photo on the server that
        // is not the deleted one, and one active Upload row.
        Album album = seedAlbum("photo-deleter", 2);
        keepUploadRow(album, album.photos.get(0));
        keepUploadRow(album, album.photos.get(1));
        Photo photo = album.photos.get(1);
        PhotosActivity photos = openPhotos(album, 1);
        menu(photos, R.id.menu_photo_delete);
        confirm();
        waitUntil(() -> photos.getTitle().toString().equals("1/1"));
        Album left = app().getApiService().getById(Album.class, album.id);
        assertEquals(1, left.photos.size());
        assertFalse(left.photos.get(0).id == photo.id);
        assertEquals(1, activeUploads(album));
    }

    @Test
    public void deletingTheLastPhotoLeavesTheAlbum() throws IOException {
        // Deleting the only photo closes the screen, and the album itself is gone: fetching it
        // raises ApiException.
        Album album = seedAlbum("photo-last", 1);
        PhotosActivity photos = openPhotos(album, 0);
        menu(photos, R.id.menu_photo_delete);
        confirm();
        waitUntil(photos::isFinishing);
        assertThrows(ApiException.class, () -> app().getApiService().getById(Album.class, album.id));
    }

    @Test
    public void deletingFromTheAlbumGridAlsoMarksTheLocalUploadDeleted() throws IOException {
        Album album = seedAlbum("grid-deleter", 2);
        keepUploadRow(album, album.photos.get(0));
        keepUploadRow(album, album.photos.get(1));
        Intent intent = new Intent(app(), AlbumActivity.class)
                .putExtra("album", album).putExtra("transition", true).putExtra("lastSeenTime", 0L);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        ListView grid = (ListView) activity.findViewById(R.id.album_list_photos);
        // populateItems makes the shadow list create its rows so the selector can be found; this
        // repeats until the photos have loaded.
        waitUntil(() -> {
            shadowOf(grid).populateItems();
            return grid.findViewById(R.id.item_album_photo_selector) != null;
        });
        grid.findViewById(R.id.item_album_photo_selector).performLongClick();
        // The long press opens a list dialog, and index 2, its third entry, is the one this test
        // picks to delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Waiting on the local Upload count checks that the grid path updates the device's row,
        // not only the server.
        waitUntil(() -> activeUploads(album) == 1);
        assertEquals(1, app().getApiService().getById(Album.class, album.id).photos.size());
    }

    @Test
    public void setsTheAlbumsMainPhoto() throws IOException {
        // The second photo must become the album's main photo after confirmation; the server is
        // polled because the request runs in the background.
        Album album = seedAlbum("photo-cover", 2);
        Photo photo = album.photos.get(1);
        PhotosActivity photos = openPhotos(album, 1);
        menu(photos, R.id.menu_photo_main_photo);
        confirm();
        waitUntil(() -> {
            Album now = app().getApiService().getById(Album.class, album.id);
            return now.mainPhoto != null && now.mainPhoto.id == photo.id;
        });
    }
}
