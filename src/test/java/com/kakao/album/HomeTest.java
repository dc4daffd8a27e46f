/*
 * Drives the home screen end to end under Robolectric: each test signs a fresh user in through the
 * splash screen, seeds albums, boxes, favourites, stamps, invites or notices on the test server,
 * then opens RootActivity with the intent the splash produced. Checks read the visible view tree
 * rather than adapters, so only rows actually shown count. Every wait goes through await, which
 * advances the main looper's clock so sliding-menu and list animations finish. Server calls made
 * through app().getApiService() act as the signed-in user, while server.callAs acts as a named
 * other account. Tests share one server, so each uses its own account codes and restores any
 * global setting it changes.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.request.AlbumBoxRequest;
import com.kakao.album.api.request.AlbumRequest;
import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.api.request.TagRequest;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.model2.TagDefinition;
import com.kakao.album.model2.User;
import com.kakao.album.ui.activity.AlbumBoxActivity;
import com.kakao.album.ui.activity.GalleryFromChatPlusActivity;
import com.kakao.album.ui.activity.GalleryFromPhotoActivity;
import com.kakao.album.ui.activity.InvitedAlbumActivity;
import com.kakao.album.ui.activity.NotificationActivity;
import com.kakao.album.ui.activity.ProfileActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SettingsActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.SuggestionsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The home screen (RootActivity with AlbumsFragment and SideMenuFragment): the signed-in user's
 * album list, the side menu, the action bar and the launch links, from the start.
 */
public class HomeTest extends AppTest {

    @Test
    public void signedInUserSeesHisAlbumsWithTheirThumbnails() throws Exception {
        // Only the returned intent is kept; albums created afterwards are still picked up because
        // RootActivity is opened later.
        Intent home = startFromSplash("home-list");
        Album jeju = createAlbum("Jeju trip", "20240105");
        // A 40 by 30 photo gives the Jeju album a cover thumbnail to check.
        uploadPhoto(jeju, 40, 30);
        createAlbum("Seoul walk", "20230910");

        RootActivity root = open(RootActivity.class, home);
        // The later-created album comes first even though its date is older, so the default list
        // follows creation order, not album date.
        await(() -> albumsShown(root).equals(Arrays.asList("Seoul walk", "Jeju trip")));

        // The album is read again from the server so the uploaded photo's path is known, and the
        // expected thumbnail URL is derived from it.
        String url = AppConfig.getThumbnailUrl(app().getApiService().getById(Album.class, jeju.id).photos.get(0).path);
        ImageView thumbnail = (ImageView) albumCell(root, "Jeju trip").findViewById(R.id.item_albums_photo);
        await(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The drawn bitmap must be the exact instance held in the image loader's memory cache
        // under that URL, not a separately decoded copy.
        assertTrue(MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).contains(shown));
        // The upload was 40 pixels wide, so a width of 40 shows the thumbnail kept the source
        // width.
        assertEquals(40, shown.getWidth());
    }

    @Test
    public void sideMenuOpensWithProfileBoxesPeopleStampsAndFavourites() {
        Intent home = startFromSplash("menu-owner");
        // the nickname chosen on the profile screen at sign-up
        app().getLocalUser().saveProfile(app().getApiService().putForObject(AppConfig.usersUrl,
                new com.kakao.album.api.request.UserRequest("Minji", null), User.class));
        // After seeding, Trips holds one album, one album is a favourite, one is stamped, and one
        // album comes from the friend, so each count checked below is 1.
        seedMenu("menu-friend");
        RootActivity root = open(RootActivity.class, home);

        openMenu(root);
        assertEquals("Minji", ((TextView) root.findViewById(R.id.header_side_menu_txt_username)).getText().toString());
        // Counts arrive asynchronously, so the first one is awaited; once it shows, the others are
        // asserted directly.
        await(() -> "1".equals(rowText(root, root.getString(R.string.favorite_album), R.id.item_side_menu_albumbox_txt_count)));
        assertEquals("1", rowText(root, "Trips", R.id.item_side_menu_albumbox_txt_count));
        assertEquals(1, ((GridView) root.findViewById(R.id.side_menu_item_stamps)).getAdapter().getCount());
        assertEquals("1", rowText(root, "menu-friend", R.id.item_side_menu_byuser_txt_count));
        ((ExpandableListView) root.findViewById(R.id.side_menu_list)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        root.findViewById(R.id.header_side_menu_layout_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), nextStarted(root).getComponent().getClassName());
        root.findViewById(R.id.header_side_menu_btn_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(root).getComponent().getClassName());
    }

