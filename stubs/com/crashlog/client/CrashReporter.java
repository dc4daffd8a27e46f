// Stand-in for a crash-reporting SDK's com.crashlog.client.CrashReporter, which no registry serves:
// a handled exception is written to the local log instead of being sent.
package com.crashlog.client;

import android.util.Log;

public final class CrashReporter {

    private CrashReporter() {
    }

    public static void report(Throwable t) {
        Log.w("CrashReporter", "handled exception", t);
    }
}
