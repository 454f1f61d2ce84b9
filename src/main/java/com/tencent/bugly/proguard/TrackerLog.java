/*
 * Formats messages with Locale.US before logging, so numbers are written the same on every device;
 * all levels share the SessionTracker tag.
 */
package com.tencent.bugly.proguard;

import android.util.Log;

import java.util.Locale;

/**
 * The log, through android.util.Log under one tag.
 */
public final class TrackerLog {

    private static final String TAG = "SessionTracker";

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(Locale.US, format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(Locale.US, format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Logs the throwable's text with its stack trace, and always returns true.
     */
    public static boolean error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
        return true;
    }
}
