/*
 * Stores each connected sensor in the basedevice table, keyed by mac, through the shared
 * DatabaseHelper. saveOrUpdate writes name and connection time, so a repeated mac replaces its
 * row. findAll turns rows back into BaseDevice objects, and delete removes rows matching a
 * selection.
 */
package com.minozo.trackernew.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minozo.trackernew.entry.BaseDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the devices that were connected, one row per mac, with the time of the last connection.
 */
public class DbBaseDevice extends BaseDb {
    public static String TABLE_NAME = "basedevice";
    public static String COLUMN_MAC = "mac";
    public static String COLUMN_NAME = "name";
    public static String COLUMN_CONNECTED_TIME = "connectedtime";

    /**
     * The mac primary key allows one row per mac, and if not exists lets the statement run against
     * a file that already has the table.
     */
    public static String SQL_CREATE = "create table if not exists " + TABLE_NAME
            + "('" + COLUMN_MAC + "' varchar(20) not null primary key, "
            + "'" + COLUMN_NAME + "' varchar(50), "
            + "'" + COLUMN_CONNECTED_TIME + "' long)";
    private static DbBaseDevice instance;

    private DbBaseDevice(Context context) {
        super();
        mContext = context;
    }

    public static DbBaseDevice getInstance(Context context) {
        if (instance == null) {
            synchronized (DbBaseDevice.class) {
                if (instance == null) {
                    instance = new DbBaseDevice(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A null selection returns every row; an orderBy such as "connectedtime desc" lists the latest
     * connection first.
     */
    public List<BaseDevice> findAll(String selection, String[] selectionArgs, String orderBy) {
        List<BaseDevice> result = new ArrayList<BaseDevice>();
        Cursor cursor = DatabaseHelper.getInstance(mContext).query(TABLE_NAME, null, selection, selectionArgs, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Rows keep no signal strength or advertising data, so these devices have rssi 0
                // and null scan bytes.
                BaseDevice device = new BaseDevice(getString(cursor, COLUMN_NAME), getString(cursor, COLUMN_MAC), 0, null, null);
                device.setConnectedTime(getLong(cursor, COLUMN_CONNECTED_TIME));
                result.add(device);
            }
            cursor.close();
        }
        return result;
    }

    public void saveOrUpdate(BaseDevice device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MAC, device.getMac());
        values.put(COLUMN_NAME, device.getName());
        values.put(COLUMN_CONNECTED_TIME, device.getConnectedTime());
        // A new mac inserts a row and a known one replaces it; a null mac fails the not null rule,
        // and the row is not written.
        DatabaseHelper.getInstance(mContext).replace(TABLE_NAME, null, values);
    }

    public void delete(String selection, String[] selectionArgs) {
        DatabaseHelper.getInstance(mContext).delete(TABLE_NAME, selection, selectionArgs);
    }
}
