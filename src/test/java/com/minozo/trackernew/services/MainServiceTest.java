/*
 * Runs MainService against the simulated CSC sensor and checks what it does and reports: scanning,
 * connecting, reconnecting after lost links, battery reads, and turning measurements into ride
 * records that it posts on the event bus and saves when a ride ends. Broadcasts are gathered by a
 * local receiver and posted records by onEventMainThread, and the tests read the latest of each.
 * Every test begins from a service that Host creates from the start the app asked for.
 */
package com.minozo.trackernew.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.minozo.trackernew.AppTestBase;
import com.minozo.trackernew.Singletons;
import com.minozo.trackernew.bles.BleService;
import com.minozo.trackernew.databases.DbRideRecord;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideRecord;
import com.ypy.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import host.CscSensor;
import host.Host;

public class MainServiceTest extends AppTestBase {
    /**
     * Every received broadcast in arrival order, so that last can pick the newest of an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<RideRecord> posted = new ArrayList<>();
    private MainService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Subscribes to what the service posts, as RideMainActivity does. */
    public void onEventMainThread(RideRecord record) {
        // Keeps a copy of the record's nine values as they were when posted.
        posted.add(new RideRecord(record.getSpeed(), record.getAvgSpeed(), record.getMaxSpeed(), record.getMinSpeed(),
                record.getDistance(), record.getCrank(), record.getAvgCrank(), record.getMaxCrank(), record.getMinCrank()));
    }

    @Before
    public void setUp() {
        // No service may be left over from an earlier test, so the one Host creates here is new.
        assertNull(MainService.getInstance(app));
        service = Host.createStartedService();
        IntentFilter filter = new IntentFilter(BleService.ACTION_FOUND);
        filter.addAction(BleService.ACTION_FOUND_FINISHED);
        filter.addAction(MainService.ACTION_CONNECTE_CHANGE);
        filter.addAction("com.minozo.isportlibrary.controller.ACTION_BATTERY");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registering makes onEventMainThread receive each RideRecord the service posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Ends this instance's subscription, so that the next test's instance is the only
        // subscriber.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scans every broadcast so that the newest match wins. Returns null when the action was never
     * sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Connects to the sensor and requires the service to report state 2 once the sensor has
     * accepted the link.
     */
    private void connect() {
        assertTrue(service.connect(device, true));
        idle(0);
        assertEquals(2, service.getConnectionState());
    }

    @Test
    public void scanFindsTheSensorAndEndsByItself() {
        assertTrue(service.startLeScan());
        idle(0);
        // The scan finds the one advertising sensor, with its address and advertised name.
        ArrayList<BaseDevice> found = last(BleService.ACTION_FOUND).getParcelableArrayListExtra(BleService.EXTRA_DEVICE_LIST_FOUND);
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getMac());
        assertEquals(CscSensor.NAME, found.get(0).getName());
        // The scan has not ended yet. It ends by itself once more time has passed, without any
        // stop call.
        assertNull(last(BleService.ACTION_FOUND_FINISHED));
        idle(10);
        assertTrue(last(BleService.ACTION_FOUND_FINISHED) != null);
    }

    @Test
    public void connectReachesStateTwoAndRemembersTheDevice() {
        connect();
        assertEquals(2, last(MainService.ACTION_CONNECTE_CHANGE).getIntExtra(MainService.EXTRA_CONNECTION_STATE, -1));
        // A connected sensor is added to the remembered devices.
        assertEquals(MAC, service.getHistoryDevice().get(0).getMac());
    }

    @Test
    public void reconnectsOnlyWhenTheUserDidNotDisconnect() {
        connect();
        // A disconnect the user asked for is not undone, however long the service runs.
        service.disconnect(device);
        idle(30);
        assertEquals(0, service.getConnectionState());

        connect();
        sensor.dropLink();
        // After a lost link the service waits before reconnecting: it is still disconnected after
        // 9 and connected again by 10.
        idle(9);
        assertEquals(0, service.getConnectionState());
        idle(1);
        assertEquals(2, service.getConnectionState());

        service.unBind(device);
        // After unbinding, a link lost with error status 8 stays lost, and the device is
        // forgotten.
        sensor.dropLink(8);
        idle(30);
        assertEquals(0, service.getConnectionState());
        assertNull(service.getCurrentDevice());
        assertTrue(service.getHistoryDevice().isEmpty());
    }

    @Test
    public void aConnectionGivenUpLetsALaterConnectReachTheSensor() {
        BaseDevice silent = new BaseDevice("RB CSC 4", "C0:FF:EE:00:00:04", -60, null, null);
        // No sensor answers at this address, so the attempt stays at state 1.
        assertTrue(service.connect(silent, true));
        idle(0);
        assertEquals(1, service.getConnectionState());
        service.disconnect(silent);
        assertEquals(0, service.getConnectionState());
        // Creating a sensor for the address makes it answer later connections.
        new CscSensor(silent.getMac(), 50);
        // Even after an attempt was given up, a new connect reaches the sensor.
        assertTrue(service.connect(silent, true));
        idle(0);
        assertEquals(2, service.getConnectionState());
    }

    @Test
    public void aSensorAskedForWhileAnotherIsBeingReachedIsTheOneConnected() {
        BaseDevice silent = new BaseDevice("RB CSC 4", "C0:FF:EE:00:00:04", -60, null, null);
        assertTrue(service.connect(silent, true));
        idle(0);
        // The second connect is asked for while the first is still waiting, and it is the one that
        // ends connected.
        assertTrue(service.connect(device, true));
        idle(2);
        assertEquals(2, service.getConnectionState());
        assertEquals(MAC, service.getCurrentDevice().getMac());
    }

