package net.talveren.asdk.api;

import net.talveren.asdk.core.util.CoreData;

public class GreePlatformSettings {

    /**
     * Setting "notificationsAtScreenBottom": in-game notifications at the bottom instead of the top.
     */
    public static boolean isNotificationsAtScreenBottom() {
        return Boolean.parseBoolean(CoreData.get("notificationsAtScreenBottom"));
    }
}
