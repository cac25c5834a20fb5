/*
 * Builds server addresses by appending fixed paths to the "serverUrl" setting read from CoreData,
 * and each commit address appends "/commit" to its matching pincode address, so register commit
 * becomes serverUrl + "/pincode/register/commit".
 */
package net.talveren.asdk.core.util;

/**
 * Server addresses, all under the "serverUrl" setting.
 */
public class Url {

    private static String base() {
        // The setting is read again on every call, so a later CoreData.put changes every address
        // built after it; if the key is unset, string concatenation yields addresses starting with
        // "null".
        return CoreData.get("serverUrl");
    }

    public static String getLogoutUrl() {
        return base() + "/logout";
    }

    public static String getRegisterBySmsPincode() {
        return base() + "/pincode/register";
    }

    public static String getUpgradeBySmsPincode() {
        return base() + "/pincode/upgrade";
    }

    public static String getReauthorizeBySmsPincode() {
        return base() + "/pincode/reauthorize";
    }

    public static String getRegisterBySmsCommit() {
        return getRegisterBySmsPincode() + "/commit";
    }

    public static String getUpgradeBySmsCommit() {
        return getUpgradeBySmsPincode() + "/commit";
    }

    public static String getReauthorizeBySmsCommit() {
        return getReauthorizeBySmsPincode() + "/commit";
    }
}