    @Test
    public void choosingATabInTheSideMenuChangesTheList() {
        Intent home = startFromSplash("tab-owner");
        seedMenu("tab-friend");
        RootActivity root = open(RootActivity.class, home);
        // Sorted so the check covers the four own albums plus the shared Party without depending
        // on their order.
        await(() -> sorted(albumsShown(root)).equals(Arrays.asList("Beach", "Garden", "Hike", "Lunch", "Party")));

        openMenu(root);
        clickMenuRow(root, "Trips");
        await(() -> albumsShown(root).equals(Arrays.asList("Beach")));
        // Picking a tab must also close the sliding menu, and the box name replaces the title in
        // the action bar.
        assertFalse(root.getSlidingMenu().isMenuShowing());
        assertEquals("Trips", ((TextView) actionBarView(root, R.id.root_action_bar_text_title)).getText().toString());

        // the box shown is deleted in the box editor the menu opens: home comes back
        openMenu(root);
        ExpandableListView menu = (ExpandableListView) root.findViewById(R.id.side_menu_list);
        menu.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The edit button sits in the header of the first menu group, which is visible only at the
        // top of the list.
        find(menu, v -> v.getId() == R.id.group_side_menu_header_btn_edit_albumbox).performClick();
        AlbumBoxActivity boxes = open(AlbumBoxActivity.class, nextStarted(root, AlbumBoxActivity.class));
        ListView boxList = (ListView) boxes.findViewById(R.id.album_box_list);
        await(() -> find(boxList, v -> v.getId() == R.id.item_album_box_btn_remove) != null);
        find(boxList, v -> v.getId() == R.id.item_album_box_btn_remove).performClick();
        // Confirms the removal in the dialog raised by the remove button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first group dropping to two rows signals that the deleted box has left the menu;
        // home then falls back to the app title and the full list.
        await(() -> menu.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals(root.getString(R.string.kakao_album),
                ((TextView) actionBarView(root, R.id.root_action_bar_text_title)).getText().toString());
        await(() -> albumsShown(root).size() == 5);

        openMenu(root);
        clickMenuRow(root, root.getString(R.string.favorite_album));
        await(() -> albumsShown(root).equals(Arrays.asList("Garden")));

        openMenu(root);
        GridView stamps = (GridView) root.findViewById(R.id.side_menu_item_stamps);
        // The only stamp is travel, so item 0 filters to Hike.
        stamps.performItemClick(stamps.getChildAt(0), 0, 0);
        await(() -> albumsShown(root).equals(Arrays.asList("Hike")));

        openMenu(root);
        clickMenuRow(root, "tab-friend");
        await(() -> albumsShown(root).equals(Arrays.asList("Party")));

        openMenu(root);
        clickMenuRow(root, root.getString(R.string.kakao_album));
        await(() -> albumsShown(root).size() == 5);
    }

    @Test
    public void sortOrderChosenInTheSideMenuGroupsTheListByYear() {
        Intent home = startFromSplash("sort-owner");
        createAlbum("Old days", "20200101");
        createAlbum("New days", "20240101");
        RootActivity root = open(RootActivity.class, home);
        await(() -> albumsShown(root).equals(Arrays.asList("New days", "Old days")));
        // Before any sort choice, no year heading is shown among the texts.
        assertFalse(shownTexts(root).contains("2024"));

        openMenu(root);
        menuRow(root, root.getString(R.string.kakao_album)).findViewById(R.id.item_side_menu_home_btn_sort_option).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Choice 1 of the sort dialog groups by year: year headings 2024 and 2020 appear, sort
        // mode 1 is saved, and album order is unchanged.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        await(() -> shownTexts(root).containsAll(Arrays.asList("2024", "2020")));
        assertEquals(1, app().getLocalUser().getSortMode());
        assertEquals(Arrays.asList("New days", "Old days"), albumsShown(root));
    }

    @Test
    public void modeButtonSwitchesBetweenCollapsedAndExpandedRows() {
        Intent home = startFromSplash("mode-owner");
        createAlbum("Picnic", "20240101");
        RootActivity root = open(RootActivity.class, home);
        await(() -> albumsShown(root).equals(Arrays.asList("Picnic")));
        // The list starts in collapsed rows; the mode button swaps to the full rows and stores
        // view mode 0.
        assertNotNull(root.findViewById(R.layout.item_albums_collapse));

        root.findViewById(R.id.fragment_albums_btn_mode).performClick();
        await(() -> root.findViewById(R.layout.item_albums) != null);
        assertNull(root.findViewById(R.layout.item_albums_collapse));
        assertEquals(Arrays.asList("Picnic"), albumsShown(root));
        assertEquals(0, app().getLocalUser().getViewMode());
    }

    @Test
    public void pullingTheListDownShowsAlbumsMadeSince() {
        Intent home = startFromSplash("pull-owner");
        createAlbum("Before", "20240101");
        RootActivity root = open(RootActivity.class, home);
        await(() -> albumsShown(root).equals(Arrays.asList("Before")));

        // Made after the first load, so only a refresh can show it.
        createAlbum("After", "20240202");
        pullDown(root.findViewById(R.id.fragment_albums_list_albums));
        await(() -> albumsShown(root).equals(Arrays.asList("After", "Before")));
    }

    @Test
    public void anAlbumAFriendCommentedOnSinceTheLastVisitIsMarkedNew() throws Exception {
        Intent home = startFromSplash("new-owner");
        Album mine = createAlbum("Mine", "20240101");
        long party = shareAlbum("new-friend", "Party", mine.user.serviceUserId);
        // The user accepts the friend's invite so Party enters his list, and a 4 by 3 photo gives
        // it content.
        app().getApiService().post("/invites/" + party + "/accept", null, Void.class);
        uploadPhoto(app().getApiService().getById(Album.class, party), 4, 3);
        RootActivity first = open(RootActivity.class, home);
        await(() -> albumsShown(first).contains("Party"));

        // The comment is posted as the friend while no home screen is open; a second RootActivity
        // must mark Party as new.
        server.callAs("new-friend", "POST", "/albums/" + party + "/comments", "{\"comment\":\"hello\"}");
        RootActivity next = open(RootActivity.class, home);
        await(() -> albumsShown(next).contains("Party"));
        assertTrue(albumCell(next, "Party").findViewById(R.id.item_albums_img_new).isShown());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        Intent home = startFromSplash("page-owner");
        // Twenty-one albums; with creation order, Album 21 is at the top and Album 01 can only
        // appear once the end of the list is reached.
        for (int i = 1; i <= 21; i++) {
            createAlbum(String.format("Album %02d", i), "20240101");
        }
        RootActivity root = open(RootActivity.class, home);
        await(() -> albumsShown(root).contains("Album 21"));
        ExpandableListView list = ((PullToRefreshExpandableListView) root.findViewById(R.id.fragment_albums_list_albums)).getRefreshableView();

        // The smooth scroll starts the move, but the poll below also re-selects the last row each
        // time, because the count grows when the next page arrives.
        list.smoothScrollToPosition(list.getCount() - 1);
        await(() -> {
            list.setSelection(list.getCount() - 2); // the last row, above the footer
            // The end marker in the footer shows that no further page is pending.
            return albumsShown(root).contains("Album 01") && root.findViewById(R.id.footer_progressbar_img_end).isShown();
        });
    }

    @Test
    public void badgeShowsUnreadNotificationsAndOpensThem() {
        Intent home = startFromSplash("badge-owner");
        Album mine = createAlbum("Mine", "20240101");
        // The friend's shared album makes an invite notification for the user, so the badge should
        // read 1.
        shareAlbum("badge-friend", "Invite", mine.user.serviceUserId);
        RootActivity root = open(RootActivity.class, home);
        TextView badge = (TextView) actionBarView(root, R.id.root_action_bar_txt_new_notification_count);
        await(() -> badge.isShown() && "1".equals(badge.getText().toString()));

        badge.performClick();
        Intent notifications = nextStarted(root);
        assertEquals(NotificationActivity.class.getName(), notifications.getComponent().getClassName());
        // The unread count travels to the notification screen as the new_count extra.
        assertEquals(1, notifications.getIntExtra("new_count", 0));
    }

    @Test
    public void createPopupOpensTheGalleryOrTheSuggestions() {
        Intent home = startFromSplash("create-owner");
        RootActivity root = open(RootActivity.class, home);

        // Row 0 of the create popup leads to the photo gallery; row 1 leads to suggestions.
        assertEquals(GalleryFromPhotoActivity.class.getName(), chooseToCreate(root, 0).getComponent().getClassName());
        assertEquals(SuggestionsActivity.class.getName(), chooseToCreate(root, 1).getComponent().getClassName());
    }

    @Test
    public void accountWithoutKakaoTalkIsAskedToSetItUp() {
        Intent home = startFromSplash("no-talk");
        // The account loses its KakaoTalk link on the server, and the app package that
        // startFromSplash installed is removed again.
        server.unlinkTalk("no-talk");
        shadowOf(app().getPackageManager()).removePackage("com.kakao.talk");
        RootActivity root = open(RootActivity.class, home);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(root.getString(R.string.dialog_title_check_kakao_acount), shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button sends the user to the store page for the KakaoTalk package.
        assertEquals(Uri.parse("market://details?id=com.kakao.talk"), nextStarted(root).getData());
    }

    @Test
    public void emergencyNoticeIsShownAtStart() {
        // The notice is a server-wide setting, so the finally block clears it for the tests that
        // follow.
        server.setEmergencyNotice("Service check at 2am");
        try {
            RootActivity root = open(RootActivity.class, startFromSplash("notice-reader"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Service check at 2am", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click dismisses the dialog on the main looper, which must run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        } finally {
            server.setEmergencyNotice(null);
        }
    }

    @Test
    public void backTwiceOnHomeLeavesAndBackElsewhereGoesHome() {
        Intent home = startFromSplash("back-owner");
        seedMenu("back-friend");
        RootActivity root = open(RootActivity.class, home);
        await(() -> albumsShown(root).size() == 5);
        openMenu(root);
        clickMenuRow(root, root.getString(R.string.favorite_album));
        await(() -> albumsShown(root).equals(Arrays.asList("Garden")));

        // From the favourites tab, back returns to the full list and does not finish the activity.
        pressBack(root);
        await(() -> albumsShown(root).size() == 5);
        assertFalse(root.isFinishing());

        // On the home list, the first back only shows the press-again toast; the second one
        // finishes.
        pressBack(root);
        assertEquals(root.getString(R.string.back_key_twice_message), ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());
        pressBack(root);
        assertTrue(root.isFinishing());
    }

    @Test
    public void inviteLinkOpensTheInvitedAlbum() {
        // The album is made by another account so the guest meets it only through the link's
        // albumId and inviteKey.
        Album album = albumOf(server.callAs("link-friend", "PUT", "/albums", "{\"title\":\"Wedding\"}"));
        Uri link = Uri.parse(AppConfig.kakaoScheme + "?type=friendInvite&albumId=" + album.id + "&inviteKey=" + album.inviteKey
                + "&inviteUserNickname=link-friend");
        // The link is handed to SplashActivity as VIEW data, and RootActivity must route it on to
        // the invited album screen.
        RootActivity root = open(RootActivity.class, startFromSplash("link-guest", link));

        Intent invited = nextStarted(root);
        assertEquals(InvitedAlbumActivity.class.getName(), invited.getComponent().getClassName());
        List<Album> albums = invited.getParcelableArrayListExtra("albums");
        assertEquals(album.id, albums.get(0).id);
        assertEquals("link-friend", ((User) invited.getParcelableExtra("send_user")).nickname);
        assertEquals(album.inviteKey, invited.getStringExtra("inviteKey"));
    }

    @Test
    public void launchFromAChatRoomOpensTheChatGallery() {
        // A launch carrying chat room parameters must forward all three as string extras to the
        // chat gallery.
        Uri link = Uri.parse(AppConfig.kakaoScheme + "?chatRoomId=77&chatRoomTitle=Family&clientToken=token-1");
        RootActivity root = open(RootActivity.class, startFromSplash("chat-member", link));

        Intent gallery = nextStarted(root);
        assertEquals(GalleryFromChatPlusActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("77", gallery.getStringExtra("chatRoomId"));
        assertEquals("Family", gallery.getStringExtra("chatRoomTitle"));
        assertEquals("token-1", gallery.getStringExtra("clientToken"));
    }

    @Test
    public void recreatingHomeKeepsThePushRegistration() {
        ActivityController<RootActivity> controller = controller(RootActivity.class, startFromSplash("push-owner"));
        // Recreating destroys and rebuilds the activity, so state restore runs.
        controller.recreate();
        // the restored album list stays the only one
        shadowOf(Looper.getMainLooper()).idle();
        // One child in the root panel means the restored fragment was not added a second time.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.root_panel)).getChildCount());
        Intent started;
        // Drains every started service, so no unregister request may appear anywhere in the queue.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            assertFalse(started.hasExtra(GcmRegistrar.EXTRA_UNREGISTERED));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Signs the (registered) user in from the launcher through KakaoTalk; returns the home intent. */
    private Intent startFromSplash(String code) {
        // Plain launch with no link data.
        return startFromSplash(code, null);
    }

    private Intent startFromSplash(String code, Uri link) {
        // Calls the check endpoint as this account before the app starts.
        server.callAs(code, "GET", "/app/check", null);
        // KakaoTalk must be present for the splash screen to go on to sign-in.
        installKakaoTalk();
        Intent launch = new Intent(app(), SplashActivity.class);
        if (link != null) {
            launch.setAction(Intent.ACTION_VIEW).setData(link);
        }
        SplashActivity splash = open(SplashActivity.class, launch);
        // The first activity the splash starts is taken as the sign-in screen, and its result is
        // fed back by hand.
        Intent signIn = shadowOf(splash).getNextStartedActivity();
        // The authorization code equals the account code, so each test signs in as the account it
        // named.
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("authorization_code", code));
        Intent next = nextStarted(splash);
        // Any screen other than home after sign-in fails here, before the test goes on.
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Album createAlbum(String title, String date) {
        // Posts as the signed-in user, so the album belongs to him; dates are yyyyMMdd strings.
        return app().getApiService().requestWithBody(Album.class, AlbumRequest.createGeneral(date, null, title, true));
    }

    private static void uploadPhoto(Album album, int width, int height) throws Exception {
        // A real PNG of the given size, all pixels black, is written to a temp file so the upload
        // carries actual image bytes.
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        PhotoRequest photo = new PhotoRequest();
        photo.filename = file.getName();
        // The temp name is unique per call, so it serves as a distinct checksum too.
        photo.checksum = file.getName();
        photo.width = width;
        photo.height = height;
        PhotosUploadRequest request = new PhotosUploadRequest();
        // A single batch holding the one photo, marked as the last one.
        request.endOfRequest = true;
        request.photoRequests = Arrays.asList(photo);
        request.files = new File[] {file};
        // Sends the upload to the album by id.
        app().getApiService().getPhotos(request, album.id);
    }

    /**
     * The signed-in user's albums: "Beach" in the box "Trips", "Garden" a favourite, "Hike"
     * stamped "travel", "Lunch" plain; the friend's "Party" is shared with him.
     */
    private static void seedMenu(String friend) {
        AlbumApi api = app().getApiService();
        AlbumBox trips = api.putForObject(AppConfig.apiHost + "/albumboxes", AlbumBoxRequest.create("Trips"), AlbumBox.class);
        Album beach = createAlbum("Beach", "20240701");
        // Putting to the box path with the album id files Beach under Trips.
        api.putForObject(AppConfig.apiHost + "/albumboxes/" + trips.id + "/" + beach.id, null, Void.class);
        Album garden = createAlbum("Garden", "20240601");
        api.putForObject(AppConfig.apiHost + "/albums/" + garden.id + "/favorite", null, Void.class);
        Album hike = createAlbum("Hike", "20240501");
        TagDefinition travel = new TagDefinition();
        travel.tagCode = "travel";
        // The stamp is sent as a tag whose code is travel.
        api.putForObject(AppConfig.apiHost + "/albums/" + hike.id + "/tag", TagRequest.fromTags(Arrays.asList(travel)), Void.class);
        Album lunch = createAlbum("Lunch", "20240401");
        // The user's own service id is read from an album he owns, so the friend can invite him.
        long party = shareAlbum(friend, "Party", lunch.user.serviceUserId);
        // Accepting as the signed-in user turns the invite into the shared Party album.
        api.post("/invites/" + party + "/accept", null, Void.class);
    }

    /** The friend makes an album and invites the Kakao user; returns the album id. */
    private static long shareAlbum(String friend, String title, String kakaoId) {
        // The album is created as the friend, dated 20240301, with an invite for the given
        // KakaoTalk id; the id of the created album is read from the reply.
        return albumOf(server.callAs(friend, "PUT", "/albums", "{\"title\":\"" + title + "\",\"date\":\"20240301\","
                + "\"inviteRequest\":{\"users\":{\"kakaoTalk\":[{\"serviceUserId\":\"" + kakaoId + "\"}]}}}")).id;
    }

    private static Album albumOf(String json) {
        return com.kakao.album.util.JsonUtils.readValue(json, Album.class);
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy so the caller's list keeps the on-screen order.
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    private static void openMenu(RootActivity root) {
        // The menu toggle lives in the action bar's custom view.
        actionBarView(root, R.id.root_action_bar_btn_side_menu).performClick();
        // More than two children means the menu has laid out actual rows, not just its header, so
        // row lookups can start.
        await(() -> root.getSlidingMenu().isMenuShowing() && root.findViewById(R.id.side_menu_list).isShown()
                && ((ViewGroup) root.findViewById(R.id.side_menu_list)).getChildCount() > 2);
    }

    /** Opens the create popup from the action bar and picks a row; returns what it starts. */
    private static Intent chooseToCreate(RootActivity root, int row) {
        actionBarView(root, R.id.root_action_bar_btn_create_album).performClick();
        // The popup is read from the app's shadow because it is not part of the activity's view
        // tree.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = (ListView) find(popup.getContentView(), v -> v instanceof ListView);
        // Both choices must be laid out before one is clicked by position.
        await(() -> rows.getChildCount() == 2);
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Each choice is expected to start an activity right away.
        return nextStarted(root);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View list) {
        // All events share one down time, and event times grow with y, so the move reads as one
        // continuous gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves go from y 60 to 450 in 10-pixel steps, forty events, for a 400-pixel drag from the
        // touch-down at 50.
        for (int y = 60; y <= 450; y += 10) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Releasing at 450, 500 ms after touch-down, ends the pull so the refresh can fire.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 100, 450, 0));
    }

    /** The back key, as the window delivers it (down, then a tracked up). */
    private static void pressBack(Activity activity) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // Activity runs its back action on key up only when the event is tracked and not canceled,
        // so the up carries FLAG_TRACKING.
        activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, KeyEvent.FLAG_TRACKING));
        // Runs what the back action posted before the caller checks its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitUntil, but the clock moves on too, so that animations run. */
    private static void await(BooleanSupplier condition) {
        // A 15-second real-time limit; the condition is tested at least once before it can expire.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Each round moves the simulated clock by 50 ms and runs what falls due, so posted
            // work and animations progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep gives background threads such as network calls time to deliver.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static View actionBarView(RootActivity root, int id) {
        // Action bar buttons and titles are looked up inside the custom view, not in the
        // activity's content.
        return root.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** Titles of the album cells shown in the list, top to bottom. */
    private static List<String> albumsShown(RootActivity root) {
        List<String> titles = new ArrayList<String>();
        // Starts from the pull-to-refresh wrapper and walks everything under it.
        collectAlbums(root.findViewById(R.id.fragment_albums_list_albums), titles);
        return titles;
    }

    private static void collectAlbums(View view, List<String> titles) {
        // Hidden views and everything under them are skipped, so rows that are not on screen do
        // not count.
        if (!view.isShown()) {
            return;
        }
        // A cell counts only when its root carries the Album as its tag; its title is taken from
        // that tag.
        if (view.getId() == R.id.item_albums_layout_root && view.getTag() instanceof Album) {
            titles.add(((Album) view.getTag()).title);
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so titles come out top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAlbums(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** The row of the side menu that shows the text. */
    private static View menuRow(RootActivity root, String text) {
        ExpandableListView menu = (ExpandableListView) root.findViewById(R.id.side_menu_list);
        // Each flat position is selected in turn and the visible rows are searched after layout;
        // the first row with a TextView holding exactly the text is returned.
        for (int position = 0; position < menu.getCount(); position++) {
            // scrolled into view first, as the user would
            menu.setSelection(position);
            // Lets the list lay out the rows for the new selection before they are searched.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < menu.getChildCount(); i++) {
                View row = menu.getChildAt(i);
                if (find(row, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null) {
                    return row;
                }
            }
        }
        // Every position was tried without a matching row.
        throw new AssertionError("no menu row " + text);
    }

    private static String rowText(RootActivity root, String rowName, int id) {
        // The row is found first, then the given field inside it is read.
        return ((TextView) menuRow(root, rowName).findViewById(id)).getText().toString();
    }

    private static void clickMenuRow(RootActivity root, String text) {
        ExpandableListView menu = (ExpandableListView) root.findViewById(R.id.side_menu_list);
        View row = menuRow(root, text);
        // The flat position and item id are taken from the list so the click reaches the right
        // group or child.
        int position = menu.getPositionForView(row);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
    }
}
