package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.billing.BillingReceiver;
import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

/**
 * One request to the market billing service (API version 1). It is sent at once while the market
 * is connected; otherwise it waits in BillingServiceInvoker until the connection is made.
 */
public class BillingRequest {
    private static final String TAG = "BillingRequest";

    final BillingService mService;
    final int mStartId;
    private final String mMethod;

    BillingRequest(BillingService service, int startId, String method) {
        mService = service;
        mStartId = startId;
        mMethod = method;
    }

    /**
     * Adds the keys of this request's method.
     */
    void putParams(Bundle request) {
    }

    /**
     * Takes the market's direct answer to a request it accepted.
     */
    void onAccepted(Bundle response) {
    }

    /**
     * The market's later answer (RESPONSE_CODE broadcast) to this request.
     */
    public void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
    }

    /**
     * Sends the request now or, while the market is not connected, once it is.
     *
     * @return false when the market refused the request or can't be bound
     */
    boolean runRequest() {
        if (mService.isServiceConnected()) {
            return runIfConnected();
        }
        BillingServiceInvoker.sPendingRequests.add(this);
        return mService.bindToMarketBillingService();
    }

    /**
     * Sends the request. A request the market answers with a request id is kept until its response
     * code arrives.
     *
     * @return true when the market accepted it
     */
    boolean runIfConnected() {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", mMethod);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mService.getPackageName());
        putParams(request);
        boolean accepted = false;
        try {
            Bundle response = mService.sendBillingRequest(request);
            BillingReceiver.ResponseCode code =
                    BillingReceiver.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
            GLog.d(TAG, mMethod + ": " + code);
            long requestId = response.getLong("REQUEST_ID", -1);
            if (requestId >= 0) {
                BillingServiceInvoker.sSentRequests.put(requestId, this);
            }
            accepted = (code == BillingReceiver.ResponseCode.RESULT_OK);
            if (accepted) {
                onAccepted(response);
            }
        } catch (RemoteException e) {
            GLog.printStackTrace(TAG, e);
        }
        // A service started for this request stops once it is sent (unless started again since).
        if (mStartId >= 0) {
            mService.stopSelf(mStartId);
        }
        return accepted;
    }
}
