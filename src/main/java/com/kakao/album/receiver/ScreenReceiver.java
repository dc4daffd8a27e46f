package com.kakao.album.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in code for screen on/off and user present (these broadcasts reach only receivers
 * registered in code). The password lock reads the flags on the next resume and resets them:
 * screenOn turns false when the screen goes off, unlockedBySystem true when the user unlocks the
 * device's lock screen.
 */
public final class ScreenReceiver extends BroadcastReceiver {

    public static boolean screenOn = true;
    public static boolean unlockedBySystem = false;

    public ScreenReceiver(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOn = false;
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            unlockedBySystem = true;
        }
    }
}
