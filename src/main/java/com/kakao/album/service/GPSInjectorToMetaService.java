/*
 * Attaches a location to the metadata of one media-store image, then triggers the metadata upload.
 * Given an image id, it reuses the last saved coordinates when they are under a minute old.
 * Otherwise it stores the image's meta first, asks the best enabled low-power provider for a fix
 * and blocks the worker thread for up to ten seconds on a monitor that LocationWaiter notifies. A
 * fix is cached in the local user prefs and written into the meta, while a timeout re-stores the
 * meta without one. Upload is started in both cases and also when no provider is available.
 */
package com.kakao.album.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.database.Meta;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.util.MediaMetaUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

public class GPSInjectorToMetaService extends IntentService {
    private final static Logger gpsLogger = Logger.getLogger("GPSInjectorToMetaService");

    /**
     * Shared with LocationWaiter so that the listener can unregister itself on its first fix; it
     * is assigned only on the path that requests a fresh fix.
     */
    private LocationManager locationManager;

    public GPSInjectorToMetaService() {
        super("GPSInjectorToMetaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing image_id defaults to -1, which fails the non-negative check and skips all
        // work; a user without tokens is skipped the same way.
        final long imageId = intent.getLongExtra("image_id", -1);
        Log2.info(gpsLogger, "new image id : " + imageId);

        boolean willTryGpsInjection = imageId >= 0;

        // first check these conditions
        if (!willTryGpsInjection) {
            Log2.warn(gpsLogger, "not supported image id");
        } else if (!GlobalApplication.getInstance().getLocalUser().hasTokens()) {
            Log2.warn(gpsLogger, "api manager not registered");
            willTryGpsInjection = false;
        }

        if (willTryGpsInjection) {
            boolean isExpiredLocationInfo = true;
            long lastLocationTime = GlobalApplication.getInstance()
                    .getLocalUser()
                    .getLastLocationTime();

            //time limit = 1 min
            long time_limit = 60 * 1000;

            // Saved coordinates count as fresh when under 60 s old; for example, a fix saved 30 s
            // ago is reused, while one saved 90 s ago triggers a new request.
            isExpiredLocationInfo = (System.currentTimeMillis() - lastLocationTime) < time_limit ? false : true;

            if (!isExpiredLocationInfo) {
                DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();;
                Log2.info(gpsLogger, "using saved location Info"
                        + " / latitude = " + localUser.getLastLatitude()
                        + " / longitude = " + localUser.getLastLongitude());

                updateMetaLocation(imageId, localUser.getLastLatitude(), localUser.getLastLongitude());
            } else {
                Meta meta = MediaMetaUtils.getImageMeta(getApplicationContext(), imageId);
                if (meta == null) {
                    Log2.info(gpsLogger, "not found meta (image id :" + imageId + ")");
                } else {
                    Log2.info(gpsLogger, "selected Meta From MediaDB = " + meta);
                    // 제일 먼저 meta info 를 db 에 저장.
                    GlobalApplication.getInstance().getDataSource().getMetas().insert(meta);
                }

                locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                final Criteria cri = new Criteria();
                cri.setAccuracy(Criteria.ACCURACY_MEDIUM);
                cri.setAltitudeRequired(false);
                cri.setBearingRequired(false);
                cri.setSpeedRequired(false);
                cri.setCostAllowed(false);
                cri.setPowerRequirement(Criteria.POWER_LOW);

                // With enabledOnly true, getBestProvider returns null when no enabled provider
                // meets the criteria; the upload then starts with whatever meta was stored above.
                final String provider = locationManager.getBestProvider(cri, true);
                if (provider == null) {
                    Log2.info(gpsLogger, "not found best provider.");

                    Intent uploadIntent = new Intent(getApplicationContext(), MetaUploadService.class);
                    getApplicationContext().startService(uploadIntent);
                } else {
                    final Object monitor = new Object();
                    final LocationWaiter locationWaiter = new LocationWaiter(monitor);
                    // Minimum time and distance of 0 ask for the first available update, and
                    // callbacks run on the main looper, so they can arrive while this worker
                    // thread blocks on the monitor.
                    locationManager.requestLocationUpdates(provider, 0, 0, locationWaiter, getApplicationContext().getMainLooper());

                    try {
                        // hasLocation is checked while holding the monitor, and the listener
                        // notifies only while holding it, so a fix that lands before wait() is
                        // seen here rather than lost.
                        synchronized (monitor) {
                            // wait for a location fix
                            if (!locationWaiter.hasLocation()) {
                                // Waits at most 10 s; the outcome is judged afterwards by
                                // hasLocation, not by why wait returned.
                                monitor.wait(10 * 1000); // 10 sec
                            }
                        }
                    } catch (InterruptedException e) {
                        Log2.warn(gpsLogger, e);
                    }

                    // Updates are removed after every wait, which covers timeouts where the
                    // listener never ran.
                    locationManager.removeUpdates(locationWaiter);

                    if (!locationWaiter.hasLocation()) {
                        Log2.error(gpsLogger, "GPS status is bad : time out");

                        // On timeout the meta is re-read from the media store and stored without
                        // coordinates, then uploaded.
                        Meta bufMeta = MediaMetaUtils.getImageMeta(getApplicationContext(), imageId);
                        if (bufMeta == null) {
                            Log2.info(gpsLogger, "not found meta (image id :" + imageId + ")");
                        } else {
                            Log2.info(gpsLogger, "selected Meta From MediaDB = " + bufMeta);
                            GlobalApplication.getInstance().getDataSource().getMetas().insert(bufMeta);

                            Intent uploadIntent = new Intent(getApplicationContext(), MetaUploadService.class);
                            getApplicationContext().startService(uploadIntent);
                        }
                    }  else {
                        final double latitude = locationWaiter.getLatitude();
                        final double longitude = locationWaiter.getLongitude();

                        Log2.info(gpsLogger, "save location info");

                        // The fix and its time are cached so that intents within the next minute
                        // reuse it without a new request.
                        DataLocalUser localUser = GlobalApplication.getInstance().getLocalUser();
                        localUser.setLastLatitude(latitude);
                        localUser.setLastLongitude(longitude);
                        localUser.setLastLocationTime(System.currentTimeMillis());

                        updateMetaLocation(imageId, locationWaiter.getLatitude(), locationWaiter.getLongitude());
                    }
                }
            }
        }
    }

    private void updateMetaLocation(long imageId, double latitude, double longitude) {
        Meta meta = MediaMetaUtils.getImageMeta(getApplicationContext(), imageId);
        if (meta == null) {
            Log2.info(gpsLogger, "not found meta (image id :" + imageId + ")");
        } else {
            Log2.info(gpsLogger, "selected Meta From MediaDB = " + meta);

            // Coordinates are filled in only when the meta has 0.0 for both, so a location already
            // in the media store is kept.
            if(meta.getLatitude() == 0.0 && meta.getLongitude() == 0.0) {
                meta.setLocation(latitude, longitude);
            }

            GlobalApplication.getInstance().getDataSource().getMetas().insert(meta);

            Intent uploadIntent = new Intent(getApplicationContext(), MetaUploadService.class);
            getApplicationContext().startService(uploadIntent);
        }
    }

    /**
     * Receives fixes on the main thread while the worker thread reads them, which is why the
     * coordinate fields are volatile.
     */
    private final class LocationWaiter implements LocationListener {
        private final Object lock;
        private volatile double latitude;
        private volatile double longitude;

        public LocationWaiter(Object monitor) {
            this.lock = monitor;
        }

        @Override
        public final void onLocationChanged(Location location) {
            Log2.info(gpsLogger, "onLocationChanged");
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public final boolean hasLocation() {
            // Zero on either axis counts as no fix, so a real fix with latitude or longitude
            // exactly 0.0 is handled like a timeout.
            return latitude != 0.0 && longitude != 0.0;
        }

        public final double getLatitude() {
            return latitude;
        }

        public final double getLongitude() {
            return longitude;
        }

        @Override
        public final void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public final void onProviderEnabled(String s) {
        }

        @Override
        public final void onProviderDisabled(String s) {
        }
    }
}
