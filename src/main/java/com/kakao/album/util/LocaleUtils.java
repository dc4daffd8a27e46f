/*
 * Treats a locale as overseas unless it equals Korea, Korean, Japan or Japanese exactly.
 * Locale.equals also compares country and variant, so ko and ko_KR are domestic, while ko_US
 * counts as overseas.
 */
package com.kakao.album.util;

import android.content.Context;

import java.util.Locale;

public final class LocaleUtils {
    public static boolean isOverseasLocale(Context context) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        if (currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.KOREAN) || currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) {
            return false;
        } else {
            return true;
        }
    }
}
