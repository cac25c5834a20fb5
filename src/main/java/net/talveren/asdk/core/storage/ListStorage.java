/*
 * Stores an ordered list of strings in SQLite, one row per value, each with an autoincrement id.
 * putListValue deletes every row and then inserts the values in list order. getListValue appends
 * the stored values to the caller's list sorted by id, so a read returns the order of the last
 * write. Each method opens the database through DbHelper and closes it before returning.
 */
package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ListStorage {
    // Databse
    private static final String DB_NAME = "gree_list_stroage.db";
    private static final String TABLE_NAME = "list_storage";

    // Colum
    private static final String COLUM_ID = "id";
    private static final String COLUM_VALUE = "value";

    private DbHelper mDbHelper;

    public ListStorage(Context context) {
        mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME, "CREATE TABLE " + TABLE_NAME
                + "(" + COLUM_ID + " integer primary key autoincrement, " + COLUM_VALUE
                + " text not null)");
    }

    public void getListValue(ArrayList<String> list) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                new String[] {
                        COLUM_ID,
                        COLUM_VALUE
                },
                null,
                null,
                null,
                null,
                COLUM_ID
                );

        // Rows are appended to the list given; the list is not cleared first.
        while (cursor.moveToNext()) {
            // Index 1 is the value column in the projection above.
            list.add(cursor.getString(1));
        }
        cursor.close();
        db.close();
    }

    public void putListValue(ArrayList<String> list) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Delete all.
        db.delete(TABLE_NAME, null, null);

        ContentValues values = null;
        for (String stValue : list) {
            values = new ContentValues();
            values.put(COLUM_VALUE, stValue);

            // The result of each insert is not checked, so a failed row is simply missing from the
            // list.
            db.insert(TABLE_NAME, null, values);
        }

        db.close();
    }

    public void clear() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Delete all.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }
}
