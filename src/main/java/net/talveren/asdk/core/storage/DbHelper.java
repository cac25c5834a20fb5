package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database with one table, made by the given create SQL.
 */
class DbHelper extends SQLiteOpenHelper {
    private final String mTableName;
    private final String mCreateTableSql;

    DbHelper(Context context, String dbName, int version, String tableName, String createTableSql) {
        super(context, dbName, null, version);
        mTableName = tableName;
        mCreateTableSql = createTableSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mCreateTableSql);
    }

    /**
     * A new version starts with an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + mTableName);
        onCreate(db);
    }
}
