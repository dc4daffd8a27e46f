/*
 * Covers the first start of the app in three cases. A new user signs in through an external app,
 * accepts the terms, edits the profile, passes the guide, uploads photo metadata and reaches the
 * album list. A cancelled sign-in shows a message and then starts the splash screen again, and a
 * user the server already knows goes straight to the album list. Each step builds the next
 * activity from the intent the previous one started, and the server's replies confirm what was
 * saved.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.kakao.album.model2.AgreementSet;
import com.kakao.album.ui.activity.GuideActivity;
import com.kakao.album.ui.activity.ProfileActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.TermsActivity;
import com.kakao.album.ui.activity.UploadingMetadataActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.GregorianCalendar;

public class StartTest extends AppTest {

    @Test
    public void newUserGoesThroughTermsProfileAndGuideToTheAlbumList() {
        // GregorianCalendar months count from zero, so month 4 is May. This gives three photos on
        // 4 May 2024 at 10, 11 and 12 o'clock, which is why the suggestion later names 20240504.
        for (int hour = 10; hour <= 12; hour++) {
            devicePhoto(new GregorianCalendar(2024, 4, 4, hour, 0).getTimeInMillis(), 37.5665, 126.978);
        }
        installKakaoTalk();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's first start is the sign-in request. Its result carries the code
        // walker, which then appears as the prefilled nickname and as the user for the server
        // calls.
        Intent signIn = shadowOf(splash).getNextStartedActivity();
        assertEquals("kakaoauth", signIn.getData().getScheme());
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "walker"));

        Intent next = nextStarted(splash);
        AgreementSet agreements = next.getParcelableExtra("agreement_set");
        // The intent carries two agreements, and each row's accept button is clicked to move on to
        // the profile.
        assertEquals(2, agreements.agreements.items.size());
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        assertTrue(shownTexts(terms).contains("I agree to the privacy policy."));
        ListView list = (ListView) terms.findViewById(R.id.terms_list_terms);
        shadowOf(list).populateItems();
        // populateItems lays out the rows so getChildCount covers every agreement.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.item_terms_btn_accept).performClick();
        }

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(terms)).setup().get();
        EditText name = (EditText) profile.findViewById(R.id.profile_edittext_name);
        assertEquals("walker", name.getText().toString());
        name.setText("Walker Kim");
        profile.findViewById(R.id.profile_btn_edit).performClick();

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, nextStarted(profile)).setup().get();
        // Two taps on next, then create, leave the guide for the metadata upload screen.
        guide.findViewById(R.id.guide_layout_btn_next).performClick();
        guide.findViewById(R.id.guide_layout_btn_next).performClick();
        guide.findViewById(R.id.guide_layout_btn_create).performClick();

        next = nextStarted(guide);
        assertEquals(UploadingMetadataActivity.class.getName(), next.getComponent().getClassName());
        UploadingMetadataActivity uploading = Robolectric.buildActivity(UploadingMetadataActivity.class, next).setup().get();
        next = nextStarted(uploading);
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        // With no album yet, the list shows the empty-album guide label.
        waitUntil(() -> shownTexts(root).contains(root.getString(R.string.label_guide_empty_album)));

        // The server holds the edited nickname and a suggestion for the photos' day, and all three
        // photos' metadata are stored locally.
        assertTrue(server.callAs("walker", "POST", "/users/me", "{}").contains("\"Walker Kim\""));
        assertTrue(server.callAs("walker", "GET", "/suggestions/me", null).contains("\"20240504\""));
        assertEquals(3, app().getDataSource().getMetas().getAllSorted().size());
    }

    @Test
    public void aCancelledSignInStartsOverAfterTheMessage() {
        installKakaoTalk();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The sign-in returns RESULT_CANCELED with no data, and the splash screen then shows the
        // error_unauthorized message.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.error_unauthorized), shadowOf(message).getMessage().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper runs after the click so any work queued by it is done before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void registeredUserStartsStraightAtTheAlbumList() {
        // registered on another phone, with the nickname chosen there
        server.callAs("regular", "POST", "/users/me", "{\"nickname\":\"Hyejin M\"}");
        // An album made on the server before this phone signs in must show up in the list.
        server.callAs("regular", "PUT", "/albums", "{\"title\":\"Picnic\",\"date\":\"20240504\"}");
        installKakaoTalk();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "regular"));
        Intent next = nextStarted(splash);
        // A known user skips the terms, profile and guide. The splash screen starts RootActivity
        // directly and stores the server's nickname locally.
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app().getLocalUser().isLoggedIn());
        assertEquals("Hyejin M", app().getLocalUser().getNickname());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        waitUntil(() -> shownTexts(root).contains("Picnic"));
        assertTrue(server.callAs("regular", "POST", "/users/me", "{}").contains("\"Hyejin M\""));
    }
}
