package com.kakao.album.util;

import android.os.Build;

public final class ApiLevelUtil {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCream() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * SearchView came with Honeycomb.
     */
    public static boolean isSearchViewSupported() {
        return hasHoneycomb();
    }

    /**
     * SQLiteDatabase.enableWriteAheadLogging came with Honeycomb.
     */
    public static boolean supportsWriteAheadLogging() {
        return hasHoneycomb();
    }

    /**
     * CachedMetaDao keeps its cache in a ConcurrentSkipListSet (a NavigableSet), which came with
     * Gingerbread.
     */
    public static boolean supportsCachedMetaDao() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