    @Test
    public void batteryReadBroadcastsTheLevel() {
        connect();
        service.readBattery();
        idle(0);
        // The level read is broadcast as an int extra.
        assertEquals(87, last("com.minozo.isportlibrary.controller.ACTION_BATTERY")
                .getIntExtra("com.minozo.isportlibrary.controller.EXTRA_BATTERY_LEVEL", -1));
    }

    @Test
    public void rideIsRecordedPausedSavedAndDiscarded() throws Exception {
        connect();
        // Starts a ride. The first measurement only sets the starting counts and times, so only
        // the second one posts a record.
        service.setStartCycle(true, false);
        // send returns false until the service has turned notifications on, so these assertions
        // also prove the subscription.
        assertTrue(sensor.send(100, 1024, 50, 1024));
        assertTrue(sensor.send(102, 2048, 51, 2048));
        idle(0);
        // 2 revolutions of 2.096 m in 1 s: 15.0912 km/h; 1 crank revolution in 1 s: 60 rpm.
        assertEquals(1, posted.size());
        assertEquals(15.0912f, posted.get(0).getSpeed(), 0.001f);
        assertEquals(60f, posted.get(0).getCrank(), 0.001f);
        // The distance is in meters: 2 revolutions of 2.096 m.
        assertEquals(4.192f, posted.get(0).getDistance(), 0.001f);

        long start = service.getStartCycleTime();
        // The measurement sent during the pause posts no record.
        service.setPauseCycle(true);
        sensor.send(110, 3072, 55, 3072);
        idle(0);
        Thread.sleep(50);
        service.setPauseCycle(false);
        // The ride's start time moves forward by at least the 50 ms spent paused, so the pause is
        // left out of the ride's duration.
        assertTrue(service.getStartCycleTime() - start >= 50);
        // After the pause the first measurement only sets a new baseline, so the 8 revolutions
        // during the pause and the 2 after it add nothing. The next measurement, 1 revolution in 1
        // s, gives 7.5456 km/h.
        sensor.send(112, 4096, 56, 4096);
        sensor.send(113, 5120, 57, 5120);
        idle(0);
        assertEquals(2, posted.size());
        RideRecord r = posted.get(1);
        assertEquals(7.5456f, r.getSpeed(), 0.001f);
        // The 2 revolutions before the pause plus the 1 after it: 3 × 2.096 = 6.288 m.
        assertEquals(6.288f, r.getDistance(), 0.001f);
        assertEquals(15.0912f, r.getMaxSpeed(), 0.001f);
        assertEquals(7.5456f, r.getMinSpeed(), 0.001f);
        // Both posted speeds cover 1 s each, and their mean is (15.0912 + 7.5456) / 2 = 11.3184.
        assertEquals(11.3184f, r.getAvgSpeed(), 0.001f);
        assertEquals(60f, r.getAvgCrank(), 0.001f);

        // Ending with true saves the ride with the distance and average speed it last posted.
        service.setStartCycle(false, true);
        List<RideHistory> rides = DbRideRecord.getInstance(app).findAll(null, null, null, null, null);
        assertEquals(1, rides.size());
        assertEquals(MAC, rides.get(0).getMac());
        assertEquals(6.288f, rides.get(0).getRideRecord().getDistance(), 0.001f);
        assertEquals(11.3184f, rides.get(0).getRideRecord().getAvgSpeed(), 0.001f);

        service.setStartCycle(true, false);
        sensor.send(120, 6144, 60, 6144);
        sensor.send(121, 7168, 61, 7168);
        idle(0);
        // Ending this ride with false stores nothing, so the count stays at one.
        service.setStartCycle(false, false);
        assertEquals(1, DbRideRecord.getInstance(app).findAll(null, null, null, null, null).size());
    }

    @Test
    public void countsRollOverAndCrankOnlyMeasurementsKeepTheWheel() {
        connect();
        service.setStartCycle(true, false);
        sensor.send(500, 65000, 65535, 65100);
        // Event times roll over at 16 bits: 1536/1024 s later; the crank count rolls over to 1.
        sensor.send(503, 1000, 1, 1000);
        sensor.sendCrank(2, 2024);
        idle(0);
        assertEquals(2, posted.size());
        // 3 revolutions in 1.5 s is 4.192 m/s, or 15.0912 km/h. For the crank, 65535 to 1 is 2
        // revolutions, and 1000 − 65100 + 65536 = 1436 ticks, about 85.57 rpm.
        assertEquals(3 * 2.096f / 1.5f * 3.6f, posted.get(0).getSpeed(), 0.001f);
        assertEquals(2 * 60f * 1024f / 1436f, posted.get(0).getCrank(), 0.001f);
        // The crank-only measurement, 1 revolution in 1024 ticks, gives 60 rpm and a speed of 0,
        // while the distance keeps its 3 revolutions.
        assertEquals(0f, posted.get(1).getSpeed(), 0f);
        assertEquals(60f, posted.get(1).getCrank(), 0.001f);
        assertEquals(3 * 2.096f, posted.get(1).getDistance(), 0.001f);
    }

    @Test
    public void aNewServiceReconnectsToTheRememberedDevice() throws Exception {
        connect();
        // Clearing the singletons drops the running service instance. The new service still finds
        // the device, so what was stored about it survives.
        Singletons.reset();
        assertNull(MainService.getInstance(app));
        MainService restarted = Host.createStartedService();
        idle(3);
        assertEquals(2, restarted.getConnectionState());
        assertEquals(MAC, restarted.getCurrentDevice().getMac());
        // The remembered device is not marked as disconnected by the user.
        assertFalse(restarted.isDisconnectedByUser(MAC));
    }
}
