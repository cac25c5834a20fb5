package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.ui.GreeWebView;

/**
 * The purchase history: the cached history page (BillingResource) with a row for each stored
 * order, newest first, in place of its "<!--orders-->" mark.
 */
public class PurchaseHistoryDialog extends Dialog {

    private static final String ORDERS_MARK = "<!--orders-->";

    private GreeWebView mWebView;

    public PurchaseHistoryDialog(Context context) {
        super(context);
        mWebView = new GreeWebView(context);
        setContentView(mWebView);
        reloadHistoryPage();
    }

    /**
     * Sets the title shown for the type (an index into gree_billing_titles).
     */
    public void setTitleType(int type) {
        setTitle(getContext().getResources().getStringArray(RR.array("gree_billing_titles"))[type]);
    }

    /**
     * Shows the page with the orders as they are stored now. Missing product names are asked for
     * first; an order without one shows its product id.
     */
    public void reloadHistoryPage() {
        StringBuilder rows = new StringBuilder();
        PurchaseDatabase db = new PurchaseDatabase(getContext());
        db.updateProductNames();
        Cursor cursor = db.queryAllOrderHistoryItemOrderByTimeStamp();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX);
                rows.append("<tr><td>")
                        .append(DateFormat.format("yyyy/MM/dd kk:mm",
                                cursor.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX)))
                        .append("</td><td>")
                        .append(TextUtils.htmlEncode(null != name ? name
                                : cursor.getString(PurchaseDatabase.PRODUCT_ID_INDEX)))
                        .append("</td><td>")
                        .append(TextUtils.htmlEncode(cursor.getString(PurchaseDatabase.STATE_INDEX)))
                        .append("</td></tr>");
            }
            cursor.close();
        }
        db.close();
        String page = BillingResource.getInstance().getHistoryData().replace(ORDERS_MARK, rows);
        mWebView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }
}
