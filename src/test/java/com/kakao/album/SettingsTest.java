/*
 * Drives the settings screens end to end under Robolectric. Each test signs a user in, builds an
 * activity and clicks a view. It then takes the intent that click started, builds the next
 * activity from it, and checks the local user record, the test server's replies or the texts on
 * screen. The static helpers serve that chain: clickRow fills a list and clicks a row, started and
 * startedIfAny drain an activity's queue of started intents after running the main looper, and
 * settingsEntry uses both to get the intent the settings list sends for one entry. The lock tests
 * depend on process-wide static flags, which the @Before method resets so each test begins
 * unlocked whatever the previous test left.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kakao.album.api.AlbumApi;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.album.model2.AppCheckResult;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.receiver.ScreenReceiver;
import com.kakao.album.ui.activity.AccountActivity;
import com.kakao.album.ui.activity.AnnouncementActivity;
import com.kakao.album.ui.activity.PasswordActivity;
import com.kakao.album.ui.activity.PasswordInfoActivity;
import com.kakao.album.ui.activity.ProfileActivity;
import com.kakao.album.ui.activity.PushSettingActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SettingsActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.TermActivity;
import com.kakao.album.ui.activity.UploadingMetadataActivity;
import com.kakao.album.ui.activity.VersionInfoActivity;
import com.kakao.album.ui.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SettingsTest extends AppTest {

    /**
     * Runs before every test. These fields are static, so without it an earlier test in the same
     * process would leak its values into the next one, such as verbose=true from the cold-start
     * test or screenOn=false after its screen-off broadcast.
     */
    @Before
    public void unlocked() {
        // the lock's process-wide flags as a fresh start of the app has them, minus "left the app"
        GlobalApplication.debugMode = false;
        GlobalApplication.verbose = false;
        ScreenReceiver.screenOn = true;
        ScreenReceiver.unlockedBySystem = false;
    }

    @Test
    public void sideMenuSettingsOpenEachEntry() {
        signIn("setter");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        root.findViewById(R.id.header_side_menu_btn_setting).performClick();
        // The side-menu button only records the intent. started takes it from root's queue and the
        // test builds SettingsActivity from it, because Robolectric launches no activity by
        // itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(root, SettingsActivity.class)).setup().get();

        // Row order of the settings list, index by index. settingsEntry keeps the same table, so
        // the two must change together if the list is reordered.
        Class<?>[] opens = {AnnouncementActivity.class, WebViewActivity.class, PushSettingActivity.class,
                VersionInfoActivity.class, PasswordInfoActivity.class, AccountActivity.class};
        for (int row = 0; row < opens.length; row++) {
            clickRow(settings, R.id.settings_list, row);
            // Each row's intent is drained before the next click, since started discards any
            // non-matching intents it passes over.
            started(settings, opens[row]);
        }
        // The list also shows the turned_off string for some setting of this freshly signed-in
        // user.
        assertTrue(shownTexts(settings).contains(settings.getString(R.string.turned_off)));
    }

    @Test
    public void pushIsTurnedOnAndItsAlertTypeChosen() {
        // Push is switched off before the screen is built, so setup creates it in the off state:
        // the type cell is disabled and its title is drawn in text_gray.
        signIn("pusher").setPushAllowed(false);
        PushSettingActivity push = Robolectric.buildActivity(PushSettingActivity.class, settingsEntry(PushSettingActivity.class)).setup().get();
        View cell = push.findViewById(R.id.push_setting_cell_change);
        TextView title = (TextView) push.findViewById(R.id.push_setting_txt_noti_type_title);
        assertFalse(cell.isEnabled());
        assertEquals(push.getResources().getColor(R.color.text_gray), title.getCurrentTextColor());

        ((CheckBox) push.findViewById(R.id.push_setting_checkbox)).performClick();
        // One tap on the checkbox saves push as allowed at once and enables the type cell.
        assertTrue(app().getLocalUser().isPushAllowed());
        assertTrue(cell.isEnabled());
        cell.performClick();
        // Item 3 of the type dialog stores notiType 0 and shows the noti_type_mute label, as the
        // next two asserts check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(0, app().getLocalUser().getNotiType());
        assertTrue(shownTexts(push).contains(push.getString(R.string.noti_type_mute)));
    }

    @Test
    public void lockIsSetChangedAndTurnedOff() {
        DataLocalUser user = signIn("locker");
        ActivityController<PasswordInfoActivity> info = Robolectric.buildActivity(PasswordInfoActivity.class,
                settingsEntry(PasswordInfoActivity.class)).setup();
        clickRow(info.get(), R.id.password_info_list, 0);
        PasswordActivity setting = Robolectric.buildActivity(PasswordActivity.class, started(info.get(), PasswordActivity.class)).setup().get();
        // one digit typed straight into the last box, on both steps, is not a code
        EditText last = (EditText) setting.findViewById(R.id.password_edittext_word_4);
        // The last box is focused and set once per step. After both steps no lock is saved and the
        // screen stays open.
        last.requestFocus();
        last.setText("7");
        last.requestFocus();
        last.setText("7");
        assertFalse(user.hasLock());
        assertFalse(setting.isFinishing());
        // The first four-digit entry sets the code and the second, matching it, confirms it. Only
        // then is the screen finishing and 1234 stored.
        enterPin(setting, "1234");
        enterPin(setting, "1234");
        assertTrue(setting.isFinishing());
        assertEquals("1234", user.getLock());

        // from the settings list, with the lock on, the code is asked before the lock's screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 4 is PasswordInfoActivity in the row table. With a lock on, the list starts
        // PasswordActivity first, and only the right code leads on to PasswordInfoActivity.
        clickRow(settings, R.id.settings_list, 4);
        PasswordActivity check = Robolectric.buildActivity(PasswordActivity.class, started(settings, PasswordActivity.class)).setup().get();
        enterPin(check, "1234");
        // info is reassigned to the screen reached through the code check, so the later row clicks
        // act on it.
        info = Robolectric.buildActivity(PasswordInfoActivity.class, started(check, PasswordInfoActivity.class)).setup();
        assertTrue(((CheckBox) info.get().findViewById(R.id.item_password_info_checkbox_lock)).isChecked());

        // Row 1 changes the code: two matching entries replace 1234 with 5678.
        clickRow(info.get(), R.id.password_info_list, 1);
        PasswordActivity change = Robolectric.buildActivity(PasswordActivity.class, started(info.get(), PasswordActivity.class)).setup().get();
        enterPin(change, "5678");
        enterPin(change, "5678");
        assertEquals("5678", user.getLock());

        // Row 0 toggles the lock. With the lock on, one tap clears it without the code being
        // entered here.
        clickRow(info.get(), R.id.password_info_list, 0);
        assertFalse(user.hasLock());
    }

    @Test
    public void lockAsksForTheCodeAtLaunchAndAfterTheScreenWasOff() {
        signIn("guarded").setLock("2468");
        GlobalApplication.verbose = true; // as at a cold start
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the splash screen does not ask; the album list does
        Intent home = nextStarted(splash);
        assertEquals(RootActivity.class.getName(), home.getComponent().getClassName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, home).setup();
        // The album list asks with is_launch true. The false default makes the assert fail if the
        // extra is missing.
        Intent ask = started(root.get(), PasswordActivity.class);
        assertTrue(ask.getBooleanExtra("is_launch", false));
        PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, ask).setup().get();
        assertTrue(shownTexts(lock).contains(lock.getString(R.string.input_password)));
        // A wrong code leaves the lock screen open; the right one closes it.
        enterPin(lock, "1357");
        assertFalse(lock.isFinishing());
        enterPin(lock, "2468");
        assertTrue(lock.isFinishing());

        // unlocked: turning the phone does not ask again
        root.recreate();
        // startedIfAny does not wait, so null here means the recreated list started no lock screen
        // even after the looper ran.
        assertNull(startedIfAny(root.get(), PasswordActivity.class));

        // The broadcast goes through the app so ScreenReceiver clears screenOn. Waiting on that
        // flag makes sure the pause and resume come after it.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitUntil(() -> !ScreenReceiver.screenOn);
        root.pause().resume();
        // After the screen was off, resuming asks again but not as a launch. The true default
        // makes a missing extra fail.
        assertFalse(started(root.get(), PasswordActivity.class).getBooleanExtra("is_launch", true));
    }

    @Test
    public void accountShowsItsEmailAndSignsOut() {
        DataLocalUser user = signIn("quitter");
        // The client is taken before sign-out so its old token can be tried against the server
        // afterwards.
        AlbumApi session = app().getApiService();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, settingsEntry(AccountActivity.class)).setup().get();
        // Waits for the account's email address to load into one of the shown texts.
        waitUntil(() -> shownTexts(account).stream().anyMatch(t -> t.endsWith("@example.com")));

        // Row 0 signs out, and the dialog's positive button confirms it.
        clickRow(account, R.id.account_list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent splash = started(account, SplashActivity.class);
        assertTrue(splash.getBooleanExtra("accountReset", false));
        assertFalse(user.hasTokens());
        // Once the tokens are gone, asking the app for a client throws AuthorizationException
        // instead of returning one.
        try {
            app().getApiService();
            fail("a client for the signed-out session");
        } catch (AuthorizationException expected) {
        }
        try {
            // (Object) null passes a varargs array holding one null instead of a null array. The
            // call must throw because the server refuses the dropped token.
            session.requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, (Object) null);
            fail("the server still takes the signed-out token");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void leavingTheServiceDeletesTheAccountAndTheLocalData() {
        signIn("leaver");
        // One photo taken 3600000 ms, one hour, before now. The metadata screen therefore stores
        // exactly one record, which the wait checks.
        devicePhoto(System.currentTimeMillis() - 3600000, 37.5, 127.0);
        Robolectric.buildActivity(UploadingMetadataActivity.class).setup();
        waitUntil(() -> app().getDataSource().getMetas().getAllSorted().size() == 1);

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, settingsEntry(AccountActivity.class)).setup().get();
        // Row 1 leaves the service. After confirming, the server no longer knows the user, and the
        // local metadata and tokens are cleared.
        clickRow(account, R.id.account_list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started(account, SplashActivity.class).getBooleanExtra("accountReset", false));
        assertFalse(app().getAlbumOAuthService().isRegistered("leaver"));
        assertTrue(app().getDataSource().getMetas().getAllSorted().isEmpty());
        assertFalse(app().getLocalUser().hasTokens());
    }

    @Test
    public void profileNicknameAndPictureReachTheServerAndTheSideMenu() {
        signIn("painter");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // The side-menu profile block opens ProfileActivity. root stays built so its side-menu
        // name can be checked later.
        root.findViewById(R.id.header_side_menu_layout_profile).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started(root, ProfileActivity.class)).setup().get();
        assertEquals(profile.getString(R.string.my_profile), profile.getTitle());

        ((EditText) profile.findViewById(R.id.profile_edittext_name)).setText("Painter Park");
        profile.findViewById(R.id.profile_btn_edit).performClick();
        TextView sideMenuName = (TextView) root.findViewById(R.id.header_side_menu_txt_username);
        // The side-menu name follows the saved nickname without root being rebuilt.
        waitUntil(() -> "Painter Park".equals(sideMenuName.getText().toString()));
        // POST /users/me with an empty object reads back the stored profile, which is searched for
        // the new nickname.
        assertTrue(server.callAs("painter", "POST", "/users/me", "{}").contains("\"nickname\":\"Painter Park\""));

        profile.findViewById(R.id.profile_layout_profile_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The next started intent gets back a 160 by 160 bitmap in its data extra. The upload then
        // sets a profile image URL under AppConfig.mediaHost, which the server's profile must also
        // carry.
        Intent crop = nextStarted(profile);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
        waitUntil(() -> app().getLocalUser().getProfileImageUrl().startsWith(AppConfig.mediaHost));
        assertTrue(server.callAs("painter", "POST", "/users/me", "{}").contains(app().getLocalUser().getProfileImageUrl()));
    }

    @Test
    public void versionScreenShowsTheCurrentAndTheLatestVersion() {
        signIn("versioned");
        VersionInfoActivity version = Robolectric.buildActivity(VersionInfoActivity.class, settingsEntry(VersionInfoActivity.class)).setup().get();
        // Waits for the latest version to be fetched. The first four texts must then read, in
        // order, a label, 1.0, a label, 1.0, and with equal versions the update block is not
        // shown.
        waitUntil(() -> shownTexts(version).contains(version.getString(R.string.last_version)));
        assertEquals(java.util.Arrays.asList(version.getString(R.string.current_version), "1.0",
                version.getString(R.string.last_version), "1.0"), shownTexts(version).subList(0, 4));
        assertFalse(version.findViewById(R.id.version_info_layout_update).isShown());
    }

    @Test
    public void noticesHelpTermsAndPrivacyOpenInAWebView() {
        signIn("reader");
        // A notice added on the test server must appear in the fetched announcement page.
        server.addNotice("Summer update", null);
        assertTrue(page(Robolectric.buildActivity(AnnouncementActivity.class, settingsEntry(AnnouncementActivity.class)).setup().get(),
                R.id.webview_webview).contains("Summer update"));
        assertTrue(page(Robolectric.buildActivity(WebViewActivity.class, settingsEntry(WebViewActivity.class)).setup().get(),
                R.id.webview_webview).contains("<h1>Help</h1>"));

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, settingsEntry(AccountActivity.class)).setup().get();
        // The terms and privacy links in the account footer each start TermActivity. Their intents
        // are drained in turn, and each screen is built from its own intent.
        account.findViewById(R.id.footer_account_txt_terms).performClick();
        TermActivity terms = Robolectric.buildActivity(TermActivity.class, started(account, TermActivity.class)).setup().get();
        assertTrue(page(terms, R.id.term_web_term_info).contains("<h1>Terms of service</h1>"));
        account.findViewById(R.id.footer_account_txt_privacy).performClick();
        TermActivity privacy = Robolectric.buildActivity(TermActivity.class, started(account, TermActivity.class)).setup().get();
        assertTrue(page(privacy, R.id.term_web_term_info).contains("<h1>Privacy policy</h1>"));
    }

    @Test
    public void apiClientFollowsTheSessionAcrossA401AndANewSignIn() {
        signIn("expired");
        AlbumApi before = app().getApiService();
        // Logging out on the server revokes the token the app still holds.
        server.callAs("expired", "POST", "/users/me/logout", null);
        try {
            // The old client's call fails, and the app then wipes its session, so getApiService
            // throws until the next sign-in.
            before.requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, (Object) null);
            fail("a revoked token was taken");
        } catch (RuntimeException expected) {
        }
        try {
            app().getApiService();
            fail("a client for the wiped session");
        } catch (AuthorizationException expected) {
        }
        signIn("expired");
        // A fresh sign-in gives a working client again.
        assertTrue(app().getApiService().requestWithArgs(AppConfig.appCheckUrl, AppCheckResult.class, (Object) null).userAgreement);
    }

    // ---- helpers

    /** The intent the settings list sends for that entry. */
    private static Intent settingsEntry(Class<? extends Activity> entry) {
        // Builds a new settings screen on each call and clicks the entry's index in the table; for
        // example, AccountActivity gives row 5. The entry must be one of the six classes.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Class<?>[] rows = {AnnouncementActivity.class, WebViewActivity.class, PushSettingActivity.class,
                VersionInfoActivity.class, PasswordInfoActivity.class, AccountActivity.class};
        clickRow(settings, R.id.settings_list, java.util.Arrays.asList(rows).indexOf(entry));
        return started(settings, entry);
    }

    /**
     * populateItems makes the shadow ListView lay out its rows so getChildAt(row) returns a view.
     * The click passes that view, its position and the adapter's item id, as a real tap would.
     */
    private static void clickRow(Activity activity, int listId, int row) {
        ListView list = (ListView) activity.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** Waits for the activity to start one of that type; other starts are passed over. */
    private static Intent started(Activity activity, Class<?> type) {
        // The one-element array lets the lambda store the match, because locals it captures must
        // be effectively final. waitUntil repeats the search until the match is non-null.
        final Intent[] found = new Intent[1];
        waitUntil(() -> (found[0] = startedIfAny(activity, type)) != null);
        return found[0];
    }

    private static Intent startedIfAny(Activity activity, Class<?> type) {
        // Running the main looper first lets queued work make its startActivity calls. Every
        // intent drained before a match, or every intent when nothing matches, is lost to later
        // calls.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component never match.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void enterPin(PasswordActivity lock, String pin) {
        int[] fields = {R.id.password_edittext_word_1, R.id.password_edittext_word_2,
                R.id.password_edittext_word_3, R.id.password_edittext_word_4};
        // Each of the four boxes gets one character; for example, 2468 gives 2, 4, 6 and 8. A pin
        // shorter than four characters throws.
        for (int i = 0; i < 4; i++) {
            ((EditText) lock.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
    }

    /** The page the screen's WebView loads, as the server serves it. */
    private static String page(Activity activity, int webViewId) {
        // The URL the WebView last loaded is fetched again and decoded as UTF-8. A read failure
        // fails the test with that URL as its message.
        String url = shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(url, e);
        }
    }
}
