/*
 * Tests the app's background services by firing the repeating alarms the app schedules, running
 * the started services and then checking the local meta table and the test server. The alarm
 * helper finds a scheduled alarm by the service class its pending intent names, fires it, and
 * takes the resulting start off the app's started-service queue. startedService idles the main
 * looper first, so starts posted there are already queued. Meta rows are compared by file path
 * through metasByPath. The upgrade test writes an old-schema database file directly, lets
 * AlbumDatabaseService migrate it when constructed, and reads the result back through its own
 * read-only connection.
 */
package com.kakao.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.kakao.album.api.request.PhotoRequest;
import com.kakao.album.api.request.PhotosUploadRequest;
import com.kakao.album.database.AlbumDatabaseService;
import com.kakao.album.database.Meta;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.GPSInjectorToMetaService;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.service.MetaUploadService;
import com.kakao.album.util.MediaMetaUtils;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/** The background services: media sync, metadata upload, location of new pictures, the alarms, the database upgrade. */
public class BackgroundTest extends AppTest {

    /**
     * Checks that the app has scheduled one repeating alarm per background service, each with its
     * own interval.
     */
    @Test
    public void alarmsStartTheBackgroundServices() {
        // Keyed by repeat interval in a sorted map, so the comparison does not depend on the order
        // the alarms were scheduled in.
        Map<Long, String> services = new TreeMap<Long, String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            services.put(alarm.interval, shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        Map<Long, String> expected = new TreeMap<Long, String>();
        // Intervals in milliseconds: 17 minutes is 1,020,000 and 53 minutes is 3,180,000, with a
        // day for the media sync.
        expected.put(17 * 60 * 1000L, ImageUploadService.class.getName());
        expected.put(53 * 60 * 1000L, MetaUploadService.class.getName());
        expected.put(24 * 60 * 60 * 1000L, DataSynchronizerService.class.getName());
        assertEquals(expected, services);
    }

    @Test
    public void dailySyncTakesTheDevicePhotosIntoTheMetaTable() throws Exception {
        // Checks that the sync copies the device photos into the meta table and notes which ones
        // are already on the server.
        signIn("sync-ann");
        long taken = at("20240310120000");
        // Three photos one minute apart (60000 ms); only the third has no location, and it is the
        // one uploaded beforehand.
        Uri kept = devicePhoto(taken, 37.5, 127.0);
        Uri gone = devicePhoto(taken + 60000, 37.5, 127.0);
        Uri known = devicePhoto(taken + 120000, 0, 0);
        // Creates an album on the server as this user and reads the new id from the JSON reply; a
        // missing id reads as 0.
        long albumId = new ObjectMapper().readTree(server.callAs("sync-ann", "POST", "/albums", "{\"title\":\"Earlier\"}"))
                .path("id").asLong();
        // The checksum comes from the same MediaMetaUtils the sync reads, so the server holds
        // exactly this picture before the sync runs.
        uploadPhoto(albumId, MediaMetaUtils.getImageMeta(app(), ContentUris.parseId(known)).md5);

        runService(alarm(DataSynchronizerService.class));
        // The sync ends by starting the metadata upload; taking that start off the queue keeps it
        // from being mistaken for a later start.
        startedService(MetaUploadService.class);
        Map<String, Meta> metas = metasByPath();
        // One row per device photo; imageUploadCount is 1 only for the photo whose checksum the
        // server already has in an album.
        assertEquals(3, metas.size());
        assertEquals(0, metas.get(devicePath(kept)).imageUploadCount);
        assertEquals(1, metas.get(devicePath(known)).imageUploadCount);

        // Removing both the file and its media row matches deleting the photo on the device; the
        // next sync must drop its row and add the new photo.
        new File(devicePath(gone)).delete();
        app().getContentResolver().delete(gone, null, null);
        Uri added = devicePhoto(taken + 180000, 37.5, 127.0);
        runService(alarm(DataSynchronizerService.class));
        // The second sync leaves exactly the surviving two photos plus the added one, matched by
        // path.
        assertEquals(new HashSet<String>(Arrays.asList(devicePath(kept), devicePath(known), devicePath(added))), metasByPath().keySet());
    }

    @Test
    public void dailySyncRenewsThePushTokenOnceAWeek() {
        // Checks that the daily sync sends the stored push token again once its expiry has passed.
        DataLocalUser me = signIn("week-ann");
        GcmRegistrar.setRegisteredOnServer(app(), true);
        me.setGcmToken("token-of-this-week");
        // An expiry one second in the past makes the token stale when the sync runs.
        me.setGcmExpirationDate(new Date(System.currentTimeMillis() - 1000));

        runService(alarm(DataSynchronizerService.class));
        // The server now holds the token, and the new expiry is more than six days ahead, so the
        // renewal covers about a week.
        assertEquals("token-of-this-week", server.pushToken("week-ann"));
        assertTrue(me.getGcmExpirationDate().getTime() > System.currentTimeMillis() + 6 * 24 * 60 * 60 * 1000L);
    }

    /**
     * Checks that the metadata upload sends the photos' times and places and then empties the
     * waiting rows.
     */
    @Test
    public void metadataUploadSendsTimesAndPlacesAndMarksRowsUploaded() throws Exception {
        signIn("meta-ann");
        long taken = at("20240312090000");
        for (int i = 0; i < 3; i++) {
            // Three photos ten minutes apart (600000 ms) and 0.001 degrees of latitude apart.
            devicePhoto(taken + i * 600000, 37.55 + i * 0.001, 126.97);
        }
        // Fills the meta table straight from the media store instead of running the sync.
        app().getDataSource().getMetas().insertAll(MediaMetaUtils.getImageMetas(app()));

        runService(alarm(MetaUploadService.class));
        // After the upload, getAll is empty, and the server's first suggestion carries the photos'
        // day in yyyyMMdd form.
        assertTrue(app().getDataSource().getMetas().getAll().isEmpty());
        assertEquals("20240312", new ObjectMapper().readTree(server.callAs("meta-ann", "GET", "/suggestions/me", null))
                .get(0).path("date").asText());
    }

    @Test
    public void newPictureGetsTheCurrentLocation() {
        // Checks that a new camera picture gets a place from the location providers and is then
        // uploaded.
        signIn("gps-ann");
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // with every location provider off, the picture's meta is sent without a place
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        // A new picture with no place, announced by the camera broadcast, which the app answers by
        // starting the location service.
        Uri unplaced = devicePhoto(System.currentTimeMillis(), 0, 0);
        app().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(unplaced, "image/jpeg"));
        // With no provider on, the location service stops without a fix; the metadata upload it
        // starts is only taken off the queue here, not run.
        runService(startedService(GPSInjectorToMetaService.class));
        startedService(MetaUploadService.class);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, true);
        }

        // This broadcast is handled with the providers back on.
        Uri picture = devicePhoto(System.currentTimeMillis(), 0, 0);
        app().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(picture, "image/jpeg"));
        Intent injector = startedService(GPSInjectorToMetaService.class);
        // The location service's intent names the picture by its media row id under "image_id", or
        // -1 if that extra is missing.
        assertEquals(ContentUris.parseId(picture), injector.getLongExtra("image_id", -1));

        // Built by hand rather than through runService, so the test can deliver a location while
        // the service is still running.
        ServiceController<GPSInjectorToMetaService> service =
                Robolectric.buildService(GPSInjectorToMetaService.class, injector).create().startCommand(0, 1);
        // Waits for the service to ask either provider for updates, then answers on GPS if it
        // asked GPS, otherwise on the network provider.
        waitUntil(() -> !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty()
                || !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        String provider = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        Location here = new Location(provider);
        here.setLatitude(37.566);
        here.setLongitude(126.978);
        here.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to the listeners registered for that provider.
        shadowOf(locations).simulateLocation(here);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // The fix's coordinates, checked to within 1e-6, were written into the picture's meta row.
        Meta meta = metasByPath().get(devicePath(picture));
        assertEquals(37.566, meta.getLatitude(), 1e-6);
        assertEquals(126.978, meta.getLongitude(), 1e-6);
        runService(startedService(MetaUploadService.class));
        // The upload marks both rows uploaded, including the one sent without a place.
        assertEquals(1, metasByPath().get(devicePath(picture)).uploaded);
        assertEquals(1, metasByPath().get(devicePath(unplaced)).uploaded);

        // the next picture, within the minute, reuses that fix but keeps its own place
        Uri placed = devicePhoto(System.currentTimeMillis(), 35.1, 129.0);
        app().sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE).setDataAndType(placed, "image/jpeg"));
        runService(startedService(GPSInjectorToMetaService.class));
        runService(startedService(MetaUploadService.class));
        // The media row's own latitude, 35.1, is kept rather than the fix's.
        assertEquals(35.1, metasByPath().get(devicePath(placed)).getLatitude(), 1e-6);
        assertEquals(1, metasByPath().get(devicePath(placed)).uploaded);
    }

    @Test
    public void oldDatabasesAreUpgraded() {
        // version 2: the picture's key is rebuilt from its taken time, size and path
        oldDatabase(2, "INSERT INTO meta (id, md5, date_taken, path, size) VALUES (1, 'old-a', 1365120000000, '/sdcard/a.jpg', 2048)");
        // Constructing the database service runs the migrations, which end with the recorded
        // version at "5".
        new AlbumDatabaseService(app());
        assertEquals("5", single("SELECT version FROM schema_migrations"));
        // The md5 column is rebuilt by Meta.buildMd5 from the row's taken time, size and path,
        // replacing the stored key.
        assertEquals(Meta.buildMd5(1365120000000L, 2048, "/sdcard/a.jpg"), single("SELECT md5 FROM meta"));

        // version 3: the picture gets the thumbnail path of its media row
        Robolectric.setupContentProvider(Thumbnails.class, MediaStore.AUTHORITY);
        // This version-3 schema already has the mime column added on top of the common tables.
        oldDatabase(3, "ALTER TABLE meta ADD mime TEXT",
                "INSERT INTO meta (id, md5, date_taken, path, size) VALUES (7, 'old-b', 1365120000000, '/sdcard/b.jpg', 2048)");
        new AlbumDatabaseService(app());
        // The thumbnail path comes from the Thumbnails provider's single row for media id 7.
        assertEquals("/sdcard/thumbs/7.jpg", single("SELECT thumbnail_path FROM meta WHERE id = 7"));
    }

    // ---- helpers

    /** A database left by an earlier version of the app (before mime and thumbnail paths). */
    static void oldDatabase(int version, String... rows) {
        // The old file is deleted first, so the CREATE TABLE statements don't fail on tables left
        // by an earlier run.
        app().deleteDatabase("kakao-album.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("kakao-album.db"), null);
        db.execSQL("CREATE TABLE meta (id INTEGER, md5 TEXT PRIMARY KEY, date_taken INTEGER, date_modified INTEGER, date_added INTEGER,"
                + " path TEXT, size INTEGER, latitude TEXT, longitude TEXT, uploaded INTEGER, image_upload_count INTEGER, day_taken TEXT)");
        db.execSQL("CREATE TABLE upload (id INTEGER PRIMARY KEY, filename TEXT, checksum TEXT, deviceUuid TEXT, timestamp INTEGER,"
                + " latitude TEXT, longitude TEXT, uploaded INTEGER, albumid INTEGER, insert_type INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE schema_migrations ('version' TEXT NOT NULL)");
        // The migration table holds the version as a row, and setVersion below also stores it as
        // SQLite's user version.
        db.execSQL("INSERT INTO schema_migrations VALUES (" + version + ")");
        for (String row : rows) {
            db.execSQL(row);
        }
        db.setVersion(version);
        db.close();
    }

    /**
     * Opens a separate read-only connection and returns the first column of the first row;
     * stringForQuery throws if the query returns no row.
     */
    static String single(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("kakao-album.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    /** The device's thumbnails of media 7 (the mini thumbnail the app asks for). */
    public static final class Thumbnails extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single added row fills one column, so it fits a projection of one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("/images/thumbnails") && selection.replace(" ", "").startsWith("image_id=7AND")) {
                cursor.addRow(new Object[] {"/sdcard/thumbs/7.jpg"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric set the provider up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The app's alarm manager, whose shadow lists and fires the scheduled alarms.
     */
    static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the repeating alarm that names the service and returns the intent it started. */
    static Intent alarm(Class<?> service) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                shadowOf(alarmManager()).fireAlarm(alarm);
                return startedService(service);
            }
        }
        throw new AssertionError("no alarm for " + service);
    }

    /** The next start of the service among the services the app started. */
    static Intent startedService(Class<?> service) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return nextStartedService(service);
    }

    /**
     * A later row with the same path replaces an earlier one in the map.
     */
    static Map<String, Meta> metasByPath() {
        Map<String, Meta> metas = new HashMap<String, Meta>();
        for (Meta meta : app().getDataSource().getMetas().getAllSorted()) {
            metas.put(meta.path, meta);
        }
        return metas;
    }

    /** The signed-in user's earlier upload of a photo with this checksum, through the app's API client. */
    static void uploadPhoto(long albumId, String checksum) throws Exception {
        File file = new File(app().getCacheDir(), checksum + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        PhotoRequest photo = new PhotoRequest();
        photo.filename = file.getName();
        photo.checksum = checksum;
        photo.timestamp = "20240101120000";
        PhotosUploadRequest request = new PhotosUploadRequest();
        request.photoRequests = Arrays.asList(photo);
        request.files = new File[] {file};
        // getPhotos posts the request with its file to the given album as the signed-in user.
        app().getApiService().getPhotos(request, albumId);
    }
}
