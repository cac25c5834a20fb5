/*
 * STAND-IN for the licence library's LicenseChecker. The licence server can't be had here, so
 * every check is refused: dontAllow is called on the main thread. Nothing can make it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason handed to dontAllow: the application is not licensed. */
    private static final int NOT_LICENSED = 0x0231;

    private boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.dontAllow(NOT_LICENSED);
                }
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
