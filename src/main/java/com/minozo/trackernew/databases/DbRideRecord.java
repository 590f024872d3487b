/*
 * Stores ride histories in the riderecord SQLite table, one row per device and start time, through
 * one shared instance obtained from getInstance. Writes turn a RideHistory and its RideRecord into
 * ContentValues via initWithHistory, with the start time formatted as a string, and hand them to
 * the DatabaseHelper singleton. findAll runs a query and rebuilds RideHistory objects by parsing
 * that string back. The list form of replace groups its writes in one transaction, using methods
 * inherited from BaseDb.
 */
package com.minozo.trackernew.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideRecord;
import com.minozo.trackernew.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class DbRideRecord extends BaseDb {
    public static String TAG = "DbRideRecord";
    public static String TABLE_NAME = "riderecord";
    public static String COLUMN_MAC = "mac";
    public static String COLUMN_DATE = "dateString";
    public static String COLUMN_SPEED = "speed";
    public static String COLUMN_MAX_SPEED= "max_speed";
    public static String COLUMN_MIN_SPEED = "min_speed";
    public static String COLUMN_AVG_SPEED = "avg_speed";
    public static String COLUMN_DISTANCE = "distance";
    public static String COLUMN_CRANK = "crank";
    public static String COLUMN_MAX_CRANK = "max_crank";
    public static String COLUMN_MIN_CRANK = "min_crank";
    public static String COLUMN_AVG_CRANK = "avg_crank";
    public static String COLUMN_TOTAL_TIME = "total_time";

    /**
     * The primary key is the pair of mac and formatted start time, so two histories for the same
     * device whose start times format to the same second share one key.
     */
    public static String SQL_CREATE = "create table if not exists "
            + TABLE_NAME
            + "('"+COLUMN_MAC+"' " + "varchar(20) not null, "
            +"'"+COLUMN_DATE+"' " + "varchar(20) not null, "
            +"'"+COLUMN_SPEED+"' " +"float,"
            +"'"+COLUMN_MAX_SPEED+"' " +"float,"
            +"'"+COLUMN_MIN_SPEED+"' " +"float,"
            +"'"+COLUMN_AVG_SPEED+"' " +"float,"
            +"'"+COLUMN_DISTANCE+"' " + "float,"
            +"'"+COLUMN_CRANK+"' " + "float,"
            +"'"+COLUMN_MAX_CRANK+"' " + "float,"
            +"'"+COLUMN_MIN_CRANK+"' " + "float,"
            +"'"+COLUMN_AVG_CRANK+"' " + "float,"
            +"'"+COLUMN_TOTAL_TIME+"' " +"long,"
            + "PRIMARY KEY ('"
            + COLUMN_MAC + "', " + "'"
            + COLUMN_DATE +"'"
            +"))";
    private static DbRideRecord instance;

    private DbRideRecord(Context context) {
        super();
        mContext = context;
    }

    /**
     * Double-checked lazy creation; it stores the application context, so the singleton does not
     * keep the caller's own context alive.
     */
    public static DbRideRecord getInstance(Context context) {
        if (instance == null) {
            synchronized (DbRideRecord.class) {
                if (instance == null) {
                    instance = new DbRideRecord(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Arguments go straight to DatabaseHelper.query. The result is an empty list, never null, when
     * the cursor is null or has no rows.
     */
    public List<RideHistory> findAll(String[] columns, String selection, String[] selectionArgs, String groupBy,
                                     String orderBy) {
        List<RideHistory> result = new ArrayList<RideHistory>();
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext);

        Cursor cursor = helper.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, orderBy);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String mac = getString(cursor,COLUMN_MAC);
                    String dateStr = getString(cursor,COLUMN_DATE);
                    long totaltime  = getLong(cursor,COLUMN_TOTAL_TIME);

                    float speed = getFloat(cursor,COLUMN_SPEED);
                    float maxSpeed = getFloat(cursor,COLUMN_MAX_SPEED);
                    float minSpeed = getFloat(cursor,COLUMN_MIN_SPEED);
                    float avspeed = getFloat(cursor,COLUMN_AVG_SPEED);
                    float distance = getFloat(cursor,COLUMN_DISTANCE);
                    float crank = getFloat(cursor,COLUMN_CRANK);
                    float maxCrank = getFloat(cursor,COLUMN_MAX_CRANK);
                    float minCrank = getFloat(cursor,COLUMN_MIN_CRANK);
                    float avgcrank = getFloat(cursor,COLUMN_AVG_CRANK);
                    // The date string is parsed with the same pattern that initWithHistory writes,
                    // then turned back into a long. RideRecord's constructor takes speed, average,
                    // max and min, in an order different from the reads above.
                    RideHistory rideHistory= new RideHistory(mac, DateUtil.dateToLong(DateUtil.stringToDate(dateStr,"yyyy-MM-dd HH:mm:ss")), totaltime,
                            new RideRecord(speed,avspeed,maxSpeed,minSpeed, distance, crank, avgcrank, maxCrank, minCrank));
                    result.add(rideHistory);
                }
            }
            // Closed only after every row has been read; a null cursor skips both the reading and
            // the close.
            cursor.close();
        }
        return result;
    }

    public void insert(ContentValues values) {

        DatabaseHelper.getInstance(mContext).insert(TABLE_NAME, values);
    }

    public void insert(RideHistory rideHistory) {
        DatabaseHelper.getInstance(mContext).insert(TABLE_NAME, initWithHistory(rideHistory));
    }

    public void replaceInto(RideHistory rideHistory) {
        ContentValues contentValues = initWithHistory(rideHistory);
        replaceInto(contentValues);
    }

    /**
     * Each call gets the helper singleton afresh and passes null as the second argument of
     * replace.
     */
    public void replaceInto(ContentValues values) {
        DatabaseHelper helper = DatabaseHelper.getInstance(mContext);
        helper.replace(TABLE_NAME,null, values);
    }

    /**
     * Does nothing for a null or empty list. Otherwise each history goes through replaceInto
     * inside one transaction. setTransactionSuccessful is reached only if no row threw, and
     * endTransaction runs in finally either way.
     */
    public void replace(List<RideHistory> records) {
        if (records != null && records.size() > 0) {
            beginTransaction();
            try {
                for (int i = 0; i < records.size(); i++) {
                    RideHistory rideHistory = records.get(i);
                    ContentValues contentValues = initWithHistory(rideHistory);
                    replaceInto(contentValues);
                }
                setTransactionSuccessful();
            } finally {
                endTransaction();
            }
        }
    }

    public void delete( String selection, String[] whereValues) {
        DatabaseHelper.getInstance(mContext).delete(TABLE_NAME,selection,whereValues);
    }

    /**
     * Builds one row from the mac, the start time as a string, the total time and the nine values
     * of the RideRecord, which must not be null because its getters are called directly.
     */
    private ContentValues initWithHistory(RideHistory rideHistory){
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_MAC,rideHistory.getMac());
        // This pattern must stay identical to the one findAll parses with. It stops at seconds,
        // which is also the precision of the primary key.
        contentValues.put(COLUMN_DATE, DateUtil.dataToString(DateUtil.longToDate(rideHistory.getStartDate()),"yyyy-MM-dd HH:mm:ss"));
        contentValues.put(COLUMN_TOTAL_TIME, rideHistory.getTotalTime());
        RideRecord rideRecord =rideHistory.getRideRecord();
        contentValues.put(COLUMN_SPEED,rideRecord.getSpeed());
        contentValues.put(COLUMN_MAX_SPEED,rideRecord.getMaxSpeed());
        contentValues.put(COLUMN_MIN_SPEED,rideRecord.getMinSpeed());
        contentValues.put(COLUMN_AVG_SPEED,rideRecord.getAvgSpeed());
        contentValues.put(COLUMN_DISTANCE,rideRecord.getDistance());
        contentValues.put(COLUMN_CRANK,rideRecord.getCrank());
        contentValues.put(COLUMN_MAX_CRANK,rideRecord.getMaxCrank());
        contentValues.put(COLUMN_MIN_CRANK,rideRecord.getMinCrank());
        contentValues.put(COLUMN_AVG_CRANK,rideRecord.getAvgCrank());
        return contentValues;
    }

}
