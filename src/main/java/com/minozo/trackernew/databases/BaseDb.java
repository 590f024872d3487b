/*
 * Gives the table classes column reads by name on a cursor and transaction control on the shared
 * DatabaseHelper's writable database; a subclass must set mContext before calling any of them.
 */
package com.minozo.trackernew.databases;

import android.content.Context;
import android.database.Cursor;

/**
 * Shared base of the table classes: column reads by name and transactions on the app's database.
 */
public class BaseDb {
    protected Context mContext;

    protected String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    protected long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    protected float getFloat(Cursor cursor, String column) {
        return cursor.getFloat(cursor.getColumnIndex(column));
    }

    /**
     * Pair as begin, work, setTransactionSuccessful, then endTransaction; ending without marking
     * success rolls the work back.
     */
    public void beginTransaction() {
        DatabaseHelper.getInstance(mContext).getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        DatabaseHelper.getInstance(mContext).getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        DatabaseHelper.getInstance(mContext).getWritableDatabase().endTransaction();
    }
}
