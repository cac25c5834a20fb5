/*
 * STAND-IN for the analytics service's tracker, which can't be had here: it logs each session,
 * custom variable, page view, event and dispatch (android Log, tag "AnalyticsTracker"), so a run
 * shows what the game tracked. Nothing is sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
        Log.i(TAG, "session " + accountId);
    }

    public boolean setCustomVar(int index, String name, String value) {
        Log.i(TAG, "custom var " + index + " " + name + "=" + value);
        return true;
    }

    public void trackPageView(String page) {
        Log.i(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public boolean dispatch() {
        Log.i(TAG, "dispatch");
        return true;
    }
}
