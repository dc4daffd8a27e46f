package com.kakao.album.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtil {

    /**
     * The versionName of this package, or null when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when latest is a higher dotted version than current ("1.2.10" is higher than "1.2.9").
     * Parts are compared as numbers; a missing part counts as 0, and the digits at the start of a
     * part are its number ("2-beta" is 2).
     */
    public static boolean isUpdateAvailable(String current, String latest) {
        if (latest == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        String[] c = current.trim().split("\\.");
        String[] l = latest.trim().split("\\.");
        for (int i = 0; i < Math.max(c.length, l.length); i++) {
            int cv = i < c.length ? leadingNumber(c[i]) : 0;
            int lv = i < l.length ? leadingNumber(l[i]) : 0;
            if (lv != cv) {
                return lv > cv;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
