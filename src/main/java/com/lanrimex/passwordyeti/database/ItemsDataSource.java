/*
 * Wraps the SQLite items table for create, update, delete and list, turning Item objects into
 * column values and back. open must run before any other call, because it sets the database handle
 * that the other methods use. getItemValues and cursorToItem are the only places where Item fields
 * meet column names.
 */
package com.lanrimex.passwordyeti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ItemsDataSource {
    /**
     * Null until open is called.
     */
    private SQLiteDatabase database;
    private ItemsSQLiteHelper dbHelper;

    public ItemsDataSource(Context context) {
        dbHelper = new ItemsSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the new row id, or -1 on failure; the id is not stored back into the item.
     */
    public long createItem(Item item) {
        return database.insert(ItemsSQLiteHelper.TABLE_ITEMS, null, getItemValues(item));
    }

    /**
     * Matches the row by the item's id and returns how many rows changed, which is 0 when no row
     * has that id.
     */
    public int updateItem(Item item) {
        return database.update(ItemsSQLiteHelper.TABLE_ITEMS, getItemValues(item), ItemsSQLiteHelper.COLUMN_ITEMS_ID + " = " + item.GetId(), null);
    }

    /**
     * Returns the number of rows deleted, 0 when the id is not in the table.
     */
    public int deleteItem(Item item) {
        return database.delete(ItemsSQLiteHelper.TABLE_ITEMS, ItemsSQLiteHelper.COLUMN_ITEMS_ID + " = " + item.GetId(), null);
    }

    public List<Item> getAllItems() {
        List<Item> items = new ArrayList<>();

        // Sorts by name in ascending order, ignoring case.
        Cursor cursor = database.query(ItemsSQLiteHelper.TABLE_ITEMS, ItemsSQLiteHelper.allColumns, null, null, null, null, ItemsSQLiteHelper.COLUMN_ITEMS_NAME + " COLLATE NOCASE ASC");

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Item item = cursorToItem(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    /**
     * The id column is left out, so an insert lets SQLite assign it and an update never changes
     * it; a null classic password is stored as NULL.
     */
    public ContentValues getItemValues(Item item) {
        ContentValues values = new ContentValues();

        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_NAME, item.GetName());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_URL, item.GetURL());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_LOGIN, item.GetLogin());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_PASSWORDTYPE, item.GetPasswordType());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_MASTERPASSWORD_TYPE, item.GetMasterPasswordType());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_MASTERPASSWORD_COUNT, item.GetMasterPasswordCount());
        values.put(ItemsSQLiteHelper.COLUMN_ITEMS_CLASSICPASSWORD, item.GetClassicPassword());

        return values;
    }

    /**
     * Type codes go through the Item setters, so unknown stored values fall back to the defaults
     * from the Item constructor.
     */
    private Item cursorToItem(Cursor cursor) {
        Item item = new Item();
        item.SetId(cursor.getLong(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_ID)));
        item.SetName(cursor.getString(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_NAME)));
        item.SetURL(cursor.getString(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_URL)));
        item.SetLogin(cursor.getString(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_LOGIN)));
        item.SetPasswordType(cursor.getInt(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_PASSWORDTYPE)));
        item.SetMasterPasswordType(cursor.getInt(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_MASTERPASSWORD_TYPE)));
        item.SetMasterPasswordCount(cursor.getInt(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_MASTERPASSWORD_COUNT)));
        item.SetClassicPassword(cursor.getBlob(cursor.getColumnIndex(ItemsSQLiteHelper.COLUMN_ITEMS_CLASSICPASSWORD)));

        return item;
    }
}
