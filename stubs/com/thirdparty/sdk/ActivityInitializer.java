// Stand-in for a third-party SDK's start call (com.thirdparty.sdk.ActivityInitializer.init), which
// no registry serves: it only notes in the local log that the application started.
package com.thirdparty.sdk;

import android.app.Application;
import android.util.Log;

public final class ActivityInitializer {

    private ActivityInitializer() {
    }

    public static void init(Application application) {
        Log.d("ActivityInitializer", "init " + application.getPackageName());
    }
}
