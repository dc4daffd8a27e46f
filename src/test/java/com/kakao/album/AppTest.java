package com.kakao.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.database.Upload;
import com.kakao.album.model2.Album;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.MetaUploadService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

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

    /** Screens the test opened through open/controller. */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * Closes the screens the test opened, so that none stays on the event bus, then makes a new
     * default bus for the next test, so screens a test left behind don't receive its events.
     */
    @After
    public void closeScreensAndDropEventBus() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Starts the screen as the system does for the intent; it is closed after the test. */
    protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return controller(type, intent).get();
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
    protected static Uri devicePhoto(long taken, double latitude, double longitude) {
        return devicePhoto(Environment.DIRECTORY_PICTURES, taken, latitude, longitude);
    }

    /** The same in that folder of the storage (such as "DCIM/Camera"); returns its media store row. */
    protected static Uri devicePhoto(String folder, long taken, double latitude, double longitude) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, taken + ".jpg");
        row.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder);
        row.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        row.put(MediaStore.Images.ImageColumns.LATITUDE, latitude);
        row.put(MediaStore.Images.ImageColumns.LONGITUDE, longitude);
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File file = new File(devicePath(uri));
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // the size the media scanner reads from the file
        ContentValues size = new ContentValues();
        size.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        app().getContentResolver().update(uri, size, null, null);
        return uri;
    }

    /** The file of a photo in the device's media store. */
    protected static String devicePath(Uri photo) {
        Cursor cursor = app().getContentResolver().query(photo, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /** The app's media sync and metadata upload, as the system runs these services. */
    protected static void syncDevicePhotos() {
        runService(new Intent(app(), DataSynchronizerService.class));
        runService(new Intent(app(), MetaUploadService.class));
    }

    /** The local time written as yyyyMMddHHmmss. */
    protected static long at(String yyyyMMddHHmmss) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss").parse(yyyyMMddHHmmss).getTime();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The uploads of the album waiting in the device's queue. */
    protected static int queuedUploads(long albumId) {
        int queued = 0;
        for (Upload upload : app().getDataSource().getUploads().findPendingUploads()) {
            queued += upload.albumId == albumId ? 1 : 0;
        }
        return queued;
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

    /** The service of that class the app started (after others, such as the metadata upload). */
    protected static Intent nextStartedService(Class<?> type) {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The activity of that class the screen started (the screen may start others after it). */
    protected static Intent nextStarted(Activity screen, Class<?> type) {
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent;
        while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /** The keyboard's Enter key on the field: a new line in a multi-line field, else the field's action. */
    protected static void pressEnter(EditText field) {
        EditorInfo editor = new EditorInfo();
        InputConnection keyboard = field.onCreateInputConnection(editor);
        if ((editor.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            keyboard.commitText("\n", 1);
        } else {
            keyboard.performEditorAction(editor.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The first view on screen, this one or one inside it, that passes the test; null if none does. */
    protected static View find(View view, Predicate<View> test) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The cell of the home screen's album list that shows the album with this title; null if none does. */
    protected static View albumCell(Activity home, String title) {
        return find(home.findViewById(R.id.fragment_albums_list_albums),
                v -> v.getId() == R.id.item_albums_layout_root && v.getTag() instanceof Album && title.equals(((Album) v.getTag()).title));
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
