// Stand-in for the Kakao analytics SDK's com.kakao.kinsight.sdk.android.KinsightSession, which no
// registry serves: records the session's screens and events in the local log only.
package com.kakao.kinsight.sdk.android;

import android.content.Context;
import android.util.Log;

public final class KinsightSession {

    private static final String TAG = "KinsightSession";

    private final String packageName;

    public KinsightSession(Context context) {
        this.packageName = context.getPackageName();
    }

    public void setCookie(String cookie) {
        Log.d(TAG, "cookie set");
    }

    public void open() {
        Log.d(TAG, "open " + packageName);
    }

    public void close() {
        Log.d(TAG, "close " + packageName);
    }

    public void tagScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public void addEvent(String event) {
        Log.d(TAG, "event " + event);
    }
}
