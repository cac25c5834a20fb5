/*
 * Stores purchase orders and the signed JSON records behind them in an SQLite file with two
 * tables. orderHistory is keyed by a text order id and points through its jsonId column at a row
 * in jsonHistory. insertJSON returns the new row id that insertOrder can store as that link, and
 * queryJSONRow follows the link back. The constructor opens a writable database at once, so
 * callers create an instance, use it and then call close. Public methods are synchronized on the
 * instance, so calls made on one object run one at a time.
 */
package net.talveren.asdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";
    /**
     * Raising this value makes onUpgrade run, which drops both tables and loses every stored
     * order.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "purchase.db";

    private static final String PURCHASE_ORDER_HISTORY_TABLE_NAME = "orderHistory";
    private static final String PURCHASE_JSON_HISTORY_TABLE_NAME = "jsonHistory";

    /**
     * Cursors from queryOrderHistoryItem project exactly this array, so the *_INDEX constants
     * below give column positions in those cursors. The order differs from the CREATE statement,
     * but that order does not affect the query results.
     */
    public static final String[] ORDER_HISTORY_COLUMNS =
        new String[] { "_id", "productId", "productName", "state", "purchaseTime", "jsonId" };
    public static final int ORDER_ID_INDEX            = 0;
    public static final int PRODUCT_ID_INDEX          = 1;
    public static final int PRODUCT_NAME_INDEX        = 2;
    public static final int STATE_INDEX               = 3;
    public static final int PURCHASE_TIME_INDEX       = 4;
    public static final int ORDER_JSON_ID_INDEX       = 5;

    /**
     * Each index constant matches this array's order and so the column order of the cursor that
     * queryJSONRow returns.
     */
    public static final String[] JSON_HISTORY_COLUMNS = new String[] { "jsonId", "json", "signature" };
    public static final int JSON_ID_INDEX = 0;
    public static final int JSON_INDEX    = 1;
    public static final int SIGNATURE_INDEX = 2;

    private Context mContext;

    /**
     * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when the
     * stored version is below DATABASE_VERSION.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is migrated: both tables are dropped and recreated empty.
            if (oldVersion != newVersion) {
                GLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_ORDER_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_JSON_HISTORY_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            String createOrderTableSQL = "CREATE TABLE " + PURCHASE_ORDER_HISTORY_TABLE_NAME + "("
                + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX]            + " TEXT PRIMARY KEY, "
                + ORDER_HISTORY_COLUMNS[STATE_INDEX]               + " TEXT, "
                + ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX]          + " TEXT, "
                + ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX]        + " TEXT, "
                + ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX]       + " INTEGER,"
                + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX]       + " INTEGER)";
            db.execSQL(createOrderTableSQL);
            String createJsonTableSQL = "CREATE TABLE " + PURCHASE_JSON_HISTORY_TABLE_NAME + "("
                + JSON_HISTORY_COLUMNS[JSON_ID_INDEX] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + JSON_HISTORY_COLUMNS[JSON_INDEX] + " TEXT, "
                + JSON_HISTORY_COLUMNS[SIGNATURE_INDEX] + " TEXT)";
            db.execSQL(createJsonTableSQL);
        }
    }

    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mDb             = mDatabaseHelper.getWritableDatabase();
    }

    public synchronized void close() {
        mDatabaseHelper.close();
    }

    public synchronized void insertOrder(String orderId, String productId, String productName,
                                         String state, long purchaseTime, long jsonId) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX], orderId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_ID_INDEX], productId);
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], state);
        values.put(ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX], purchaseTime);
        values.put(ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX], jsonId);
        // replace deletes any row with the same orderId and inserts the new values, so a repeated
        // order id overwrites the whole earlier row. It returns -1 on failure, which is only
        // logged and not reported to the caller.
        long rs = mDb.replace(PURCHASE_ORDER_HISTORY_TABLE_NAME, null, values);
        if (rs == -1) {
            GLog.w(TAG, "order insertion failed.");
        }
    }

    /**
     * No jsonId is supplied, so each call inserts a new row. The returned row id is that row's
     * jsonId, or -1 if the insert failed.
     */
    public synchronized long insertJSON(String json, String sig) {
        ContentValues values = new ContentValues();
        values.put(JSON_HISTORY_COLUMNS[JSON_INDEX], json);
        values.put(JSON_HISTORY_COLUMNS[SIGNATURE_INDEX], sig);
        return mDb.replace(PURCHASE_JSON_HISTORY_TABLE_NAME, null, values);
    }

    public synchronized void updatePurchaseState(String orderId, String purchaseState) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[STATE_INDEX], purchaseState);
        String where = ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
        String[] args = { orderId };
        // Only the state column changes. An unknown orderId matches no row and nothing is
        // inserted.
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, where, args);
    }

    public synchronized Cursor queryAllOrderHistoryItem() {
        return queryOrderHistoryItem(null, null, null, null, null);
    }

    public synchronized Cursor queryAllOrderHistoryItemOrderByTimeStamp() {
        // Descending time puts the newest purchase first.
        String orderBy = ORDER_HISTORY_COLUMNS[PURCHASE_TIME_INDEX] + " Desc";
        return queryOrderHistoryItem(null, null, null, null, orderBy);
    }

    /**
     * Returns null instead of throwing when the query raises SQLiteException, so every caller must
     * check for null before reading.
     */
    private Cursor queryOrderHistoryItem(String where, String[] args,
                                        String groupBy, String having, String orderBy) {
        Cursor cursor = null;
        try {
            cursor = mDb.query(PURCHASE_ORDER_HISTORY_TABLE_NAME,
                               ORDER_HISTORY_COLUMNS, where, args, groupBy, having, orderBy);
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cursor;
    }

    /**
     * Joins names with commas and drops the trailing comma. For example,
     * {"jsonId","json","signature"} gives "jsonId,json,signature". An empty array gives an empty
     * string.
     */
    private String columnStringOf(String[] names) {
        String columns = "";
        for (String column: names) {
            columns += column + ",";
        }
        if (columns.endsWith(",")) {
            columns = columns.substring(0, columns.length() - 1);
        }
        return columns;
    }

    /**
     * Two lookups: the order's jsonId, then the jsonHistory row with that id. Returns null when
     * the order is unknown, its jsonId is null or a SQLiteException occurs. The caller must close
     * a non-null cursor.
     */
    public synchronized Cursor queryJSONRow(String orderId) {
        String SQL = "SELECT " + ORDER_HISTORY_COLUMNS[ORDER_JSON_ID_INDEX]
            + " FROM " + PURCHASE_ORDER_HISTORY_TABLE_NAME
            + " WHERE " + ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX]
            + "=?";
        Cursor cursor = null;
        Cursor orderCursor = null;
        try {
            orderCursor = mDb.rawQuery(SQL, new String[] { orderId });
            // Only the jsonId column is selected; an unknown order has no row.
            String jsonId = orderCursor.moveToFirst() ? orderCursor.getString(0) : null;
            orderCursor.close();
            if (jsonId == null) {
                return cursor;
            }
            // The second query selects all JSON_HISTORY_COLUMNS, so JSON_INDEX and SIGNATURE_INDEX
            // can be read from the returned cursor.
            SQL = "SELECT " + columnStringOf(JSON_HISTORY_COLUMNS)
                + " FROM " + PURCHASE_JSON_HISTORY_TABLE_NAME
                + " WHERE " + JSON_HISTORY_COLUMNS[JSON_ID_INDEX]
                + "=?";
            cursor = mDb.rawQuery(SQL, new String[] { jsonId });
        } catch (SQLiteException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cursor;
    }

    /**
     * Scans every order and stops at the first whose state equals either of the two state strings
     * fetched with mContext.getString. Rows with a null state are skipped. A failed query gives
     * false.
     */
    public synchronized boolean hasUncompletedOrder() {
        boolean has = false;
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String state = cursor.getString(STATE_INDEX);
                if (state != null) {
                    if (state.equals(mContext.getString(RR.string("gree_order_state_sending")))
                        || state.equals(mContext.getString(RR.string("gree_order_state_connection_error")))) {
                        has = true;
                        break;
                    }
                }
            }
            cursor.close();
        }
        return has;
    }

    /**
     * Works in two phases. It first collects order ids whose product name is null, together with
     * the name ProductList gives for their product id. It then closes the cursor and writes the
     * names, so no update runs while the read cursor is open. Rows that already have a name are
     * left unchanged.
     */
    public synchronized void updateProductNames() {
        Cursor cursor = queryAllOrderHistoryItem();
        if (cursor != null) {
            Map<String, String> orderMap = new HashMap<String, String>();
            while (cursor.moveToNext()) {
                if (cursor.getString(PRODUCT_NAME_INDEX) == null) {
                    orderMap.put(cursor.getString(ORDER_ID_INDEX),
                                 ProductList.getName(cursor.getString(PRODUCT_ID_INDEX)));
                }
            }
            cursor.close();
            Iterator<Map.Entry<String, String>> i = orderMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> entry = i.next();
                updateProductName(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Called from the synchronized updateProductNames. Java monitors are re-entrant, so the nested
     * lock on the same instance does not block.
     */
    private synchronized void updateProductName(String orderId, String productName) {
        ContentValues values = new ContentValues();
        values.put(ORDER_HISTORY_COLUMNS[PRODUCT_NAME_INDEX], productName);
        String where = ORDER_HISTORY_COLUMNS[ORDER_ID_INDEX] + "=?";
        String[] args = { orderId };
        mDb.update(PURCHASE_ORDER_HISTORY_TABLE_NAME, values, where, args);
    }
}
