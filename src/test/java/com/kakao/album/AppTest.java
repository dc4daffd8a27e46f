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

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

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

    /** A new default bus for the next test, so screens a test left behind don't receive its events. */
    @After
    public void dropEventBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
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

    /** A small JPEG taken then and there, in the device's media store and on its storage. */
    protected static void devicePhoto(long taken, double latitude, double longitude) {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME, taken + ".jpg");
        row.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        row.put(android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        row.put(android.provider.MediaStore.Images.ImageColumns.LATITUDE, latitude);
        row.put(android.provider.MediaStore.Images.ImageColumns.LONGITUDE, longitude);
        android.net.Uri uri = app().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        android.database.Cursor c = app().getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        java.io.File file = new java.io.File(c.getString(c.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA)));
        c.close();
        file.getParentFile().mkdirs();
        try {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the user sees on the activity's window (text views on screen, in view order). */
    protected static java.util.List<String> shownTexts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<String> texts = new java.util.ArrayList<String>();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>();
        views.push(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.pop();
            if (!view.isShown()) {
                continue;
            }
            if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0
                    && view.getGlobalVisibleRect(new android.graphics.Rect())) {
                texts.add(((android.widget.TextView) view).getText().toString());
            }
            if (view instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    views.push(group.getChildAt(i));
                }
            }
        }
        return texts;
    }

    /** The next service the app started (startService or an alarm's pending intent), or null. */
    protected static Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs the service the intent names as the system starts it, until it stops itself. */
    protected static android.app.Service runService(Intent intent) {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller;
        try {
            controller = org.robolectric.Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        final android.app.Service service = controller.create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        return service;
    }
}
