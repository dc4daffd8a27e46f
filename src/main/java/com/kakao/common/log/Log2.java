/*
 * Each method picks a tag (the logger's name or TAG) and a message, then calls the Log method of
 * the matching level. Overloads that take a Throwable pass it on, so its stack trace is logged.
 * Messages go through format, which runs String.format only when arguments are given.
 */
package com.kakao.common.log;

import android.util.Log;

/**
 * Static logging through android.util.Log. Calls with a {@link Logger} write under the logger's
 * name as the tag; calls without one write under {@link #TAG}. A message given with arguments is
 * a String.format pattern.
 */
public class Log2 {

    private static final String TAG = "Log2";

    private Log2() {
    }

    public static boolean isDebugEnabled() {
        // Only TAG's level is checked, not the level of any logger's name.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void verbose(Logger logger, String message, Object... args) {
        Log.v(logger.getName(), format(message, args));
    }

    public static void verbose(Logger logger, String message, Throwable t) {
        // String.valueOf logs a null message as the text "null".
        Log.v(logger.getName(), String.valueOf(message), t);
    }

    public static void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    /**
     * No Throwable overload exists at this level. A throwable given after the message becomes a
     * format argument, so its stack trace is not logged.
     */
    public static void debug(Logger logger, String message, Object... args) {
        Log.d(logger.getName(), format(message, args));
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(Logger logger, String message, Object... args) {
        Log.i(logger.getName(), format(message, args));
    }

    public static void info(Logger logger, Throwable t) {
        Log.i(logger.getName(), String.valueOf(t), t);
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(Logger logger, String message, Object... args) {
        Log.w(logger.getName(), format(message, args));
    }

    public static void warn(Logger logger, Throwable t) {
        // The throwable is logged with its stack trace and no message text.
        Log.w(logger.getName(), t);
    }

    public static void error(Logger logger, String message, Object... args) {
        Log.e(logger.getName(), format(message, args));
    }

    public static void error(Logger logger, String message, Throwable t) {
        Log.e(logger.getName(), String.valueOf(message), t);
    }

    public static void error(Logger logger, Throwable t) {
        Log.e(logger.getName(), String.valueOf(t), t);
    }

    /**
     * Without a logger the throwable goes under TAG, with its toString as the message.
     */
    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is kept as it is. For example, "100%" is logged unchanged,
        // whereas String.format would throw on the lone percent sign.
        if (args == null || args.length == 0) {
            return String.valueOf(message);
        }
        return String.format(message, args);
    }
}
