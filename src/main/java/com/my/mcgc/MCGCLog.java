/*
 * Writes SDK messages to the Android log under one tag. Errors are always logged; info, verbose
 * and warning messages appear only while the public debug flag is true.
 */
package com.my.mcgc;

import android.util.Log;

public class MCGCLog {
    private MCGCLog() {
    }

    static final String LOG_TAG = "MCGC.log";
    public static boolean debug;

    static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    static void error(String message, Throwable throwable) {
        Log.e(LOG_TAG, message, throwable);
    }

    /**
     * The message is a String.format pattern, filled with args before logging.
     */
    static void error(String message, Throwable throwable, Object... args) {
        error(String.format(message, args), throwable);
    }

    static void info(String message) {
        if (debug) {
            Log.i(LOG_TAG, message);
        }
    }

    static void verbose(String message) {
        if (debug) {
            Log.v(LOG_TAG, message);
        }
    }

    /**
     * Formatting happens only when debug is on, so disabled calls skip String.format.
     */
    static void verbose(String format, Object... args) {
        if (debug) {
            Log.v(LOG_TAG, String.format(format, args));
        }
    }

    static void warning(String message) {
        if (debug) {
            Log.w(LOG_TAG, message);
        }
    }
}
