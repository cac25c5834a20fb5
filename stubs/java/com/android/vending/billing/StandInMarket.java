/*
 * STAND-IN: the Android Market app's billing service (API version 1), which can't be had here.
 * Tests bind it with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent for the
 * market's bind intent. Every request is answered with `responseCode`: billing unavailable unless
 * a test sets it otherwise. When it is RESULT_OK the market acts as one whose user buys at once:
 * REQUEST_PURCHASE hands back a PURCHASE_INTENT whose sending stands for the checkout (it notifies
 * the app, IN_APP_NOTIFY), GET_PURCHASE_INFORMATION broadcasts the orders asked for with the
 * request's nonce (PURCHASE_STATE_CHANGED, signature not real), CONFIRM_NOTIFICATIONS forgets
 * them, and each of these is followed by a RESPONSE_CODE broadcast.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInMarket extends IMarketBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** What every request is answered with. */
    public int responseCode = RESULT_BILLING_UNAVAILABLE;
    /** Every request received, in order. */
    public final List<Bundle> requests = new ArrayList<Bundle>();

    private final Context mContext;
    /** Orders not yet confirmed, by notification id. */
    private final Map<String, JsonObject> mOrders = new HashMap<String, JsonObject>();
    private int mLastId;

    public StandInMarket(Context context) {
        mContext = context;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        if ("CHECK_BILLING_SUPPORTED".equals(method) || responseCode != RESULT_OK) {
            return response;
        }
        long requestId = ++mLastId;
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(method)) {
            JsonObject order = new JsonObject();
            order.addProperty("notificationId", "notify-" + requestId);
            order.addProperty("orderId", "standin-order-" + requestId);
            order.addProperty("packageName", packageName);
            order.addProperty("productId", request.getString("ITEM_ID"));
            order.addProperty("purchaseTime", System.currentTimeMillis());
            order.addProperty("purchaseState", 0);
            mOrders.put("notify-" + requestId, order);
            Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                    .putExtra("notification_id", "notify-" + requestId);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(mContext, mLastId, notify, 0));
        }
        mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", RESULT_OK));
        if ("GET_PURCHASE_INFORMATION".equals(method)) {
            JsonArray orders = new JsonArray();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (mOrders.containsKey(id)) {
                    orders.add(mOrders.get(id));
                }
            }
            JsonObject signedData = new JsonObject();
            signedData.addProperty("nonce", request.getLong("NONCE"));
            signedData.add("orders", orders);
            mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                    .setPackage(packageName).putExtra("inapp_signed_data", signedData.toString())
                    .putExtra("inapp_signature", "standin-signature"));
        } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                mOrders.remove(id);
            }
        }
        return response;
    }
}
