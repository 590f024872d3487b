/*
 * Keeps one GATT connection to one sensor at a time and turns what the stack reports on its own
 * threads into main-thread work. connect stores the device and marks the link as connecting. Each
 * later state report overwrites connectState, starts service discovery on a connection and is
 * passed to the callback. readBattery and sendBaseTime send requests over the open link, and a
 * successful time write is recorded per mac for isHasSyncBaseTime to check against the current
 * device.
 */
package com.minozo.trackernew.bles.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.minozo.trackernew.bles.controllers.listeners.IBleCmdCallback;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.utils.DateUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link to the current sensor. Everything the link reports is handed to the main thread:
 * state changes to the IBleCmdCallback, discovered services and notifications to the subclass.
 */
public class BaseController {
    /**
     * A battery level read from the sensor is announced with this action, its value, 0 to 255, as
     * an int extra.
     */
    public static final String ACTION_BATTERY = "com.minozo.isportlibrary.controller.ACTION_BATTERY";
    public static final String EXTRA_BATTERY_LEVEL = "com.minozo.isportlibrary.controller.EXTRA_BATTERY_LEVEL";
    /**
     * Standard Bluetooth SIG assigned numbers in the base UUID: Battery 0x180F with level 0x2A19,
     * Current Time 0x1805 with 0x2A2B.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    /**
     * Null before the first connect and after close; readBattery and sendBaseTime check it and
     * then do nothing.
     */
    public BluetoothGatt mBluetoothGatt;
    protected Context mContext;
    /**
     * Every callback from the stack is posted here, so state, callback and hooks run on the main
     * thread in the order the reports came.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseDevice baseDevice;
    private IBleCmdCallback callback;
    private int connectState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * The time last written to each sensor, by mac.
     */
    private final Map<String, String> baseTimes = new HashMap<>();

    protected BaseController(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * autoConnect false makes a direct attempt; until a report comes, disconnect treats the link
     * as still being made.
     */
    public void connect(BaseDevice device) {
        baseDevice = device;
        connectState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getMac())
                .connectGatt(mContext, false, gattCallback);
    }

    /**
     * A link still being made is given up here, with no report: no state callback would follow.
     */
    public void disconnect() {
        if (connectState == BluetoothProfile.STATE_CONNECTING) {
            close();
        } else if (mBluetoothGatt != null) {
            // On a link that is up this only asks the stack to disconnect; the DISCONNECTED report
            // comes later through the callback, and the gatt stays open until close.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        connectState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setBaseDevice(BaseDevice baseDevice) {
        this.baseDevice = baseDevice;
    }

    public void setCallback(IBleCmdCallback callback) {
        this.callback = callback;
    }

    public void removeString(String mac) {
        baseTimes.remove(mac);
    }

    /**
     * Forgets the mac as this controller's device.
     */
    public void unbind(String mac) {
        // A different mac leaves the current device in place; the remembered sync time of the mac
        // is kept.
        if (baseDevice != null && baseDevice.getMac().equals(mac)) {
            baseDevice = null;
        }
    }

    public boolean isHasSyncBaseTime() {
        return baseDevice != null && baseTimes.containsKey(baseDevice.getMac());
    }

    /**
     * Writes the phone's time to the sensor's Current Time characteristic, where it has one.
     */
    public void sendBaseTime() {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(CURRENT_TIME_SERVICE);
        if (service == null || baseDevice == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CURRENT_TIME);
        Calendar now = Calendar.getInstance();
        // Calendar gives Sunday as 1, so (1 + 5) % 7 + 1 = 7, and Monday, 2, gives 1; the year
        // goes low byte first, and the month gets 1 added as Calendar counts from 0.
        int year = now.get(Calendar.YEAR);
        // Day of week 1 is Monday; fractions and adjust reason are 0.
        characteristic.setValue(new byte[]{(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND), (byte) ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0, 0});
        // The time is recorded as soon as the write is queued, not when the sensor confirms it.
        if (mBluetoothGatt.writeCharacteristic(characteristic)) {
            baseTimes.put(baseDevice.getMac(), DateUtil.dataToString(now.getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * The level arrives later as the LocalBroadcast ACTION_BATTERY.
     */
    public void readBattery() {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(BATTERY_SERVICE);
        if (service != null) {
            mBluetoothGatt.readCharacteristic(service.getCharacteristic(BATTERY_LEVEL));
        }
    }

    protected void onServicesDiscovered(BluetoothGatt gatt) {
    }

    /**
     * Empty by default; gets the characteristic's UUID and a copy of the value taken when the
     * notification came.
     */
    protected void onCharacteristicChanged(UUID uuid, byte[] value) {
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectState = newState;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery starts on each connected report, even when the status is an
                        // error and even with no callback set.
                        gatt.discoverServices();
                    }
                    if (callback == null) {
                        return;
                    }
                    // Success passes the new state; any other status passes the status code to
                    // connectionError instead, though connectState has already taken the new
                    // state.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.connectState(gatt.getDevice(), newState);
                    } else {
                        callback.connectionError(gatt.getDevice(), status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The discovery status is not passed on, so the hook also runs after a failed
                    // discovery and has to check that the services it needs exist.
                    BaseController.this.onServicesDiscovered(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads of the battery level are handled; any other read result is
            // dropped.
            if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(characteristic.getUuid())) {
                // Read on the stack's thread before posting, as an unsigned byte: 0x64 gives 100,
                // and 0xFF gives 255 rather than -1.
                final int level = characteristic.getValue()[0] & 0xFF;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ACTION_BATTERY);
                        intent.putExtra(EXTRA_BATTERY_LEVEL, level);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Copied now: the characteristic holds the next value by the time the main thread runs.
            final byte[] value = characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BaseController.this.onCharacteristicChanged(characteristic.getUuid(), value);
                }
            });
        }
    };
}
