/*
 * Tests rules that several screens depend on, against the AppTest server: token refresh on expiry,
 * returning to sign-in when a refresh is refused, a full upload quota, leaving an album whose only
 * upload is cancelled, and refreshing the second token pair near expiry. Each test signs a user in
 * through inherited or GalleryUploadTest helpers, puts the tokens or the upload queue into the
 * needed state, drives the real activities and services, and checks both the stored local user and
 * the server.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.kakao.album.account.KakaoManager;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AppCheckResult;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.ui.activity.AccountActivity;
import com.kakao.album.ui.activity.GalleryFromAlbumActivity;
import com.kakao.album.ui.activity.ManualFromPhotoActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.UploadStatusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The shared rules the screen jobs rest on: token refresh, quota errors, leaving an emptied album. */
public class RulesTest extends AppTest {

    @Test
    public void anExpiringAlbumTokenIsRefreshedBeforeTheCallAndStored() {
        DataLocalUser me = signIn("rules-refresh");
        String old = me.getAccessToken();
        String refresh = me.getRefreshToken();
        // An expiry one second in the past forces a refresh before the next call; the call must
        // still succeed, both tokens must change, and the new expiry must be over a minute ahead.
        me.setExpiration(System.currentTimeMillis() - 1000);

        assertTrue(app().getApiService().requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, (Object) null).userAgreement);
        assertNotEquals(old, me.getAccessToken());
        assertNotEquals(refresh, me.getRefreshToken());
        assertTrue(me.getSession().expiration > System.currentTimeMillis() + 60000);
        // the next call goes out with the stored new token
        assertTrue(app().getApiService().requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, (Object) null).userAgreement);
    }

    @Test
    public void aRefusedRefreshSendsTheUserBackToSignIn() {
        DataLocalUser me = signIn("rules-revoked");
        me.setExpiration(System.currentTimeMillis() - 1000);
        // a sign-out on another phone revoked the refresh token
        server.callAs("rules-revoked", "POST", "/users/me/logout", null);

        // The account screen's server call meets the refused refresh; the unauthorized dialog's OK
        // button must lead to SplashActivity.
        AccountActivity account = open(AccountActivity.class, new Intent(app(), AccountActivity.class));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(account.getString(R.string.error_unauthorized), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(account, SplashActivity.class);
    }

    @Test
    public void aFullUploadSpaceIsBroadcastOnceAndTheRestOfTheBatchIsDropped() throws Exception {
        GalleryUploadTest.signedIn("rules-full");
        // The album is created on the server directly, and its id is read from the JSON reply.
        long albumId = GalleryUploadTest.MAPPER.readTree(server.callAs("rules-full", "PUT", "/albums", "{\"title\":\"Full\",\"date\":\"20130510\"}")).path("id").asLong();
        // Two device photos on the album's day are synced into the local database, all selected
        // with the group's check button and added, giving two queued uploads.
        devicePhoto(at("20130510100000"), 0, 0);
        devicePhoto(at("20130510110000"), 0, 0);
        GalleryUploadTest.syncMedia(new Intent(app(), DataSynchronizerService.class), 2);
        GalleryFromAlbumActivity gallery = open(GalleryFromAlbumActivity.class, new Intent(app(), GalleryFromAlbumActivity.class)
                .putExtra("album", app().getApiService().getById(Album.class, albumId)));
        ExpandableListView photos = GalleryUploadTest.galleryList(gallery);
        waitUntil(() -> !GalleryUploadTest.shownWith(photos, R.id.group_base_gallery_btn_all_check).isEmpty());
        GalleryUploadTest.shownWith(photos, R.id.group_base_gallery_btn_all_check).get(0).findViewById(R.id.group_base_gallery_btn_all_check).performClick();
        gallery.findViewById(R.id.base_gallery_btn_add).performClick();
        waitUntil(() -> queuedUploads(albumId) == 2);

        // The receiver collects every full-space broadcast; exactly one is expected although the
        // batch held two photos.
        List<Intent> full = new ArrayList<Intent>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                full.add(intent);
            }
        }, new IntentFilter("com.kakao.album.action.fullUploadSpace"));
        // The limit is zero only while the service runs and is restored in finally, so a failure
        // here does not leave later tests with no space.
        server.setUserPhotoLimit(0);
        try {
            runService(new Intent(app(), ImageUploadService.class));
        } finally {
            server.setUserPhotoLimit(5000);
        }
        // Idling the main looper delivers the broadcasts before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, full.size());
        assertTrue(full.get(0).getStringExtra("error"), full.get(0).getStringExtra("error").contains("at most 0 photos"));
        // Neither photo reached the server and both queue rows are gone, so the second photo was
        // dropped rather than tried.
        assertEquals(0, GalleryUploadTest.albumPhotoCount("rules-full", albumId));
        assertEquals(0, queuedUploads(albumId));
    }

    @Test
    public void anAlbumWhoseOnlyUploadIsCancelledIsLeft() throws Exception {
        GalleryUploadTest.signedIn("rules-leave");
        // One synced device photo, sent from the manual screen, gives one queued upload into a new
        // album.
        devicePhoto(at("20130620100000"), 0, 0);
        GalleryUploadTest.syncMedia(new Intent(app(), DataSynchronizerService.class), 1);
        ManualFromPhotoActivity manual = open(ManualFromPhotoActivity.class, new Intent(app(), ManualFromPhotoActivity.class)
                .putExtra("date", "20130620").putExtra("metas", PhotoMetaList.of(app().getDataSource().getMetas().findByDay("20130620"))));
        manual.findViewById(R.id.manual_album_btn_ok).performClick();
        GalleryUploadTest.started(RootActivity.class);
        long albumId = GalleryUploadTest.albums("rules-leave").get(0).path("id").asLong();
        assertEquals(1, queuedUploads(albumId));
        assertTrue(albumIds("rules-leave").contains(albumId));

        // the upload status screen cancels it before the worker reaches it
        ServiceController<ImageUploadService> uploader = Robolectric.buildService(ImageUploadService.class,
                GalleryUploadTest.startedService(ImageUploadService.class)).create();
        GalleryUploadTest.bindTo(uploader);
        UploadStatusActivity status = open(UploadStatusActivity.class, GalleryUploadTest.notificationIntent(1));
        // Pausing the service's worker looper holds back the start command until the cancel button
        // has been pressed, so the cancel lands before the upload begins.
        Looper worker = ReflectionHelpers.getField(uploader.get(), "mServiceLooper");
        shadowOf(worker).pause();
        uploader.startCommand(0, 1);
        ListView rows = (ListView) status.findViewById(R.id.uploadstatus_list_status);
        waitUntil(() -> GalleryUploadTest.shownWith(rows, R.id.item_uploadstatus_btn_cancel).size() == 1);
        GalleryUploadTest.shownWith(rows, R.id.item_uploadstatus_btn_cancel).get(0).findViewById(R.id.item_uploadstatus_btn_cancel).performClick();
        shadowOf(worker).unPause();

        // With its only upload cancelled, the user leaves the album, so it drops out of the user's
        // album list.
        waitUntil(() -> albumIds("rules-leave").isEmpty());
        assertEquals(0, queuedUploads(albumId));
    }

    @Test
    public void aKakaoTokenWithUnderTenSecondsLeftIsRefreshedAndStored() throws Exception {
        server.callAs("rules-kakao", "GET", "/app/check", null);
        installKakaoTalk();
        SplashActivity splash = open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        // The splash screen starts a sign-in activity; returning an authorization code as its
        // result completes sign-in and must lead to RootActivity.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "rules-kakao"));
        Intent home = nextStarted(splash, RootActivity.class);
        DataLocalUser me = app().getLocalUser();
        String access = me.getKakaoAccessToken();
        String refresh = me.getKakaoRefreshToken();
        // Five seconds left is under the ten-second margin, so the next user fetch must refresh
        // first.
        me.setKakaoAccessTokenExpiration(System.currentTimeMillis() + 5000);

        // the home screen's account check fetches the Kakao user, refreshing the token first
        open(RootActivity.class, home);
        // SERIAL_EXECUTOR runs tasks one after another, so this empty task finishes only after the
        // account check queued before it, and get() blocks until then.
        FutureTask<Object> checked = new FutureTask<Object>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(checked); // runs once the account check is done
        checked.get();
        assertNotEquals(access, me.getKakaoAccessToken());
        assertNotEquals(refresh, me.getKakaoRefreshToken());
        assertTrue(me.getKakaoAccessTokenExpiration() > System.currentTimeMillis() + 60000);
        // with time left the token is kept
        String refreshed = me.getKakaoAccessToken();
        // With over a minute left, fetchUser must report status 0 and leave the access token
        // unchanged.
        assertEquals(0, KakaoManager.fetchUser().status);
        assertEquals(refreshed, me.getKakaoAccessToken());

        // a new start refreshes through the open session and keeps the rotated refresh token, so a later refresh works
        String rotated = me.getKakaoRefreshToken();
        me.setKakaoAccessTokenExpiration(System.currentTimeMillis() + 5000);
        open(SplashActivity.class, new Intent(app(), SplashActivity.class));
        assertNotEquals(refreshed, me.getKakaoAccessToken());
        assertNotEquals(rotated, me.getKakaoRefreshToken());
        // The final fetch refreshes again with the rotated refresh token, which must still be
        // accepted.
        me.setKakaoAccessTokenExpiration(System.currentTimeMillis() + 5000);
        assertEquals(0, KakaoManager.fetchUser().status);
    }

    /**
     * Wraps the checked IOException in an AssertionError so the helper can be used inside
     * waitUntil lambdas.
     */
    private static List<Long> albumIds(String code) {
        List<Long> ids = new ArrayList<Long>();
        try {
            GalleryUploadTest.albums(code).forEach(a -> ids.add(a.path("id").asLong()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return ids;
    }
}
