package net.talveren.asdk.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's billing broadcasts and hands each to BillingService as an explicit intent
 * with the same extras. A purchase notification becomes a request for its purchase information.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            action = "net.talveren.asdk.billing.GET_PURCHASE_INFORMATION";
        }
        context.startService(new Intent(intent).setAction(action).setClass(context, BillingService.class));
    }

    /**
     * Response codes of the market billing service, in the order of their numbers.
     */
    public enum ResponseCode {
        RESULT_OK,                  // 0
        RESULT_USER_CANCELED,       // 1
        RESULT_SERVICE_UNAVAILABLE, // 2
        RESULT_BILLING_UNAVAILABLE, // 3
        RESULT_ITEM_UNAVAILABLE,    // 4
        RESULT_DEVELOPER_ERROR,     // 5
        RESULT_ERROR;               // 6

        /**
         * Overloads the enum's valueOf(String). An unknown number maps to RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] codes = ResponseCode.values();
            return (0 <= index && index < codes.length) ? codes[index] : RESULT_ERROR;
        }
    }
}
