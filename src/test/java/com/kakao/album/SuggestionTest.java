/*
 * Tests the suggested-album flow. Photos are placed on the device and their metadata synced, and
 * the server turns them into suggestions. Each test opens a suggestion, changes its photos,
 * friends, box or permission, then accepts or ignores it and reads the result back from the server
 * through the app's API client. devicePhotos and metadata build the device photos and the other
 * phones' metadata for one day. openFirstSuggestion and openSuggestedAlbum chain the list into the
 * suggestion screen, and any screen reached from that screen returns to it through a pause and
 * resume of its controller.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.model2.Album;
import com.kakao.album.model2.Participant;
import com.kakao.album.model2.ParticipantItem;
import com.kakao.album.model2.Suggestion;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.ui.activity.AddUserToManualAlbumActivity;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.GalleryFromSuggestionActivity;
import com.kakao.album.ui.activity.SuggestedAlbumActivity;
import com.kakao.album.ui.activity.SuggestionsActivity;
import com.kakao.album.ui.albums.AddUserToManualAlbumAdapter;
import com.kakao.album.ui.albums.CheckablePhotoGridAdapter;
import com.kakao.album.util.TimeUtils;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SuggestionTest extends AppTest {

    /**
     * Shared by the device photos and the uploaded metadata, so both sides report the same place.
     */
    private static final double LAT = 37.5665;
    private static final double LNG = 126.978;

    @Test
    public void suggestionsWithPhotosOnTheDeviceAreListedAndTheOthersIgnored() {
        signIn("sg-list");
        devicePhotos("20240301", 3);
        syncDevicePhotos();
        // the metadata of another phone of the same account: a day this device has no photo of
        server.callAs("sg-list", "PUT", "/metadata", metadata("20240302", 3, LAT, LNG));
        // Both days become suggestions on the server before any screen is open.
        assertEquals(2, suggestions().size());

        SuggestionsActivity screen = Robolectric.buildActivity(SuggestionsActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.suggestions_list_suggestions);
        // Only the day with photos on this device is listed.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(TimeUtils.reformatDate(screen.getString(R.string.text_format_album_date_suggestion), "20240301"),
                text(row, R.id.item_suggestion_txt_date));
        // Three photos fill slot 3. Slot 4 is INVISIBLE rather than GONE, so it keeps its space in
        // the row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_suggestion_img_image3).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_suggestion_img_image4).getVisibility());
        // Loading the list also removed the 20240302 suggestion on the server, leaving only the
        // one that was shown.
        List<Suggestion> left = suggestions();
        assertEquals(1, left.size());
        assertEquals("20240301", left.get(0).date);
    }

    @Test
    public void aSuggestionOpenedFromAPushBecomesAnAlbumWithTheCheckedPhotosQueued() {
        signIn("sg-make");
        devicePhotos("20240401", 4);
        syncDevicePhotos();

        // isPush marks the list as opened from a notification, and the first row's intent then
        // opens the suggestion screen.
        Intent open = openFirstSuggestion(new Intent(app(), SuggestionsActivity.class).putExtra("isPush", true));
        SuggestedAlbumActivity screen = Robolectric.buildActivity(SuggestedAlbumActivity.class, open).setup().get();
        CheckablePhotoGridAdapter photos = photos(screen);
        assertEquals(4, photos.getPhotos().size());
        // Select all checks the four photos, and unchecking the left photo of the first grid row
        // leaves 3, as the header count shows.
        screen.findViewById(R.id.header_manual_album_btn_select_all).performClick();
        View firstRow = photos.getView(0, null, (ListView) screen.findViewById(R.id.suggested_album_list_photos));
        firstRow.findViewById(R.id.item_checkable_photos_left).findViewById(R.id.item_checkable_photo_checked).performClick();
        assertEquals("3", text(screen, R.id.header_manual_album_txt_photos_count));
        screen.findViewById(R.id.suggested_album_btn_ok).performClick();

        // Accepting opens the new album, which the server records with createType suggestion. The
        // three checked photos are queued and the upload service is started.
        Album album = nextStarted(screen, AlbumActivity.class).getParcelableExtra("album");
        assertEquals("suggestion", app().getApiService().getById(Album.class, album.id).createType);
        assertEquals(3, queuedUploads(album.id));
        nextStartedService(ImageUploadService.class);
        // An accepted suggestion no longer appears on the server.
        assertTrue(suggestions().isEmpty());
    }

    @Test
    public void photosAddedThroughTheGalleryJoinTheSuggestedAlbum() {
        signIn("sg-add");
        devicePhotos("20240501", 3);
        // Two more photos on the next day at 0,0. They are not among the suggestion's photos at
        // first: the grid reaches 3 + 2 = 5 only after they are added.
        devicePhoto(at("20240502090000"), 0, 0);
        devicePhoto(at("20240502091000"), 0, 0);
        syncDevicePhotos();
        ActivityController<SuggestedAlbumActivity> controller = openSuggestedAlbum();
        SuggestedAlbumActivity screen = controller.get();
        CheckablePhotoGridAdapter photos = photos(screen);
        ListView list = (ListView) screen.findViewById(R.id.suggested_album_list_photos);
        // Row 1 of the grid holds the add-photo cell, and its click opens the gallery.
        photos.getView(1, null, list).findViewById(R.id.item_checkable_photo_layout_add_photo).performClick();

        GalleryFromSuggestionActivity gallery = Robolectric.buildActivity(GalleryFromSuggestionActivity.class,
                nextStarted(screen, GalleryFromSuggestionActivity.class)).setup().get();
        ExpandableListView days = ((PullToRefreshExpandableListView) gallery.findViewById(R.id.base_gallery_gallery)).getRefreshableView();
        // The gallery lists one day group. Checking all of it and adding closes the gallery.
        waitUntil(() -> days.getExpandableListAdapter().getGroupCount() == 1);
        days.getExpandableListAdapter().getGroupView(0, true, null, days).findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();
        assertTrue(gallery.isFinishing());

        // Pausing and resuming brings the suggestion screen back after the gallery, and its grid
        // now holds 3 + 2 = 5 photos.
        controller.pause().resume();
        assertEquals(5, photos.getPhotos().size());
        screen.findViewById(R.id.header_manual_album_btn_select_all).performClick();
        screen.findViewById(R.id.suggested_album_btn_ok).performClick();
        waitUntil(screen::isFinishing);
        // The new album is the user's only album on the server, and all five photos are queued for
        // it.
        assertEquals(5, queuedUploads(albumsOf().get(0).id));
    }

    @Test
    public void friendsPickedForASuggestionAreInvitedToTheAlbum() {
        signIn("sg-friends");
        devicePhotos("20240601", 3);
        syncDevicePhotos();
        // five friends were there that day; with the one picked they fill all six slots of the header
        List<String> all = new ArrayList<String>(Arrays.asList("sg-with", "sg-with2", "sg-with3", "sg-with4", "sg-with5"));
        // Each of the five friends uploads metadata for one photo on the same day and place, which
        // adds them to the suggestion. sg-pick uploads none, so it has to be picked by hand.
        for (String with : all) {
            server.makeFriends("sg-friends", with);
            server.callAs(with, "PUT", "/metadata", metadata("20240601", 1, LAT, LNG));
        }
        server.makeFriends("sg-friends", "sg-pick");
        all.add("sg-pick");
        ActivityController<SuggestedAlbumActivity> controller = openSuggestedAlbum();
        SuggestedAlbumActivity screen = controller.get();
        // The first header slot shows sg-with.
        assertEquals("sg-with", text(screen.findViewById(R.id.header_manual_album_layout_person_1), R.id.user_info_txt_name));
        screen.findViewById(R.id.header_manual_album_btn_add_friend).performClick();

        AddUserToManualAlbumActivity picker = Robolectric.buildActivity(AddUserToManualAlbumActivity.class,
                nextStarted(screen, AddUserToManualAlbumActivity.class)).setup().get();
        ExpandableListView friends = (ExpandableListView) picker.findViewById(R.id.add_user_to_manual_album_list_friends);
        // Waits until the picker has loaded sg-pick, then clicks its child view at its flat list
        // position, as a tap would.
        waitUntil(() -> childNamed(friends, "sg-pick") != null);
        long[] pick = childNamed(friends, "sg-pick");
        ExpandableListAdapter adapter = friends.getExpandableListAdapter();
        friends.performItemClick(adapter.getChildView((int) pick[0], (int) pick[1], false, null, friends),
                friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild((int) pick[0], (int) pick[1])), 0);
        picker.findViewById(R.id.add_user_to_manual_album_btn_make).performClick();

        // After the picker closes, all six slots show the five friends plus sg-pick. With no
        // overflow, the extra-count text is gone.
        controller.pause().resume();
        Set<String> shown = new HashSet<String>();
        for (int id : new int[] {R.id.header_manual_album_layout_person_1, R.id.header_manual_album_layout_person_2,
                R.id.header_manual_album_layout_person_3, R.id.header_manual_album_layout_person_4,
                R.id.header_manual_album_layout_person_5, R.id.header_manual_album_layout_person_6}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
            shown.add(text(screen.findViewById(id), R.id.user_info_txt_name));
        }
        assertEquals(new HashSet<String>(all), shown);
        assertEquals(View.GONE, screen.findViewById(R.id.header_manual_album_txt_ex_person_count).getVisibility());
        screen.findViewById(R.id.header_manual_album_btn_select_all).performClick();
        screen.findViewById(R.id.suggested_album_btn_ok).performClick();
        waitUntil(screen::isFinishing);
        Set<String> invited = new HashSet<String>();
        // The server's participant list for the new album must invite exactly those six.
        for (ParticipantItem item : app().getApiService().requestForObject("/albums/" + albumsOf().get(0).id + "/users",
                Participant.class).invite) {
            invited.add(item.user.nickname);
        }
        assertEquals(new HashSet<String>(all), invited);
    }

    @Test
    public void theChosenBoxAndPermissionGoWithTheNewAlbum() {
        signIn("sg-box");
        // A box made on the server. The box list then has two rows, and row 0 is the one whose
        // name reaches the header.
        server.callAs("sg-box", "POST", "/albumboxes", "{\"boxName\":\"Trips\"}");
        devicePhotos("20240701", 3);
        syncDevicePhotos();
        ActivityController<SuggestedAlbumActivity> controller = openSuggestedAlbum();
        SuggestedAlbumActivity screen = controller.get();
        screen.findViewById(R.id.header_manual_album_layout_albumbox).performClick();

        AlbumBoxActivity boxes = Robolectric.buildActivity(AlbumBoxActivity.class, nextStarted(screen, AlbumBoxActivity.class)).setup().get();
        ListView list = (ListView) boxes.findViewById(R.id.album_box_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        boxes.findViewById(R.id.album_box_btn_ok).performClick();

        controller.pause().resume();
        assertEquals("Trips", text(screen, R.id.header_manual_album_txt_albumbox));
        // The permission box starts checked, and one tap clears it, so the album is created with
        // allowParticipantModifyAlbumInfo false.
        CheckBox permission = (CheckBox) screen.findViewById(R.id.header_manual_album_checkbox_permission);
        permission.performClick();
        assertFalse(permission.isChecked());
        screen.findViewById(R.id.header_manual_album_btn_select_all).performClick();
        screen.findViewById(R.id.suggested_album_btn_ok).performClick();
        waitUntil(screen::isFinishing);
        Album album = app().getApiService().getById(Album.class, albumsOf().get(0).id);
        assertEquals("Trips", album.albumBox.boxName);
        assertFalse(album.properties.allowParticipantModifyAlbumInfo);
    }

    @Test
    public void anIgnoredSuggestionIsGone() {
        signIn("sg-ignore");
        devicePhotos("20240801", 3);
        syncDevicePhotos();
        SuggestedAlbumActivity screen = openSuggestedAlbum().get();
        // Cancel ignores the suggestion: the screen closes, the server drops the suggestion, and
        // no album is made.
        screen.findViewById(R.id.suggested_album_btn_cancel).performClick();

        waitUntil(screen::isFinishing);
        assertTrue(suggestions().isEmpty());
        assertTrue(albumsOf().isEmpty());
    }

    @Test
    public void theNextSuggestionInTheQueueStartsWithItsOwnFriendsAndPhotos() {
        signIn("sg-queue");
        devicePhotos("20240901", 3);
        syncDevicePhotos();
        server.makeFriends("sg-queue", "sg-queue-with");
        // A friend's metadata for the first day adds them to that suggestion only; the second day
        // has no friend.
        server.callAs("sg-queue-with", "PUT", "/metadata", metadata("20240901", 1, LAT, LNG));
        // the next one has no photo on this device
        server.callAs("sg-queue", "PUT", "/metadata", metadata("20240902", 3, LAT, LNG));
        // The server's list is reversed so that 20240901 heads the queue, and the assert guards
        // that order.
        ArrayList<Suggestion> queue = new ArrayList<Suggestion>(suggestions());
        Collections.reverse(queue);
        assertEquals("20240901", queue.get(0).date);

        // The whole queue goes in the suggestions extra, and the screen first shows the head entry
        // with its friend.
        ActivityController<SuggestedAlbumActivity> controller = Robolectric.buildActivity(SuggestedAlbumActivity.class,
                new Intent(app(), SuggestedAlbumActivity.class).putParcelableArrayListExtra("suggestions", queue)).setup();
        SuggestedAlbumActivity screen = controller.get();
        View friend = screen.findViewById(R.id.header_manual_album_layout_person_1);
        assertEquals(View.VISIBLE, friend.getVisibility());
        screen.findViewById(R.id.suggested_album_btn_cancel).performClick();

        // Cancel starts SuggestedAlbumActivity for the next entry. newIntent hands that intent to
        // the same instance, so the same header view now hides the friend and the title shows
        // 20240902.
        controller.newIntent(nextStarted(screen, SuggestedAlbumActivity.class));
        assertEquals(View.GONE, friend.getVisibility());
        assertEquals(TimeUtils.reformatDate(screen.getString(R.string.format_title_manual_album), "20240902"),
                screen.getTitle().toString());
    }

    // ---- helpers

    /** count photos taken that day, a minute apart, at the same place. */
    private static void devicePhotos(String day, int count) {
        // For example, day 20240301 and i = 2 give 20240301100200, 10:02, at LAT + 0.0002. A count
        // above 60 yields minute values past 59.
        for (int i = 0; i < count; i++) {
            devicePhoto(at(day + "10" + String.format("%02d", i) + "00"), LAT + i * 0.0001, LNG);
        }
    }

    /** The same photos' metadata as a phone uploads it (PUT /metadata). */
    private static String metadata(String day, int count, double lat, double lng) {
        // Builds a JSON array of count entries at 11:00, 11:01 and so on. For example, 20240302
        // with count 2 gives d values 20240302110000 and 20240302110100, both at the given place.
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "" : ",").append("{\"d\":\"").append(day).append("11").append(String.format("%02d", i))
                    .append("00\",\"lat\":").append(lat).append(",\"lng\":").append(lng).append("}");
        }
        return json.append("]").toString();
    }

    private static List<Suggestion> suggestions() {
        // Reads the signed-in user's suggestions from the server through the app's client.
        return app().getApiService().requestList("/suggestions/me", Suggestion.class);
    }

    private static List<Album> albumsOf() {
        // Reads the signed-in user's album list from the server.
        return app().getApiService().requestForObject("/albums", com.kakao.album.model2.AlbumSet.class).albums;
    }

    /** Opens the suggestion list and taps its first row; returns the intent that opens the suggestion. */
    private static Intent openFirstSuggestion(Intent intent) {
        // Waits for at least one row before tapping row 0. The returned intent is not yet
        // delivered to any activity.
        SuggestionsActivity list = Robolectric.buildActivity(SuggestionsActivity.class, intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.suggestions_list_suggestions);
        waitUntil(() -> rows.getAdapter().getCount() > 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return nextStarted(list, SuggestedAlbumActivity.class);
    }

    private static ActivityController<SuggestedAlbumActivity> openSuggestedAlbum() {
        Intent open = openFirstSuggestion(new Intent(app(), SuggestionsActivity.class));
        return Robolectric.buildActivity(SuggestedAlbumActivity.class, open).setup();
    }

    private static CheckablePhotoGridAdapter photos(SuggestedAlbumActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.suggested_album_list_photos);
        // The list's adapter is a HeaderViewListAdapter wrapped around the grid adapter, so the
        // grid adapter is unwrapped and cast.
        return (CheckablePhotoGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Group and child of the friend with that nickname in the picker, or null. */
    private static long[] childNamed(ExpandableListView list, String nickname) {
        // Scans every group and child and returns the first match as {group, child}. It returns
        // null when nothing matches, which makes the wait retry.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (nickname.equals(((AddUserToManualAlbumAdapter.UserItem) adapter.getChild(g, c)).user.nickname)) {
                    return new long[] {g, c};
                }
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
