package com.kakao.album.util;

import android.content.Context;
import android.os.Build;

import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

/**
 * The app's default handler of uncaught exceptions: it logs the exception with the device
 * information, then hands it to the handler that was the default before, which ends the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOG = Logger.getLogger("CrashHandler");

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public String getDeviceInfo() {
        return "app=" + context.getPackageName() + " " + VersionUtil.getVersionName(context)
                + ", device=" + Build.MANUFACTURER + " " + Build.MODEL
                + ", android=" + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")";
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log2.error(LOG, "uncaught exception in thread " + thread.getName() + " / " + getDeviceInfo(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
