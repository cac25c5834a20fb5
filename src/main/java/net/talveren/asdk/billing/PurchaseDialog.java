/*
 * Shows the coin shop page in a web popup and intercepts links that use the app's own URL scheme.
 * A purchase link starts a chain of checks: product id present, valid user id, billing supported.
 * If uncompleted orders remain, the user is first asked to confirm. A server user-status request
 * follows, and only a non-negative status hands the product to the billing object to start the
 * purchase. A history link closes the popup and opens the purchase history screen. Performance
 * markers are recorded when a purchase link arrives and when the success page finishes loading.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

public class PurchaseDialog extends WebViewPopupDialog {
    private static final String TAG = PurchaseDialog.class.getSimpleName();
    //index of Open event.
    public static final int OPENED = 0;
    //index of Close event.
    public static final int CLOSED = 1;

    private PurchaseActivity mActivity;
    private PurchaseDialogWebViewClient mWebViewClient;
    private GreeWebView mWebView;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.PAYMENT_DEPOSIT_IAB);
        mActivity = activity;
        mWebView = getWebView();
        switchDismissButton(true);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Back first steps back through the web page history and closes the dialog only when no
     * earlier page exists. The back key is always reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean used = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
            }
        } else {
            used = super.onKeyDown(keyCode, event);
        }
        return used;
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        // The app id is appended with "&", so the coin shop URL is expected to already contain a
        // query string.
        return BillingUrl.getCoinShopUrl() + "&src_app_id=" + CallerInfo.getAppId();
    }

    class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {
        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The handlers are tried in order and stop at the first that returns true. A purchase
            // link is therefore never treated as a history link, and only unhandled URLs reach the
            // base client.
            return handlePurchaseRequest(url) || handleHistoryLaunch(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The deposit_end marker is recorded only for pages whose URL contains the success
            // action parameter.
            if (url.contains("act=google_iab_ok")) {
                mManager.recordData(mPerformData, "deposit_end");
            }
        }

        @Override
        protected void onDialogClose(String url) {
        }

        /**
         * Gson fills fields by name by default, so these field names must match the keys in the
         * user-status JSON response.
         */
        class UserStatusEntry {
            public String user_status;
            public String user_id;
            public String title;
            public String message;
            public String cause;

            private UserStatusEntry() {
            }
        }

        class UserStatus {
            public UserStatusEntry entry;

            private UserStatus() {
            }
        }

        /**
         * Returns true for any URL with the purchase prefix, even when a check below stops the
         * flow, so the WebView never loads that URL itself. The deposit_start marker is recorded
         * before any check.
         */
        private boolean handlePurchaseRequest(String url) {
            boolean used = false;
            if (!url.startsWith(Scheme.getAppScheme() + "://" + "purchase")) {
                return used;
            }

            mManager.recordData(mPerformData, "deposit_start");

            used = true;

            Uri uri = Uri.parse(url);
            final String productId = uri.getQueryParameter("product_id");

            // A purchase link without product_id is swallowed with no message.
            if (productId == null) {
                return used;
            }

            // An invalid user id ends the flow with an alert whose button starts relogin.
            if (!CallerInfo.isValidUserId()) {
                mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_check_user_id_failed_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                BillingSetupActivity.relogin(mActivity);
                            }
                        });
                return used;
            }

            if (!mActivity.getGreeBilling().checkBillingSupported()) {
                mActivity.showBillingUnsupportedAlertDialog();
                return used;
            }

            // The callback runs after the network reply and does nothing if the dialog has closed
            // by then. If the body fails to parse as JSON or the status is not an integer, no
            // alert is shown and no purchase starts.
            final OnResponseCallback<String> callback = new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int responseCode, HeaderIterator headers, String responseBody) {
                    if (isShowing()) {
                        UserStatus userStatus = null;

                        Gson gson = new Gson();
                        try {
                            userStatus = gson.fromJson(responseBody, UserStatus.class);
                        } catch (JsonSyntaxException exp) {
                            GLog.printStackTrace(TAG, exp);
                        }
                        if (userStatus != null) {
                            int status_code;
                            try {
                                status_code = Integer.parseInt(userStatus.entry.user_status);
                            } catch (NumberFormatException exp) {
                                GLog.printStackTrace(TAG, exp);
                                return;
                            }

                            if (status_code < 0) {
                                // With title "A" and message "B", the alert shows "A" and "B" on
                                // two lines. With an empty title, only "B" is shown.
                                String message = TextUtils.isEmpty(userStatus.entry.title) ?
                                    userStatus.entry.message :
                                    userStatus.entry.title + "\n" + userStatus.entry.message;
                                mActivity.showAlertDialog(
                                    android.R.drawable.ic_dialog_alert,
                                    RR.string("gree_alert_error_title"),
                                    message,
                                    null);
                            } else {
                                requestPurchase(productId);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headers, String responseBody) {
                    // The purchase request is aborted even when the dialog is no longer showing.
                    // Only the alert depends on isShowing.
                    BillingResponseHandler.abortPurchaseRequest();
                    if (isShowing()) {
                        mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_alert_connection_error_message"),
                                null);
                    }
                }
            };
            // When uncompleted orders exist, the positive button opens purchase history instead of
            // buying. The negative button continues to the user-status check.
            if (isRemainingUncompletedOrder()) {
                new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(mActivity.getString(
                        RR.string("gree_confirm_sequential_purchase_title")))
                .setMessage(mActivity.getString(
                        RR.string("gree_confirm_sequential_purchase_message")))
                .setPositiveButton(mActivity.getString(
                        RR.string("gree_button_confirm_sequential_purchase_history")),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseHistoryActivity.launch(mActivity);
                            }
                        })
                        .setNegativeButton(mActivity.getString(
                                RR.string("gree_button_confirm_sequential_purchase")),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestUserStatus(productId, callback);
                            }
                        })
                        .create().show();
            } else {
                BillingResponseHandler.startPurchaseRequest();
                requestUserStatus(productId, callback);
            }
            return used;
        }

        /**
         * Opens a short-lived database just for this check and closes it before returning.
         */
        private boolean isRemainingUncompletedOrder() {
            PurchaseDatabase db = new PurchaseDatabase(mActivity);
            boolean hasUncompleted = db.hasUncompletedOrder();
            db.close();
            return hasUncompleted;
        }

        private void requestUserStatus(String productId, OnResponseCallback<String> callback) {
            // TreeMap keeps the parameters sorted by key: appVersion, productId, purchaseDate,
            // verifyType.
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();

            // The format gives 14 digits, year through second, in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String currentTime = sdf.format(new Date());

            parameters.put("purchaseDate", currentTime);
            parameters.put("productId", productId);
            parameters.put("appVersion", Core.getAppVersion());
            parameters.put("verifyType", "P001");

            Request request = new Request();
            String url = "/userstatus/@me/@self";
            request.oauthGree(url, "get", parameters, null, false, true, callback);
        }

        private void requestPurchase(String productId) {
            // A false result means the purchase could not be sent. The user then gets a
            // cannot-connect alert and a warning is logged.
            boolean requested = mActivity.getGreeBilling().requestPurchase(productId);
            if (!requested) {
                mActivity.showAlertDialog(android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_cannot_connect_market_message"), null);
                GLog.w(TAG, "REQUEST_PURCHASE failed.");
            }
        }

        /**
         * Matches only URLs that start with the app scheme and end with the wallet deposit history
         * host. The popup is dismissed before the history activity is launched.
         */
        private boolean handleHistoryLaunch(String url) {
            boolean used = false;
            if (!url.startsWith(Scheme.getAppScheme())) {
                return used;
            }

            if (url.endsWith(Scheme.getWalletDepositHistoryHost())) {
                used = true;
                dismiss();
                PurchaseHistoryActivity.launch(mActivity);
            }
            return used;
        }
    }
}
