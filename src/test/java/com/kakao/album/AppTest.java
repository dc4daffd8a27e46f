package com.kakao.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.prefs.DataLocalUser;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: one server per test class
 * loader, started before the application so that AppConfig reads its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("album.server", server.baseUrl());
        }
    }

    protected static GlobalApplication app() {
        return (GlobalApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        final ShadowActivity shadow = shadowOf(activity);
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** The KakaoTalk app on the device, answering the Kakao account sign-in intent. */
    protected static void installKakaoTalk() {
        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        talk.versionCode = 100;
        shadowOf(app().getPackageManager()).installPackage(talk);
        ComponentName auth = new ComponentName("com.kakao.talk", "com.kakao.talk.AuthActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(auth);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("kakaoauth");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(auth, filter);
    }

    /** Registers the Kakao account named by the code and stores its album and Kakao tokens. */
    protected static DataLocalUser signIn(String code) {
        DataLocalUser localUser = app().getLocalUser();
        OAuthClient oauth = app().getAlbumOAuthService();
        localUser.setKakaoAccessToken(code);
        localUser.saveProfile(oauth.registerUser(code));
        oauth.requestAccessToken(code);
        return localUser;
    }
}
