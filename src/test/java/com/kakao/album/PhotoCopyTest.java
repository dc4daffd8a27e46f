/*
 * Tests the photo copy, delete and download screens that an album's menu opens, each against
 * albums seeded on the test server through the app's own AlbumApi client. Each test signs in,
 * seeds albums with distinct small JPEGs and opens the screen with the album as an extra. It then
 * ticks photos by their index in the grid and checks either the server's album contents or the
 * files written to external storage. For downloads, the test runs ImageDownloadService itself from
 * the intent the screen started and reads the results from the shadow notification manager. View
 * helpers walk the view tree to find check boxes, texts and clickable ancestors.
 */
package com.kakao.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kakao.album.account.FriendsInfo;
import com.kakao.album.account.KakaoUser;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.request.AlbumBoxRequest;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.InviteRequest;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.AlbumSet;
import com.kakao.album.model2.Photo;
import com.kakao.album.service.ImageDownloadService;
import com.kakao.album.ui.activity.AddUserToManualAlbumActivity;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.AlbumCopyPhotosActivity;
import com.kakao.album.ui.activity.AlbumDeletePhotosActivity;
import com.kakao.album.ui.activity.AlbumDownloadPhotosActivity;
import com.kakao.album.ui.activity.ChooseAlbumsActivity;
import com.kakao.album.ui.activity.CreateAlbumWhenCopyPhotoActivity;
import com.kakao.album.ui.activity.DownloadErrorStatusActivity;
import com.kakao.album.util.TimeUtils;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** Copy, delete and download an album's photos, each run from the screen an album menu opens. */
public class PhotoCopyTest extends AppTest {

