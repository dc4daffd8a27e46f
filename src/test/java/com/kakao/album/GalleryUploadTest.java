/*
 * Drives the photo picker, the new-album screens, the chat-album screen and the upload-progress
 * screens against the test server. Device photos go into the media store, and the media sync fills
 * the meta table from them. The test then clicks through the screens, taking each next screen's
 * intent off the app's started-activity queue with started() and opening that screen itself.
 * Uploads run by building ImageUploadService, binding it through bindTo, and opening the progress
 * screen from the upload notification's intent before the service starts. Results are checked on
 * the server through callAs, and on screen through the rows a list shows at that moment. started
 * and startedService drop starts of other classes along the way, so each call must follow the
 * order in which the app starts things.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.service.MetaUploadService;
import com.kakao.album.ui.activity.AddUserToManualAlbumActivity;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.ChatPlusAlbumActivity;
import com.kakao.album.ui.activity.DetailPhotosForDeletionActivity;
import com.kakao.album.ui.activity.DetailPhotosWithStickyActivity;
import com.kakao.album.ui.activity.FolderActivity;
import com.kakao.album.ui.activity.GalleryFromAlbumActivity;
import com.kakao.album.ui.activity.GalleryFromChatPlusActivity;
import com.kakao.album.ui.activity.GalleryFromPhotoActivity;
import com.kakao.album.ui.activity.ManualFromPhotoActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.UploadErrorStatusActivity;
import com.kakao.album.ui.activity.UploadStatusActivity;
import com.kakao.album.ui.widget.RowSelectedImageLayout;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

public class GalleryUploadTest extends AppTest {

    @Before
    public void debugModeOff() {
        // as in a new process: another test class of this class loader may have left it set
        GlobalApplication.debugMode = false;
    }

    /**
     * Makes an album from one day's photos, a friend and a box, then follows its upload on the
     * progress screen.
     */
    @Test
    public void picksDevicePhotosByDateAndMakesAnAlbumWhosePhotosUploadWithProgress() throws Exception {
        signedIn("gal-maker");
        // The friend and the box named "Trips" on the server are what the pickers later list.
        server.makeFriends("gal-maker", "gal-friend");
        server.callAs("gal-maker", "POST", "/albumboxes", "{\"boxName\":\"Trips\"}");
        // Two photos on one day and one two days later give two day groups in the picker.
        devicePhoto(time(2013, 4, 5, 10), 0, 0);
        devicePhoto(time(2013, 4, 5, 11), 0, 0);
        devicePhoto(time(2013, 4, 7, 9), 0, 0);

        // the album list: its start syncs the device's photos; "new album" on its create menu opens the picker
        RootActivity root = open(RootActivity.class, new Intent(app(), RootActivity.class));
        // Opening the home screen starts the sync; syncMedia runs it and waits until the meta
        // table holds all three photos.
        syncMedia(startedService(DataSynchronizerService.class), 3);
        // the sync also sends the photos' metadata; the picker still shows the photos it sent
        runService(MetaUploadService.class, startedService(MetaUploadService.class));
        // Waits until the metadata upload has emptied the getAll list.
        waitUntil(() -> app().getDataSource().getMetas().getAll().isEmpty());
        root.findViewById(R.id.root_action_bar_btn_create_album).performClick();
        // The create menu is a popup kept in the activity's popupWindow field; item 0 is clicked
        // with a row view built from its adapter.
        ListView menu = ((IcsListPopupWindow) ReflectionHelpers.getField(root, "popupWindow")).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        // started passes over any other screens started before the picker, and open starts the
        // picker as the system would.
        GalleryFromPhotoActivity gallery = open(GalleryFromPhotoActivity.class, started(GalleryFromPhotoActivity.class));
        ExpandableListView days = galleryList(gallery);
        // One group per day, with the later day first.
        waitUntil(() -> days.getExpandableListAdapter().getGroupCount() == 2);
        List<View> groups = shownWith(days, R.id.group_base_gellery_txt_date);
        assertEquals("Apr 7, 2013", text(groups.get(0), R.id.group_base_gellery_txt_date));
        assertEquals("Apr 5, 2013", text(groups.get(1), R.id.group_base_gellery_txt_date));
        // The count line of the two-photo day.
        assertEquals("2 photos", text(groups.get(1), R.id.group_base_gellery_txt_photo_count));

        // the whole of Apr 5
        groups.get(1).findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        // The add button counts the checked photos; the day's all-check button checked both.
        assertEquals("Add (2)", text(gallery, R.id.base_gallery_btn_add));
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();

        // Kept as a controller, so the screen can be paused and resumed after each picker returns;
        // its title is the chosen photos' day.
        ActivityController<ManualFromPhotoActivity> making = controller(ManualFromPhotoActivity.class, started(ManualFromPhotoActivity.class));
        ManualFromPhotoActivity manual = making.get();
        assertEquals("Apr 5, 2013", manual.getTitle().toString());
        ((EditText) manual.findViewById(R.id.header_manual_album_edittext_title)).setText("Spring trip");

        // a friend from the friend picker
        manual.findViewById(R.id.header_manual_album_btn_add_friend).performClick();
        AddUserToManualAlbumActivity picker = open(AddUserToManualAlbumActivity.class, started(AddUserToManualAlbumActivity.class));
        ExpandableListView friends = (ExpandableListView) picker.findViewById(R.id.add_user_to_manual_album_list_friends);
        // The friend list fills in after the screen opens, so the test waits for a name row to
        // show.
        waitUntil(() -> !shownWith(friends, R.id.item_user_txt_name).isEmpty());
        View friend = shownWith(friends, R.id.item_user_txt_name).get(0);
        assertEquals("gal-friend", text(friend, R.id.item_user_txt_name));
        // performItemClick needs the adapter position, which is looked up from the row view.
        friends.performItemClick(friend, friends.getPositionForView(friend), 0);
        assertEquals("OK (1)", text(picker, R.id.add_user_to_manual_album_btn_make));
        picker.findViewById(R.id.add_user_to_manual_album_btn_make).performClick();
        // Pausing and resuming the screen, as returning from the picker does, makes it show the
        // chosen friend in its first person slot.
        making.pause().resume();
        assertEquals("gal-friend", text(manual.findViewById(R.id.header_manual_album_layout_person_1), R.id.user_info_txt_name));

        // unchecking the friend on the picker, then Cancel, keeps the friend
        manual.findViewById(R.id.header_manual_album_btn_add_friend).performClick();
        AddUserToManualAlbumActivity again = open(AddUserToManualAlbumActivity.class, started(AddUserToManualAlbumActivity.class));
        ExpandableListView chosen = (ExpandableListView) again.findViewById(R.id.add_user_to_manual_album_list_friends);
        waitUntil(() -> !shownWith(chosen, R.id.item_user_txt_name).isEmpty());
        View chosenFriend = shownWith(chosen, R.id.item_user_txt_name).get(0);
        chosen.performItemClick(chosenFriend, chosen.getPositionForView(chosenFriend), 0);
        // Unchecking the friend drops the count to 0, but Cancel discards that change, so the
        // first person slot still shows.
        assertEquals("OK (0)", text(again, R.id.add_user_to_manual_album_btn_make));
        again.findViewById(R.id.add_user_to_manual_album_btn_cancel).performClick();
        making.pause().resume();
        assertTrue(manual.findViewById(R.id.header_manual_album_layout_person_1).isShown());

        // a box from the box list
        manual.findViewById(R.id.header_manual_album_layout_albumbox).performClick();
        AlbumBoxActivity boxes = open(AlbumBoxActivity.class, started(AlbumBoxActivity.class));
        ListView boxList = (ListView) boxes.findViewById(R.id.album_box_list);
        // Waits for the server's boxes to appear; the first row is "Trips", the only box this user
        // made.
        waitUntil(() -> !shownWith(boxList, R.id.item_album_box_title).isEmpty());
        View box = shownWith(boxList, R.id.item_album_box_title).get(0);
        boxList.performItemClick(box, boxList.getPositionForView(box), 0);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();
        making.pause().resume();
        assertEquals("Trips", text(manual, R.id.header_manual_album_txt_albumbox));

        // members may not edit
        manual.findViewById(R.id.header_manual_album_txt_permission).performClick();
        // One tap on the permission label unchecks the box, so members may not edit the album
        // info.
        assertFalse(((CheckBox) manual.findViewById(R.id.header_manual_album_checkbox_permission)).isChecked());

        manual.findViewById(R.id.manual_album_btn_ok).performClick();
        // OK goes back to the home screen; the album is then read back from the server, whose list
        // puts the newest album first.
        started(RootActivity.class);
        JsonNode album = albums("gal-maker").get(0);
        assertEquals("Spring trip", album.path("title").asText());
        assertEquals("20130405", album.path("date").asText());
        assertEquals("Trips", album.path("albumBox").path("boxName").asText());
        assertFalse(album.path("albumProperties").path("allowParticipantModifyAlbumInfo").asBoolean());
        // The friend's first invite names the new album's id.
        assertEquals(album.path("id").asLong(), MAPPER.readTree(server.callAs("gal-friend", "GET", "/invites", null)).get(0).path("albumId").asLong());

        // the photos go up in the background; the upload notification opens the progress screen
        ServiceController<ImageUploadService> uploader = Robolectric.buildService(ImageUploadService.class, startedService(ImageUploadService.class)).create();
        bindTo(uploader);
        // The upload notification, shown under id 1, opens the progress screen.
        UploadStatusActivity status = open(UploadStatusActivity.class, notificationIntent(1));
        uploader.startCommand(0, 1);
        // Both photos have reached the album on the server.
        waitUntil(() -> albumPhotoCount("gal-maker", album.path("id").asLong()) == 2);
        ListView rows = (ListView) status.findViewById(R.id.uploadstatus_list_status);
        // Both rows show their done label, and every progress bar on screen is at 100.
        waitUntil(() -> shownWith(rows, R.id.item_uploadstatus_txt_complete).stream()
                .filter(row -> visible(row, R.id.item_uploadstatus_txt_complete)).count() == 2);
        for (View row : shownWith(rows, R.id.item_uploadstatus_progress)) {
            assertEquals(100, ((ProgressBar) row.findViewById(R.id.item_uploadstatus_progress)).getProgress());
        }
    }

    /**
     * Drops one photo from a new album on its preview, adds another from the picker, and checks
     * which files get uploaded.
     */
    @Test
    public void theNewAlbumDropsAPhotoOnItsPreviewAndTakesMoreFromThePicker() throws Exception {
        signedIn("gal-editor");
        devicePhoto(time(2013, 10, 1, 10), 0, 0);
        devicePhoto(time(2013, 10, 1, 11), 0, 0);
        // The file of the photo from the other day is kept, so the test can later check it was
        // uploaded.
        File later = new File(devicePath(devicePhoto(time(2013, 10, 3, 9), 0, 0)));
        // Runs the sync with a plain intent, because no home screen starts it in this test.
        syncMedia(new Intent(app(), DataSynchronizerService.class), 3);
        // the picker hands the day's photos to the new album
        List<Meta> firstDay = app().getDataSource().getMetas().findByDay("20131001");
        ActivityController<ManualFromPhotoActivity> making = controller(ManualFromPhotoActivity.class, new Intent(app(), ManualFromPhotoActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("date", "20131001").putExtra("metas", PhotoMetaList.of(firstDay)));
        ManualFromPhotoActivity manual = making.get();
        ListView list = (ListView) manual.findViewById(R.id.manual_album_list_detail);
        // Both of the day's photos are shown; albumPictures first scrolls past the list header.
        assertEquals(2, albumPictures(list).size());

        // one is dropped on its full-screen preview
        albumPictures(list).get(0).performClick();
        Intent previewed = started(DetailPhotosForDeletionActivity.class);
        // The dropped photo's path is read from the preview intent's photo list at the "idx"
        // position.
        String dropped = ((PhotoMetaList) previewed.getParcelableExtra("photos")).getMetas().get(previewed.getIntExtra("idx", -1)).path;
        DetailPhotosForDeletionActivity preview = open(DetailPhotosForDeletionActivity.class, previewed);
        // The title shows position and total, here the first of two.
        assertEquals("1/2", preview.getTitle().toString());
        // The delete item is found by its string among the action bar views, then tapped, and back
        // closes the preview.
        actionBarItem(preview, preview.getString(R.string.delete)).performClick();
        preview.onBackPressed();
        making.pause().resume();
        assertEquals(1, albumPictures(list).size());

        // more come from the picker, which leaves out the one still chosen
        addPhotoCell(list).performClick();
        GalleryFromPhotoActivity more = open(GalleryFromPhotoActivity.class, started(GalleryFromPhotoActivity.class));
        ExpandableListView photos = galleryList(more);
        // Two cells: of the three device photos, the one still chosen is left out.
        waitUntil(() -> photoCells(photos).size() == 2);
        // The first cell is the later photo, since the album ends with the kept photo plus this
        // one and the dropped photo is not uploaded.
        checkBox(photoCells(photos).get(0)).performClick();
        more.findViewById(R.id.base_gallery_btn_add).performClick();
        making.pause().resume();
        assertEquals(2, albumPictures(list).size());

        manual.findViewById(R.id.manual_album_btn_ok).performClick();
        started(RootActivity.class);
        long albumId = albums("gal-editor").get(0).path("id").asLong();
        // runService here returns right after the start, so the test polls the server until both
        // photos arrive.
        runService(ImageUploadService.class, startedService(ImageUploadService.class));
        waitUntil(() -> albumPhotoCount("gal-editor", albumId) == 2);
        List<String> uploaded = new ArrayList<String>();
        // The server lists photos by file path, which is compared with the later file's path and
        // the dropped photo's path.
        for (JsonNode photo : MAPPER.readTree(server.callAs("gal-editor", "GET", "/albums/" + albumId, null)).path("photos")) {
            uploaded.add(photo.path("filename").asText());
        }
        assertTrue(uploaded.contains(later.getAbsolutePath()));
        assertFalse(uploaded.contains(dropped));
    }

    /**
     * Picks a photo folder by folder and checks that the folder list and the first picker close
     * once the choice is confirmed.
     */
    @Test
    public void picksPhotosFolderByFolderAndTheFolderScreensCloseOnConfirm() {
        signedIn("gal-folders");
        // Folders come from the media store's relative path; each file is named by its taken time
        // in milliseconds plus ".jpg".
        devicePhoto("DCIM/Camera", time(2013, 5, 1, 10), 0, 0);
        devicePhoto("DCIM/Camera", time(2013, 5, 2, 10), 0, 0);
        File trip = new File(devicePath(devicePhoto("Pictures/Trip", time(2013, 5, 3, 10), 0, 0)));
        // a subfolder whose name sorts between its folder's own files (named by taken time)
        devicePhoto("Scans", time(2013, 5, 4, 10), 0, 0);
        devicePhoto("Scans/2010", time(2010, 7, 1, 10), 0, 0);
        devicePhoto("Scans", time(1999, 8, 1, 10), 0, 0);
        // Six device photos in four folders, counting the Scans subfolder.
        syncMedia(new Intent(app(), DataSynchronizerService.class), 6);
        GalleryFromPhotoActivity gallery = open(GalleryFromPhotoActivity.class, new Intent(app(), GalleryFromPhotoActivity.class));
        // Six groups: each photo was taken on a different day.
        waitUntil(() -> galleryList(gallery).getExpandableListAdapter().getGroupCount() == 6);

        // The action bar button opens the folder list.
        gallery.findViewById(R.id.action_provider_btn).performClick();
        FolderActivity folders = open(FolderActivity.class, started(FolderActivity.class));
        ListView folderList = (ListView) folders.findViewById(R.id.folder_listview);
        waitUntil(() -> !shownWith(folderList, R.id.item_folder_txt).isEmpty());
        // Each row gives a folder name and its count. Scans counts only its own two files, and its
        // subfolder is listed on its own as "2010 1".
        assertEquals(Arrays.asList("Camera 2", "Trip 1", "Scans 2", "2010 1"), shownWith(folderList, R.id.item_folder_txt).stream()
                .map(row -> text(row, R.id.item_folder_txt) + " " + text(row, R.id.item_folder_txt_count)).collect(Collectors.toList()));
        View tripFolder = shownWith(folderList, R.id.item_folder_txt).get(1);
        assertEquals("Trip", text(tripFolder, R.id.item_folder_txt));
        assertEquals("1", text(tripFolder, R.id.item_folder_txt_count));
        // Position 1 is passed, matching the Trip row's index among the shown rows.
        folderList.performItemClick(tripFolder, 1, 0);

        GalleryFromPhotoActivity inFolder = open(GalleryFromPhotoActivity.class, started(GalleryFromPhotoActivity.class));
        ExpandableListView photos = galleryList(inFolder);
        // A folder's picker shows one group titled with the folder's name instead of a date.
        waitUntil(() -> photos.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Trip", text(shownWith(photos, R.id.group_base_gellery_txt_date).get(0), R.id.group_base_gellery_txt_date));
        checkBox(photoCells(photos).get(0)).performClick();
        inFolder.findViewById(R.id.base_gallery_btn_add).performClick();

        // Confirming hands exactly the Trip photo to the new-album screen, by path.
        PhotoMetaList chosen = started(ManualFromPhotoActivity.class).getParcelableExtra("metas");
        assertEquals(trip.getAbsolutePath(), chosen.getMetas().get(0).path);
        assertEquals(1, chosen.getMetas().size());
        // Idling runs the posted work, after which the folder screen and the first picker are both
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(folders.isFinishing());
        assertTrue(gallery.isFinishing());
    }

    /**
     * Selects a photo on the full-screen preview and checks that the picker shows it as selected.
     */
    @Test
    public void aPhotoSelectedOnTheFullScreenPreviewIsSelectedInThePicker() {
        signedIn("gal-preview");
        devicePhoto(time(2013, 6, 1, 10), 0, 0);
        devicePhoto(time(2013, 6, 1, 11), 0, 0);
        syncMedia(new Intent(app(), DataSynchronizerService.class), 2);
        ActivityController<GalleryFromPhotoActivity> picking = controller(GalleryFromPhotoActivity.class, new Intent(app(), GalleryFromPhotoActivity.class));
        ExpandableListView photos = galleryList(picking.get());
        waitUntil(() -> photos.getExpandableListAdapter().getGroupCount() == 1);

        // a tap on the second photo opens it full screen
        photoCells(photos).get(1).performClick();
        ActivityController<DetailPhotosWithStickyActivity> previewing = controller(DetailPhotosWithStickyActivity.class, started(DetailPhotosWithStickyActivity.class));
        DetailPhotosWithStickyActivity preview = previewing.get();
        assertEquals("2/2", preview.getTitle().toString());
        // clickMenuItem returns true only if the preview handled the item with id 1, which selects
        // the shown photo.
        assertTrue(shadowOf(preview).clickMenuItem(1));
        preview.onBackPressed();

        // Resuming the picker makes it show the preview's choice: only the second cell is checked,
        // and the button counts one.
        picking.pause().resume();
        assertFalse(checkBox(photoCells(photos).get(0)).isChecked());
        assertTrue(checkBox(photoCells(photos).get(1)).isChecked());
        assertEquals("Add (1)", text(picking.get(), R.id.base_gallery_btn_add));
    }

    /**
     * Adds a day's photos to an existing album and cancels one of the two queued uploads on the
     * progress screen.
     */
    @Test
    public void addsDevicePhotosToAnAlbumAndOneQueuedUploadIsCancelled() throws Exception {
        signedIn("gal-adder");
        // The album is dated on the first day of photos; the album's gallery shows that day first.
        long albumId = MAPPER.readTree(server.callAs("gal-adder", "PUT", "/albums", "{\"title\":\"Picnic\",\"date\":\"20130710\"}")).path("id").asLong();
        devicePhoto(time(2013, 7, 10, 10), 0, 0);
        devicePhoto(time(2013, 7, 10, 11), 0, 0);
        devicePhoto(time(2013, 7, 12, 9), 0, 0);
        syncMedia(new Intent(app(), DataSynchronizerService.class), 3);

        // "add photos" on the album: the album's day is shown first
        Album album = app().getApiService().getById(Album.class, albumId);
        GalleryFromAlbumActivity gallery = open(GalleryFromAlbumActivity.class, new Intent(app(), GalleryFromAlbumActivity.class).putExtra("album", album));
        ExpandableListView photos = galleryList(gallery);
        // Waits until exactly one date header is on screen.
        waitUntil(() -> shownWith(photos, R.id.group_base_gellery_txt_date).size() == 1);
        View day = shownWith(photos, R.id.group_base_gellery_txt_date).get(0);
        assertEquals("Jul 10, 2013", text(day, R.id.group_base_gellery_txt_date));
        // The day's all-check button checks both of its photos, and add queues them for the album.
        day.findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();

        // both wait in the queue on the progress screen; one is cancelled there
        ServiceController<ImageUploadService> uploader = Robolectric.buildService(ImageUploadService.class, startedService(ImageUploadService.class)).create();
        bindTo(uploader);
        UploadStatusActivity status = open(UploadStatusActivity.class, notificationIntent(1));
        // The service's worker looper, read from its mServiceLooper field, is paused, so no upload
        // begins while the cancel is made.
        Looper worker = ReflectionHelpers.getField(uploader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        uploader.startCommand(0, 1);
        ListView rows = (ListView) status.findViewById(R.id.uploadstatus_list_status);
        // Waits until both queued rows show a cancel button.
        waitUntil(() -> shownWith(rows, R.id.item_uploadstatus_btn_cancel).stream()
                .filter(row -> visible(row, R.id.item_uploadstatus_btn_cancel)).count() == 2);
        // Cancels the first row; the list then shrinks to a single row.
        shownWith(rows, R.id.item_uploadstatus_btn_cancel).get(0).findViewById(R.id.item_uploadstatus_btn_cancel).performClick();
        waitUntil(() -> shownWith(rows, R.id.item_uploadstatus_btn_cancel).size() == 1);
        // Unpausing lets the worker upload the remaining photo.
        shadowOf(worker).unPause();

        waitUntil(() -> visible(shownWith(rows, R.id.item_uploadstatus_txt_complete).get(0), R.id.item_uploadstatus_txt_complete));
        shadowOf(worker).idle(); // the row shows done before the worker marks the upload stored
        // Only the uncancelled photo reached the album, and the queue holds nothing pending.
        assertEquals(1, albumPhotoCount("gal-adder", albumId));
        assertEquals(0, app().getDataSource().getUploads().countPending());
    }

    /**
     * Makes an album from the gallery opened for a KakaoTalk chat room and goes back to KakaoTalk
     * with the room's token.
     */
    @Test
    public void makesAnAlbumForTheChatRoomItWasLaunchedFrom() throws Exception {
        signedIn("gal-chat");
        // KakaoTalk with a launcher screen, so the app has an activity in KakaoTalk to return to.
        installKakaoTalkLauncher();
        devicePhoto(time(2013, 8, 1, 10), 0, 0);
        devicePhoto(time(2013, 8, 1, 11), 0, 0);
        syncMedia(new Intent(app(), DataSynchronizerService.class), 2);

        // the launch from the chat room (see the home screen's launch handling) opens the chat gallery
        GalleryFromChatPlusActivity gallery = open(GalleryFromChatPlusActivity.class, new Intent(app(), GalleryFromChatPlusActivity.class)
                .putExtra("chatRoomId", "room-7").putExtra("chatRoomTitle", "Family").putExtra("clientToken", "token-7"));
        ExpandableListView photos = galleryList(gallery);
        waitUntil(() -> photos.getExpandableListAdapter().getGroupCount() == 1);
        // Checks every photo of the single day group, then passes them on with add.
        shownWith(photos, R.id.group_base_gallery_btn_all_check).get(0).findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();

        ChatPlusAlbumActivity chat = open(ChatPlusAlbumActivity.class, started(ChatPlusAlbumActivity.class));
        assertEquals("Family", text(chat, R.id.header_chat_plus_album_txt_chat_plus_title));
        // The chat album screen shows the room title, and its own title is the photos' day.
        assertEquals("Aug 1, 2013", chat.getTitle().toString());
        ((EditText) chat.findViewById(R.id.header_chat_plus_album_edittext_title)).setText("Family day");
        chat.findViewById(R.id.chat_plus_album_btn_ok).performClick();
        // Confirms the dialog that follows OK by tapping its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // back to the chat room with its token; the first photo is up at once, the other follows
        Intent back = started(null);
        assertEquals("com.kakao.talk", back.getComponent().getPackageName());
        assertEquals("token-7", back.getStringExtra("clientToken"));
        JsonNode album = albums("gal-chat").get(0);
        assertEquals("Family day", album.path("title").asText());
        // The server records the album's createType as "kakaoGroupChat".
        assertEquals("kakaoGroupChat", album.path("createType").asText());
        // One photo is on the server right after OK; the upload service brings the count to two.
        assertEquals(1, albumPhotoCount("gal-chat", album.path("id").asLong()));
        runService(ImageUploadService.class, startedService(ImageUploadService.class));
        waitUntil(() -> albumPhotoCount("gal-chat", album.path("id").asLong()) == 2);
    }

    /**
     * An upload to an album the user has left fails with the server's error, is shown in the
     * progress list and in the error list, and can be removed from both.
     */
    @Test
    public void uploadsThatFailAreListedWithTheirErrorAndCanBeDropped() throws Exception {
        signedIn("gal-errors");
        long goneId = MAPPER.readTree(server.callAs("gal-errors", "PUT", "/albums", "{\"title\":\"Gone\",\"date\":\"20130901\"}")).path("id").asLong();
        long keptId = MAPPER.readTree(server.callAs("gal-errors", "PUT", "/albums", "{\"title\":\"Kept\",\"date\":\"20130901\"}")).path("id").asLong();
        devicePhoto(time(2013, 9, 1, 10), 0, 0);
        syncMedia(new Intent(app(), DataSynchronizerService.class), 1);
        // The one photo is added to both albums, queuing two uploads.
        addAllShownPhotos(goneId);
        addAllShownPhotos(keptId);
        // the first album is left (and so removed) on another device before its photo goes up
        server.callAs("gal-errors", "DELETE", "/albums/" + goneId + "/users", null);

        ServiceController<ImageUploadService> uploader = Robolectric.buildService(ImageUploadService.class, startedService(ImageUploadService.class)).create();
        bindTo(uploader);
        UploadStatusActivity status = open(UploadStatusActivity.class, notificationIntent(1));
        uploader.startCommand(0, 1);
        ListView rows = (ListView) status.findViewById(R.id.uploadstatus_list_status);
        // Waits until the two rows show an error on the first and done on the second.
        waitUntil(() -> {
            List<View> shown = shownWith(rows, R.id.item_uploadstatus_txt_error);
            return shown.size() == 2 && visible(shown.get(0), R.id.item_uploadstatus_txt_error)
                    && visible(shown.get(1), R.id.item_uploadstatus_txt_complete);
        });
        // Idling the worker lets it post the error notification after the rows have updated.
        shadowOf((Looper) ReflectionHelpers.getField(uploader.get(), "mServiceLooper")).idle(); // posts the error notification after the rows
        assertEquals(1, albumPhotoCount("gal-errors", keptId));
        View failed = shownWith(rows, R.id.item_uploadstatus_txt_error).get(0);
        // The failed row hides its progress bar.
        assertFalse(visible(failed, R.id.item_uploadstatus_progress));
        // cancelling the failed one moves the finished one up into its row
        failed.findViewById(R.id.item_uploadstatus_btn_cancel).performClick();
        // After the cancel, one row is left, and it is the finished upload.
        waitUntil(() -> shownWith(rows, R.id.item_uploadstatus_txt_complete).size() == 1);
        View done = shownWith(rows, R.id.item_uploadstatus_txt_complete).get(0);
        assertTrue(visible(done, R.id.item_uploadstatus_txt_complete));
        assertTrue(visible(done, R.id.item_uploadstatus_progress));

        // the error notification opens the error list
        // turning the phone rebuilds the error list with its rows
        UploadErrorStatusActivity errors = controller(UploadErrorStatusActivity.class, notificationIntent(4303)).recreate().get();
        ListView errorRows = (ListView) errors.findViewById(R.id.upload_error_status_list_status);
        View error = shownWith(errorRows, R.id.item_uploadstatus_txt_error).get(0);
        // The row shows the server's error message for the left album.
        assertEquals("no such album", text(error, R.id.item_uploadstatus_txt_error));
        // Cancelling the error row empties the error list.
        error.findViewById(R.id.item_uploadstatus_btn_cancel).performClick();
        waitUntil(() -> shownWith(errorRows, R.id.item_uploadstatus_txt_error).isEmpty());
    }

    // ---------------------------------------------------------------- screens and server

    /** The intent the app started this screen with (any screen for null); screens started after it are passed over. */
    static Intent started(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (type == null || type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * One JSON reader shared by the tests for the server's replies.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** The item of the screen's action bar that shows this title. */
    static View actionBarItem(Activity activity, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
        views.push(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof TextView && view.getClass().getSimpleName().contains("MenuItem")
                    && title.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.push(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no action bar item " + title);
    }

    /** A user signed in through the launcher, which also marks the account logged in. */
    static void signedIn(String code) {
        // Signs in with the code and also marks the account logged in.
        signIn(code).setLoggedIn(true);
    }

    /** The photos the new-album screen shows, in order. */
    static List<View> albumPictures(ListView list) {
        List<View> pictures = new ArrayList<View>();
        for (View cell : albumCells(list)) {
            View picture = cell.findViewById(R.id.item_checkable_photo_img_picture);
            if (picture.getVisibility() == View.VISIBLE) {
                pictures.add(picture);
            }
        }
        return pictures;
    }

    /** The "add photos" cell after the new-album screen's photos. */
    static View addPhotoCell(ListView list) {
        for (View cell : albumCells(list)) {
            View add = cell.findViewById(R.id.item_checkable_photo_layout_add_photo);
            if (add.getVisibility() == View.VISIBLE) {
                return add;
            }
        }
        throw new AssertionError("no add cell");
    }

    /**
     * setSelection scrolls to the first row after the header. Each photo row has four cell slots,
     * and hidden slots are skipped, as in a part-filled last row.
     */
    private static List<View> albumCells(ListView list) {
        // scrolled down past the header to the photos
        list.setSelection(list.getHeaderViewsCount());
        List<View> cells = new ArrayList<View>();
        for (View row : shownWith(list, R.id.item_created_album_photos_left)) {
            for (int id : new int[] {R.id.item_created_album_photos_left, R.id.item_created_album_photos_mid_left,
                    R.id.item_created_album_photos_mid_right, R.id.item_created_album_photos_right}) {
                View cell = row.findViewById(id);
                if (cell.getVisibility() == View.VISIBLE) {
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /** Adds every photo the album's gallery shows first to the album, as "add photos" does. */
    void addAllShownPhotos(long albumId) {
        Album album = app().getApiService().getById(Album.class, albumId);
        GalleryFromAlbumActivity gallery = open(GalleryFromAlbumActivity.class, new Intent(app(), GalleryFromAlbumActivity.class).putExtra("album", album));
        ExpandableListView photos = galleryList(gallery);
        waitUntil(() -> !shownWith(photos, R.id.group_base_gallery_btn_all_check).isEmpty());
        shownWith(photos, R.id.group_base_gallery_btn_all_check).get(0).findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();
        waitUntil(gallery::isFinishing);
    }

    /** The photo cells of a gallery list, in the order shown. */
    static List<View> photoCells(ExpandableListView list) {
        List<View> cells = new ArrayList<View>();
        for (View row : shown(list)) {
            if (row instanceof RowSelectedImageLayout) {
                for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                    View cell = ((ViewGroup) row).getChildAt(i);
                    if (cell.getVisibility() == View.VISIBLE) {
                        cells.add(cell);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * The check box is the cell's second child.
     */
    static CheckBox checkBox(View photoCell) {
        return (CheckBox) ((ViewGroup) photoCell).getChildAt(1);
    }

    /**
     * True only if the row's view with this id is VISIBLE, not INVISIBLE or GONE.
     */
    static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** KakaoTalk on the device, with the launcher screen the app goes back to. */
    static void installKakaoTalkLauncher() {
        // On top of installKakaoTalk, adds KakaoTalk's main activity as a launcher entry.
        installKakaoTalk();
        ComponentName main = new ComponentName("com.kakao.talk", "com.kakao.talk.MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The user's albums as the server holds them, newest first. */
    static JsonNode albums(String code) throws IOException {
        // The albums array of the server's reply for this user.
        return MAPPER.readTree(server.callAs(code, "GET", "/albums", null)).path("albums");
    }

    /**
     * The size of the album's photos array; a reply without that field counts as 0, so waits can
     * poll before any photo arrives.
     */
    static int albumPhotoCount(String code, long albumId) {
        try {
            return MAPPER.readTree(server.callAs(code, "GET", "/albums/" + albumId, null)).path("photos").size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the text view with this id on the whole screen.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows the list shows now that hold a view with this id. */
    static List<View> shownWith(ListView list, int id) {
        List<View> views = new ArrayList<View>();
        for (View row : shown(list)) {
            if (row.findViewById(id) != null) {
                views.add(row);
            }
        }
        return views;
    }

    /** The intent of the notification the app shows under this id. */
    static Intent notificationIntent(int id) {
        // The content intent of the notification shown under this id is a pending intent; its
        // shadow gives the intent the app wrapped.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
    }

    /** What the system does when a screen binds the running service: hand it the service's binder. */
    static void bindTo(ServiceController<? extends Service> service) {
        Service s = service.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), s.getClass()), s.onBind(new Intent(app(), s.getClass())));
    }

    // ---------------------------------------------------------------- device and services

    /** The list of a gallery screen. */
    static ExpandableListView galleryList(Activity gallery) {
        // The gallery list sits inside a pull-to-refresh wrapper, and getRefreshableView returns
        // the list inside it.
        return ((PullToRefreshExpandableListView) gallery.findViewById(R.id.base_gallery_gallery)).getRefreshableView();
    }

    /** The rows the list shows now. */
    static List<View> shown(ListView list) {
        // Idles the main looper first, so posted updates reach the list; only rows attached right
        // now are returned, not every adapter item.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    static long time(int year, int month, int day, int hour) {
        // clear zeroes minutes, seconds and milliseconds, so equal arguments always give the same
        // local time. The month is 1-based here, so 4 becomes the Calendar month index 3.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** Runs the media sync the app starts at launch, until the meta table holds the device's photos. */
    static void syncMedia(Intent sync, int photos) {
        // Waits on the total number of meta rows, getAllSorted, because the sync may still be
        // writing when runService returns.
        runService(DataSynchronizerService.class, sync);
        waitUntil(() -> app().getDataSource().getMetas().getAllSorted().size() == photos);
    }

    /** What the system does with a started service: create it and hand it the intent. */
    static <T extends Service> ServiceController<T> runService(Class<T> type, Intent intent) {
        // Unlike the runService in the base class, it neither waits for the service to stop itself
        // nor destroys it, so callers wait on the results instead.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** The next service the app started of this class; others started before it are passed over. */
    static Intent startedService(Class<?> type) {
        // Works as started does, over the app's started-service queue: starts of other classes are
        // dropped until one of this class arrives.
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
