/*
 * Runs the sensor link inherited from BleService, turns its connection reports into
 * LocalBroadcasts, and records a ride from speed and cadence samples. setStartCycle opens or ends
 * a ride, setPauseCycle stops samples from counting, and onBrValueChanged turns each pair of
 * samples into speed, cadence and distance in currentRideRecord, posted on EventBus. The static
 * instance exists only between onCreate and onDestroy.
 */
package com.minozo.trackernew.services;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.minozo.trackernew.bles.BleService;
import com.minozo.trackernew.databases.DbRideRecord;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideInfo;
import com.minozo.trackernew.entry.RideRecord;
import com.ypy.eventbus.EventBus;

import java.util.Calendar;

/**
 * The app's service: the sensor link of BleService, announced to the screens by LocalBroadcast,
 * and the ride being recorded.
 */
public class MainService extends BleService {
    /**
     * The change extra holds the new state; the error extra holds getConnectionState, not the
     * error status.
     */
    public static final String ACTION_CONNECTE_CHANGE = "com.minozo.trackernew.ACTION_CONNECTE_CHANGE";
    public static final String ACTION_CONNECTE_ERROR = "com.minozo.trackernew.ACTION_CONNECTE_ERROR";
    public static final String EXTRA_CONNECTION_STATE = "com.minozo.trackernew.EXTRA_CONNECTION_STATE";
    /**
     * Metres a wheel revolution, a 700x23C wheel.
     */
    private static final float WHEEL_CIRCUMFERENCE = 2.096f;
    private static MainService instance;

    private boolean startCycle = false;
    private boolean pauseCycle = false;
    // Ms. The start moves on by each pause, so that now - start is the riding time.
    private long startCycleTime;
    /**
     * When the pause began, in ms; used only while paused.
     */
    private long pauseCycleTime;
    private long rideStartDate;
    private RideRecord currentRideRecord;
    private RideInfo lastInfo;
    private int samples;
    private float speedSum, crankSum;

    /**
     * The running service, or null while it is not up; then it is started.
     */
    public static MainService getInstance(Context context) {
        // Null on the first call: startService returns at once and onCreate sets the instance
        // later, so callers must check.
        if (instance == null) {
            context.startService(new Intent(context, MainService.class));
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initDb();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void connectState(BluetoothDevice device, int state) {
        super.connectState(device, state);
        broadcast(ACTION_CONNECTE_CHANGE, state);
    }

    @Override
    public void connectionError(BluetoothDevice device, int state) {
        super.connectionError(device, state);
        broadcast(ACTION_CONNECTE_ERROR, getConnectionState());
    }

    private void broadcast(String action, int state) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void readBattery() {
        if (baseController != null) {
            baseController.readBattery();
        }
    }

    public boolean isStartCycle() {
        return startCycle;
    }

    public boolean isPauseCycle() {
        return pauseCycle;
    }

    public long getStartCycleTime() {
        return startCycleTime;
    }

    public long getPauseCycleTime() {
        return pauseCycleTime;
    }

    public RideRecord getCurrentRideRecord() {
        return currentRideRecord;
    }

    /**
     * Starts a new ride, or ends the current one: saved as a RideHistory when save is true,
     * dropped otherwise.
     */
    public void setStartCycle(boolean start, boolean save) {
        long now = Calendar.getInstance().getTimeInMillis();
        if (!start && save && startCycle) {
            // Example: start at 0, pause at 600000, resume at 720000 moves the start to 120000;
            // ending at 1020000 saves 900000 ms. Ending while paused uses the pause time, so the
            // pause is not counted.
            long ridingTime = (pauseCycle ? pauseCycleTime : now) - startCycleTime;
            DbRideRecord.getInstance(this).replaceInto(new RideHistory(getCurrentDevice().getMac(), rideStartDate, ridingTime, currentRideRecord));
        }
        // Starting while a ride runs discards it unsaved, since only an end saves.
        startCycle = start;
        pauseCycle = false;
        lastInfo = null;
        samples = 0;
        speedSum = 0;
        crankSum = 0;
        if (start) {
            rideStartDate = now;
            startCycleTime = now;
            // The record outlives the end of a ride, so getCurrentRideRecord returns the last ride
            // until the next start.
            currentRideRecord = new RideRecord(0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * What the sensor counts while paused is not ridden: the next measurement starts afresh.
     */
    public void setPauseCycle(boolean pause) {
        long now = Calendar.getInstance().getTimeInMillis();
        // A second pause keeps the first pause time, and resuming when not paused changes nothing.
        if (pause && !pauseCycle) {
            pauseCycleTime = now;
        } else if (!pause && pauseCycle) {
            startCycleTime += now - pauseCycleTime;
            lastInfo = null;
        }
        pauseCycle = pause;
    }

    /**
     * Counts are cumulative; event times are in 1/1024 s and, like the crank count, roll over at
     * 16 bits.
     */
    @Override
    public void onBrValueChanged(RideInfo rideInfo) {
        if (!startCycle || pauseCycle) {
            return;
        }
        if (lastInfo != null) {
            // The wheel count is 32-bit, and int subtraction wraps the same way, so a rollover
            // still gives the small difference.
            int wheelRevs = rideInfo.getWheel() - lastInfo.getWheel();
            // Example: last time 65000, now 500: (500 - 65000) & 0xFFFF = 1036 ticks, about 1.01
            // s.
            int wheelTime = (rideInfo.getWheelTime() - lastInfo.getWheelTime()) & 0xFFFF;
            int crankRevs = (rideInfo.getCrank() - lastInfo.getCrank()) & 0xFFFF;
            int crankTime = (rideInfo.getCrankTime() - lastInfo.getCrankTime()) & 0xFFFF;
            float metres = wheelRevs * WHEEL_CIRCUMFERENCE;
            // Example: 3 revolutions in 1024 ticks is 6.288 m in 1 s, 22.6 km/h; no new wheel
            // event, a time difference of 0, gives 0 rather than a division by zero.
            float speed = wheelTime == 0 ? 0 : metres * 1024f / wheelTime * 3.6f;
            // Example: 2 revolutions in 2048 ticks gives 60 rpm.
            float crank = crankTime == 0 ? 0 : crankRevs * 60f * 1024f / crankTime;
            RideRecord r = currentRideRecord;
            samples++;
            speedSum += speed;
            crankSum += crank;
            r.setSpeed(speed);
            // The first sample sets max and min outright, since the record starts at 0 and min
            // would otherwise stay there.
            r.setMaxSpeed(samples == 1 ? speed : Math.max(r.getMaxSpeed(), speed));
            r.setMinSpeed(samples == 1 ? speed : Math.min(r.getMinSpeed(), speed));
            r.setAvgSpeed(speedSum / samples);
            r.setDistance(r.getDistance() + metres);
            r.setCrank(crank);
            r.setMaxCrank(samples == 1 ? crank : Math.max(r.getMaxCrank(), crank));
            r.setMinCrank(samples == 1 ? crank : Math.min(r.getMinCrank(), crank));
            r.setAvgCrank(crankSum / samples);
            // The same record object is posted each time and keeps changing afterwards.
            EventBus.getDefault().post(r);
        }
        lastInfo = rideInfo;
    }
}
