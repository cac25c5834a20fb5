/*
 * A single shared logger for the request layer that hands error messages and stack traces straight
 * on to GLog under the caller's tag.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;

/**
 * The log of the request layer.
 */
class RequestLogger {
    private static final RequestLogger sInstance = new RequestLogger();

    static RequestLogger getInstance() {
        return sInstance;
    }

    void e(String tag, String msg) {
        GLog.e(tag, msg);
    }

    void printStackTrace(String tag, Exception e) {
        GLog.printStackTrace(tag, e);
    }
}
