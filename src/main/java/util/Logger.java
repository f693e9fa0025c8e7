/*
 * Thin static wrappers over android.util.Log, one for each level, that pass the tag through
 * unchanged. The error overload without a message logs an empty message together with the
 * throwable's stack trace.
 */
package util;

import android.util.Log;

/**
 * The app's log, written through android.util.Log under the given tag.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }
}
