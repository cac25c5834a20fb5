package net.talveren.asdk.core.analytics;

import java.util.Map;

import net.talveren.asdk.core.GLog;

/**
 * Records what the user did (type "pg": a page was opened) in the log.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void recordLog(String type, String name, String from, Map<String, String> params) {
        GLog.i(TAG, type + " " + name + " from " + from + (params == null ? "" : " " + params));
    }
}
