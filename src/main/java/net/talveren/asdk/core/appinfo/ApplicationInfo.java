package net.talveren.asdk.core.appinfo;

import net.talveren.asdk.core.util.CoreData;

/**
 * The application as the platform knows it.
 */
public class ApplicationInfo {

    public String getAppId() {
        return CoreData.get("applicationId");
    }
}
