/*
 * Wraps the analytics tracker in static state. load stores the activity and clears the tracker,
 * and start opens a session and sets four custom variables. The track methods do nothing until
 * start has run.
 */
package com.privelio.playcoreandroid.analytics;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsSystem {
    private static GoogleAnalyticsTracker tracker = null;
    private static Activity activity = null;
    
    public static void load(Activity context) {
        tracker = null;
        activity = context;
    }
    
    public static void start(String trackingID, String gameID) {
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession(trackingID, activity);
        tracker.setCustomVar(1, "device_model", android.os.Build.MODEL);
        tracker.setCustomVar(2, "system_name", "Android");
        tracker.setCustomVar(3, "system_version", android.os.Build.VERSION.RELEASE);
        tracker.setCustomVar(4, "game_version", gameID);
        tracker.dispatch();
    }
    
    public static void trackPage(String pageName) {
        if (tracker != null) {
            // Page views are dispatched at once. Events below are only queued until the next
            // dispatch, such as the one after a page view.
            tracker.trackPageView(pageName);
            tracker.dispatch();
        }
    }
    
    public static void trackEvent(String category, String eventName, String keyValue, int gameValue) {
        if (tracker != null) {
            tracker.trackEvent(category, eventName, keyValue, gameValue);
        }
    }
}
