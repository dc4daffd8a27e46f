/*
 * Posts two kinds of status-bar notification: one reporting failed photo downloads and one
 * announcing a finished download. Each public method cancels its own fixed notification id and
 * then posts again under that id, so at most one of each kind is shown at a time. Both pass the
 * same text as ticker and content to buildNotification on Honeycomb and later, or to
 * buildLegacyNotification on earlier releases, and both notifications dismiss themselves when
 * tapped.
 */
package com.kakao.album.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.kakao.album.R;
import com.kakao.album.photo.PhotoDownloadFailure;
import com.kakao.album.ui.activity.DownloadErrorStatusActivity;

import java.io.File;
import java.util.ArrayList;

public final class NotificationUtils {
    public static void showDownloadErrorNotification(Context context, ArrayList<PhotoDownloadFailure> errorPhotos) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        int notificationId = 13023;

        nm.cancel(notificationId);

        String contentTitle = context.getString(R.string.app_name);
        Intent i = new Intent(context, DownloadErrorStatusActivity.class);
        // The failure list travels to DownloadErrorStatusActivity as a parcelable extra under
        // "error_photos". The request code is the current time cast to int, so successive posts
        // get separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras if one already
        // matches.
        i.putParcelableArrayListExtra("error_photos", errorPhotos);
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, i, PendingIntent.FLAG_UPDATE_CURRENT);


        String contentText = context.getString(R.string.error_unkown_download);

        Notification notification = ApiLevelUtil.hasHoneycomb() ?
                buildNotification(context, contentText, contentTitle, contentText, when, contentIntent)
                : buildLegacyNotification(context, contentText, contentTitle, contentText, when, contentIntent);

        nm.notify(notificationId, notification);
    }

    public static void showDownloadCompleteNotification(Context context, File downloadedfile) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        int notificationId = 82103132;

        nm.cancel(notificationId);

        String contentTitle = context.getString(R.string.app_name);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(downloadedfile), "image/*");
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentText = context.getString(R.string.download_has_completed);

        Notification notification = ApiLevelUtil.hasHoneycomb() ?
                buildNotification(context, contentText, contentTitle, contentText, when, contentIntent)
                : buildLegacyNotification(context, contentText, contentTitle, contentText, when, contentIntent);

        nm.notify(notificationId, notification);
    }

    /**
     * Builds the notification for releases before Honeycomb with the old constructor and
     * setLatestEventInfo. FLAG_AUTO_CANCEL is OR-ed in so that any existing flags stay set.
     */
    private static Notification buildLegacyNotification(Context context, String tickerText, String contentTitle, String contentText, long when, PendingIntent contentIntent) {
        Notification notification = new Notification(R.drawable.statusicon, tickerText, when);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    /**
     * Builds the notification with Notification.Builder, decoding the launcher icon bitmap on
     * every call for the large icon. build() exists only from Jelly Bean, so earlier releases use
     * getNotification() instead.
     */
    @SuppressLint("NewApi")
    private static Notification buildNotification(Context context, String tickerText, String contentTitle, String contentText, long when, PendingIntent contentIntent) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.statusicon)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setWhen(when)
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);

        return ApiLevelUtil.hasJellyBean() ? builder.build() : builder.getNotification();
    }
}
