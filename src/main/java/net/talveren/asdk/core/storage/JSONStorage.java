/*
 * Stores rows in one SQLite table of JSONStorage's own, through DbHelper. Each row holds a filter,
 * a date string, a blob, JSON text, a sub-filter and a unique key. Most reads hold the instance's
 * read lock and every write or schema change holds its write lock; the two-argument cursor query
 * takes no lock. replace looks a row up by its key and either inserts it or rewrites it under its
 * existing _id. setSubFilterList works out the distinct sub-filters and caches them in a field,
 * and getSubFilterList returns that field. Returned cursors belong to the caller, who must close
 * them.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.GLog;

public class JSONStorage {
    // Databse
    private static final String DB_NAME = "json_data.db";
    public static final String TABLE_NAME = "json_data";

    // Colum name
    public static final String COLUM_ID = "_id";
    public static final String COLUM_FILTER = "_filter";
    public static final String COLUM_DATE = "_date";
    public static final String COLUM_BLOB = "_image";
    public static final String COLUM_JSON = "_json_string";
    public static final String COLUM_FILTER_SUB = "_filtersub";
    public static final String COLUM_KEY = "_key";

    // Colum index
    public static final int COLUM_INDEX_ID = 0;
    /**
     * The indexes 0 to 6 follow the order of getColums(), so they are valid only for cursors
     * queried with that projection.
     */
    public static final int COLUM_INDEX_FILTER = 1;
    public static final int COLUM_INDEX_DATE = 2;
    public static final int COLUM_INDEX_BLOB = 3;
    public static final int COLUM_INDEX_JSON = 4;
    public static final int COLUM_INDEX_FILTER_SUB = 5;
    public static final int COLUM_INDEX_KEY = 6;

    // Database object
    private DbHelper mDbHelper;

    // Log tag
    private static final String TAG = "JSONStorage";

    // Filter list
    private String[] mSubFilters;

    /**
     * The lock belongs to this instance only, so two JSONStorage objects on the same database file
     * do not block each other.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();

    // Create table query
    private String mCreateTableQuery = "create table if not exists " + TABLE_NAME
        + "("
        + COLUM_ID + " integer primary key autoincrement," + COLUM_FILTER + " text," + COLUM_DATE + " text," + COLUM_BLOB
        + " blob," + COLUM_JSON + " text," + COLUM_FILTER_SUB + " text," + COLUM_KEY + " text unique"
        + ");";

    /**
     * The table is created with a unique _key column, so a second insert with the same key fails;
     * the replace methods look the key up first to avoid that. The same create query is reused by
     * createTable.
     */
    public JSONStorage(Context context) {
        mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME, mCreateTableQuery);
    }
    
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }
    
    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    /***
     * Use fillter to get data.
     *
     * @param filter      : filter key word
     * @param filterValue : fillter value
     * @return : cursor
     */
    public Cursor getDataFilterCursor(String filter, String[] filterValue) {

        // Unlike the other overloads, this one takes no lock. filterValue must not be null,
        // because its length is read for logging.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        GLog.i(TAG, "[GET FILTER CURSOR] where:" + filter);
        for (int i = 0; i < filterValue.length; i++) {
            GLog.i(TAG, "[GET FILTER CURSOR] selection:" + filterValue[i]);
        }
        Cursor cursor = null;

        try {

            cursor = db.query(TABLE_NAME,
                    this.getColums(),
                    filter,
                    filterValue,
                    null,
                    null,
                    null);

        } catch (SQLException e) {
            // On an SQLException the method returns null, so callers must check the cursor before
            // using it.
            GLog.printStackTrace(TAG, e);
        }

        return cursor;

    }


    public Cursor getDataFilterCursor(String filter, String[] filterValue, int limit) {
        try {
            // The read lock is held only while the query is built and is released when the cursor
            // is returned, before the caller reads any rows.
            mLock.readLock().lock();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            GLog.i(TAG, "[GET FILTER CURSOR] where:" + filter);
            for (int i = 0; i < filterValue.length; i++) {
                GLog.i(TAG, "[GET FILTER CURSOR] selection:" + filterValue[i]);
            }
            Cursor cursor = null;

            try {

                // limit becomes the LIMIT clause, e.g. 10 gives "10".
                cursor = db.query(TABLE_NAME,
                        this.getColums(),
                        filter,
                        filterValue,
                        null,
                        null,
                        null,
                        String.valueOf(limit));

            } catch (SQLException e) {
                GLog.printStackTrace(TAG, e);
            }

            return cursor;
        } finally {
            mLock.readLock().unlock();
        }

    }

    public Cursor getDataFilterCursor(String filter, String[] filterValue, String orderBy, int limit) {
        try {
            mLock.readLock().lock();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            GLog.i(TAG, "[GET FILTER CURSOR] where:" + filter);
            for (int i = 0; i < filterValue.length; i++) {
                GLog.i(TAG, "[GET FILTER CURSOR] selection:" + filterValue[i]);
            }
            Cursor cursor = null;

            try {

                // orderBy becomes the ORDER BY clause, and null leaves the order unspecified.
                cursor = db.query(TABLE_NAME,
                        this.getColums(),
                        filter,
                        filterValue,
                        null,
                        null,
                        orderBy,
                        String.valueOf(limit));

            } catch (SQLException e) {
                GLog.printStackTrace(TAG, e);
            }

            return cursor;
        } finally {
            mLock.readLock().unlock();
        }

    }

    /**
     * Insert one line data
     */
    public long insert(ContentValues values) {
        long result = 0;
        try {
            mLock.writeLock().lock();

            // _id is assigned by the database, so values that already contain it are refused:
            // nothing is written and 0 is returned.
            if (values.containsKey(COLUM_ID)) {
                GLog.e(TAG, "Culom " + COLUM_ID + " is autoincrement.");
                return result;
            }

            // insert data and get the insert id.
            SQLiteDatabase db = this.getWritableDatabase();

            // SQLiteDatabase.insert returns the new row id, or -1 on an error such as a duplicate
            // _key, so only a positive result means success.
            result = db.insert(TABLE_NAME, null, values);

            if (result > 0) {
                GLog.i(TAG, "[Insert] success:" + result);
            } else {
                // is error
                GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
            }
        } finally {
            mLock.writeLock().unlock();
        }


        return result;
    }

    /**
     * Insert multiple line data
     */
    public int insert(List<ContentValues> dataList) {
        // Counts the rows that got a positive id; for example, three values where one has a
        // duplicate key give 2. The write lock is held for the whole batch.
        int result = 0;

        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = this.getWritableDatabase();

            for (ContentValues values : dataList) {
                // Uses the private overload, which takes no lock and reuses the open database for
                // each row.
                long insertID = this.insert(values, db);
                if (insertID > 0) {
                    result += 1;
                }
            }
        } finally {
            mLock.writeLock().unlock();
        }


        return result;
    }

    private long insert(ContentValues values, SQLiteDatabase db) {

        long result = 0;

        if (values.containsKey(COLUM_ID)) {
            GLog.e(TAG, "Culom " + COLUM_ID + " is autoincrement.");

            return result;
        }

        result = db.insert(TABLE_NAME, null, values);

        if (result > 0) {
            GLog.i(TAG, "[Insert] success:" + result);
        } else {
            // is error
            GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
        }

        return result;
    }

    public long insertWithCurrentDate(ContentValues values) {

        // Writes the current time in milliseconds as a string into the caller's values, replacing
        // any date already there.
        values.put(COLUM_DATE, String.valueOf(System.currentTimeMillis()));

        return this.insert(values);

    }

    public long replace(ContentValues values) {

        long id = 0;

        try {
            mLock.writeLock().lock();

            SQLiteDatabase db = this.getWritableDatabase();

            // exists keys check
            String where = COLUM_KEY + " = ?";
            String[] selection = new String[]{
                    values.getAsString(COLUM_KEY)
            };

            Cursor cursor = db.query(TABLE_NAME, this.getColums(), where, selection, null, null, null);

            // When no row has this key, the call goes to the public insert, which takes the write
            // lock again; this works because the holder of a ReentrantReadWriteLock write lock can
            // lock it again.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return this.insert(values);
            } else {
                cursor.moveToFirst();
                // Putting the existing _id into the values makes the replace rewrite that same row
                // and keep its id; the caller's values are changed by this.
                values.put(COLUM_ID, Long.valueOf(cursor.getInt(COLUM_INDEX_ID)));
                cursor.close();
                id = db.replace(TABLE_NAME, null, values);
            }
        } finally {
            mLock.writeLock().unlock();
        }


        return id;
    }

    public int replace(List<ContentValues> dataList) {
        // Results are keyed by the returned id, so the count is of distinct ids. Two entries with
        // the same key give one id and count once, and failed calls returning 0 or -1 each add a
        // single entry too.
        HashMap<Long, Boolean> replaceMap = new HashMap<Long, Boolean>();
        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = this.getWritableDatabase();

            for (ContentValues values : dataList) {
                long id = 0;

                // exists keys check
                String where = COLUM_KEY + " = ?";
                String[] selection = new String[]{
                        values.getAsString(COLUM_KEY)
                };

                Cursor cursor = db.query(TABLE_NAME, this.getColums(), where, selection, null, null, null);

                if (cursor.getCount() <= 0) {
                    id = this.insert(values, db);
                    replaceMap.put(id, true);
                } else {
                    cursor.moveToFirst();
                    values.put(COLUM_ID, Long.valueOf(cursor.getInt(COLUM_INDEX_ID)));
                    id = db.replace(TABLE_NAME, null, values);
                    replaceMap.put(id, true);
                }
                cursor.close();
            }
        } finally {
            mLock.writeLock().unlock();
        }


        return replaceMap.size();
    }

    /**
     * Returns the number of rows removed; a null where clause removes every row.
     */
    public int delete(String where, String[] selection) {
        int result = 0;

        try {
            mLock.writeLock().lock();
            SQLiteDatabase db = this.getWritableDatabase();

            result = db.delete(TABLE_NAME, where, selection);

        } finally {
            mLock.writeLock().unlock();
        }

        return result;
    }

    /**
     * Get byte[] from bitmap with PNG compress format.
     */
    public byte[] getByteFromBitmap(Bitmap bmp, int quality) {
        // PNG is lossless, so Bitmap.compress ignores the quality argument for this format.
        byte[] result = null;

        if (null == bmp) {
            return null;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, quality, bao);
        result = bao.toByteArray();

        return result;
    }

    /**
     * Collects the distinct, non-empty _filtersub values, in first-seen order. It reads rows whose
     * _filter equals filter, or all rows when filter is null. The result replaces mSubFilters.
     */
    public void setSubFilterList(String filter) {
        List<String> filterList = new ArrayList<String>();

        Cursor cursor = null;
        try {
            mLock.readLock().lock();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Every row is read and matched against filter in Java, not by a where clause.
            cursor = db.query(TABLE_NAME, this.getColums(), null, null, null, null, null);

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                if (null == filter || filter.equals(cursor.getString(COLUM_INDEX_FILTER))) {

                    String addFilter = cursor.getString(COLUM_INDEX_FILTER_SUB);
                    // The list check keeps only the first time a value is seen, so the order of
                    // the result follows the order of the rows.
                    if (addFilter != null && addFilter.length() > 0 && !filterList.contains(addFilter)) {
                        GLog.i(TAG, "[Filter_List] add:" + addFilter);
                        filterList.add(addFilter);
                    }
                }

            }

            // The cached array is replaced only once the whole loop has finished.
            this.mSubFilters = filterList.toArray(new String[0]);
        } finally {
            cursor.close();
            mLock.readLock().unlock();
        }

    }

    /**
     * Returns null until setSubFilterList has run, and it hands out the cached array itself.
     */
    public String[] getSubFilterList() {
        return this.mSubFilters;
    }

    /**
     * Get culom name
     */
    public String[] getColums() {
        // A new array is made on each call, and its order is what the COLUM_INDEX constants point
        // to.
        return new String[] {COLUM_ID, COLUM_FILTER, COLUM_DATE, COLUM_BLOB, COLUM_JSON, COLUM_FILTER_SUB, COLUM_KEY};
    }

    /**
     * Moves the cursor through every row, which leaves it on the last one. The blob column is
     * logged as its length, or 0 when it is null.
     */
    public void logRecord(Cursor cursor) {
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            GLog.i(TAG, "[RECORD] |" + cursor.getInt(JSONStorage.COLUM_INDEX_ID) + "|" + cursor.getString(JSONStorage.COLUM_INDEX_FILTER) + "|" + cursor.getString(JSONStorage.COLUM_INDEX_DATE) + "|" + (cursor.isNull(JSONStorage.COLUM_INDEX_BLOB) ? 0 : cursor.getBlob(JSONStorage.COLUM_INDEX_BLOB).length) + "|" + cursor.getString(JSONStorage.COLUM_INDEX_JSON) + "|" + cursor.getString(JSONStorage.COLUM_INDEX_FILTER_SUB) + "|" + cursor.getString(JSONStorage.COLUM_INDEX_KEY) + "|");
        }
    }

    public void createTable() {
        try {
            mLock.writeLock().lock();

            SQLiteDatabase db = this.getWritableDatabase();
            // Because the query says "if not exists", this has no effect when the table is already
            // there.
            db.execSQL(mCreateTableQuery);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void dropTable() {
        try {
            mLock.writeLock().lock();

            SQLiteDatabase db = this.getWritableDatabase();
            // After the drop, inserts and queries fail until createTable runs again.
            db.execSQL("drop table if exists " + TABLE_NAME + ";");
        } finally {
            mLock.writeLock().unlock();
        }
    }
}
