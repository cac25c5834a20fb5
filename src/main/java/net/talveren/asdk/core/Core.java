/*
 * Holds one shared application context, which setContext stores and resource lookups and other
 * core helpers read; getAppVersion reads versionName through that context.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Holds the application context that GreePlatform.initialize hands over.
 */
public class Core {
    private static final Core sInstance = new Core();

    private Context mContext;

    public static Core getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * The application's versionName from its manifest.
     */
    public static String getAppVersion() {
        // setContext must have been called first; returns null when the package manager cannot
        // find this package.
        Context context = sInstance.mContext;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
