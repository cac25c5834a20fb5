package net.talveren.asdk.billing;

import android.widget.Toast;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.RR;

/**
 * What the user is told about a purchase's progress. Called on the main thread.
 */
public class BillingResponseHandler {

    /** The purchase request is on its way to the market. */
    public static void startPurchaseRequest() {
        show("gree_purchase_started_message");
    }

    /** The purchase stopped before the market took it. */
    public static void abortPurchaseRequest() {
        show("gree_purchase_aborted_message");
    }

    /** The market's purchase data could not be used. */
    public static void notifySystemError() {
        show("gree_purchase_system_error_message");
    }

    /** The server could not take the purchase; its order is marked with a connection error. */
    public static void failConnection() {
        show("gree_alert_connection_error_message");
    }

    private static void show(String name) {
        Toast.makeText(Core.getInstance().getContext(), RR.string(name), Toast.LENGTH_LONG).show();
    }
}
