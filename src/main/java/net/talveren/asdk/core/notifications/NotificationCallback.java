package net.talveren.asdk.core.notifications;

import org.json.JSONObject;

/**
 * Told when a notification cell is tapped, with the cell's feed entry.
 */
public interface NotificationCallback {
    public void onNotificationClick(JSONObject json);
}
