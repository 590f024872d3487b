/*
 * Wraps the platform LE scanner so only one timed scan runs. startLeScan starts an unfiltered scan
 * and arms a main-thread timer for scanTime. Each hit, single or batched, becomes the app's
 * ScanResult with its parsed ScanRecord and goes to the listener. The timer ends the scan through
 * cancelLeScan, which reports onScanFinished; a platform failure clears the timer and reports
 * onScanFailed instead, with no onScanFinished.
 */
package com.minozo.trackernew.bles.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs one LE scan at a time with the platform's scanner. A scan ends by itself after the scan
 * time, or when cancelled, and then reports onScanFinished.
 */
public class ScanManager {
    private static ScanManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnScanManagerListener listener;
    private ScanSettings scanSettings = new ScanSettings.Builder().build();
    /**
     * Milliseconds; read when a scan starts, so a change applies from the next start.
     */
    private long scanTime = 10 * 1000;
    /**
     * The scanner that started the running scan, so that scan is stopped on the same object.
     */
    private BluetoothLeScanner scanner;
    private boolean scanning = false;

    public interface OnScanManagerListener {
        void onBatchScanResults(List<ScanResult> results);

        void onScanFinished();

        void onScanFailed(int errorCode);
    }

    /**
     * The context is not used.
     */
    public static synchronized ScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScanManager();
        }
        return instance;
    }

    public void setScanListener(OnScanManagerListener listener) {
        this.listener = listener;
    }

    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    /**
     * The type is a scan mode of ScanSettings, such as SCAN_MODE_LOW_LATENCY.
     */
    public void setScanType(int type) {
        scanSettings = new ScanSettings.Builder().setScanMode(type).build();
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public boolean isScaning() {
        return scanning;
    }

    /**
     * A scan already running is stopped and started again, so every device is reported anew.
     */
    public boolean startLeScan() {
        // Returns false with no adapter, Bluetooth off or no LE scanner; then no scan state
        // changes and no listener is called.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return false;
        }
        // The old timer and scan are dropped without onScanFinished.
        if (scanning) {
            handler.removeCallbacks(stopRunnable);
            scanner.stopScan(scanCallback);
        }
        scanner = leScanner;
        scanning = true;
        handler.postDelayed(stopRunnable, scanTime);
        // Null filters: every advertiser in range is reported.
        scanner.startScan(null, scanSettings, scanCallback);
        return true;
    }

    public void cancelLeScan() {
        // Does nothing when no scan runs, so a second cancel, or one after onScanFailed, reports
        // nothing.
        if (scanning) {
            handler.removeCallbacks(stopRunnable);
            // Cleared before the listener runs, so the listener can start the next scan.
            scanning = false;
            scanner.stopScan(scanCallback);
            if (listener != null) {
                listener.onScanFinished();
            }
        }
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            cancelLeScan();
        }
    };

    private void report(List<android.bluetooth.le.ScanResult> results) {
        List<ScanResult> list = new ArrayList<>();
        for (android.bluetooth.le.ScanResult result : results) {
            // A hit with no advertising data gives a record with a null name, as parseFromBytes
            // reads nothing from null.
            byte[] bytes = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            list.add(new ScanResult(result.getDevice(), ScanRecord.parseFromBytes(bytes), result.getRssi()));
        }
        if (listener != null) {
            listener.onBatchScanResults(list);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // A single hit is wrapped as a one-item list so the listener sees one kind of report.
            report(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            report(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.removeCallbacks(stopRunnable);
            scanning = false;
            if (listener != null) {
                listener.onScanFailed(errorCode);
            }
        }
    };
}
