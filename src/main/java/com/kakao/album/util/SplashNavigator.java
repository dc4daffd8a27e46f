/*
 * Logs the local user out by clearing its logged-in flag, then restarts at SplashActivity with an
 * intent that is first passed to UIUtil.clearTask together with the current activity.
 */
package com.kakao.album.util;

import android.app.Activity;
import android.content.Intent;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.ui.UIUtil;
import com.kakao.album.ui.activity.SplashActivity;

public final class SplashNavigator {
    public static void restartToSplash(final Activity activity) {
        GlobalApplication app = GlobalApplication.getInstance();
        app.getLocalUser().setLoggedIn(false);
        Intent intent = new Intent(activity, SplashActivity.class);
        UIUtil.clearTask(intent, activity);
        activity.startActivity(intent);
    }
}
