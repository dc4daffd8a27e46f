/*
 * Receives GCM callbacks, reports new registration ids to the album server, and turns incoming
 * pushes into one status-bar notification. Registration stores the token locally and re-sends it
 * with a PUT; the registrar is marked as registered on the server only when that call succeeds. A
 * push is shown only when pushes are allowed, it names the local user and its type is known. The
 * type picks the ticker text and the activity to open, the user's noti type picks sound and
 * vibration, and an optional photo thumbnail becomes the large icon. After notifying, it posts the
 * push data on the EventBus and starts the badge service.
 */
package com.kakao.album.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.album.AppConfig;
import com.kakao.album.NotificationType;
import com.kakao.album.R;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.ApiException;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.gcm.GCMBaseIntentService;
import com.kakao.album.gcm.GcmRegistrar;
import com.kakao.album.model.DataHolder;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.PushData;
import com.kakao.album.model2.User;
import com.kakao.album.ui.activity.AlbumActivity;
import com.kakao.album.ui.activity.AnnouncementActivity;
import com.kakao.album.ui.activity.InvitedAlbumActivity;
import com.kakao.album.ui.activity.PasswordActivity;
import com.kakao.album.ui.activity.PhotosActivity;
import com.kakao.album.ui.activity.SuggestionsActivity;
import com.kakao.album.util.ApiLevelUtil;
import com.kakao.album.util.ImageUtils;
import com.kakao.album.util.JsonUtils;
import com.kakao.album.util.MapUtils;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GCMIntentService extends GCMBaseIntentService {
    private static final Logger gcmLogger = Logger.getLogger("GCMIntentService");
    /**
     * Vibration pattern in milliseconds as Android reads it: wait 0, vibrate 100, pause 200,
     * vibrate 400.
     */
    private static final long[] vibratePattern = new long[]{0, 100, 200, 400};

    public GCMIntentService() {
        super(AppConfig.gcmSenderId);
    }

    @Override
    protected final void onRegistered(Context context, String regId) {
        Log2.info(gcmLogger, "[onRegistered] success registrationId :" + regId);
        try {
            String registeredId = GlobalApplication.getInstance().getLocalUser().getGcmToken();
            // The server is contacted only when no token was stored or the id changed; an
            // unchanged id goes straight to marking the registration.
            if (TextUtils.isEmpty(registeredId) || !regId.equals(registeredId)) {
                GlobalApplication.getInstance().getLocalUser().setGcmToken(regId);
                AlbumApi apiService = GlobalApplication.getInstance().getApiService();
                // invalidateHeaders is called after each change of the stored token, here and
                // again in the restore path below.
                apiService.invalidateHeaders();
                try {
                    apiService.putForObject(AppConfig.pushTokenRefreshUrl, null, Void.class);
                } catch (ApiException ex) {
                    // Restore the previous token so the next registration sends the new one again.
                    GlobalApplication.getInstance().getLocalUser().setGcmToken(registeredId);
                    apiService.invalidateHeaders();
                    // Rethrowing skips setRegisteredOnServer, so a failed upload leaves the
                    // registration unmarked; only ApiException is caught by the outer handler, and
                    // other exceptions leave the method.
                    throw ex;
                }
            }

            GcmRegistrar.setRegisteredOnServer(context, true);
        } catch (ApiException ex) {
            Log2.verbose(gcmLogger, "fail to register gcm on server", ex);
        }
    }

    @Override
    protected final void onMessage(Context context, Intent intent) {
        if (!GlobalApplication.getInstance().getLocalUser().isPushAllowed()) {
            // When the user has turned pushes off, the push is dropped entirely, with no
            // notification and no event.
            return;
        }

        Bundle extras = intent.getExtras();
        String content = extras.getString("content");
        String albumInfo = extras.getString("album");
        Log2.info(gcmLogger, "[onMessage] Received content / album info = " + content + " / " + albumInfo);

        // Both extras must be present; the album extra is JSON parsed into PushData, whose params
        // map supplies the ids, names and URLs used below.
        if (content != null && albumInfo != null) {
            PushData data = JsonUtils.readValue(albumInfo, PushData.class);
            long myUserId = GlobalApplication.getInstance().getLocalUser().getUserId();
            Long pushUserId = MapUtils.getLong(data.params, "userId");
            // A missing userId becomes -1, so the push is shown only when its userId equals the
            // local user id and its type resolves to something other than UNKNOWN.
            if ((pushUserId != null ? pushUserId : -1L) == myUserId && !NotificationType.UNKNOWN.fromPushData(data).equals(NotificationType.UNKNOWN)) {
                long when = System.currentTimeMillis();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same id 98210 is cancelled here and used by notify below, so each push
                // replaces the previous notification instead of stacking.
                notificationManager.cancel(98210);
                String title1 = context.getString(R.string.app_name);
                String title2 = null;
                NotificationType type = NotificationType.UNKNOWN.fromPushData(data);
                if (type.equals(NotificationType.NEW_INVITE)) {
                    title2 = context.getString(R.string.tiker_new_invite);
                } else if (type.equals(NotificationType.NEW_PHOTO)) {
                    title2 = context.getString(R.string.tiker_new_photo);
                } else if (type.equals(NotificationType.NEW_COMMENT) || type.equals(NotificationType.NEW_ALBUM_COMMENT)) {
                    title2 = context.getString(R.string.tiker_new_comment);
                } else if (type.equals(NotificationType.NEW_LIKE)) {
                    title2 = context.getString(R.string.tiker_new_like);
                } else if (type.equals(NotificationType.SUGGEST_ALBUM)) {
                    title2 = context.getString(R.string.tiker_suggset_album);
                } else if (type.equals(NotificationType.SUGGEST_ALBUMS)) {
                    title2 = context.getString(R.string.tiker_suggset_album);
                } else if (type.equals(NotificationType.SUGGEST_PHOTO)) {
                    title2 = context.getString(R.string.tiker_suggset_photo);
                } else if (type.equals(NotificationType.SUGGEST_INVITE)) {
                    title2 = context.getString(R.string.tiker_suggset_invite);
                }

                // Types without a ticker string above, such as NOTICE, use the message content as
                // the ticker.
                if (title2 == null) {
                    title2 = content;
                }

                Intent targetIntent = new Intent();

                GlobalApplication application = GlobalApplication.getInstance();
                NotificationType type2 = NotificationType.UNKNOWN.fromPushData(data);
                // Each known type picks the activity to open and its extras: invites carry a
                // one-album list and a User holding only the inviter's nickname, while comments
                // and likes pass the whole PushData to PhotosActivity.
                if (type2.equals(NotificationType.NEW_INVITE)) {
                    ArrayList<Album> albums = new ArrayList<Album>();
                    albums.add(Album.withId(MapUtils.getLong(data.params, "albumId")));
                    String name = MapUtils.getString(data.params, "inviteUserNickname");
                    User sendUser = new User();
                    sendUser.nickname = name;

                    targetIntent.setClass(application, InvitedAlbumActivity.class);
                    targetIntent.putParcelableArrayListExtra("albums", albums);
                    targetIntent.putExtra("send_user", sendUser);
                } else if (type2.equals(NotificationType.NEW_PHOTO)) {
                    targetIntent.setClass(application, AlbumActivity.class);
                    targetIntent.putExtra("album", Album.withId(MapUtils.getLong(data.params, "albumId")));

                } else if (type2.equals(NotificationType.NEW_COMMENT)) {
                    targetIntent.setClass(application, PhotosActivity.class);
                    targetIntent.putExtra("push_data", data);
                    targetIntent.putExtra("new_comment", true);

                } else if (type2.equals(NotificationType.NEW_LIKE)) {
                    targetIntent.setClass(application, PhotosActivity.class);
                    targetIntent.putExtra("push_data", data);
                    targetIntent.putExtra("new_like", true);

                } else if (type2.equals(NotificationType.SUGGEST_ALBUM)) {
                    targetIntent.setClass(application, SuggestionsActivity.class);

                } else if (type2.equals(NotificationType.SUGGEST_ALBUMS)) {
                    targetIntent.setClass(application, SuggestionsActivity.class);

                } else if (type2.equals(NotificationType.SUGGEST_PHOTO)) {
                    targetIntent.setClass(application, AlbumActivity.class);
                    targetIntent.putExtra("album", Album.withId(MapUtils.getLong(data.params, "albumId")));

                } else if (type2.equals(NotificationType.SUGGEST_INVITE)) {
                    targetIntent.setClass(application, AlbumActivity.class);
                    targetIntent.putExtra("album", Album.withId(MapUtils.getLong(data.params, "albumId")));

                } else if (type2.equals(NotificationType.NEW_ALBUM_COMMENT)) {
                    targetIntent.setClass(application, AlbumActivity.class);
                    targetIntent.putExtra("album", Album.withId(MapUtils.getLong(data.params, "albumId")));
                    targetIntent.putExtra("new_comment", true);
                } else if (type2.equals(NotificationType.NOTICE)) {
                    String url = MapUtils.getString(data.params, "url");
                    // A notice is routed to AnnouncementActivity only when its url param is
                    // non-empty.
                    if (!TextUtils.isEmpty(url)) {
                        targetIntent.setClass(application, AnnouncementActivity.class);
                        targetIntent.putExtra("url", url);
                    }
                }

                // isLaunch is added when another app owns the top task or the password screen is
                // showing, while isPush and frm are added to every intent built here.
                if (!GlobalApplication.getInstance().isTopTaskOwnApp() || PasswordActivity.isShowing) {
                    targetIntent.putExtra("isLaunch", true);
                }
                targetIntent.putExtra("isPush", true);
                targetIntent.putExtra("frm", "push");
                if (!GlobalApplication.getInstance().isForeground()) {
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }

                // The request code is the post time cast to int (its low 32 bits), so each push
                // gets its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting the extras
                // of an earlier one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, (int) when, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = null;
                Bitmap largeIcon = null;
                // Honeycomb and later use Notification.Builder with a large icon; older releases
                // take the legacy constructor path below, which sets no large icon.
                if (ApiLevelUtil.hasHoneycomb()) {
                    String imageLocation = "";
                    String photoPath = MapUtils.getString(data.params, "photoPath");
                    if (photoPath != null) {
                        imageLocation = photoPath;
                    }
                    // An absent or empty photoPath, or a download that yields no bitmap, falls
                    // back to the launcher icon.
                    if (imageLocation.length() == 0) {
                        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    } else {
                        String pushImageUrl = AppConfig.getTinyThumbnailUrl(imageLocation);
                        Bitmap bitmap = downloadBitmap(pushImageUrl);
                        if (bitmap == null) {
                            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                        } else {

                            // The thumbnail is center-cropped to a 64 dp square; at a density of
                            // 2.0 that is 128 by 128 pixels.
                            int size = (int) (64 * getResources().getDisplayMetrics().density);
                            largeIcon = ImageUtils.centerCrop(bitmap, size, size);
                        }
                    }

                    int notiType = GlobalApplication.getInstance().getLocalUser().getNotiType();
                    Notification.Builder builder = new Notification.Builder(context)
                            .setSmallIcon(R.drawable.statusicon)
                            .setLargeIcon(largeIcon)
                            .setAutoCancel(true)
                            .setWhen(when)
                            .setTicker(title2)
                            .setContentTitle(title1)
                            .setContentText(content)
                            .setContentIntent(pendingIntent);

                    // 0: silent, 1: sound, 2: vibrate, -1: sound and vibrate
                    if (notiType == 0) {
                        // Here notiType is 0, so setDefaults(0) turns on no default sound,
                        // vibration or light.
                        builder.setDefaults(notiType);
                    } else {
                        if (notiType == 1
                                || notiType == -1) {
                            builder.setDefaults(Notification.DEFAULT_SOUND);
                        }
                        // A value of -1 passes both checks and gets the default sound as well as
                        // the custom vibration pattern.
                        if (notiType == 2
                                || notiType == -1) {
                            builder.setVibrate(vibratePattern);
                        }
                    }
                    // build() is used from Jelly Bean on; earlier builders only offer
                    // getNotification().
                    if (ApiLevelUtil.hasJellyBean())
                        notification = builder.build();
                    else
                        notification = builder.getNotification();

                } else {
                    notification = new Notification(R.drawable.statusicon, title2, when);
                    notification.setLatestEventInfo(context, title1, content, pendingIntent);
                    // FLAG_AUTO_CANCEL matches setAutoCancel in the builder path, so tapping the
                    // notification dismisses it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    int notiType = GlobalApplication.getInstance().getLocalUser().getNotiType();
                    if (notiType == 0) {
                        // OR-ing 0 leaves the defaults unchanged; the sound and vibration rules
                        // that follow match the builder path.
                        notification.defaults |= notiType;
                    } else {
                        if (notiType == 1 || notiType == -1) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (notiType == 2 || notiType == -1) {
                            notification.vibrate = vibratePattern;
                        }
                    }
                }

                notificationManager.notify(98210, notification);
                // The event post and the badge service start happen only for pushes that passed
                // every filter above.
                DataHolder data1 = new DataHolder(data);
                de.greenrobot.event.EventBus.getDefault().post(data1);
                startService(new Intent(context, KakaoHomeBadgeService.class));
            }
        }
    }

    @Override
    protected final void onUnregistered(String regId) {
        Log2.info(gcmLogger, "[onUnregistered] success registrationId :" + regId);
    }

    @Override
    protected final void onError(String errorId) {
        Log2.error(gcmLogger, "[onError] error : " + errorId);
    }

    /**
     * Fetches the image with a 6 s connect timeout and a 20 s read timeout. It returns null when
     * any step throws or when BitmapFactory cannot decode the stream. The stream is closed in
     * finally whether or not decoding worked.
     */
    private static Bitmap downloadBitmap(String pushImageUrl) {
        Bitmap bitmap = null;
        InputStream in = null;

        try {
            URL url = new URL(pushImageUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(20000);
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log2.error(gcmLogger, "[downloadImage] path " + pushImageUrl + " / error : " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log2.error(gcmLogger, "[downloadImage] path " + pushImageUrl + " / io / error : " + e.getMessage());
                }
            }
        }

        return bitmap;
    }
}
