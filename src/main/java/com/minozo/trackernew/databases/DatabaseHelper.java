/*
 * Opens the app's SQLite file through one process-wide SQLiteOpenHelper and creates both tables
 * when the file is first made; the wrappers pass straight to the readable or writable database,
 * which the helper opens on first use and keeps.
 */
package com.minozo.trackernew.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, holding the ride table and the device table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "trackernew.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which changes nothing in the existing
     * tables.
     */
    private static final int DB_VERSION = 1;
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbRideRecord.SQL_CREATE);
        db.execSQL(DbBaseDevice.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        // No HAVING clause is ever passed.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        // A row whose primary key matches is deleted and the new one inserted; the row id, or -1
        // on error, is returned.
        return getWritableDatabase().replace(table, nullColumnHack, values);
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        return getWritableDatabase().delete(table, selection, selectionArgs);
    }
}