    @Test
    public void copiesChosenPhotosIntoAnExistingAlbum() {
        signIn("copy-to-existing");
        // Seeded albums come back as the server reloads them, so their photo lists carry ids and
        // paths.
        Album source = seedAlbum("Trip", 3);
        Album target = seedAlbum("Best of", 1);
        AlbumCopyPhotosActivity copy = open(AlbumCopyPhotosActivity.class, source);

        checkPhoto(copy, R.id.album_copy_photos_list_photos, 0);
        checkPhoto(copy, R.id.album_copy_photos_list_photos, 2);
        Button copyButton = (Button) copy.findViewById(R.id.album_copy_photos_btn_copy);
        // The button label counts the ticked photos, two here.
        assertEquals("Copy(2)", copyButton.getText().toString());
        copyButton.performClick();
        // The first item of the copy dialog leads to the album chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // The chooser is built from the intent the copy screen started, and the source album must
        // be missing from its list.
        ChooseAlbumsActivity chooser = Robolectric.buildActivity(ChooseAlbumsActivity.class, nextStarted(copy)).setup().get();
        waitUntil(() -> findText(chooser, "Best of") != null);
        assertNull(findText(chooser, "Trip"));
        // The title text has no click listener of its own, so the click goes to the nearest
        // ancestor that has one.
        clickParent(findText(chooser, "Best of"));

        Intent opened = nextStarted(chooser);
        assertEquals(AlbumActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(target.id, ((Album) opened.getParcelableExtra("album")).id);
        // Choosing an album opens the target album and finishes the copy screen.
        assertTrue(copy.isFinishing());
        // The target keeps its own photo first, followed by the copies in grid order, photos 0 and
        // 2 of the source.
        assertEquals(Arrays.asList(target.photos.get(0).path, source.photos.get(0).path, source.photos.get(2).path),
                paths(reload(target.id)));
    }

    @Test
    public void copiesChosenPhotosIntoANewAlbumWithTitleFriendsAndBox() {
        // The signed-in user gets one app friend, who is then invited to the new album.
        server.makeFriends("copy-to-new", "copy-to-new-friend");
        server.callAs("copy-to-new-friend", "GET", "/invites", null);
        signIn("copy-to-new");
        Album source = seedAlbum("Picnic", 2);
        AlbumApi api = app().getApiService();
        // An album box named Family is made with a PUT, and the first app friend from /friends is
        // taken.
        AlbumBox box = api.putForObject(AppConfig.apiHost + "/albumboxes", AlbumBoxRequest.create("Family"), AlbumBox.class);
        KakaoUser friend = api.requestForObject("/friends", FriendsInfo.class).appFriends.get(0);
        AlbumCopyPhotosActivity copy = open(AlbumCopyPhotosActivity.class, source);

        // The all-check header button ticks every photo, so both are copied.
        copy.findViewById(R.id.header_album_choose_photos_btn_all_check).performClick();
        copy.findViewById(R.id.album_copy_photos_btn_copy).performClick();
        // The second dialog item leads to the screen that creates a new album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ActivityController<CreateAlbumWhenCopyPhotoActivity> controller =
                Robolectric.buildActivity(CreateAlbumWhenCopyPhotoActivity.class, nextStarted(copy)).setup();
        CreateAlbumWhenCopyPhotoActivity creator = controller.get();

        // the friend and box pickers hand their choice back as they do when they close
        creator.findViewById(R.id.header_manual_album_btn_add_friend).performClick();
        assertEquals(AddUserToManualAlbumActivity.class.getName(), nextStarted(creator).getComponent().getClassName());
        // Each pick is posted as a sticky EventBus event right after its picker has been opened.
        EventBus.getDefault().postSticky(ListHolders.CommentList.of(Collections.singletonList(friend)));
        creator.findViewById(R.id.header_manual_album_layout_albumbox).performClick();
        assertEquals(AlbumBoxActivity.class.getName(), nextStarted(creator).getComponent().getClassName());
        EventBus.getDefault().postSticky(ListHolders.SingleHolder.of(box));
        // Pausing and resuming lets the creator screen take up the sticky picks, after which the
        // box title and the friend's nickname show.
        controller.pause().resume();
        assertEquals("Family", ((TextView) creator.findViewById(R.id.header_manual_album_txt_albumbox)).getText().toString());
        assertNotNull(findText(creator, friend.nickname));

        ((EditText) creator.findViewById(R.id.header_manual_album_edittext_title)).setText("Picnic again");
        creator.findViewById(R.id.copy_photo_album_btn_ok).performClick();
        // Once the new album is made, the creator finishes and so does the copy screen.
        waitUntil(creator::isFinishing);
        assertTrue(copy.isFinishing());

        Album created = null;
        // The loop keeps the last listed album titled Picnic again; if there is none, created
        // stays null and the reload below fails.
        for (Album album : albums()) {
            created = "Picnic again".equals(album.title) ? album : created;
        }
        // The new album holds the source's photos in the same order, is listed under the box and
        // appears among the friend's invites.
        assertEquals(paths(source), paths(reload(created.id)));
        assertTrue(server.callAs("copy-to-new", "GET", "/albums/byalbumbox/" + box.id, null).contains("\"id\":" + created.id));
        assertTrue(server.callAs("copy-to-new-friend", "GET", "/invites", null).contains("\"albumId\":" + created.id));
    }

    @Test
    public void deletesChosenOwnPhotos() {
        signIn("delete-own");
        Album album = seedAlbum("Cleanup", 3);
        AlbumDeletePhotosActivity screen = open(AlbumDeletePhotosActivity.class, album);

        // Only the middle photo is ticked, and the positive button of the confirmation dialog
        // sends the delete.
        checkPhoto(screen, R.id.album_delete_photos_list_photos, 1);
        Button delete = (Button) screen.findViewById(R.id.album_delete_photos_btn_delete);
        assertEquals("Delete(1)", delete.getText().toString());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(screen::isFinishing);

        // Photos 0 and 2 remain, in their old order.
        assertEquals(Arrays.asList(album.photos.get(0).path, album.photos.get(2).path), paths(reload(album.id)));
    }

    @Test
    public void downloadsChosenPhotosToTheDevice() throws IOException {
        signIn("download");
        Album album = seedAlbum("Beach", 3);
        // a friend who joined adds a photo of theirs, last in the grid
        server.callAs("download-friend", "POST", "/invites/" + album.id + "/" + album.inviteKey + "/accept", null);
        server.callAs("download-friend", "POST", "/photos/copy", "{\"fromAlbumId\":" + album.id + ",\"toAlbumId\":" + album.id
                + ",\"photoIds\":[" + album.photos.get(1).id + "]}");
        // Reloading picks up the fourth photo before the screen opens.
        album = reload(album.id);
        AlbumDownloadPhotosActivity screen = open(AlbumDownloadPhotosActivity.class, album);

        checkPhoto(screen, R.id.album_download_photos_list_photos, 0);
        // one own photo chosen: the friends' photos toggle stays off
        assertFalse(((ToggleButton) screen.findViewById(R.id.header_album_choose_photos_btn_check_friend_photos)).isChecked());
        // Index 2 is the last of the three own photos, so photos 0 and 2 are chosen and the
        // friend's copy at index 3 is not.
        checkPhoto(screen, R.id.album_download_photos_list_photos, 2);
        Button save = (Button) screen.findViewById(R.id.album_download_photos_btn_download);
        assertEquals("Save(2)", save.getText().toString());
        save.performClick();
        // The screen finishes as soon as saving starts, and the download runs afterwards in the
        // service it started.
        assertTrue(screen.isFinishing());
        runDownload(shadowOf(screen).getNextStartedService());

        // Each saved file must match the bytes the media host serves for that photo, and photo 1,
        // which was not chosen, must have no file.
        assertArrayEquals(media(album.photos.get(0)), Files.readAllBytes(deviceFile(album.photos.get(0)).toPath()));
        assertArrayEquals(media(album.photos.get(2)), Files.readAllBytes(deviceFile(album.photos.get(2)).toPath()));
        assertFalse(deviceFile(album.photos.get(1)).exists());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification may remain under id 101 or under 13023, the id the failure test reads
        // the error list from; the one under 82103132 must show the completion text.
        assertNull(shadowOf(nm).getNotification(101));
        assertEquals(app().getString(R.string.download_has_completed),
                shadowOf(nm).getNotification(82103132).extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(nm).getNotification(13023));
    }

    @Test
    public void failedDownloadsAreListedAndRetried() throws IOException {
        signIn("download-fails");
        Album album = seedAlbum("Snow", 2);
        Photo gone = album.photos.get(0);
        Photo blocked = album.photos.get(1);
        AlbumDownloadPhotosActivity screen = open(AlbumDownloadPhotosActivity.class, album);
        screen.findViewById(R.id.header_album_choose_photos_btn_all_check).performClick();
        // The service only runs in runDownload, so the server and the disk can be changed between
        // the tap and the download.
        screen.findViewById(R.id.album_download_photos_btn_download).performClick();
        // meanwhile one photo leaves the server and a folder stands where the other is saved
        app().getApiService().exchangeForObject("/albums/" + album.id + "/photos", Arrays.asList(gone.id), Void.class);
        // A directory standing at the other photo's save path keeps its file from being written.
        assertTrue(deviceFile(blocked).mkdirs());
        runDownload(shadowOf(screen).getNextStartedService());

        assertFalse(deviceFile(gone).exists());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // the notification hands its intent to another process, so the list crosses a Parcel
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(shadowOf(shadowOf(nm).getNotification(13023).contentIntent).getSavedIntent(), 0);
        parcel.setDataPosition(0);
        Intent errors = parcel.readParcelable(Intent.class.getClassLoader());
        // After the Parcel round trip, the extras need the app's class loader to read the app's
        // parcelable types back.
        errors.setExtrasClassLoader(app().getClassLoader());
        DownloadErrorStatusActivity list = Robolectric.buildActivity(DownloadErrorStatusActivity.class, errors).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.download_error_status_list_status);
        // populateItems makes the adapter's rows children of the list so they can be read by
        // index; both failures are listed, and the first shows its error text.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.item_download_error_status_txt_error).getVisibility());

        // With the blocking folder gone, the second row's retry button starts a new download
        // through the service.
        assertTrue(deviceFile(blocked).delete());
        rows.getChildAt(1).findViewById(R.id.item_download_error_status_btn_retry).performClick();
        Intent retry = shadowOf(list).getNextStartedService();
        runDownload(retry);
        assertArrayEquals(media(blocked), Files.readAllBytes(deviceFile(blocked).toPath()));
        shadowOf(rows).populateItems();
        // After the retry succeeds and the list is filled again, that row no longer offers a
        // retry.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.item_download_error_status_btn_retry).getVisibility());
    }

