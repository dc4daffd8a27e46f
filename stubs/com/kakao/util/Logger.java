// Stand-in for the Kakao auth SDK's com.kakao.util.Logger, which no registry serves:
// the SDK's own log, written through android.util.Log.
package com.kakao.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "kakao-auth-sdk";
    private static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void log(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
