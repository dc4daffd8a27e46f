/*
 * Prints a walk-through of the app's first and second start. start silences System.out and
 * System.err during the walk and restores them in finally, while the static out field keeps the
 * original stream so walk and show can still print. walk puts three device photos in place and
 * drives splash, terms, profile, guide, the uploading screen and the album list, building each
 * screen from the intent the one before it started. It then starts the splash again, which goes
 * straight to the album list. show advances the main looper and draws frames before printing the
 * title and the visible texts.
 */
package com.kakao.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.kakao.album.ui.activity.GuideActivity;
import com.kakao.album.ui.activity.ProfileActivity;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.album.ui.activity.SplashActivity;
import com.kakao.album.ui.activity.TermsActivity;
import com.kakao.album.ui.activity.UploadingMetadataActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.GregorianCalendar;

/**
 * The start example (not part of the test suite): starts the stand-in server and the app from its
 * launcher, does the KakaoTalk app's part of the sign-in, walks a new user through terms, profile
 * and guide to the album list, then starts the app a second time. Prints what each screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTest {

    /**
     * Captured when the class loads, before start swaps System.out, so this stream still reaches
     * the console.
     */
    private static final PrintStream out = System.out;

    @Test
    public void start() {
        // the app's and Robolectric's own console lines are kept out of the walk-through
        PrintStream err = System.err;
        // Both replacement streams discard everything written to them.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        try {
            walk();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private static void walk() {
        out.println("stand-in server: " + server.baseUrl());
        installKakaoTalk();
        // Hours 10 to 12 give three photos an hour apart on the same day, all at the same
        // coordinates.
        for (int hour = 10; hour <= 12; hour++) {
            devicePhoto(new GregorianCalendar(2024, 4, 4, hour, 0).getTimeInMillis(), 37.5665, 126.978);
        }
        out.println("the device holds 3 photos taken on 2024-05-04 in Seoul");

        out.println();
        out.println("# first start: a new user");
        // setup runs the splash through its lifecycle; its first started activity is the sign-in
        // request, whose data URI is printed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        Intent signIn = shadowOf(splash).getNextStartedActivity();
        out.println("  -> asks KakaoTalk to sign in: " + signIn.getData());
        out.println("  <- KakaoTalk answers with the authorization code \"newcomer\"");
        shadowOf(splash).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "newcomer"));

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, nextStarted(splash)).setup().get();
        show(terms);
        ListView list = (ListView) terms.findViewById(R.id.terms_list_terms);
        shadowOf(list).populateItems();
        // Only the rows the shadow list has populated get their accept button tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.item_terms_btn_accept).performClick();
        }
        out.println("  -> the user accepts every term");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted(terms)).setup().get();
        show(profile);
        ((EditText) profile.findViewById(R.id.profile_edittext_name)).setText("New Comer");
        out.println("  -> the user types the nickname \"New Comer\" and finishes");
        profile.findViewById(R.id.profile_btn_edit).performClick();

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, nextStarted(profile)).setup().get();
        show(guide);
        // Two taps on next move the guide from page 1 to page 3, and each page is printed.
        for (int page = 2; page <= 3; page++) {
            guide.findViewById(R.id.guide_layout_btn_next).performClick();
            out.println("  -> next: page " + page);
            show(guide);
        }
        out.println("  -> the user starts the album");
        guide.findViewById(R.id.guide_layout_btn_create).performClick();

        UploadingMetadataActivity uploading = Robolectric.buildActivity(UploadingMetadataActivity.class,
                nextStarted(guide)).setup().get();
        // The next started intent is read before show; it is the intent the album list is built
        // from.
        Intent home = nextStarted(uploading);
        show(uploading);

        RootActivity root = Robolectric.buildActivity(RootActivity.class, home).setup().get();
        waitUntil(() -> true);
        show(root);

        out.println();
        out.println("# second start: the registered user");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // No sign-in result is fed here: a user already registered goes from the splash straight
        // to the album list.
        root = Robolectric.buildActivity(RootActivity.class, nextStarted(splash)).setup().get();
        waitUntil(() -> true);
        show(root);
    }

    private static void show(Activity activity) {
        waitUntil(() -> true);
        // lets page turns and other scrolls end: they advance as the screen is drawn
        android.view.View screen = activity.getWindow().getDecorView();
        // The bitmap is at least 1x1 because createBitmap rejects a zero width or height, which an
        // unlaid-out screen can report.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // Twenty 50 ms steps advance one second of main-looper time, with a draw after each.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
        out.println("[" + activity.getClass().getSimpleName() + "] title: " + activity.getTitle());
        for (String text : shownTexts(activity)) {
            // The title is skipped because the header line already printed it, and line breaks are
            // turned into spaces so each text stays on one output line.
            if (!text.contentEquals(activity.getTitle())) {
                out.println("    " + text.replace('\n', ' '));
            }
        }
    }
}