    // ---- helpers

    private static int imageCount;

    /** Creates an album as the signed-in user and uploads small JPEG files to it. */
    private static Album seedAlbum(String title, int photoCount) {
        AlbumApi api = app().getApiService();
        // The album is dated today in the app's own date format and created with an empty invite
        // list.
        String date = TimeUtils.getDateFormat().format(new Date());
        Album album = api.requestWithBody(Album.class,
                AlbumRequest.createGeneral(date, new InviteRequest(new ArrayList<KakaoUser>()), title, true));
        for (int i = 0; i < photoCount; i++) {
            PhotosUploadRequest upload = new PhotosUploadRequest();
            PhotoRequest photo = new PhotoRequest();
            // imageCount is static and never reset, so every seeded photo in the class gets its
            // own file name, checksum and image, even across tests.
            photo.filename = "IMG_" + (++imageCount) + ".jpg";
            photo.checksum = "checksum-" + imageCount;
            photo.timestamp = String.valueOf(System.currentTimeMillis());
            photo.width = 8;
            photo.height = 8;
            upload.photoRequests = Collections.singletonList(photo);
            upload.files = new File[] {jpeg(imageCount)};
            // Each photo goes in its own upload, marked as the last request.
            upload.endOfRequest = true;
            api.getPhotos(upload, album.id);
        }
        // The reload returns the album with its uploaded photos as the server lists them.
        return reload(album.id);
    }

