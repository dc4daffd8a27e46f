/*
 * Downloads batches of photos, each passed as a "photos" extra, into a Kakao_Album folder on
 * external storage while an ongoing progress notification (id 101) shows their progress.
 * onStartCommand runs for each queued intent before the worker thread handles it in
 * onHandleIntent, so totalCount grows by every batch size ahead of time and the progress bar's
 * maximum covers all queued work. A broadcast receiver registered in onCreate is handed this
 * service as its listener, and cancel() sets a volatile flag that the download loop checks before
 * each photo. Failed photos build up in failedImages and are reported through an error
 * notification. onDestroy shows a completion notification for the batch's first photo and removes
 * the progress one.
 */
package com.kakao.album.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.model2.Photo;
import com.kakao.album.model2.Photos;
import com.kakao.album.photo.PhotoDownloadFailure;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.album.util.NetworkUtils;
import com.kakao.album.util.NotificationUtils;
import com.kakao.album.util.SkipFullyInputStream;
import com.kakao.album.receiver.CancelDownloadReceiver;
import com.kakao.common.log.Logger;
import com.kakao.common.log.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageDownloadService extends IntentService implements CancelDownloadReceiver.DownloadCancelListener {
    private static final Logger LOG = Logger.getLogger("ImageDownloadService");
    /**
     * Rebuilt from notificationBuilder on Honeycomb and later, and built directly on older levels;
     * posted and cancelled under id 101.
     */
    private Notification notification;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private CancelDownloadReceiver cancelReceiver;

    /**
     * Photos queued across all started intents; used as the progress maximum and as the second
     * number in the status text.
     */
    private int totalCount;
    private int downloadedCount;
    /**
     * Volatile because cancel() and onStartCommand write it on a different thread from the worker
     * loop that reads it.
     */
    private volatile boolean cancelled;
    private ArrayList<PhotoDownloadFailure> failedImages;
    /**
     * File path expected for the first photo of the most recent batch; it stays null if no batch
     * was handled.
     */
    private File firstPhotoFile;


    public ImageDownloadService() {
        super("ImageDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.info(LOG, "++ onCreate start");

        // Registered here and unregistered in onDestroy, so the cancel action is heard for the
        // whole life of the service.
        cancelReceiver = new CancelDownloadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kakao.album.action.cancelDownload");
        registerReceiver(cancelReceiver, intentFilter);

        notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);

        totalCount = 0;
        downloadedCount = 0;
        failedImages = new ArrayList<>();
        // Without local tokens no notification is created here; updateNotification will create it
        // lazily if downloading starts.
        if (isApiManagerRegistered()) {
            initializeNotification();
        }
    }

    @Override
    public void onDestroy() {
        Log2.info(LOG, "-- onDestroy");

        totalCount = 0;
        downloadedCount = 0;
        failedImages = null;

        // Uses whatever firstPhotoFile holds, including null when no batch was handled or the last
        // batch was cancelled.
        NotificationUtils.showDownloadCompleteNotification(getApplicationContext(), firstPhotoFile);
        if (notificationManager != null) {
            notificationManager.cancel(101);
        }
        notificationManager = null;
        notification = null;
        notificationBuilder = null;
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.info(LOG, "++ onStartCommand");
        if (isApiManagerRegistered()) {
            // Each newly started intent clears an earlier cancel, so a cancel that happens before
            // a later batch is queued stops only the photos handled before that start.
            cancelled = false;
            Photos photos = intent.getParcelableExtra("photos");
            if (photos != null) {
                List<Photo> photoList = photos.photos;
                // Counts the batch before it is processed; e.g. two queued batches of 3 and 5 give
                // a total of 8 while the first batch is still running.
                totalCount = totalCount + photoList.size();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log2.info(LOG, "++ onHandleIntent");
        if (!isApiManagerRegistered()) {
            Log2.warn(LOG, "[onHandleIntent] api manager not registered");
            return;
        }
        Photos photos = intent.getParcelableExtra("photos");
        if (photos != null) {
            List<Photo> photoList = photos.photos;
            String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "Kakao_Album" +
                    File.separator;

            File sdcardDir = new File(SDCARD_PATH);
            // Reads the first element, so a batch is expected to hold at least one photo.
            firstPhotoFile = new File(sdcardDir.getAbsolutePath(), photoList.get(0).id + ".jpg");
            updateNotification();

            // Sums download time, not an average; e.g. photos taking 200, 200 and 150 ms give 200,
            // 400, then 550, which triggers one refresh and resets to 0, which keeps notification
            // updates to roughly one per half second of downloading.
            long averageDownMillis = 0;

            for (Photo photo : photoList) {
                // check cancel status
                if (cancelled) {
                    break;
                }

                try {
                    long startTime = System.currentTimeMillis();
                    File outputFile = null;
                    OutputStream outputStream = null;
                    String photoDownloadedPath = null;
                    try {
                        File dirLocation = new File(SDCARD_PATH);
                        if(!dirLocation.exists()) {
                            dirLocation.mkdirs();
                        }

                        outputFile = new File(SDCARD_PATH, photo.id + ".jpg");
                        // Any existing file with the same id is kept and then truncated by the
                        // FileOutputStream, so a repeat download overwrites it.
                        outputFile.createNewFile();
                        outputStream = new FileOutputStream(outputFile);

                        if (!downloadUrl(AppConfig.mediaHost + photo.path, outputStream)) {
                            // The partly written file is removed, and the thrown IOException sends
                            // this photo to the failure handling below.
                            outputFile.delete();
                            throw new IOException("download failed : " + photo.path);
                        }
                        photoDownloadedPath = outputFile.getAbsolutePath();
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }

                    }

                    if (photoDownloadedPath != null) {
                        // Lets the media scanner index the new file so it shows up in gallery
                        // apps.
                        MediaScannerConnection.scanFile(this, new String[]{photoDownloadedPath}, null, null);
                    }

                    // Counted only when neither download nor close threw an exception, so failed
                    // photos never advance the progress bar.
                    downloadedCount++;
                    averageDownMillis += (System.currentTimeMillis() - startTime);
                    if (averageDownMillis >= 500) {
                        averageDownMillis = 0;
                        updateNotification();
                    }

                } catch (Exception e) {
                    Log2.error(LOG, "download error : " + photo.path, e);
                    failedImages.add(PhotoDownloadFailure.create(photo, e.getMessage()));

                    NotificationUtils.showDownloadErrorNotification(getApplicationContext(), failedImages);
                } catch (OutOfMemoryError e) {
                    Log2.error(LOG, "download error : " + photo.path, e);
                    failedImages.add(PhotoDownloadFailure.create(photo, e.getMessage()));

                    NotificationUtils.showDownloadErrorNotification(getApplicationContext(), failedImages);
                }

            }

            // Final refresh so the last count shows even when the 500 ms threshold was not
            // reached.
            updateNotification();
        }
    }


    /**
     * Download a bitmap from a URL and write the content to an output stream.
     *
     * @param urlString The URL to fetch
     * @return true if successful, false otherwise
     */
    public static boolean downloadUrl(String urlString, OutputStream outputStream) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        // Runs before any connection is opened, so the keep-alive setting is in place for this
        // request.
        NetworkUtils.configureHttpKeepAlive();
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(20000);
            // Asks the server to close the connection after this single response.
            urlConnection.setRequestProperty("Connection", "Close");
            in = new BufferedInputStream(new SkipFullyInputStream(urlConnection.getInputStream()), 8 * 1024);
            out = new BufferedOutputStream(outputStream, 8 * 1024);

            int buffer;
            // Copies one byte at a time, with the 8 KB buffers on both sides keeping the actual
            // stream reads and writes in blocks.
            while ((buffer = in.read()) != -1) {
                out.write(buffer);
            }
            out.flush();

            Log2.debug(LOG, "download url success from" + urlString);
            return true;
        } catch (final IOException e) {
            Log2.error(LOG, "Error in downloadBitmap - " + urlString);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    // Closing the buffered wrapper also closes the caller's outputStream; errors
                    // while closing are ignored because the result is already decided.
                    out.close();
                }
            } catch (final IOException e) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }


    private static boolean isApiManagerRegistered() {
        // When the local user has no tokens, onCreate skips the initial notification and
        // onHandleIntent returns without downloading.
        return GlobalApplication.getInstance().getLocalUser().hasTokens();
    }

    private void initializeNotification() {
        String message = getString(R.string.downloading_image);
        String notiMessage = String.format(getString(R.string.format_downloading_image));
        if (ApiLevelUtil.hasHoneycomb()) {
            Log2.info(LOG, "[initalizeNotification] new api - has honeycomb");
            notification = null;
            notificationBuilder = null;

            // The progress maximum is taken from totalCount at this moment; updateNotification
            // later sets it again from the current count.
            final RemoteViews contentView = createNotificationView(notiMessage, totalCount);

            // hide the layout's own icon; the builder sets a large icon instead
            contentView.setViewVisibility(R.id.notification_download_icon, View.GONE);

            notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.statusicon)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext()
                                    .getResources(),
                            R.drawable.ic_launcher)).setOngoing(true).setTicker(message)
                    .setContentIntent(null).setContent(contentView);

            // Jelly Bean and later use build(); Honeycomb through Ice Cream Sandwich use
            // getNotification().
            if (ApiLevelUtil.hasJellyBean()) {
                notification = notificationBuilder.build();
            } else {
                notification = notificationBuilder.getNotification();
            }
        } else {
            Log2.info(LOG, "[initalizeNotification] old api");

            final Intent stopIntent = new Intent("com.kakao.album.action.cancelDownload");
            final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, stopIntent, 0);

            notification = null;
            notificationBuilder = null;

            final RemoteViews contentView = createNotificationView(notiMessage, totalCount);

            notification = new Notification(R.drawable.statusicon, message, 0);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // On these older levels a tap on the whole notification sends the cancel broadcast,
            // and the custom view's cancel button sends it too.
            notification.contentIntent = stopPendingIntent;
            notification.contentView = contentView;
        }

        notificationManager.notify(101, notification);
    }

    /**
     * Builds the shared layout with progress at 0 of maxProgress and a cancel button that
     * broadcasts the same action the receiver listens for.
     */
    private RemoteViews createNotificationView(final String notiMessage, int maxProgress) {
        final RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.notification_download);
        contentView.setImageViewResource(R.id.notification_download_icon,
                R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.notification_download_text, notiMessage);

        // set progress
        contentView.setProgressBar(R.id.notification_download_progress, maxProgress, 0, false);

        // set stop btn
        final Intent stopIntent = new Intent("com.kakao.album.action.cancelDownload");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, 0);
        contentView.setOnClickPendingIntent(R.id.notification_download_btn_cancel, stopPendingIntent);

        return contentView;
    }

    @SuppressLint("NewApi")
    private void updateNotification() {
        if (notification == null) {
            // Creates the notification on first use, for example when onCreate skipped it because
            // there were no tokens at that time.
            initializeNotification();
        }

        // Status text gets downloaded and total counts; e.g. 3 and 8 after three of eight queued
        // photos.
        final String message = String.format(getString(R.string.format_downloading_status), downloadedCount,
                totalCount);

        if (ApiLevelUtil.hasHoneycomb()) {
            Log2.info(LOG, "[updateNotification] new api - honeycomb");
            notification.contentView.setProgressBar(R.id.notification_download_progress, totalCount, downloadedCount,
                    false);
            notification.contentView.setTextViewText(R.id.notification_download_text, message);
            // The edited content view goes back into the builder and the notification is rebuilt,
            // so the new progress is part of the object that is posted.
            notificationBuilder = notificationBuilder.setContent(notification.contentView);

            if (ApiLevelUtil.hasJellyBean()) {
                notification = notificationBuilder.build();
            } else {
                notification = notificationBuilder.getNotification();
            }
        } else {
            Log2.info(LOG, "[updateNotification] old api");
            notification.contentView.setProgressBar(R.id.notification_download_progress,
                    totalCount, downloadedCount, false);
            notification.contentView.setTextViewText(R.id.notification_download_text, message);
        }

        // Posting under the same id 101 replaces the earlier notification instead of adding a new
        // one.
        notificationManager.notify(101, notification);
    }

    @Override
    public final void cancel() {
        cancelled = true;
    }
}
