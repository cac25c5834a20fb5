package net.talveren.asdk.billing;

import net.talveren.asdk.core.util.CoreData;

/**
 * URLs of the billing server pages and APIs, built from the settings (serverUrl, applicationId).
 */
public class BillingUrl {

    private static String sBillingUrl;
    private static String sAppId;

    /**
     * Reads the server and application id from the settings.
     */
    public static void initialize() {
        sBillingUrl = CoreData.get("serverUrl") + "/billing";
        sAppId = CoreData.get("applicationId");
    }

    /** The map of the wallet's resource files. */
    public static String getWalletResourceUrl() {
        return sBillingUrl + "/resources";
    }

    /** Where signed purchase data is committed. */
    public static String getCommitUrl() {
        return sBillingUrl + "/commit";
    }

    /** The relogin page; it already carries a query. */
    public static String getReloginUrl() {
        return sBillingUrl + "/relogin?app_id=" + sAppId;
    }

    /** The coin shop page; it already carries a query. */
    public static String getCoinShopUrl() {
        return sBillingUrl + "/coinshop?app_id=" + sAppId;
    }
}