    private static File jpeg(int seed) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // One red pixel on black at (seed % 8, seed / 8 % 8) makes the images differ; seed 10 puts
        // it at (2, 1), and the positions repeat every 64 seeds.
        image.setRGB(seed % 8, seed / 8 % 8, Color.RED.getRGB());
        try {
            File file = File.createTempFile("seed", ".jpg");
            ImageIO.write(image, "jpg", file);
            return file;
        } catch (IOException e) {
            // A failure to write the temporary file fails the test.
            throw new AssertionError(e);
        }
    }

    private static Album reload(long albumId) {
        return app().getApiService().getById(Album.class, albumId);
    }

    private static List<Album> albums() {
        // Only the first page of albums, sorted by album update, is read.
        return app().getApiService().getPagedResponseByKey("/albums", AlbumSet.class, 0, "sort=albumUpdated").getResult().albums;
    }

    private static List<String> paths(Album album) {
        List<String> paths = new ArrayList<String>();
        for (Photo photo : album.photos) {
            paths.add(photo.path);
        }
        return paths;
    }

    private static byte[] media(Photo photo) throws IOException {
        // The photo's bytes as the media host serves them are the reference each saved file is
        // compared with.
        return new java.net.URL(AppConfig.mediaHost + photo.path).openStream().readAllBytes();
    }

    private static File deviceFile(Photo photo) {
        // A downloaded photo is expected in the named folder on external storage, with the photo
        // id as its file name.
        return new File(new File(Environment.getExternalStorageDirectory(), "Kakao_Album"), photo.id + ".jpg");
    }

    /** Opens a screen with the intent the album menu builds (the home screen below it is up). */
    private static <T extends Activity> T open(Class<T> screen, Album album) {
        // The app is marked as being in the foreground before the screen is built.
        app().setForeground(true);
        // The album goes in as the album extra with FLAG_ACTIVITY_SINGLE_TOP, and setup takes the
        // screen through create, start and resume.
        Intent intent = new Intent(app(), screen).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("album", album);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Ticks the check box of the photo at the index in the screen's photo grid. */
    private static void checkPhoto(Activity screen, int listId, int index) {
        waitUntil(() -> true);
        List<CheckBox> boxes = new ArrayList<CheckBox>();
        collect(screen.findViewById(listId), CheckBox.class, boxes);
        List<CheckBox> shown = new ArrayList<CheckBox>();
        for (CheckBox box : boxes) {
            // Only boxes whose parent cell is visible are counted, so the index skips hidden cells
            // and 0 is the first shown photo.
            if (((View) box.getParent()).getVisibility() == View.VISIBLE) {
                shown.add(box);
            }
        }
        shown.get(index).performClick();
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        // The walk is depth-first and adds a view before its children, so results follow tree
        // order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static TextView findText(Activity screen, String text) {
        List<TextView> views = new ArrayList<TextView>();
        collect(screen.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // A text must match exactly and be shown, which skips hidden copies; the first match
            // in tree order is returned, or null if none matches.
            if (text.equals(view.getText().toString()) && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static void clickParent(View view) {
        // A view with its own listener is clicked directly; otherwise the loop climbs parents
        // until one has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Runs the download service as Android would for the intent the screen started it with. */
    private static void runDownload(Intent start) {
        // The intent must target ImageDownloadService.
        assertEquals(ImageDownloadService.class.getName(), start.getComponent().getClassName());
        ServiceController<ImageDownloadService> service = Robolectric.buildService(ImageDownloadService.class, start);
        // create must come before startCommand, here with flags 0 and start id 1; the service is
        // destroyed only after it has stopped itself.
        service.create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
