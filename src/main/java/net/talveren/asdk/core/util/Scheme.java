package net.talveren.asdk.core.util;

/**
 * The application's own URL scheme, which the SDK's web pages call back into.
 */
public class Scheme {

    public static String getAppScheme() {
        return "greeapp" + CoreData.get("applicationId");
    }

    public static String getWalletDepositHistoryHost() {
        return "wallet-deposit-history";
    }
}
