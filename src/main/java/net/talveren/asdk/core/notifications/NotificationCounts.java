package net.talveren.asdk.core.notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's unread notification counts by type. They belong to one user, so they are
 * cleared when another may sign in.
 */
public class NotificationCounts {
    private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

    public void clearCounts() {
        mCounts.clear();
    }
}
