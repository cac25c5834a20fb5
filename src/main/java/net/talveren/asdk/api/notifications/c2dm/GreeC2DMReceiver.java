/*
 * Branches on the broadcast's action and ignores any action other than the two C2DM ones. For a
 * registration answer, the id is written to the private preferences file "gree_c2dm". For a push
 * message, a MessageDescription is built. It is passed to ClickableNotification over
 * GreePlatform's current activity, or otherwise turned into a status-bar notification. Both routes
 * lead to NotificationPage.
 */
package net.talveren.asdk.api.notifications.c2dm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.notifications.MessageDescription;
import net.talveren.asdk.core.notifications.ui.ClickableNotification;
import net.talveren.asdk.core.notifications.ui.NotificationPage;

/**
 * Takes the C2DM broadcasts: the registration id is kept, and a push message is shown over the
 * app's activity (or in the status bar while none is showing); a tap opens the notification page.
 * The message's data: "message", "badge" (count), "type" and "uid" (the sending user).
 */
public class GreeC2DMReceiver extends BroadcastReceiver {
    private static final String TAG = "GreeC2DMReceiver";

    private static final String PREFS_NAME = "gree_c2dm";

    private static final String KEY_REGISTRATION_ID = "registration_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // On an error answer the error is only logged, and the kept id is left unchanged.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            if (intent.getStringExtra("error") != null) {
                GLog.e(TAG, intent.getStringExtra("error"));
                return;
            }
            // An "unregistered" answer has no id, which removes the kept one.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REGISTRATION_ID, intent.getStringExtra("registration_id")).apply();
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            // This one intent serves both the in-app notification and the status-bar
            // PendingIntent.
            Intent page = new Intent(context, NotificationPage.class);
            // A missing "badge" or "type" extra becomes 0, and a missing "message" or "uid" stays
            // null.
            MessageDescription md = new MessageDescription(intent.getStringExtra("message"), null,
                    context.getApplicationInfo().icon, number(intent, "badge"), page, number(intent, "type"),
                    intent.getStringExtra("uid"));
            Activity activity = GreePlatform.getCurrentActivity();
            // An activity that is already finishing is treated the same as having no activity.
            if (activity != null && !activity.isFinishing()) {
                new ClickableNotification().notify(activity, md, activity);
            } else {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag and id are fixed, so each new push replaces the previous status-bar
                // entry instead of adding one. setAutoCancel removes the entry when it is tapped.
                manager.notify(TAG, 0, new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_notify_chat)
                        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                        .setContentText(md.getMessage())
                        .setNumber(md.getBadge())
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, page, PendingIntent.FLAG_IMMUTABLE))
                        .build());
            }
        }
    }

    /**
     * Reads a count sent as a string extra. For example, "3" gives 3, and a missing extra gives 0.
     * A non-numeric value makes Integer.parseInt throw NumberFormatException out of onReceive.
     */
    private static int number(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
