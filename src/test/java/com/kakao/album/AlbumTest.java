/*
 * Robolectric tests that drive the album screens through their views: the album screen, its
 * comment panel, album info, the stamp picker, album boxes and the album list. Each test then
 * checks what the views show and what the server API now returns. Most tests sign a user in with
 * their own code and seed an album through the API with seedAlbum. They open a screen with an
 * intent like the app's own, then reach each further screen with follow, which checks the started
 * intent's target class before building it. Slow work is awaited with waitUntil on a view or API
 * condition, never with a fixed delay.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.api.request.AlbumBoxRequest;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.ui.activity.AddUserToAlbumActivity;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.AlbumCopyPhotosActivity;
import com.kakao.album.ui.activity.AlbumDeletePhotosActivity;
import com.kakao.album.ui.activity.AlbumDownloadPhotosActivity;
import com.kakao.album.ui.activity.AlbumSettingsActivity;
import com.kakao.album.ui.activity.AlbumTitleActivity;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SelectStampActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class AlbumTest extends AppTest {

    /** Signs in and stands where the home screen leaves the app: logged in and in the foreground. */
    private static void signInAtHome(String code) {
        signIn(code).setLoggedIn(true);
        app().setForeground(true);
    }

    /** Creates an album as the signed-in user and uploads that many small photos into it. */
    private static Album seedAlbum(String title, int photos) throws IOException {
        AlbumApi api = app().getApiService();
        // The Album returned on creation only supplies the id used for the uploads and for the
        // fetch at the end.
        Album album = api.requestWithBody(Album.class, AlbumRequest.createGeneral("20240501", null, title, true));
        for (int i = 0; i < photos; i++) {
            // Each photo is a real 4x3 PNG in a temp file, so the upload carries actual image
            // bytes, and the width and height set below match the bitmap.
            File file = File.createTempFile("photo", ".png");
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
            PhotoRequest photo = new PhotoRequest();
            photo.filename = file.getName();
            // The loop index is appended to checksum and timestamp so the photos in one album
            // differ; for photos = 3 the checksums are c0, c1 and c2.
            photo.checksum = "c" + i;
            photo.timestamp = "2024050110000" + i;
            photo.width = 4;
            photo.height = 3;
            PhotosUploadRequest upload = new PhotosUploadRequest();
            // Each upload holds one photo request and one file, paired by position, and
            // endOfRequest is true, so every loop pass is a complete upload on its own.
            upload.photoRequests = new ArrayList<PhotoRequest>(Collections.singletonList(photo));
            upload.files = new File[] {file};
            upload.endOfRequest = true;
            api.getPhotos(upload, album.id);
        }
        // The album is fetched again after the uploads so callers get the server's copy with the
        // photos in it, and the tests put this copy into their intents.
        return api.getById(Album.class, album.id);
    }

    /** Opens the album the way the album list does. */
    private AlbumActivity open(Album album) {
        // The three extras mirror the album list's launch; lastSeenTime 0 is passed as a long,
        // matching the putExtra overload the screen would read.
        Intent intent = new Intent(app(), AlbumActivity.class)
                .putExtra("album", album).putExtra("transition", true).putExtra("lastSeenTime", 0L);
        final AlbumActivity activity = open(AlbumActivity.class, intent);
        // A visible layout_root is the sign the screen has finished loading; assertions made
        // before this would see an empty screen.
        waitUntil(() -> activity.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the given view id in the list's visible rows, top to bottom. */
    private static List<String> rowTexts(ListView list, int id) {
        // populateItems makes the shadow list lay out its adapter's rows so getChildCount and
        // getChildAt see them; rows without the given id, such as headers or footers, are dropped
        // by the null check.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static AlbumApi api() {
        return app().getApiService();
    }

    /** Taps an item of the album screen's action-bar menu (the menu the screen built). */
    private static void clickMenu(AlbumActivity activity, int id) {
        // The menu is read by reflection from the activity's private optionsMenu field, so the
        // test taps exactly the items the screen put there; renaming that field breaks every test
        // using this helper.
        com.actionbarsherlock.view.Menu menu = ReflectionHelpers.getField(activity, "optionsMenu");
        menu.performIdentifierAction(id, 0);
    }

    /** Builds the activity the given one starts next, from the intent it sent. */
    private <A extends Activity> A follow(Activity from, Class<A> type) {
        // The assertion fails as soon as the sent intent targets another class, before any
        // activity is built from it.
        Intent intent = nextStarted(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static int imageRes(View view) {
        // The resource id the drawable was created from lets a test compare the icon shown with
        // R.drawable ids instead of with bitmaps.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openedAlbumShowsItsPhotos() throws IOException {
        // Seeds three photos, then checks the header, how the photo grid splits them into rows,
        // and that a rebuilt screen shows the album once.
        signInAtHome("albumOpener");
        Album album = seedAlbum("Trip", 3);
        AlbumActivity activity = open(album);

        assertEquals("Trip", text(activity, R.id.header_album_title_text_title));
        assertEquals("3 photos", text(activity, R.id.header_album_text_description));
        // three photos: the odd one alone on the first row, then a pair
        ListView grid = (ListView) activity.findViewById(R.id.album_list_photos);
        shadowOf(grid).populateItems();
        List<Integer> cells = new ArrayList<Integer>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            int shown = 0;
            for (int cell : new int[] {R.id.item_album_photos_left, R.id.item_album_photos_mid, R.id.item_album_photos_right}) {
                View view = grid.getChildAt(i).findViewById(cell);
                shown += view != null && view.getVisibility() == View.VISIBLE ? 1 : 0;
            }
            if (shown > 0) {
                cells.add(shown);
            }
        }
        assertEquals(Arrays.asList(1, 2), cells);

        // The album screen, rebuilt as when the phone is turned, shows the album once.
        ActivityController<AlbumActivity> turned = controller(AlbumActivity.class, activity.getIntent()).recreate();
        waitUntil(() -> turned.get().findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
        assertEquals(1, Collections.frequency(shownTexts(turned.get()), "Trip"));
    }

    @Test
    public void commentPanelReadsAddsAndDeletesAlbumComments() throws Exception {
        signInAtHome("albumCommenter");
        Album album = seedAlbum("Picnic", 1);
        // Two comments are posted straight to the server as the same user before the screen opens,
        // so the panel has to load them rather than create them.
        server.callAs("albumCommenter", "POST", "/albums/" + album.id + "/comments", "{\"comment\":\"first\"}");
        server.callAs("albumCommenter", "POST", "/albums/" + album.id + "/comments", "{\"comment\":\"second\"}");
        AlbumActivity activity = open(album);

        View icon = activity.getWindow().getDecorView().findViewById(R.id.item_album_comment_menu_item_background);
        ((View) icon.getParent()).performClick();
        // The comment panel is built only after the tap, so its list is looked up once it exists.
        waitUntil(() -> activity.findViewById(R.id.comment_list_comments) != null);
        final ListView list = (ListView) activity.findViewById(R.id.comment_list_comments);
        waitUntil(() -> rowTexts(list, R.id.item_comment_txt_comment).size() == 2);
        assertEquals(Arrays.asList("first", "second"), rowTexts(list, R.id.item_comment_txt_comment));
        // The selected row is the newest comment, so the list is expected to move to the bottom
        // after loading and again after each add.
        assertEquals("second", text(list.getSelectedView(), R.id.item_comment_txt_comment));

        EditText input = (EditText) activity.findViewById(R.id.layout_comment_input_edittext_comment);
        input.setText("third");
        // After pressEnter the new comment must show as the last, selected row and exist on the
        // server, and the comment counter in the action bar must read 3.
        pressEnter(input);
        waitUntil(() -> rowTexts(list, R.id.item_comment_txt_comment).size() == 3);
        assertEquals(Arrays.asList("first", "second", "third"), rowTexts(list, R.id.item_comment_txt_comment));
        assertEquals("third", text(list.getSelectedView(), R.id.item_comment_txt_comment));
        assertTrue(server.callAs("albumCommenter", "GET", "/albums/" + album.id + "/comments", null).contains("third"));
        View count = activity.getWindow().getDecorView().findViewById(R.id.item_album_comment_menu_item_txt_comment);
        assertEquals("3", ((TextView) count).getText().toString());

        // A long press on the "more comments" row above the comments offers nothing.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Position 1 is the first real comment because the "more comments" row takes position 0;
        // confirming the dialog deletes "first", leaving two rows and a counter of 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowTexts(list, R.id.item_comment_txt_comment).size() == 2);
        assertEquals(Arrays.asList("second", "third"), rowTexts(list, R.id.item_comment_txt_comment));
        assertFalse(server.callAs("albumCommenter", "GET", "/albums/" + album.id + "/comments", null).contains("first"));
        assertEquals("2", ((TextView) count).getText().toString());
    }

    @Test
    public void favouriteStarMarksAndUnmarksTheAlbum() throws IOException {
        signInAtHome("albumFan");
        final Album album = seedAlbum("Beach", 1);
        final AlbumActivity activity = open(album);

        // One tap on the favourite layout switches the icon to bookmark_on and sets the server
        // flag; a second tap on the same layout reverses both.
        activity.findViewById(R.id.header_album_tag_layout_favorite).performClick();
        waitUntil(() -> imageRes(activity.findViewById(R.id.header_album_tag_img_favorite)) == R.drawable.album_icon_bookmark_on);
        assertTrue(api().getById(Album.class, album.id).favorite);

        activity.findViewById(R.id.header_album_tag_layout_favorite).performClick();
        waitUntil(() -> imageRes(activity.findViewById(R.id.header_album_tag_img_favorite)) == R.drawable.album_icon_bookmark_off);
        assertFalse(api().getById(Album.class, album.id).favorite);
    }

    @Test
    public void renameFromAlbumInfo() throws IOException {
        signInAtHome("albumRenamer");
        Album album = seedAlbum("Old name", 1);
        final AlbumActivity activity = open(album);
        // The rename path runs from the album screen's menu to album info, then to the title
        // screen.
        clickMenu(activity, R.id.menu_detail_album_info);
        final AlbumSettingsActivity settings = follow(activity, AlbumSettingsActivity.class);
        settings.findViewById(R.id.header_album_settings_cell_album_title).performClick();
        AlbumTitleActivity titleScreen = follow(settings, AlbumTitleActivity.class);

        ((EditText) titleScreen.findViewById(R.id.album_title_edittext_title)).setText("New name");
        titleScreen.findViewById(R.id.album_title_btn_edit).performClick();
        // Once the title screen finishes, the new name must appear on the server and in the
        // headers of both screens still open beneath it.
        waitUntil(titleScreen::isFinishing);
        assertEquals("New name", api().getById(Album.class, album.id).title);
        assertEquals("New name", text(settings, R.id.header_album_settings_text_album_title));
        assertEquals("New name", text(activity, R.id.header_album_title_text_title));
    }

    @Test
    public void albumInfoChangesDatePhotoOrderAndCoEditing() throws IOException {
        signInAtHome("albumEditor");
        Album album = seedAlbum("Settings", 1);
        // Album info is opened directly with the album extra rather than through the album screen.
        final AlbumSettingsActivity settings = open(AlbumSettingsActivity.class,
                new Intent(app(), AlbumSettingsActivity.class).putExtra("album", album));

        settings.findViewById(R.id.header_album_settings_cell_album_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 0 is the first month; the wait then compares the
        // date string the server stores.
        picker.updateDate(2023, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "20230115".equals(api().getById(Album.class, album.id).date));

        settings.findViewById(R.id.footer_album_settings_cell_photo_order).performClick();
        // Item 1 of the sort dialog is the timestamp order; the label shown and the server's
        // photoSort property are both checked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> text(settings, R.id.footer_album_settings_txt_photo_order).equals(settings.getString(R.string.sort_timestamp)));
        assertEquals("timestamp", api().getById(Album.class, album.id).properties.photoSort);

        CheckBox coEdit = (CheckBox) settings.findViewById(R.id.footer_album_settings_checkbox_permission);
        // A new album starts with co-editing on; the tap goes to the whole cell, not the checkbox,
        // and must turn off both the server flag and the checkbox.
        assertTrue(coEdit.isChecked());
        settings.findViewById(R.id.footer_album_settings_cell_permission).performClick();
        waitUntil(() -> !api().getById(Album.class, album.id).properties.allowParticipantModifyAlbumInfo);
        assertFalse(coEdit.isChecked());
        // Checked last, so the earlier date change must still be shown after the other edits.
        assertTrue(text(settings, R.id.header_album_settings_text_album_date).contains("2023"));
    }

    @Test
    public void albumInfoListsMembersAndOpensAddUser() throws IOException {
        signInAtHome("albumHost");
        Album album = seedAlbum("Together", 1);
        // A second user accepts the invite with the album's inviteKey, and the album is fetched
        // again so the intent carries both members.
        server.callAs("albumGuest", "POST", "/invites/" + album.id + "/" + album.inviteKey + "/accept", null);
        album = api().getById(Album.class, album.id);
        AlbumSettingsActivity settings = open(AlbumSettingsActivity.class,
                new Intent(app(), AlbumSettingsActivity.class).putExtra("album", album));

        ListView members = (ListView) settings.findViewById(R.id.album_settings_list_user);
        List<String> names = rowTexts(members, R.id.item_user_txt_name);
        assertTrue(names.toString(), names.contains("albumHost") && names.contains("albumGuest"));
        // The adapter count includes footer views; taking away the footers and one more gives the
        // last ordinary row, so a count of 5 with 1 footer gives position 3.
        int showAll = members.getAdapter().getCount() - members.getFooterViewsCount() - 1;
        members.performItemClick(null, showAll, 0);
        Intent addUser = nextStarted(settings);
        assertEquals(AddUserToAlbumActivity.class.getName(), addUser.getComponent().getClassName());
        // The add-user screen must get the same album.
        assertEquals(album.id, ((Album) addUser.getParcelableExtra("album")).id);
    }

    @Test
    public void leavingTheAlbumClosesItAndRemovesIt() throws IOException {
        signInAtHome("albumLeaver");
        Album album = seedAlbum("Goodbye", 1);
        AlbumActivity activity = open(album);
        clickMenu(activity, R.id.menu_detail_album_info);
        final AlbumSettingsActivity settings = follow(activity, AlbumSettingsActivity.class);

        settings.findViewById(R.id.album_settings_btn_exit).performClick();
        // Confirming the exit dialog must close album info and also the album screen beneath it,
        // and the album must be gone from the user's album list on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(settings::isFinishing);
        assertTrue(activity.isFinishing());
        assertFalse(server.callAs("albumLeaver", "GET", "/albums", null).contains(String.valueOf(album.id)));
    }

    @Test
    public void stampPickerKeepsAtMostThreeStamps() throws IOException {
        signInAtHome("albumStamper");
        Album album = seedAlbum("Stamps", 1);
        final AlbumActivity activity = open(album);
        activity.findViewById(R.id.header_album_tag_layout_tag).performClick();
        final SelectStampActivity picker = follow(activity, SelectStampActivity.class);
        final GridView grid = (GridView) picker.findViewById(R.id.select_stamp_grid);
        // The picker offers 8 stamps; tapping the first 4 must raise the too_many_tags toast and
        // keep only 3, which is what OK saves.
        waitUntil(() -> grid.getAdapter().getCount() == 8);

        for (int i = 0; i < 4; i++) {
            grid.performItemClick(null, i, 0);
        }
        assertEquals(picker.getString(R.string.too_many_tags), ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.select_stamp_btn_ok).performClick();
        waitUntil(picker::isFinishing);
        assertEquals(3, api().getById(Album.class, album.id).userTags.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_album_layout_stamps).getVisibility());
        // The third stamp image is visible in the album header, so all three saved stamps are
        // shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_album_img_tag_3).getVisibility());
    }

    @Test
    public void kakaoTalkInviteCarriesTheInvitersNickname() throws IOException {
        installKakaoTalk();
        signInAtHome("albumInviter");
        Album album = seedAlbum("Invite", 1);
        AlbumActivity activity = open(album);
        // The message intent must target the package checked below, and its msg query parameter
        // must carry the invite key and the inviter's nickname, which equals the sign-in code
        // here.
        clickMenu(activity, R.id.menu_detail_album_kakao_message);

        Intent talk = nextStarted(activity);
        assertEquals("com.kakao.talk", talk.getPackage());
        String message = talk.getData().getQueryParameter("msg");
        assertTrue(message, message.contains("inviteKey=" + album.inviteKey + "&inviteUserNickname=albumInviter"));
    }

    @Test
    public void albumOpensPhotoCopyDeleteAndDownloadScreens() throws IOException {
        signInAtHome("albumBrowser");
        Album album = seedAlbum("Screens", 1);
        AlbumActivity activity = open(album);

        ListView grid = (ListView) activity.findViewById(R.id.album_list_photos);
        shadowOf(grid).populateItems();
        // Tapping the selector in the first photo row opens the photo viewer.
        grid.findViewById(R.id.item_album_photo_selector).performClick();
        assertEquals(PhotosActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        clickMenu(activity, R.id.menu_detail_album_photos_download);
        assertEquals(AlbumDownloadPhotosActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The edit menu opens a choice dialog in which item 0 leads to copying and item 1 to
        // deleting; the delete intent must carry the same album.
        clickMenu(activity, R.id.menu_detail_album_photos_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(AlbumCopyPhotosActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        clickMenu(activity, R.id.menu_detail_album_photos_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent delete = nextStarted(activity);
        assertEquals(AlbumDeletePhotosActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(album.id, ((Album) delete.getParcelableExtra("album")).id);
    }

    @Test
    public void albumBoxesAreCreatedRenamedReorderedAndDeleted() throws IOException {
        signInAtHome("albumBoxer");
        final AlbumBoxActivity boxes = open(AlbumBoxActivity.class,
                new Intent(app(), AlbumBoxActivity.class).putExtra("forEdit", true));
        final DragSortListView list = (DragSortListView) boxes.findViewById(R.id.album_box_list);

        // Each box is added through the footer button and its dialog, and the loop waits for the
        // row before the next add, so the rows come out as Trips, Family.
        for (String name : new String[] {"Trips", "Family"}) {
            boxes.findViewById(R.id.footer_album_box_add).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.dialog_make_album_box_edittext_title)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> rowTexts(list, R.id.item_album_box_title).contains(name));
        }
        // Tapping row 0 opens the same title dialog, now to rename Trips to Travels.
        list.performItemClick(null, 0, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.dialog_make_album_box_edittext_title)).setText("Travels");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowTexts(list, R.id.item_album_box_title).equals(Arrays.asList("Travels", "Family")));

        // drop(1, 0) moves row 1 to the top as a drag would; OK saves this order, and the server
        // must list Family before Travels.
        boxes.drop(1, 0);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();
        waitUntil(boxes::isFinishing);
        List<AlbumBox> saved = api().requestList("/albumboxes", AlbumBox.class);
        assertEquals("Family", saved.get(0).boxName);
        assertEquals("Travels", saved.get(1).boxName);

        // A fresh editor must show the saved order; removing the first row and confirming deletes
        // Family, leaving one box on the server.
        final AlbumBoxActivity again = open(AlbumBoxActivity.class,
                new Intent(app(), AlbumBoxActivity.class).putExtra("forEdit", true));
        final DragSortListView list2 = (DragSortListView) again.findViewById(R.id.album_box_list);
        waitUntil(() -> rowTexts(list2, R.id.item_album_box_title).equals(Arrays.asList("Family", "Travels")));
        list2.getChildAt(0).findViewById(R.id.item_album_box_btn_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rowTexts(list2, R.id.item_album_box_title).equals(Arrays.asList("Travels")));
        assertEquals(1, api().requestList("/albumboxes", AlbumBox.class).size());
    }

    @Test
    public void albumIsPutIntoABoxAndTakenOut() throws IOException {
        signInAtHome("albumBoxUser");
        Album album = seedAlbum("Boxed", 1);
        // The box is created through the API before album info opens, so the picker lists it.
        api().put("/albumboxes", AlbumBoxRequest.create("Holidays"), AlbumBox.class);
        final AlbumSettingsActivity settings = open(AlbumSettingsActivity.class,
                new Intent(app(), AlbumSettingsActivity.class).putExtra("album", album));

        // OK with no box for an album in none changes nothing
        settings.findViewById(R.id.header_album_settings_cell_album_box).performClick();
        AlbumBoxActivity boxes = follow(settings, AlbumBoxActivity.class);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();
        waitUntil(boxes::isFinishing);

        settings.findViewById(R.id.header_album_settings_cell_album_box).performClick();
        boxes = follow(settings, AlbumBoxActivity.class);
        final DragSortListView list = (DragSortListView) boxes.findViewById(R.id.album_box_list);
        waitUntil(() -> rowTexts(list, R.id.item_album_box_title).contains("Holidays"));
        // Tapping Holidays and then OK puts the album into that box, which the server and the
        // album info label both show.
        list.performItemClick(null, 0, 0);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();
        waitUntil(boxes::isFinishing);
        assertEquals("Holidays", api().getById(Album.class, album.id).albumBox.boxName);
        assertEquals("Holidays", text(settings, R.id.header_album_settings_text_album_box));

        settings.findViewById(R.id.header_album_settings_cell_album_box).performClick();
        boxes = follow(settings, AlbumBoxActivity.class);
        final DragSortListView list2 = (DragSortListView) boxes.findViewById(R.id.album_box_list);
        waitUntil(() -> rowTexts(list2, R.id.item_album_box_title).contains("Holidays"));
        // Tapping the already chosen box again and then OK takes the album out: the server's
        // albumBox becomes null and the label falls back to the select_album_box prompt.
        list2.performItemClick(null, 0, 0);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();
        waitUntil(boxes::isFinishing);
        assertEquals(null, api().getById(Album.class, album.id).albumBox);
        assertEquals(settings.getString(R.string.select_album_box), text(settings, R.id.header_album_settings_text_album_box));
    }

    @Test
    public void albumListMarksAFavouriteAndOpensTheAlbum() throws IOException {
        server.callAs("albumLister", "GET", "/app/check", null);
        installKakaoTalk();
        SplashActivity splash = open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        // The splash's first started activity is the sign-in request; answering it with an
        // authorization code lets the splash continue, and the next screen it starts must be
        // RootActivity.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "albumLister"));
        Intent home = nextStarted(splash);
        assertEquals(RootActivity.class.getName(), home.getComponent().getClassName());
        // The album is seeded after sign-in but before the list screen is built, so the list loads
        // it.
        Album album = seedAlbum("Listed", 1);
        final RootActivity root = open(RootActivity.class, home);
        waitUntil(() -> albumCell(root, "Listed") != null);

        View row = albumCell(root, "Listed");
        // The climb from the cell goes to its first long-clickable ancestor, the view that handles
        // the long press; item 1 of its menu marks the favourite.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The cell's tag holds the Album shown, so the wait ends once the list has refreshed it
        // with favorite set.
        waitUntil(() -> ((Album) albumCell(root, "Listed").getTag()).favorite);
        assertTrue(api().getById(Album.class, album.id).favorite);

        row = albumCell(root, "Listed");
        // The same climb finds the view with a click listener; the opened album must show the
        // bookmark_on icon, so the favourite flag reaches the album screen.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AlbumActivity opened = follow(root, AlbumActivity.class);
        waitUntil(() -> opened.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
        assertEquals("Listed", text(opened, R.id.header_album_title_text_title));
        assertEquals(R.drawable.album_icon_bookmark_on, imageRes(opened.findViewById(R.id.header_album_tag_img_favorite)));
    }
}
