/*
 * Runs album invite flows against the test server: listing pending invites, opening one, accepting
 * with checked photos, declining through a queue, inviting friends found by name, and building
 * KakaoTalk invite links. The helpers create albums as another account with an invite request
 * naming the signed-in user's service id, then build the intents the invite screens expect, with
 * albums as a parcelable list and the sender as send_user. Screens are started with
 * Robolectric.buildActivity(...).setup(), and the results are checked on the server through the
 * API service.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.actionbarsherlock.view.Menu;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.Participant;
import com.kakao.album.model2.ParticipantItem;
import com.kakao.album.model2.User;
import com.kakao.album.model2.UserInvite;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.ui.activity.AddUserToAlbumActivity;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.InvitedAlbumActivity;
import com.kakao.album.ui.activity.InvitesActivity;
import com.kakao.album.ui.albums.AddUserToAlbumAdapter;
import com.kakao.album.ui.albums.CheckablePhotoAdapter;
import com.kakao.api.KakaoLinkHelper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InviteTest extends AppTest {

    @Test
    public void pendingInvitesAreListedAndOpenTheInvite() {
        DataLocalUser me = signIn("inv-list");
        long albumId = albumInvitingMe("inv-list-owner", me, "Beach day", "20240510");

        // setup drives the activity through create, start and resume, so its load of the invite
        // list starts here.
        InvitesActivity screen = Robolectric.buildActivity(InvitesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.invites_list_invites);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // Binds row 0 straight from the adapter so its texts can be read and the row clicked.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("inv-list-owner", text(row, R.id.item_invites_txt_name));
        assertEquals("Beach day", text(row, R.id.item_invites_txt_album_name));

        list.performItemClick(row, 0, 0);
        Intent open = nextStarted(screen);
        assertEquals(InvitedAlbumActivity.class.getName(), open.getComponent().getClassName());
        ArrayList<Album> albums = open.getParcelableArrayListExtra("albums");
        assertEquals(albumId, albums.get(0).id);
    }

    @Test
    public void anInviteShowsTheSenderTheAlbumAndOwnPhotosOfThatDay() {
        DataLocalUser me = signIn("inv-open");
        // Two photos taken on 20240510 and one on 20240511, all at the same place.
        devicePhoto(at("20240510093000"), 37.51, 127.01);
        devicePhoto(at("20240510101500"), 37.51, 127.01);
        devicePhoto(at("20240511120000"), 37.51, 127.01);
        // The device photos must be synced before the invite screen can match them by day.
        syncDevicePhotos();
        long albumId = albumInvitingMe("inv-open-owner", me, "Beach day", "20240510");

        InvitedAlbumActivity screen = Robolectric.buildActivity(InvitedAlbumActivity.class, invite(albumId)).setup().get();
        ListView photos = (ListView) screen.findViewById(R.id.invited_album_list_photos);
        waitUntil(() -> photos.getVisibility() == View.VISIBLE);

        assertEquals(screen.getString(R.string.format_invited_album_from_friend, "inv-open-owner"), screen.getTitle().toString());
        assertEquals("Beach day", text(screen.findViewById(R.id.header_invited_album_layout_album), R.id.item_albums_txt_title));
        // The list has a header, so the photo adapter sits inside a HeaderViewListAdapter.
        CheckablePhotoAdapter adapter = (CheckablePhotoAdapter) ((HeaderViewListAdapter) photos.getAdapter()).getWrappedAdapter();
        // Only the two photos from the album's day, 20240510, are offered; the one from the 11th
        // is left out.
        assertEquals(2, adapter.getPhotos().size());
        assertEquals("20240510", adapter.getPhotos().get(0).takenDay);
    }

    @Test
    public void acceptingJoinsTheAlbumAndQueuesTheCheckedPhotos() {
        DataLocalUser me = signIn("inv-accept");
        devicePhoto(at("20240610093000"), 37.51, 127.01);
        devicePhoto(at("20240610101500"), 37.51, 127.01);
        syncDevicePhotos();
        long albumId = albumInvitingMe("inv-accept-owner", me, "Picnic", "20240610");

        InvitedAlbumActivity screen = Robolectric.buildActivity(InvitedAlbumActivity.class, invite(albumId)).setup().get();
        waitUntil(() -> screen.findViewById(R.id.invited_album_list_photos).getVisibility() == View.VISIBLE);
        // Checks every offered photo before accepting.
        screen.findViewById(R.id.header_invited_album_btn_select_all).performClick();
        screen.findViewById(R.id.invited_album_btn_ok).performClick();

        Intent next = nextStarted(screen, AlbumActivity.class);
        assertEquals(albumId, ((Album) next.getParcelableExtra("album")).id);
        // After accepting, the user's role in the album becomes albumUser.
        assertEquals("albumUser", app().getApiService().getById(Album.class, albumId).userType);
        // Both checked photos are queued for the album, and the upload service must have been
        // started.
        assertEquals(2, queuedUploads(albumId));
        nextStartedService(ImageUploadService.class);
    }

    @Test
    public void decliningMovesOnToTheNextInviteInTheQueue() {
        DataLocalUser me = signIn("inv-decline");
        long first = albumInvitingMe("inv-decline-owner", me, "First", "20240701");
        long second = albumInvitingMe("inv-decline-owner", me, "Second", "20240702");
        Intent queue = invite(first);
        ArrayList<Album> albums = queue.getParcelableArrayListExtra("albums");
        // A second album is appended so the screen holds a queue of two invites.
        albums.add(Album.withId(second));
        queue.putParcelableArrayListExtra("albums", albums);

        ActivityController<InvitedAlbumActivity> controller = Robolectric.buildActivity(InvitedAlbumActivity.class, queue).setup();
        InvitedAlbumActivity screen = controller.get();
        View card = screen.findViewById(R.id.header_invited_album_layout_album);
        waitUntil(() -> "First".equals(text(card, R.id.item_albums_txt_title)));
        screen.findViewById(R.id.invited_album_btn_cancel).performClick();

        // Declining starts the screen again with the rest of the queue; delivering it as a new
        // intent to the same instance keeps the card view captured above valid.
        controller.newIntent(nextStarted(screen, InvitedAlbumActivity.class));
        waitUntil(() -> "Second".equals(text(card, R.id.item_albums_txt_title)));
        List<UserInvite> pending = app().getApiService().requestList("/invites", UserInvite.class);
        // Only the second invite is still pending, so declining removed the first.
        assertEquals(1, pending.size());
        assertEquals(second, pending.get(0).albumId);
    }

    @Test
    public void friendsFoundByNameAreInvitedToTheAlbum() {
        DataLocalUser me = signIn("inv-add");
        server.makeFriends("inv-add", "김민준add");
        server.makeFriends("inv-add", "박서연add");
        long albumId = id(server.callAs("inv-add", "PUT", "/albums", "{\"title\":\"Hike\",\"date\":\"20240801\"}"));
        Album album = app().getApiService().getById(Album.class, albumId);

        AddUserToAlbumActivity screen = Robolectric.buildActivity(AddUserToAlbumActivity.class,
                new Intent(app(), AddUserToAlbumActivity.class).putExtra("album", album)).setup().get();
        ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.add_user_to_album_friends);
        // Friends load asynchronously into group 2; the wait ends once both made friends are
        // listed.
        waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(2) == 2);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(0));

        RoboMenu menu = new RoboMenu(screen);
        // The options menu is built into a RoboMenu to reach the search view in the action bar.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        SearchView search = (SearchView) menu.findItem(R.id.add_friends_search).getActionView();
        // The query narrows group 2 from two friends to one, the friend named 김민준add.
        search.setQuery("ㄱㅁ", false);
        waitUntil(() -> list.getExpandableListAdapter().getChildrenCount(2) == 1);
        assertEquals("김민준add", ((AddUserToAlbumAdapter.UserItem) adapter.getChild(2, 0)).nickname);
        // performItemClick needs the flat position, derived here from the packed position of group
        // 2, child 0.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        list.performItemClick(adapter.getChildView(2, 0, true, null, list), flat, 0);
        screen.findViewById(R.id.add_user_to_album_btn_add).performClick();

        // The screen finishes once the add has gone through.
        waitUntil(screen::isFinishing);
        Participant participants = app().getApiService().requestForObject("/albums/" + albumId + "/users", Participant.class);
        assertEquals(1, participants.invite.size());
        ParticipantItem invited = participants.invite.get(0);
        assertEquals("김민준add", invited.user.nickname);
    }

    @Test
    public void aFriendJoinsThroughTheInviteKeyOfAKakaoTalkLink() throws Exception {
        DataLocalUser me = signIn("inv-link");
        long albumId = id(server.callAs("inv-link", "PUT", "/albums", "{\"title\":\"Concert\",\"date\":\"20240901\"}"));
        // Gives the album a photo before the link is sent.
        uploadPhoto(albumId, devicePhoto(at("20240901200000"), 37.5, 127.0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KakaoLinkHelper.sendInvite(host, app().getApiService().getById(Album.class, albumId), me.getNickname());

        Intent talk = shadowOf(host).getNextStartedActivity();
        assertEquals("com.kakao.talk", talk.getPackage());
        // The second button of the message JSON carries the link for the app.
        JSONObject android = new JSONObject(talk.getData().getQueryParameter("msg")).getJSONArray("buttons").getJSONObject(1);
        // A leading question mark makes the executeUrl parse as a query string so its parameters
        // can be read.
        Uri link = Uri.parse("?" + android.getString("executeUrl"));
        // On the friend's phone the link opens the invite the way RootActivity routes it.
        signIn("inv-link-friend");
        ArrayList<Album> albums = new ArrayList<Album>();
        albums.add(Album.withId(Long.parseLong(link.getQueryParameter("albumId"))));
        User sender = new User();
        sender.nickname = link.getQueryParameter("inviteUserNickname");
        Intent open = new Intent(app(), InvitedAlbumActivity.class).putParcelableArrayListExtra("albums", albums)
                .putExtra("send_user", sender).putExtra("inviteKey", link.getQueryParameter("inviteKey"))
                .putExtra("type", link.getQueryParameter("type")).putExtra("frm", "chat");
        InvitedAlbumActivity screen = Robolectric.buildActivity(InvitedAlbumActivity.class, open).setup().get();
        waitUntil(() -> screen.findViewById(R.id.invited_album_list_photos).getVisibility() == View.VISIBLE);
        // The sender's name shown in the title comes from the link, the album owner inv-link.
        assertEquals(screen.getString(R.string.format_invited_album_from_friend, "inv-link"), screen.getTitle().toString());
        screen.findViewById(R.id.invited_album_btn_ok).performClick();

        nextStarted(screen, AlbumActivity.class);
        assertEquals("albumUser", app().getApiService().getById(Album.class, albumId).userType);
    }

    @Test
    public void aKakaoTalkInviteForAnAlbumWithoutPhotosIsSentWithoutAnImage() throws Exception {
        installKakaoTalk();
        // The account is also marked logged in.
        signIn("inv-empty").setLoggedIn(true);
        long albumId = id(server.callAs("inv-empty", "PUT", "/albums", "{\"title\":\"Empty\",\"date\":\"20241001\"}"));
        AlbumActivity screen = open(AlbumActivity.class, new Intent(app(), AlbumActivity.class)
                .putExtra("album", app().getApiService().getById(Album.class, albumId)));
        waitUntil(() -> screen.findViewById(R.id.layout_root).getVisibility() == View.VISIBLE);
        // The album screen's KakaoTalk invite action.
        Menu menu = ReflectionHelpers.getField(screen, "optionsMenu");
        menu.performIdentifierAction(R.id.menu_detail_album_kakao_message, 0);

        Intent talk = nextStarted(screen);
        assertEquals("com.kakao.talk", talk.getPackage());
        JSONObject message = new JSONObject(talk.getData().getQueryParameter("msg"));
        // With no photos in the album, the message has no image field, while its link still names
        // the album.
        assertFalse(message.has("image"));
        assertTrue(message.getJSONArray("buttons").getJSONObject(1).getString("executeUrl").contains("albumId=" + albumId));
    }

    // ---- helpers

    /** Uploads the device's photo to the album the way ImageUploadService sends it. */
    private static void uploadPhoto(long albumId, Uri devicePhoto) {
        String path = devicePath(devicePhoto);
        PhotoRequest photo = new PhotoRequest();
        photo.filename = new File(path).getName();
        // A fixed 8 by 8 size is declared whatever the file holds.
        photo.width = 8;
        photo.height = 8;
        PhotosUploadRequest request = new PhotosUploadRequest();
        request.endOfRequest = true;
        request.photoRequests = java.util.Collections.singletonList(photo);
        request.files = new File[] {new File(path)};
        // Sends the photo as a single final batch to the album by id.
        app().getApiService().getPhotos(request, albumId);
    }

    /** The other user creates an album of that date and invites the signed-in user to it. */
    private static long albumInvitingMe(String owner, DataLocalUser me, String title, String date) {
        // The album is created as the other account; the reply's id is returned.
        return id(server.callAs(owner, "PUT", "/albums", "{\"title\":\"" + title + "\",\"date\":\"" + date
                + "\",\"inviteRequest\":{\"users\":{\"kakaoTalk\":[{\"serviceUserId\":\"" + me.getServiceUserId() + "\"}]}}}"));
    }

    /** The intent InvitesActivity opens an invite with, its sender read from the app's invite list. */
    private static Intent invite(long albumId) {
        UserInvite invite = null;
        for (UserInvite pending : app().getApiService().requestList("/invites", UserInvite.class)) {
            // Keeps the last invite in the list whose album matches.
            invite = pending.albumId == albumId ? pending : invite;
        }
        ArrayList<Album> albums = new ArrayList<Album>();
        albums.add(Album.withId(albumId));
        return new Intent(app(), InvitedAlbumActivity.class).putParcelableArrayListExtra("albums", albums)
                .putExtra("send_user", invite.user);
    }

    private static long id(String json) {
        try {
            JsonNode node = new ObjectMapper().readTree(json);
            // Reads the numeric id field from the server's JSON reply; a parse failure fails the
            // test.
            return node.get("id").asLong();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
