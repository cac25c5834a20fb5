/*
 * Forwards each SDK log call unchanged to android.util.Log at the matching level, keeping the
 * caller's tag.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The SDK's log, written to android Log.
 */
public class GLog {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs the whole stack trace, causes included, as one error-level entry.
     */
    public static void printStackTrace(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
