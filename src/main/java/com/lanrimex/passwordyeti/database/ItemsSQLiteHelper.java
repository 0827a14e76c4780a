/*
 * Defines the items table schema and manages its lifecycle through SQLiteOpenHelper. The table is
 * created on first use; on a version increase, the rows are copied into a table rebuilt with the
 * current schema. On a version decrease, the table is dropped and recreated empty.
 */
package com.lanrimex.passwordyeti.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemsSQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE_ITEMS = "items";

    public static final String COLUMN_ITEMS_ID = "_id";
    public static final String COLUMN_ITEMS_NAME = "name";
    public static final String COLUMN_ITEMS_URL = "url";
    public static final String COLUMN_ITEMS_LOGIN = "login";
    public static final String COLUMN_ITEMS_PASSWORDTYPE = "type";
    public static final String COLUMN_ITEMS_MASTERPASSWORD_TYPE = "mpwd_type";
    public static final String COLUMN_ITEMS_MASTERPASSWORD_COUNT = "mpwd_count";
    public static final String COLUMN_ITEMS_CLASSICPASSWORD = "classicpwd";

    /**
     * The column set used for queries, and also the filter for which old columns are copied during
     * an upgrade.
     */
    public static final String[] allColumns = {COLUMN_ITEMS_ID, COLUMN_ITEMS_NAME, COLUMN_ITEMS_URL, COLUMN_ITEMS_LOGIN,
            COLUMN_ITEMS_PASSWORDTYPE, COLUMN_ITEMS_MASTERPASSWORD_TYPE, COLUMN_ITEMS_MASTERPASSWORD_COUNT,
            COLUMN_ITEMS_CLASSICPASSWORD};

    private static final String DATABASE_NAME = "passwordyeti.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it opens.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Only name is NOT NULL, so an insert with a null name fails.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_ITEMS + "(" + COLUMN_ITEMS_ID
            + " integer primary key autoincrement, " + COLUMN_ITEMS_NAME
            + " text not null, " + COLUMN_ITEMS_URL + " text, " + COLUMN_ITEMS_LOGIN + " text, "
            + COLUMN_ITEMS_PASSWORDTYPE + " integer, " + COLUMN_ITEMS_MASTERPASSWORD_TYPE + " integer, " + COLUMN_ITEMS_MASTERPASSWORD_COUNT + " integer, "
            + COLUMN_ITEMS_CLASSICPASSWORD + " BLOB);";

    public ItemsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The stored items are kept: the new table takes every column that the old one shares with it
        db.execSQL("ALTER TABLE " + TABLE_ITEMS + " RENAME TO old_" + TABLE_ITEMS);
        // Renaming comes first, so that onCreate can build the new table under the original name.
        onCreate(db);
        // In each table_info row, column 1 holds the column name; only names that the new schema
        // also has are kept, and new columns are left NULL in copied rows.
        Cursor cursor = db.rawQuery("PRAGMA table_info(old_" + TABLE_ITEMS + ")", null);
        List<String> newColumns = Arrays.asList(allColumns);
        List<String> columns = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String column = cursor.getString(1);
            if (newColumns.contains(column)) {
                columns.add(column);
            }
        }
        cursor.close();
        String columnList = TextUtils.join(", ", columns);
        // For example, an old table with _id, name and url copies those three; copying _id keeps
        // the existing ids.
        db.execSQL("INSERT INTO " + TABLE_ITEMS + " (" + columnList + ") SELECT " + columnList + " FROM old_" + TABLE_ITEMS);
        db.execSQL("DROP TABLE IF EXISTS old_" + TABLE_ITEMS);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEMS);
        onCreate(db);
    }
}
