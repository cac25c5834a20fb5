package net.talveren.asdk.billing.request;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedList;

import net.talveren.asdk.billing.BillingReceiver;
import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

/**
 * The market billing requests the SDK makes. Requests wait here while the market is not connected,
 * and sent ones stay here by request id until their response code arrives.
 */
public class BillingServiceInvoker {
    private static final String TAG = "BillingServiceInvoker";

    static final LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
    static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Asks the connected market whether in-app billing is available.
     *
     * @return false when it is not, or when the market is not connected
     */
    public static boolean checkBillingSupported(BillingService service) {
        return service.isServiceConnected()
                && new BillingRequest(service, -1, "CHECK_BILLING_SUPPORTED").runIfConnected();
    }

    /**
     * Asks the market to sell a product and opens its checkout.
     *
     * @return false when the market refused the request or can't be bound
     */
    public static boolean requestPurchase(BillingService service, String productId) {
        return new RequestPurchase(service, productId).runRequest();
    }

    /**
     * Asks the market for the orders behind notifications; they arrive as PURCHASE_STATE_CHANGED
     * with a nonce that is known until the request fails or the orders are confirmed.
     */
    public static void getPurchaseInformation(BillingService service, int startId,
            String[] notificationIds) {
        new GetPurchaseInformation(service, startId, notificationIds).runRequest();
    }

    /**
     * Tells the market that the orders of a purchase state change are handled, so it stops
     * notifying them; their nonce is used up.
     */
    public static void confirmNotifications(BillingService service, int startId,
            BillingService.PurchaseStateChanged purchaseState) {
        BillingService.Security.removeNonce(purchaseState.nonce);
        String[] notificationIds = new String[purchaseState.orders.length];
        for (int i = 0; i < notificationIds.length; i++) {
            notificationIds[i] = purchaseState.orders[i].notificationId;
        }
        new ConfirmNotifications(service, startId, notificationIds).runRequest();
    }

    /**
     * The sent request with this id, or null.
     */
    public static BillingRequest getSentRequest(long requestId) {
        return sSentRequests.get(requestId);
    }

    public static void removeSentRequest(long requestId) {
        sSentRequests.remove(requestId);
    }

    /**
     * Sends the requests that waited for the market, once it is connected.
     */
    public static void runPendingRequests(BillingService service) {
        BillingRequest request;
        while (service.isServiceConnected() && (request = sPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    static class RequestPurchase extends BillingRequest {
        private final String mProductId;

        RequestPurchase(BillingService service, String productId) {
            super(service, -1, "REQUEST_PURCHASE");
            mProductId = productId;
        }

        @Override
        void putParams(Bundle request) {
            request.putString("ITEM_ID", mProductId);
        }

        @Override
        void onAccepted(Bundle response) {
            PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
            try {
                checkout.send(mService, 0, new Intent());
            } catch (PendingIntent.CanceledException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    static class GetPurchaseInformation extends BillingRequest {
        private final String[] mNotificationIds;
        private long mNonce;

        GetPurchaseInformation(BillingService service, int startId, String[] notificationIds) {
            super(service, startId, "GET_PURCHASE_INFORMATION");
            mNotificationIds = notificationIds;
        }

        @Override
        void putParams(Bundle request) {
            mNonce = BillingService.Security.generateNonce();
            request.putLong("NONCE", mNonce);
            request.putStringArray("NOTIFY_IDS", mNotificationIds);
        }

        /**
         * The market won't answer a refused request, so its nonce is dropped.
         */
        @Override
        public void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
            if (responseCode != BillingReceiver.ResponseCode.RESULT_OK) {
                BillingService.Security.removeNonce(mNonce);
            }
        }
    }

    static class ConfirmNotifications extends BillingRequest {
        private final String[] mNotificationIds;

        ConfirmNotifications(BillingService service, int startId, String[] notificationIds) {
            super(service, startId, "CONFIRM_NOTIFICATIONS");
            mNotificationIds = notificationIds;
        }

        @Override
        void putParams(Bundle request) {
            request.putStringArray("NOTIFY_IDS", mNotificationIds);
        }
    }
}
