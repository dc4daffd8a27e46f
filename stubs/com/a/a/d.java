// Stand-in for an obfuscated crash-reporting SDK class (com.a.a.d, whose static a(Throwable) logs a
// handled exception), which no registry serves: the exception is written to the local log.
package com.a.a;

import android.util.Log;

public final class d {

    private d() {
    }

    public static void a(Throwable t) {
        Log.w("CrashLog", "handled exception", t);
    }
}
