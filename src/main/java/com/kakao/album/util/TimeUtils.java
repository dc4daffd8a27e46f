package com.kakao.album.util;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Album dates travel as yyyyMMdd text (e.g. "20130405").
 */
public final class TimeUtils {

    /**
     * A new format each call, since SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    public static Date parseDate(String date) throws ParseException {
        return getDateFormat().parse(date);
    }

    /**
     * Shows an album date in the given SimpleDateFormat pattern. A date that does not parse is
     * returned as it is.
     */
    public static String reformatDate(String pattern, String date) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(getDateFormat().parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * "5 minutes ago" and the like, relative to now.
     */
    public static String getRelativeTime(Date time) throws ParseException {
        return DateUtils.getRelativeTimeSpanString(time.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
