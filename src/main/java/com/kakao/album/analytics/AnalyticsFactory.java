/*
 * Hands out a new Kinsight-backed tracker on every call to create, so callers depend only on the
 * Analytics interface.
 */
package com.kakao.album.analytics;

import android.content.Context;

public final class AnalyticsFactory {
    public static Analytics create(Context context) {
        return new KinsightAnalytics(context);

    }
}
