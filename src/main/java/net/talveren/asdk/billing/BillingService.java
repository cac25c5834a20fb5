/*
 * Android service that links the market billing service with the commit server. handleCommand
 * dispatches intents by action. Purchase-information requests go to BillingServiceInvoker, and
 * response codes reach the matching sent request. A purchase-state payload is parsed, checked
 * against known nonces and field format, written to PurchaseDatabase on a worker thread, and then
 * posted to the commit URL. The commit status sets each order's state text and, unless it reports
 * failure, leads to confirming the notifications. The market binder is kept in a static field that
 * onServiceConnected sets and sendBillingRequest uses.
 */
package net.talveren.asdk.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.TreeMap;

import net.talveren.asdk.billing.request.BillingRequest;
import net.talveren.asdk.billing.request.BillingServiceInvoker;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";

    /** マーケットサービス */
    private static IMarketBillingService mService;

    /** マーケットサービスに接続するためのアクション */
    private static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    /** コミットレスポンス：成功. */
    private static final int COMMIT_RESPONSE_STATUS_SUCCESS = 0;

    /** コミットレスポンス：既にコミット済み. */
    private static final int COMMIT_RESPONSE_STATUS_DUPLICATE_ERROR = -1;

    /** コミットレスポンス：JSON不正. */
    private static final int COMMIT_RESPONSE_STATUS_JSON_ERROR = -2;

    /** コミットレスポンス：失敗. */
    private static final int COMMIT_RESPONSE_STATUS_FAILURE = -3;

    public BillingService() {
        // URL setup runs at construction, before any base context is attached.
        BillingUrl.initialize();
    }

    /**
     * コンテキストをセットする.
     *
     * @param context コンテキスト
     *
     * @see Service#attachBaseContext(Context) {@link Service#attachBaseContext(Context)}
     */
    public void setContext(Context context) {
        // Lets code that creates the service itself supply a context. ContextWrapper throws if a
        // base context is already set, so this is valid only on an instance without one.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; the service is driven only through start intents.
        return null;
    }

    /**
     * 受信したIntentを処理する.
     *
     * @param intent Intentオブジェクト {@link Intent}
     * @param startId 開始ID
     *
     * @see Service#onStart(Intent, int) {@link Service#onStart(Intent, int)}
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        handleCommand(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Drops the market connection before the service goes away.
        unbind();
        super.onDestroy();
    }

    private void handleCommand(Intent intent, int startId) {
        // Null intents are logged and ignored.
        if (intent == null) {
            GLog.w(TAG, "null intent received.");
            return;
        }

        String action = intent.getAction();
        GLog.d(TAG, "handleCommand() action: " + action);
        // Actions are matched as exact strings, and any other action is ignored.
        if ("net.talveren.asdk.billing.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // A missing extra gives a one-element array that holds null.
            BillingServiceInvoker.getPurchaseInformation(this, startId, new String[]{notifyId});
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            GLog.d(TAG, "signed data: " + signedData + ", signature: " + signature);
            purchaseStateChanged(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id defaults to -1.
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing response code defaults to the ordinal of RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    BillingReceiver.ResponseCode.RESULT_ERROR.ordinal());
            BillingReceiver.ResponseCode responseCode = BillingReceiver.ResponseCode.valueOf(responseCodeIndex);
            // Any code other than RESULT_OK aborts the pending purchase before the request itself
            // hears the code.
            if (responseCode != BillingReceiver.ResponseCode.RESULT_OK) {
                BillingResponseHandler.abortPurchaseRequest();
            }
            checkResponseCode(requestId, responseCode);
        }
    }

    /**
     * マーケットサービスに接続する.
     *
     * @return 接続に成功した場合 {@code true}
     */
    public boolean bindToMarketBillingService() {

        try {

            GLog.d(TAG, "binding to Market billing service");
            // The intent is tied to the com.android.vending package, and BIND_AUTO_CREATE starts
            // that service if needed. A true result means only that the bind was accepted;
            // mService is set later in onServiceConnected.
            boolean bindResult = bindService(
                    new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"), this,
                    Context.BIND_AUTO_CREATE);

            if (bindResult) {
                return true;
            } else {
                GLog.e(TAG, "Could not bind to service.");
            }
        } catch (SecurityException e) {
            // A denied bind is logged and reported as false.
            GLog.e(TAG, "Security exception: " + e);
        }

        return false;
    }

    /**
     * 購入情報サーバに送信する.
     *
     * @param startId 開始ID
     * @param signedData 送信する情報
     * @param signature signature
     */
    private void purchaseStateChanged(final int startId, String signedData, String signature) {

        // サーバ送信用のパラメタが設定されていない場合.
        if (null == signedData || null == signature) {

            // 処理を行わない.
            return;
        }

        // Gsonを生成する.
        final Gson gson = new Gson();

        // Declared final so the commit callback can use it.
        final PurchaseStateChanged purchaseState;

        // Jsonをパースし、オブジェクトに変換する.
        try {

            // Gson maps JSON fields by name onto the public fields, for example
            // {"nonce":5,"orders":[...]}. A JSON number for purchaseTime is read into its String
            // field.
            purchaseState = gson.fromJson(signedData, PurchaseStateChanged.class);

            // 変換されたオブジェクトが空の場合.
            if (null == purchaseState || 0 == purchaseState.orders.length) {

                // 何もせずに終了する.
                GLog.d(TAG, "signed data is empty.");
                // An empty order list ends here, before anything is stored or sent.
                return;
            }

        } catch (JsonSyntaxException e) {

            // Malformed JSON also ends the handling without storing anything.
            GLog.printStackTrace(TAG, e);

            // 終了する.
            return;
        }

        // nonceの確認.
        if (!Security.isNonceKnown(purchaseState.nonce)) {

            // 不正な情報のため処理を中断する.
            GLog.e(TAG, "unknown nonce has received.");
            // Reached when the nonce was not produced by Security.generateNonce in this process,
            // or was removed since. Nothing is stored or sent.
            return;
        }

        // 保持するJSONのフォーマットのチェック.
        if (!purchaseState.isValidFormat()) {

            // 不正な情報のため処理を中断する.
            GLog.e(TAG, "signed data is invalid format.");

            // Unlike the earlier silent returns, a bad format is reported to the handler as a
            // system error.
            BillingResponseHandler.notifySystemError();
            return;
        }

        // 購入情報をDBに保存する.
        storeOrderInformation(signedData, signature);

        // サーバに送信用のパラメタを設定する.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        // The raw signed JSON and its signature are posted unchanged, as the fields json and
        // signature.
        params.put("json", signedData);
        params.put("signature", signature);

        // サーバに送信する.
        new JsonClient().http(BillingUrl.getCommitUrl()
                , 1
                , BaseClient.toEntityJson(params)
                , false
                , new OnResponseCallback<String>() {

            // The body carries a numeric status string: 0 success, -1 already committed, -2 JSON
            // error, -3 failure.
            @Override
            public void onSuccess(int code, HeaderIterator headers, String data) {
                GLog.d(TAG, data);

                boolean committed = false;

                try {
                    CommitResponse response = gson.fromJson(data, CommitResponse.class);
                    // The early return still passes through finally, so "commit failed" is logged.
                    if (null == response || null == response.status) {
                        // commit失敗.
                        return;
                    }

                    // "-1" gives 1 → wait: "-1" parses to -1, the duplicate case. A non-numeric
                    // status throws NumberFormatException, which is caught below.
                    int status = Integer.parseInt(response.status);

                    // Order State.
                    updatePurchaseState(purchaseState, status);

                    // ネットワークエラー.
                    if (COMMIT_RESPONSE_STATUS_FAILURE == status) {
                        // 失敗を通知する.
                        BillingResponseHandler.failConnection();
                        // Only status -3 stops here. Every other parsed status, including -2 and
                        // unlisted values, goes on to confirm the notifications.
                        return;
                    }

                    // サーバへの購入情報送信 成功、または既に送信済み
                    BillingServiceInvoker.confirmNotifications(
                            BillingService.this, startId, purchaseState);
                    committed = true;

                } catch (JsonSyntaxException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (NumberFormatException e) {
                    GLog.printStackTrace(TAG, e);
                } finally {
                    // Logs a warning for every path that did not reach confirmation: a missing
                    // status, status -3, or a parse error.
                    if (!committed) {
                        GLog.w(TAG, "commit failed.");
                    }
                }
            }

            @Override
            public void onFailure(int code, HeaderIterator headers, String data) {
                // An HTTP failure is only logged. Nothing here retries, and the stored order keeps
                // the text getOrderState gave it.
                GLog.w(TAG, "response code: " + code + ", body: " + data);
            }
        });
    }

    /**
     * 購入ステータスを格納する.
     *
     * @param purchaseState 購入情報
     * @param commitStatus コミットステータス
     */
    private void updatePurchaseState(
            final PurchaseStateChanged purchaseState, final int commitStatus) {

        // Each commit response gets its own thread for the database updates.
        new Thread(new Runnable() {    // 更新用のスレッド起動

            @Override
            public void run() {

                for (Order order : purchaseState.orders) {

                    // Orderステータスを決定する.
                    String orderState;
                    // Orders that are not purchased get the cancelled text whatever the commit
                    // status; out-of-range indexes count as CANCELED. For example, a purchased
                    // order "A1" with status -1 gets the complete text plus "(A1)".
                    if (PurchaseState.valueOf(order.purchaseState) == PurchaseState.PURCHASED) {
                        switch (commitStatus) {

                        // サーバ送信 失敗.
                        case COMMIT_RESPONSE_STATUS_FAILURE:
                            orderState = getString(
                                    RR.string("gree_order_state_connection_error"));
                            break;

                        // JSON不正.
                        case COMMIT_RESPONSE_STATUS_JSON_ERROR:
                            orderState = getString(
                                    RR.string("gree_order_state_cancelled"));
                            break;

                        // 既にコミット済み.
                        case COMMIT_RESPONSE_STATUS_DUPLICATE_ERROR:
                            orderState = getString(
                                    RR.string("gree_order_state_complete"))
                                    + "(" + order.orderId + ")";
                            break;

                        // 成功.
                        case COMMIT_RESPONSE_STATUS_SUCCESS:
                            orderState = getString(
                                    RR.string("gree_order_state_complete"));
                            break;
                        default:
                            // 予想外のステータスの場合は更新を中断する.
                            GLog.w(TAG, "illegal commit status: " + commitStatus);
                            // This leaves run, so no later order in the array is updated. Earlier
                            // orders keep the updates already written.
                            return;
                        }
                    } else {
                        orderState = getString(
                                RR.string("gree_order_state_cancelled"));
                    }

                    // 当該Orderステータスを更新する.
                    updatePurchaseState(order.orderId, orderState);
                }
            }
        }).start();
    }

    /**
     * 購入ステータスを格納する.
     * このメソッドはUIスレッドでは呼び出さない.
     *
     * @param orderId 注文ID
     * @param orderState ステータス
     */
    private void updatePurchaseState(String orderId, String orderState) {

        // SQLITEへの同時アクセス不可のため、クラス単位にロックする.
        synchronized (PurchaseDatabase.class) {

            // 当該Orderステータスを更新する.
            PurchaseDatabase db = new PurchaseDatabase(this);
            // Each order opens its own database under the class lock that storeOrderInformation
            // also takes, and closes it before releasing the lock.
            db.updatePurchaseState(orderId, orderState);

            db.close();
        }
    }

    /**
     * 購入情報よりOrderの状態文字列を取得する.
     *
     * @param state 購入状態
     * @return Orderの状態文字列
     */
    private String getOrderState(PurchaseState state) {

        // PURCHASED maps to the sending text. CANCELED and REFUNDED both map to the cancelled
        // text.
        String orderState = getString(
                PurchaseState.PURCHASED == state
                    ? RR.string("gree_order_state_sending")
                    : RR.string("gree_order_state_cancelled"));

        return orderState;
    }

    /**
     * 購入情報を格納する.
     *
     * @param signedData JSON
     * @param signature signature
     */
    private void storeOrderInformation(
            final String signedData, final String signature) {

        // The inserts run on a new thread under the PurchaseDatabase class lock.
        new Thread(new Runnable() {    // 購入情報をDBに書き込む

            @Override
            public void run() {

                // SQLITEへの同時アクセス不可のため、クラス単位にロックする.
                synchronized (PurchaseDatabase.class) {

                    // The row id that insertJSON returns for the raw JSON is passed to every
                    // insertOrder call below, linking each order row to it.
                    PurchaseDatabase db = new PurchaseDatabase(BillingService.this);

                    // JSONとsignatureを保存する.
                    long id = db.insertJSON(signedData, signature);

                    // JSON文字列より購入情報を取得する.
                    try {
                        JSONObject json = new JSONObject(signedData);
                        JSONArray orders = json.optJSONArray("orders");

                        // 購入アイテム単位に保存する.
                        int length = orders.length();
                        for (int i = 0; i < length; i++) {

                            final JSONObject order = orders.getJSONObject(i);

                            String orderId = order.getString("orderId");
                            String productId = order.getString("productId");
                            String productName = ProductList.getName(productId);
                            int purchaseState = order.getInt("purchaseState");
                            // An out-of-range state maps to CANCELED, so its text is the cancelled
                            // one.
                            PurchaseState state = PurchaseState.valueOf(purchaseState);
                            String orderState = getOrderState(state);
                            long purchaseTime = order.getLong("purchaseTime");

                            db.insertOrder(orderId, productId, productName, orderState, purchaseTime, id);
                        }
                    } catch (JSONException e) {
                        // A JSON error stops at the failing order. Orders inserted before it stay,
                        // and the database is still closed.
                        GLog.e(TAG, "json exception: " + e);
                    }

                    db.close();
                }
            }
        }).start();

    }

    /**
     * The response is passed to the request stored under this id, if there is one.
     */
    private void checkResponseCode(long requestId, BillingReceiver.ResponseCode responseCode) {
        BillingRequest request = BillingServiceInvoker.getSentRequest(requestId);
        if (request != null) {
            GLog.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
            request.responseCodeReceived(responseCode);
        }
        // The id is removed even when no request was found.
        BillingServiceInvoker.removeSentRequest(requestId);
    }

    /**
     * マーケットサービスへのリクエスト送信.
     * 未接続の場合は null を返す.
     *
     * @param request リクエスト
     * @return リターン
     * @throws RemoteException リモート入出力エラー
     * @see {@link IMarketBillingService#sendBillingRequest(Bundle)}
     */
    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
        // Returns null while unbound, so callers must handle null. A RemoteException from the
        // market service propagates.
        return (null == mService) ? null : mService.sendBillingRequest(request);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        GLog.d(TAG, "Billing service connected");
        // The binder is static, so every instance in the process shares one connection.
        mService = IMarketBillingService.Stub.asInterface(service);
        // Requests queued before the connection existed are sent now.
        BillingServiceInvoker.runPendingRequests(this);
    }

    /**
     * マーケットサービスに接続しているかのチェック.
     *
     * @return マーケットサービスに接続している場合 {@code true}
     */
    public boolean isServiceConnected() {
        return (mService != null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        GLog.w(TAG, "Billing service disconnected");
        // Until the next connection, sendBillingRequest returns null.
        mService = null;
    }

    void unbind() {
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, which makes
            // unbinding a no-op in that case.
            unbindService(this);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Ordinals match the market's integer states 0, 1 and 2.
     */
    public enum PurchaseState {
        // Order 成立
        PURCHASED,         // 0
        CANCELED,        // 1
        REFUNDED;        // 2

        public static PurchaseState valueOf(int index) {
            PurchaseState[] states = PurchaseState.values();
            // For example, 2 gives REFUNDED, while -1 or 5 gives CANCELED.
            return (0 <= index && index < states.length) ? states[index] : CANCELED;
        }
    }

    // 注文情報.
    public class Order {
        public String notificationId;    // 通知ID
        public String orderId;           // 注文ID
        public String packageName;       // パッケージ名
        public String productId;         // 商品ID
        public String developerPayload;
        public int purchaseState;        // 購入ステータス: 0/1/2(purchased/canceled/refunded)
        public String purchaseTime;      // 購入日時

        /**
         * フォーマットチェック.
         *
         * @return true(フォーマット 正常) もしくは false(フォーマット 異常)
         */
        public boolean isValidFormat() {
            // All five string fields must be non-empty. developerPayload and purchaseState are not
            // checked.
            boolean seccessChecked = true;

            // 保持するフォーマットのチェック.
            if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(orderId)
                    || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(productId)
                    || TextUtils.isEmpty(purchaseTime)) {

                // 失敗する.
                seccessChecked = false;
            }

            return seccessChecked;
        }
    }

    // 購入状況変更情報 -> Orderが配列で存在
    public class PurchaseStateChanged {
        public long nonce;
        public Order[] orders;

        /**
         * フォーマットチェック.
         *
         * @return true(フォーマット 正常) もしくは false(フォーマット 異常)
         */
        public boolean isValidFormat() {
            // A single invalid order fails the whole change. An empty array passes, but
            // purchaseStateChanged rejects that case earlier.
            boolean seccessChecked = false;

            for (Order order : orders) {

                // 保持するフォーマットのチェック.
                if (!order.isValidFormat()) {

                    // 失敗する.
                    return seccessChecked;
                }
            }

            seccessChecked = true;
            return seccessChecked;
        }
    }

    // ノンス管理
    public static class Security {
        private static final SecureRandom RANDOM = new SecureRandom();

        /**
         * Nonces stay known for the life of the process until removeNonce is called. isNonceKnown
         * does not consume them.
         */
        private static HashSet<Long> sKnownNonces = new HashSet<Long>();

        /**
         * ノンス番号生成.
         *
         * @return ノンス番号
         */
        public static long generateNonce() {
            long nonce = RANDOM.nextLong();
            sKnownNonces.add(nonce);
            return nonce;
        }

        /**
         * ノンス番号削除.
         *
         * @param nonce ノンス番号
         */
        public static void removeNonce(long nonce) {
            sKnownNonces.remove(nonce);
        }

        /**
         * ノンス番号チェック.
         *
         * @param nonce ノンス番号
         * @return true(セット済み)あるいはfalse(未セット)
         */
        public static boolean isNonceKnown(long nonce) {
            // The long is boxed, so lookup relies on Long.equals, which compares values.
            return sKnownNonces.contains(nonce);
        }
    }

    class CommitResponse {
        public String status;
        public String message;

        /**
         * Instances come only from Gson, which fills the public fields from the commit response
         * body.
         */
        private CommitResponse() {
        }
    }
}
