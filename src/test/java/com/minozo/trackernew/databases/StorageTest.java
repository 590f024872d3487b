/*
 * Checks the two tables directly, without screens. Rides are stored, read back newest first by
 * date, and deleted either by MAC and date or all at once. Devices are saved or updated by MAC and
 * read back last connected first. Each test first resets the held singletons, so that getInstance
 * works against this run's application.
 */
package com.minozo.trackernew.databases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.minozo.trackernew.Singletons;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideRecord;
import com.minozo.trackernew.utils.DateUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final String MAC = "C0:11:22:33:44:55";
    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Only the start and the speed vary; the other eight record values are fixed so that each can
     * be checked in order.
     */
    private RideHistory ride(long start, float speed) {
        return new RideHistory(MAC, start, 61500, new RideRecord(speed, 2, 3, 4, 5, 6, 7, 8, 9));
    }

    @Test
    public void ridesAreStoredNewestFirstAndDeleted() {
        DbRideRecord db = DbRideRecord.getInstance(context);
        // The 750 ms part shows that start dates are kept only to whole seconds.
        long first = 1_700_000_000_750L;
        db.replaceInto(ride(first, 1));
        db.replaceInto(ride(first + 86_400_000L, 11));
        // Stored out of date order, so the query's ordering decides the result: first + 1 day
        // (speed 11), then first + 1 hour (21), then first (1).
        db.replaceInto(ride(first + 3_600_000L, 21));

        // The order RideHistoryActivity asks for.
        List<RideHistory> all = db.findAll(null, null, null, null, "datetime(" + DbRideRecord.COLUMN_DATE + ") DESC");
        assertEquals(3, all.size());
        RideHistory newest = all.get(0);
        assertEquals(MAC, newest.getMac());
        // The newest ride's start comes back 750 ms earlier than it was stored.
        assertEquals(first + 86_400_000L - 750, newest.getStartDate());
        assertEquals(61500, newest.getTotalTime());
        RideRecord r = newest.getRideRecord();
        float[] expected = {11, 2, 3, 4, 5, 6, 7, 8, 9};
        float[] actual = {r.getSpeed(), r.getAvgSpeed(), r.getMaxSpeed(), r.getMinSpeed(), r.getDistance(),
                r.getCrank(), r.getAvgCrank(), r.getMaxCrank(), r.getMinCrank()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], actual[i], 0f);
        }
        assertEquals(21, all.get(1).getRideRecord().getSpeed(), 0f);
        assertEquals(1, all.get(2).getRideRecord().getSpeed(), 0f);

        // Deleted by mac and date, as the history screens do.
        String date = DateUtil.dataToString(DateUtil.longToDate(newest.getStartDate()), "yyyy-MM-dd HH:mm:ss");
        db.delete(DbRideRecord.COLUMN_MAC + "=? and " + DbRideRecord.COLUMN_DATE + " = ?", new String[]{MAC, date});
        assertEquals(2, db.findAll(null, null, null, null, null).size());
        // A null selection and null arguments delete every row.
        db.delete(null, null);
        assertTrue(db.findAll(null, null, null, null, null).isEmpty());
    }

    @Test
    public void devicesAreRememberedLastConnectedFirst() {
        DbBaseDevice db = DbBaseDevice.getInstance(context);
        BaseDevice a = new BaseDevice("RB CSC 01", "AA:00:00:00:00:01", -50, null, null);
        BaseDevice b = new BaseDevice("RB CSC 02", "AA:00:00:00:00:02", -60, null, null);
        a.setConnectedTime(100);
        b.setConnectedTime(200);
        db.saveOrUpdate(a);
        db.saveOrUpdate(b);
        // b, connected at 200, is listed before a, connected at 100.
        assertEquals("AA:00:00:00:00:02", db.findAll(null, null, "connectedtime desc").get(0).getMac());

        a.setConnectedTime(300);
        a.setName("renamed");
        // The MAC is the same, so this updates a's row. The count stays at two, and a, now at 300,
        // comes first with its new name.
        db.saveOrUpdate(a);
        List<BaseDevice> all = db.findAll(null, null, "connectedtime desc");
        assertEquals(2, all.size());
        assertEquals("renamed", all.get(0).getName());
        assertEquals(300, all.get(0).getConnectedTime());
    }
}
