/*
 * Exercises billing end to end under Robolectric. BillingService is created and started directly
 * with the intents the market or BillingReceiver would send, StandInMarket is bound as the market
 * billing service and records the requests it gets, and PlatformServer answers HTTP calls and
 * keeps commits and resource maps in its data. Orders are read back from PurchaseDatabase, and the
 * coin shop and history are driven through their dialogs' web view clients and alert buttons.
 * Tests touching shared singletons reset their static fields first, and server data that could
 * race a request is changed while holding the PlatformServer class lock.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.android.vending.billing.StandInMarket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.billing.request.BillingServiceInvoker;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.Url;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;
import testsupport.Await;

/** Billing, and a purchase the stand-in market accepts, each from where the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Application app;
    private StandInMarket market;
    /**
     * Counts starts so each startCommand gets a new start id, as Android gives.
     */
    private int startId;
    /**
     * Latest dialog seen after opening the shop; click() looks for its web view.
     */
    private Dialog shopDialog;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        app = RuntimeEnvironment.getApplication();
        // User 1 is the caller the shop tests pass, unless they test a mismatch.
        signIn("1");
        // The market of an earlier test is gone; this one binds the stand-in (billing unavailable).
        ReflectionHelpers.setStaticField(BillingService.class, "mService", null);
        market = new StandInMarket(app);
        // Binding the market billing intent of that package now yields the StandInMarket binder,
        // so BillingService talks to this test's market.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
    }

    private void signIn(String id) {
        // Token and secret are named after the id; the server's token table is keyed by such
        // names, as the negative-status test shows by adding token-of-user-4.
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("token-of-user-" + id, "secret-of-user-" + id);
        GreeUser user = new GreeUser();
        user.id = id;
        GreePlatform.setLocalUser(user);
    }

    private String string(String name) {
        return app.getString(RR.string(name));
    }

    private JsonObject billing() {
        return PlatformServer.data.getAsJsonObject("billing");
    }

    /** As Android runs BillingService for a start intent. */
    private void startService(Intent intent) {
        // A new service instance is built for each start, created and then given the intent with
        // flags 0.
        Robolectric.buildService(BillingService.class, intent).create().startCommand(0, ++startId);
    }

    /** Runs the service starts that BillingReceiver made. */
    private void runStartedServices() {
        Intent intent;
        // Services started while one runs join the queue, and the loop keeps going until it is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
    }

    private Bundle sent(String method) {
        // Returns the first recorded request whose BILLING_REQUEST names the method, or null when
        // the market got none.
        for (Bundle request : market.requests) {
            if (method.equals(request.getString("BILLING_REQUEST"))) {
                return request;
            }
        }
        return null;
    }

    private static String signedData(long nonce, String orderId) {
        // Builds one order of coin100 in purchase state 0; for example signedData(7, "o1") has
        // nonce 7, notificationId "n-o1" and orderId "o1".
        return "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n-" + orderId + "\",\"orderId\":\"" + orderId
                + "\",\"packageName\":\"com.privelio.pizzaboy\",\"productId\":\"coin100\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0}]}";
    }

    private static Intent stateChanged(String signedData) {
        return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "sig");
    }

    /** The stored state of the order, or null. */
    private String state(String orderId) {
        PurchaseDatabase db = new PurchaseDatabase(app);
        Cursor cursor = db.queryAllOrderHistoryItem();
        String state = null;
        // Every matching row is read and the last one's state kept, so with several rows for one
        // order the last read wins; no row gives null.
        while (cursor.moveToNext()) {
            if (orderId.equals(cursor.getString(PurchaseDatabase.ORDER_ID_INDEX))) {
                state = cursor.getString(PurchaseDatabase.STATE_INDEX);
            }
        }
        cursor.close();
        db.close();
        return state;
    }

    private void storeOrder(String orderId, String productId, String state, long time) {
        PurchaseDatabase db = new PurchaseDatabase(app);
        // The state argument is a resource name turned into its text, and the last argument is
        // what insertJSON returns for a "{}" body signed "sig".
        db.insertOrder(orderId, productId, null, string(state), time, db.insertJSON("{}", "sig"));
        db.close();
    }

    private static WebView webOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first: the first web view under the view is returned, and a leaf that is no
        // ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webOf(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private PurchaseActivity shop(String userId) {
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("app_id", "1000").putExtra("user_id", userId)).setup().get();
        // Runs posted work so the shop's dialog is shown before it is recorded.
        ShadowLooper.idleMainLooper();
        shopDialog = ShadowDialog.getLatestDialog();
        return shop;
    }

    /** The page's link as the coin shop's web view hands it to its client. */
    private boolean click(String url) {
        WebView web = webOf(shopDialog.getWindow().getDecorView());
        // True means the client took the link itself; false leaves it for the web view to load.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so work posted by the button's handler has run before the test
        // checks.
        ShadowLooper.idleMainLooper();
    }

    /** A purchase state change is stored, committed, given the commit's state and confirmed; again, it is a duplicate. */
    @Test
    public void purchaseStateChangeIsStoredCommittedAndConfirmed() {
        // generateNonce makes the nonce known, which the service requires of the signed data.
        long nonce = BillingService.Security.generateNonce();
        startService(stateChanged(signedData(nonce, "o1")));
        // The confirm request and the stored state arrive asynchronously, so both are awaited
        // together.
        Await.until(() -> sent("CONFIRM_NOTIFICATIONS") != null && string("gree_order_state_complete").equals(state("o1")));
        assertArrayEquals(new String[] {"n-o1"}, sent("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
        assertTrue(billing().getAsJsonObject("commits").has("o1"));
        // Handling removes the nonce from the known set.
        assertFalse(BillingService.Security.isNonceKnown(nonce));
        PurchaseDatabase db = new PurchaseDatabase(app);
        Cursor json = db.queryJSONRow("o1");
        json.moveToFirst();
        // The JSON row keeps the signed data exactly as received.
        assertEquals(signedData(nonce, "o1"), json.getString(PurchaseDatabase.JSON_INDEX));
        json.close();
        db.close();

        // The same order again with a fresh nonce is stored as a duplicate: its state text gains
        // the order id in parentheses.
        startService(stateChanged(signedData(BillingService.Security.generateNonce(), "o1")));
        Await.until(() -> (string("gree_order_state_complete") + "(o1)").equals(state("o1")));
    }

    /** Unknown nonce, empty or malformed data stop at once; an order lacking a field is a system error. */
    @Test
    public void purchaseStateChangeStopsOnBadData() {
        // Four bad starts: nonce 12345 was never generated, the orders list is empty, the data is
        // not JSON, and the last order lacks orderId.
        startService(stateChanged(signedData(12345L, "o2")));
        startService(stateChanged("{\"nonce\":" + BillingService.Security.generateNonce() + ",\"orders\":[]}"));
        startService(stateChanged("not json"));
        startService(stateChanged(signedData(BillingService.Security.generateNonce(), "o3").replace("\"orderId\":\"o3\",", "")));
        // Only the latest toast is checked, which comes from the order missing its orderId.
        assertEquals(string("gree_purchase_system_error_message"), ShadowToast.getTextOfLatestToast());
        assertNull(state("o2"));
        // None of the four reached the server's commits.
        assertEquals(0, billing().getAsJsonObject("commits").size());
    }

    /** The market's notify asks for the purchase information; a refusing response code aborts and reaches that request. */
    @Test
    public void notifyAsksForInformationAndRefusalReachesTheRequest() {
        market.responseCode = StandInMarket.RESULT_OK;
        // The broadcast reaches BillingReceiver, which starts the service; that start is run by
        // hand.
        app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(app.getPackageName())
                .putExtra("notification_id", "n-x"));
        ShadowLooper.idleMainLooper();
        startService(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        // The GET_PURCHASE_INFORMATION request carries the notification id and a nonce the service
        // generated and still knows.
        long nonce = sent("GET_PURCHASE_INFORMATION").getLong("NONCE");
        assertArrayEquals(new String[] {"n-x"}, sent("GET_PURCHASE_INFORMATION").getStringArray("NOTIFY_IDS"));
        assertTrue(BillingService.Security.isNonceKnown(nonce));
        Intent response = shadowOf(app).getNextStartedService();
        // Other started intents are skipped until the RESPONSE_CODE one, whose request_id names a
        // request the invoker still holds.
        while (!"com.android.vending.billing.RESPONSE_CODE".equals(response.getAction())) {
            response = shadowOf(app).getNextStartedService();
        }
        long requestId = response.getLongExtra("request_id", -1);
        assertTrue(BillingServiceInvoker.getSentRequest(requestId) != null);
        // Sent back with response_code 1, the request ends with an aborted toast, its nonce
        // dropped and the invoker's record removed.
        startService(response.putExtra("response_code", 1));
        assertEquals(string("gree_purchase_aborted_message"), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingService.Security.isNonceKnown(nonce));
        assertNull(BillingServiceInvoker.getSentRequest(requestId));
    }

    /** The resource map is fetched again after a failure, its files cached, listeners told once. */
    @Test
    public void resourcesAreFetchedWithRetriesAndCached() {
        // The resource singleton is cleared so this test's GreeBilling starts a fresh fetch.
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        // With no map on the server, the first fetch fails and is logged under BillingResource.
        JsonElement map = billing().remove("resources");
        new GreeBilling(app);
        int[] told = new int[1];
        BillingResource.getInstance().addResourceDownloadListener(() -> told[0]++);
        Await.until(() -> !ShadowLog.getLogsForTag("BillingResource").isEmpty());
        // The map is restored while holding the lock the server answers under, so the retry finds
        // it.
        synchronized (PlatformServer.class) {
            billing().add("resources", map);
        }
        Await.until(() -> BillingResource.getInstance().isReady());
        // Readiness is reported only once, even though the first fetch failed.
        assertEquals(1, told[0]);
        // getHistoryData returns the fetched history page, which holds the orders marker.
        assertTrue(BillingResource.getInstance().getHistoryData().contains("<!--orders-->"));
    }

    /** An empty resource map leaves nothing to fetch: ready at once, a waiting listener told. */
    @Test
    public void emptyResourceMapIsReadyAtOnce() {
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        billing().add("resources", new JsonObject());
        int[] told = new int[1];
        // The server answers no request until the listener is added.
        synchronized (PlatformServer.class) {
            new GreeBilling(app);
            BillingResource.getInstance().addResourceDownloadListener(() -> told[0]++);
        }
        // With nothing to fetch, the listener added under the lock is told once and the resources
        // count as ready.
        Await.until(() -> told[0] == 1);
        assertTrue(BillingResource.getInstance().isReady());
    }

    /** A file name leading out of the cache directory is never written, so the resources never get ready. */
    @Test
    public void resourceOutsideTheCacheIsRefused() {
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        // Adds an html entry named ../escaped.html beside the map's entries, pointing at the
        // server's history file.
        billing().getAsJsonObject("resources").getAsJsonObject("html").addProperty("../escaped.html", "/billing/files/history.html");
        new GreeBilling(app);
        // Waits until the Scheduler logs that it gave up retrying.
        Await.until(() -> ShadowLog.getLogsForTag("Scheduler").stream().anyMatch(log -> log.msg.startsWith("gave up")));
        File cache = ReflectionHelpers.getStaticField(BillingResource.class, "CACHE_DIR");
        // Entries with plain names are still written to CACHE_DIR, but the one starting with .. is
        // not written into its parent.
        assertTrue(new File(cache, "history.html").exists());
        assertFalse(new File(cache.getParentFile(), "escaped.html").exists());
        assertFalse(BillingResource.getInstance().isReady());
    }

    /** From the shop: another user than the caller's is logged out, counts cleared, and the relogin page opened. */
    @Test
    public void otherUserIsLoggedOutAndShownTheReloginPage() throws Exception {
        // The shop opens for caller user 2 while user 1 is signed in.
        PurchaseActivity shop = shop("2");
        assertTrue(click("greeapp1000://purchase?product_id=coin100"));
        assertEquals(string("gree_check_user_id_failed_message"), alertMessage());
        // A friend count is added before confirming so the logout can be seen to clear it.
        Map<String, Integer> counts = ReflectionHelpers.getField(Injector.getInstance(NotificationCounts.class), "mCounts");
        counts.put("friend", 2);
        press(DialogInterface.BUTTON_POSITIVE);

        ViewGroup page = page(shop);
        WebView web = (WebView) page.getChildAt(1);
        // Confirming opens a setup page loading the logout URL; its redirect is fetched without
        // following it and handed to the page's client.
        assertEquals(Url.getLogoutUrl(), shadowOf(web).getLastLoadedUrl());
        HttpURLConnection logout = (HttpURLConnection) new URL(Url.getLogoutUrl()).openConnection();
        logout.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, logout.getHeaderField("Location"));
        assertTrue(counts.isEmpty());

        // After logout a second setup page opens with a Button first and the web view second,
        // loading the relogin URL for user 2.
        page = page(shop);
        assertTrue(page.getChildAt(0) instanceof Button);
        web = (WebView) page.getChildAt(1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BillingUrl.getReloginUrl() + "&context=" + AuthorizeContext.getUserKey() + "&user_id=2&uuid="));
        String html = new Scanner(new URL(url).openStream()).useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"(greeapp1000://relogin\\?user_id=2)\"").matcher(html);
        assertTrue(html, link.find());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
    }

    /** The layout of the setup page the activity started last. */
    private static ViewGroup page(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is BillingSetupActivity; the intent is taken off
        // the queue, so a second call sees the following start.
        assertEquals(BillingSetupActivity.class.getName(), started.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(BillingSetupActivity.class, started).setup().get();
        return (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Orders newest first, uncompleted by their state text, product names filled in from the server. */
    @Test
    public void purchaseDatabaseQueries() {
        // Order a is older (1000) and complete, b is newer (2000) and cancelled, and neither
        // counts as uncompleted.
        storeOrder("a", "coin100", "gree_order_state_complete", 1000);
        storeOrder("b", "coin550", "gree_order_state_cancelled", 2000);
        PurchaseDatabase db = new PurchaseDatabase(app);
        assertNull(db.queryJSONRow("unknown"));
        assertFalse(db.hasUncompletedOrder());
        // The connection error state text is what makes a an uncompleted order.
        db.updatePurchaseState("a", string("gree_order_state_connection_error"));
        assertTrue(db.hasUncompletedOrder());
        // Product names come from the server, so the update is repeated until the newest order, b,
        // is first and named 550 Coins.
        Await.until(() -> {
            db.updateProductNames();
            Cursor cursor = db.queryAllOrderHistoryItemOrderByTimeStamp();
            cursor.moveToFirst();
            boolean named = "b".equals(cursor.getString(PurchaseDatabase.ORDER_ID_INDEX))
                    && "550 Coins".equals(cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX));
            cursor.close();
            return named;
        });
        db.close();
    }

    /** The shop's page, a link without product, billing unavailable (the market's default), other pages, Back, history link. */
    @Test
    public void coinShopLinksAndBack() {
        PurchaseActivity shop = shop("1");
        Dialog dialog = shopDialog;
        WebView web = webOf(dialog.getWindow().getDecorView());
        assertEquals(BillingUrl.getCoinShopUrl() + "&src_app_id=1000", shadowOf(web).getLastLoadedUrl());
        // A purchase link without product_id is taken by the client but shows no alert.
        assertTrue(click("greeapp1000://purchase"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(click("greeapp1000://purchase?product_id=coin100"));
        // The market's default answer is billing unavailable, shown as the unsupported message.
        assertEquals(string("gree_billing_unsupported_message"), alertMessage());
        // Another coin shop page is left to the web view to load.
        assertFalse(click(BillingUrl.getCoinShopUrl() + "&page=2"));

        // With a page to go back to, Back goes back in the web view once and keeps the dialog
        // open.
        shadowOf(web).setCanGoBack(true);
        dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        // The history link closes the dialog, finishes the shop and starts
        // PurchaseHistoryActivity.
        assertTrue(click("greeapp1000://wallet-deposit-history"));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(shop.isFinishing());
        assertEquals(PurchaseHistoryActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unfinished order asks first (history, or buy anyway); user status OK goes to the market, whose refusal alerts. */
    @Test
    public void unfinishedOrderThenUserStatusThenRefusingMarket() {
        // A stored order in the sending state counts as unfinished.
        storeOrder("old", "coin100", "gree_order_state_sending", 1000);
        market.responseCode = StandInMarket.RESULT_OK;
        PurchaseActivity shop = shop("1");
        assertTrue(click("greeapp1000://purchase?product_id=coin100"));
        assertEquals(string("gree_confirm_sequential_purchase_message"), alertMessage());
        // The positive button opens the history instead of buying.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PurchaseHistoryActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        click("greeapp1000://purchase?product_id=coin100");
        market.responseCode = StandInMarket.RESULT_BILLING_UNAVAILABLE;
        // The negative button buys anyway: the user status check passes, REQUEST_PURCHASE reaches
        // the market, and its unavailable answer raises the cannot-connect alert.
        press(DialogInterface.BUTTON_NEGATIVE);
        Await.until(() -> string("gree_cannot_connect_market_message").equals(alertMessage()));
        assertEquals("coin100", sent("REQUEST_PURCHASE").getString("ITEM_ID"));
    }

    /** A user whose status is negative gets the server's message and no market request. */
    @Test
    public void negativeUserStatusShowsTheServersMessage() {
        // User 4 is made on the server by copying user 1's token entry and changing its user_id;
        // the server gives this user a negative status.
        PlatformServer.data.getAsJsonObject("auth").getAsJsonObject("tokens")
                .add("token-of-user-4", PlatformServer.data.getAsJsonObject("auth").getAsJsonObject("tokens").get("token-of-user-1").getAsJsonObject().deepCopy());
        PlatformServer.data.getAsJsonObject("auth").getAsJsonObject("tokens").getAsJsonObject("token-of-user-4").addProperty("user_id", "4");
        signIn("4");
        market.responseCode = StandInMarket.RESULT_OK;
        shop("4");
        assertTrue(click("greeapp1000://purchase?product_id=coin100"));
        // The started toast is shown at once, and the status alert follows asynchronously.
        assertEquals(string("gree_purchase_started_message"), ShadowToast.getTextOfLatestToast());
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Monthly limit reached\nYou can buy coins again next month.", alertMessage());
        // A negative status stops the purchase before any market request.
        assertNull(sent("REQUEST_PURCHASE"));
    }

    /** A purchase the stand-in market accepts: checkout, notify, purchase information, commit, complete, confirm. */
    @Test
    public void purchaseTheMarketAccepts() {
        market.responseCode = StandInMarket.RESULT_OK;
        shop("1");
        assertTrue(click("greeapp1000://purchase?product_id=coin100"));
        // Each pass runs the service starts the receivers made, carrying the market's notify and
        // the purchase information through the service, until the confirm request is sent.
        Await.until(() -> {
            runStartedServices();
            return sent("CONFIRM_NOTIFICATIONS") != null;
        });
        // notify-1 and standin-order-1 are the ids the market gives its first purchase.
        assertArrayEquals(new String[] {"notify-1"}, sent("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
        assertEquals("coin100", billing().getAsJsonObject("commits").getAsJsonObject("standin-order-1").get("productId").getAsString());
        Await.until(() -> string("gree_order_state_complete").equals(state("standin-order-1")));
    }

    /** An outside launch without its caller is refused and finishes on OK. */
    @Test
    public void historyWithoutCallerIsRefused() {
        // Built without app_id or user_id extras, the history has no caller.
        Activity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        assertEquals(string("gree_intent_error_message"), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(history.isFinishing());
    }

    /** The history waits for the resources behind a progress dialog, lists orders newest first, and reloads with names. */
    @Test
    public void historyWaitsForResourcesAndReloadsWithNames() {
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        // Cached product names are cleared too, so the first listing has none and a reload adds
        // them.
        ReflectionHelpers.setStaticField(ProductList.class, "sNames", null);
        storeOrder("a", "coin100", "gree_order_state_complete", 1000);
        storeOrder("b", "coin550", "gree_order_state_connection_error", 2000);
        Dialog progress;
        // The server answers no request until the progress dialog is seen.
        synchronized (PlatformServer.class) {
            // While the lock is held the server cannot answer, so the resources are not ready and
            // the progress dialog must be showing.
            Robolectric.buildActivity(PurchaseHistoryActivity.class,
                    new Intent().putExtra("app_id", "1000").putExtra("user_id", "1")).setup();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        }
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog);
        assertFalse(progress.isShowing());
        WebView web = webOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The first page may lack names, so the test waits for the reload that shows 550 Coins.
        Await.until(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("550 Coins"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Order b (2000) is listed before a (1000).
        assertTrue(page, page.indexOf("550 Coins") < page.indexOf("100 Coins"));
        assertTrue(page.contains("<td>" + string("gree_order_state_connection_error") + "</td>"));
    }

    /** A history closed while the resources load leaves neither its listener nor its progress dialog behind. */
    @Test
    public void historyClosedWhileResourcesLoadLeavesNothingBehind() {
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        // With no map the resources never get ready, so the progress dialog stays up.
        billing().remove("resources");
        ActivityController<PurchaseHistoryActivity> history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent().putExtra("app_id", "1000").putExtra("user_id", "1")).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the activity must dismiss the dialog and remove its listener from
        // BillingResource.
        history.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertTrue(ReflectionHelpers.<java.util.List<?>>getField(BillingResource.getInstance(), "mListener").isEmpty());
    }

    /** Resources that get ready between the history's ready check and its listener still open the history. */
    @Test
    public void historyOpensWhenResourcesGetReadyBeforeItsListener() {
        ReflectionHelpers.setStaticField(BillingResource.class, "sInstance", null);
        JsonElement map = billing().remove("resources");
        new GreeBilling(app);
        Thread[] downloader = new Thread[1];
        // This first listener records the thread that reports readiness, so the test can wait for
        // that thread to end.
        BillingResource.getInstance().addResourceDownloadListener(() -> downloader[0] = Thread.currentThread());
        ActivityController<PurchaseHistoryActivity> history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent().putExtra("app_id", "1000").putExtra("user_id", "1"));
        // The progress dialog's views are inflated after the check and before the listener is added.
        LayoutInflater.from(history.get()).setFactory2(new LayoutInflater.Factory2() {
            // Returning null keeps the normal views; the hook only runs code at the moment views
            // are inflated.
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // On the first inflation only, the map is restored and the test waits for the
                // reporting thread to finish, so the resources get ready in the gap.
                if (downloader[0] == null) {
                    synchronized (PlatformServer.class) {
                        billing().add("resources", map);
                    }
                    Await.until(() -> downloader[0] != null);
                    try {
                        downloader[0].join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return null;
            }

            // The older entry point delegates with no parent.
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        history.setup();
        // The history dialog must still open, though readiness came before its listener was added.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog);
    }
}
