/*
 * Keeps a Bluetooth LE link to one remembered device, reconnects it on its own unless the user
 * disconnected it, and runs scans whose results go out as in-process broadcasts. A per-MAC
 * "disconnected by user" flag in SharedPreferences decides every automatic retry. The field
 * disconnectedByUser caches that flag for the current device. Devices are saved in DbBaseDevice
 * with a connect time, so initDb can pick the most recent one and connect to it after 3 s.
 * connectState, connectionError, adapter-on broadcasts and scan hits all reconnect by posting
 * delayed messages to connectHandler, which calls connect() again. Each of these paths removes any
 * pending copy of its message first, so retries do not pile up.
 */
package com.minozo.trackernew.bles;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.minozo.trackernew.bles.controllers.BaseController;
import com.minozo.trackernew.bles.controllers.BrController;
import com.minozo.trackernew.bles.controllers.listeners.IBleCmdCallback;
import com.minozo.trackernew.bles.scanner.ScanManager;
import com.minozo.trackernew.bles.scanner.ScanResult;
import com.minozo.trackernew.databases.DbBaseDevice;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.entry.RideInfo;
import com.minozo.trackernew.utils.Constans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleService extends Service implements IBleCmdCallback, BrController.OnBrControllerListener {
    /**
     * Name of the preference file; the two keys below are used as prefixes followed by a MAC,
     * giving one flag per device.
     */
    private static String DEVICE_CONFIG_PATH = "ble_config_path";
    private static String BLE_DISC_BY_USER = "ble_disc_by_user";
    private static String BLE_CONNECT_DEVICE = "ble_connect_device";
    private BluetoothManager bluetoothManager;
    protected BaseController baseController;
    private OnBleServiceCallBack bleServiceCallBack;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    /**
     * Starts true, so the scan callback and the adapter-on branch do not reconnect until a stored
     * flag has been read into it.
     */
    private boolean disconnectedByUser = true;
    /**
     * Set from the argument of connect(), cleared once a link is up and set true when the current
     * device is unpaired; message 1 passes it back into connect().
     */
    private boolean isConnectedByUser = false;

    /**
     * Renames the held device object itself, not a copy: a name such as "RB CSC 12" lowercases to
     * "rb csc 12", matches the first prefix and becomes "C001". Names are checked in any letter
     * case.
     */
    public BaseDevice getCurrentDevice() {
        if (currentDevice != null) {
            String devicename = currentDevice.getName();
            if (devicename != null) {
                devicename = devicename.toLowerCase();
                if (devicename.startsWith("rb csc") || devicename.startsWith("rbcsc beta")) {
                    currentDevice.setName("C001");
                }
            }
        }
        return currentDevice;
    }

    private BaseDevice currentDevice;

    public boolean isConnectedByUser() {
        return isConnectedByUser;
    }

    /**
     * Created with no Looper argument while the service is being built, so it runs on the main
     * thread. Message 1 reconnects with the stored user flag, 2 reconnects with the flag set true,
     * and 3 drops the controller's link.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    connect(currentDevice, isConnectedByUser);

                    break;
                case 2:
                    connect(currentDevice, true);

                    break;
                case 3:
                    if (baseController != null) {
                        baseController.disconnect();
                    }

                    break;

            }
        }
    };

    @Override
    public void connectState(BluetoothDevice device, int state) {
        // Once the link reports any state, any scan start still pending on initHandler is dropped.
        if (initHandler.hasMessages(2)) {
            initHandler.removeMessages(2);
        }
        if (initHandler.hasMessages(1)) {
            initHandler.removeMessages(1);
        }
        // Same lazy setup as in unBind, disconnect and isDisconnectedByUser, in case this runs
        // before onCreate has set the editor.
        if (editor == null) {
            sharedPreferences = getSharedPreferences(DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

        // The connected branch expects currentDevice to have been set by connect().
        if (state == BluetoothProfile.STATE_CONNECTED) {
            // A link that is up means any later drop was not asked for, so false is stored for
            // this MAC; the disconnect branch below then schedules a retry.
            isConnectedByUser = false;
            disconnectedByUser = false;
            editor.putBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), false).commit();
            // Seconds, not milliseconds (for example 1234567 ms becomes 1234). Saving it puts this
            // device first in getHistoryDevice.
            currentDevice.setConnectedTime(Calendar.getInstance().getTimeInMillis() / 1000);
            saveOrUpdate(currentDevice);
            if (baseController != null) {
                baseController.setBaseDevice(currentDevice);
            }
            cancelLeScan();
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {

            if (device != null && device.getAddress() != null && !device.getAddress().equals("")) {
                // A MAC with no stored flag reads as true, so its GATT handle is closed and
                // cleared instead of kept for a retry.
                boolean byUser = sharedPreferences.getBoolean(BLE_DISC_BY_USER + device.getAddress(), true);
                if (byUser && baseController != null && baseController.mBluetoothGatt != null) {
                    baseController.mBluetoothGatt.close();
                    baseController.mBluetoothGatt = null;
                }
            }
            if (currentDevice != null) {

                disconnectedByUser = sharedPreferences.getBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), true);
                // Only an unexpected drop retries: the controller link is dropped, then connect
                // runs again after 10 s.
                if (disconnectedByUser == false) {
                    if (baseController != null && baseController.mBluetoothGatt != null) {
                        baseController.disconnect();
                    }
                    connectHandler.removeMessages(1);
                    connectHandler.sendEmptyMessageDelayed(1, 10 * 1000);
                }
            }
        }
    }

    /**
     * Applies the same rule as a drop: if the current device was not disconnected by the user, one
     * retry is queued 10 s out, replacing any queued one.
     */
    @Override
    public void connectionError(BluetoothDevice device, int state) {
        if (currentDevice != null) {

            disconnectedByUser = sharedPreferences.getBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), true);
            if (disconnectedByUser == false) {

                connectHandler.removeMessages(1);
                connectHandler.sendEmptyMessageDelayed(1, 10 * 1000);
            }
        }

    }

    @Override
    public void syncState(int state) {

    }

    /**
     * With no controller yet, the state reads as disconnected.
     */
    public int getConnectionState() {
        return baseController == null ? BluetoothProfile.STATE_DISCONNECTED : baseController.getConnectState();
    }

    /**
     * Prefs must be ready before the receiver can fire, since its bond branch writes through
     * editor; onDestroy unregisters the receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = getSharedPreferences(DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(broadcastReceiver, filter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // Time changes are registered but need no handling here.
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                Log.e(TAG, "ACTION_STATE_CHANGED");
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // When the adapter comes back on, a device that was not user-disconnected is
                // reconnected after 3 s through message 2, which passes true as the user flag.
                if (blueState == BluetoothAdapter.STATE_ON) {

                    if (disconnectedByUser == false && currentDevice != null) {

                        if (connectHandler.hasMessages(2)) {
                            connectHandler.removeMessages(2);
                        }
                        connectHandler.sendEmptyMessageDelayed(2, 3 * 1000);
                    }
                } else if (blueState == BluetoothAdapter.STATE_OFF) {
                    if (connectHandler.hasMessages(2)) {
                        connectHandler.removeMessages(2);
                    }
                    if (connectHandler.hasMessages(1)) {
                        connectHandler.removeMessages(1);
                    }
                    if (baseController != null) {
                        if (connectHandler.hasMessages(3)) {
                            connectHandler.removeMessages(3);
                        }
                        connectHandler.sendEmptyMessageDelayed(3, 3 * 1000);
                    }


                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {


                // An intent without the extra is treated as an unpair.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                // Unpairing the current device counts as a user disconnect: true is stored for its
                // MAC and queued reconnects are cancelled, so nothing reconnects on its own. Both
                // MACs are trimmed before they are compared.
                if (state == BluetoothDevice.BOND_NONE) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null&& currentDevice != null && currentDevice.getMac().trim().equals(device.getAddress().trim())) {
                        disconnectedByUser = true;
                        isConnectedByUser = true;
                        editor.putBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), true).commit();

                        if (connectHandler.hasMessages(1)) {
                            connectHandler.removeMessages(1);
                        }
                        if (connectHandler.hasMessages(2)) {
                            connectHandler.removeMessages(2);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Queued messages are removed first, so no reconnect or scan can run against a closed
        // controller or an unregistered receiver.
        connectHandler.removeCallbacksAndMessages(null);
        initHandler.removeCallbacksAndMessages(null);
        if (baseController != null) {
            baseController.close();
        }

        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system restarts the service after killing it; onBind returns null, so the
        // service is used through start calls, not binding.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Forgets a device: the controller drops its data, the DB row with that MAC is deleted, and
     * the whole preference file is cleared, which wipes the flags of every device. disconnect()
     * then writes true for this MAC again, so only this device is marked user-disconnected
     * afterwards.
     */
    public void unBind(BaseDevice device) {

        if (editor == null) {
            sharedPreferences = getSharedPreferences(DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }
        if (device != null) {

            if (baseController != null) {
                baseController.removeString(device.getMac());
                baseController.unbind(device.getMac());
            }
            DbBaseDevice.getInstance(this).delete("mac = ?", new String[]{device.getMac()});
            editor.clear().commit();
            disconnect(device);
            currentDevice = null;

        }
    }

    /**
     * Newest first by connect time, so element 0 is the last device that connected.
     */
    public List<BaseDevice> getHistoryDevice() {
        return DbBaseDevice.getInstance(this).findAll(null, null, "connectedtime desc");
    }

    /**
     * Restores the most recent device and, if its stored flag is false, connects to it and starts
     * a scan 3 s later on the main thread.
     */
    public void initDb() {
        DbBaseDevice.getInstance(this);
        List<BaseDevice> list = getHistoryDevice();
        if (list != null && list.size() > 0) {
            currentDevice = list.get(0);
            // Read here with default false, but the thread below reads again with default true. A
            // device with no stored flag is therefore not reconnected automatically.
            disconnectedByUser = sharedPreferences.getBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), false);
            if (currentDevice == null) {
                return;
            }
            baseController = BrController.getInstance(this);
            ((BrController) baseController).setOnBrControllerListener(this);


        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentDevice != null) {
                    disconnectedByUser = sharedPreferences.getBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), true);
                    if (disconnectedByUser == false) {
                        // The worker thread only schedules the work; initHandler was created on
                        // the main thread, so connect and the scan run there.
                        initHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect(currentDevice, true);
                                startLeScan();
                            }
                        }, 3 * 1000);

                    }
                }

            }
        }).start();

    }

    /**
     * Lets a UI component ask for permissions; startLeScan calls it when location access is
     * missing.
     */
    public interface OnBleServiceCallBack {
        void requestPermission(String[] permissions);
    }

    /**
     * Both setters pass straight through to the ScanManager singleton and affect the next scan.
     */
    public void setScanerSetting(ScanSettings scanerSetting) {
        ScanManager.getInstance(this).setScanSettings(scanerSetting);
    }

    public void setScanerType(int type) {
        ScanManager.getInstance(this).setScanType(type);
    }

    /**
     * Returns false without the Bluetooth permissions, when the adapter is missing or off, when bd
     * is null, or when already connected. A connection in progress is torn down, and bd is
     * connected after 1.5 s through message 1, which returns true.
     */
    public boolean connect(BaseDevice bd, boolean isConnectedByUser) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // True means an attempt was started, not that a link is up; the result arrives later
        // through connectState or connectionError.
        boolean isSucess = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bd != null) {
            // Already connected: nothing is changed, and the call returns false.
            if (getConnectionState() == BluetoothProfile.STATE_CONNECTED && baseController != null) {
                return false;
            }
            // A connection in progress is torn down. bd and the flag are stored so that message 1,
            // 1.5 s later, connects them.
            if (getConnectionState() == BluetoothProfile.STATE_CONNECTING && baseController != null) {


                baseController.disconnect();
                currentDevice = bd;
                this.isConnectedByUser = isConnectedByUser;
                connectHandler.sendEmptyMessageDelayed(1, 1500);
                return true;
            }
            // The scan is stopped before connecting.
            if (ScanManager.getInstance(this).isScaning()) {
                cancelLeScan();
            }
            // Removing queued retries keeps a delayed message 1 from starting a second attempt
            // right after this one.
            if (connectHandler.hasMessages(1)) {
                connectHandler.removeMessages(1);
            }

            // The old controller is closed before the controller is fetched again. The listener
            // and callback are set again on every attempt.
            if (baseController != null) {
                baseController.close();
            }
            currentDevice = bd;
            baseController = BrController.getInstance(this);
            ((BrController) baseController).setOnBrControllerListener(this);
            if (baseController != null && currentDevice != null) {
                baseController.setCallback(this);
                baseController.connect(currentDevice);
                this.isConnectedByUser = isConnectedByUser;
            }


        } else {

            isSucess = false;
        }
        return isSucess;
    }

    public BaseController getCurrentController() {
        return baseController;
    }

    /**
     * With no controller this returns true, so callers see nothing left to sync and sendBaseTime
     * does nothing.
     */
    public boolean isHasSyncBaseTime() {
        return baseController != null ? baseController.isHasSyncBaseTime() : true;
    }

    public void sendBaseTime() {
        if (baseController != null) {
            baseController.sendBaseTime();
        }
    }


    public void saveOrUpdate(BaseDevice baseDevice) {
        DbBaseDevice.getInstance(this).saveOrUpdate(baseDevice);
    }


    /**
     * The parameter hides the field of the same name. Storing true for its MAC makes the
     * disconnect branch of connectState close the GATT handle and skip the retry.
     */
    public void disconnect(BaseDevice currentDevice) {
        Log.e(TAG, "disconnect()");

        if (editor == null) {
            sharedPreferences = getSharedPreferences(DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }
        this.disconnectedByUser = true;
        editor.putBoolean(BLE_DISC_BY_USER + currentDevice.getMac(), true).commit();
        if (baseController != null) {
            baseController.disconnect();
        }


    }


    public void setOnBleServiceCallBack(OnBleServiceCallBack callBack) {
        this.bleServiceCallBack = callBack;
    }


    private static String TAG = "BleService";

    /**
     * A MAC with no stored flag counts as user-disconnected.
     */
    public boolean isDisconnectedByUser(String currentMac) {
        if (editor == null) {
            sharedPreferences = getSharedPreferences(DEVICE_CONFIG_PATH, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }
        return sharedPreferences.getBoolean(BLE_DISC_BY_USER + currentMac, true);
    }

    Handler handler = new Handler();

    public boolean startLeScan() {
        boolean started = false;
        // On Android 6 and later both coarse and fine location must be granted. If either is
        // missing, the callback (when set) is asked and false is returned without scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                if (bleServiceCallBack != null) {
                    bleServiceCallBack.requestPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                }
                Log.e(TAG, "request permission:android.permission-group.LOCATION");
                return started;
            }
        }
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

                // Classic discovery is cancelled before the LE scan starts.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                // Clearing the cache lets each device be reported once per scan, not once per
                // service lifetime.
                macCache.clear();
                ScanManager.getInstance(this).setScanListener(scanCallback);
                // Scans run for SCAN_DURATION, 10 s, unless cancelled sooner by a match or a
                // connect.
                ScanManager.getInstance(this).setScanTime(SCAN_DURATION);
                started = ScanManager.getInstance(this).startLeScan();

            }
        }
        return started;
    }


    public void cancelLeScan() {

        ScanManager.getInstance(this).cancelLeScan();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them.
     * ACTION_FOUND carries the list of newly found devices under EXTRA_DEVICE_LIST_FOUND.
     */
    public static final String ACTION_FOUND = "com.minozo.ble.ACTION_FOUND";
    public static final String ACTION_FOUND_ERROR = "com.minozo.ble.ACTION_FOUND_ERROR";
    public static final String ACTION_FOUND_FINISHED = "com.minozo.ble.ACTION_FOUND_FINISHED";
    public static final String EXTRA_DEVICE_LIST_FOUND = "com.minozo.ble.EXTRA_DEVICE_LIST_FOUNT";

    @Deprecated
    public static final String EXTRA_DEVICE_FOUND = "com.minozo.ble.EXTRA_DEVICE_FOUND";
    @Deprecated
    public static final String EXTRA_DEVICE_SCANRECORD = "com.minozo.ble.EXTRA_DEVICE_SCANRECORD";
    /**
     * Message 2 starts a scan and queues message 3, which cancels it 10 s later. connectState
     * removes a queued 2 once a state arrives.
     */
    private Handler initHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 2:
                    startLeScan();
                    initHandler.sendEmptyMessageDelayed(3, 10 * 1000);
                    break;
                case 3:
                    cancelLeScan();
                    break;


            }
        }
    };
    /**
     * Addresses already reported during the current scan; startLeScan empties it.
     */
    private Map<String, BluetoothDevice> macCache = new HashMap<>();
    private Handler mHandler = new Handler();
    private boolean mIsScanning = false;
    private int SCAN_DURATION = 10 * 1000;
    private String connectedMac;

    @Override
    public void onBrValueChanged(RideInfo rideInfo) {

    }


    /**
     * Each batch is reduced to devices not yet seen in this scan and broadcast as ACTION_FOUND. If
     * a batch has 3 results and 2 are cached, the list holds 1 device; if all are cached, an empty
     * list is still sent.
     */
    private class MyScanManagerCallBack implements ScanManager.OnScanManagerListener {


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A null batch is treated as empty, so an ACTION_FOUND with no devices is still
            // broadcast.
            if (results == null) {
                results = new ArrayList<>();

            }
            ArrayList<BaseDevice> foundDevices = new ArrayList<>();
            if (Constans.IS_DEBUG) {
                Log.e(TAG, "onBatchScanResults  size = " + results.size());
            }
            for (int i = 0; i < results.size(); i++) {
                ScanResult scanResult = results.get(i);
                BluetoothDevice device = scanResult.getDevice();

                if (macCache.get(device.getAddress()) == null) {
                    // The system device name wins; the scan-record name, trimmed, is used only
                    // when the system has none.
                    String dname = scanResult.getScanRecord().getDeviceName();
                    if (dname != null) {
                        dname = dname.trim();
                    }
                    BaseDevice foundDevice = new BaseDevice(device.getName() == null ? dname : device.getName(), device.getAddress(), scanResult.getRssi(), scanResult.getScanRecord().getBytes(),scanResult.getScanRecord());
                    Log.e(TAG, "devicename = " + foundDevice.getName());
                    macCache.put(device.getAddress(), device);
                    foundDevices.add(foundDevice);
                    // Finding the current device while auto-reconnect is allowed stops the scan
                    // and fills in a missing name. It then schedules message 1 in 3 s, replacing
                    // any queued retry.
                    if (!disconnectedByUser && currentDevice != null && device.getAddress().equals(currentDevice.getMac())) {
                        cancelLeScan();
                        if (currentDevice.getName() == null || currentDevice.getName().equals("")) {
                            currentDevice.setName(foundDevice.getName());
                        }


                        connectHandler.removeMessages(1);
                        connectHandler.sendEmptyMessageDelayed(1, 3 * 1000);

                    }

                }

            }
            Intent intent = new Intent(ACTION_FOUND);
            intent.putExtra(EXTRA_DEVICE_LIST_FOUND, foundDevices);
            LocalBroadcastManager.getInstance(BleService.this).sendBroadcast(intent);
        }

        @Override
        public void onScanFinished() {
            // Sent when ScanManager reports the scan finished, whether by timeout or cancel
            // depends on ScanManager.
            LocalBroadcastManager.getInstance(BleService.this).sendBroadcast(new Intent(ACTION_FOUND_FINISHED));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The error code is logged only; receivers get a bare ACTION_FOUND_ERROR without it.
            Log.e(TAG, "errorCode = " + errorCode);
            LocalBroadcastManager.getInstance(BleService.this).sendBroadcast(new Intent(ACTION_FOUND_ERROR));

        }
    }

    MyScanManagerCallBack scanCallback = new MyScanManagerCallBack();

    /**
     * A null address gives null. getRemoteDevice throws IllegalArgumentException for an address
     * that is not a valid MAC string.
     */
    public BluetoothDevice getDeviceWithAdress(String btAddress) {

        if (btAddress == null)
            return null;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter.getRemoteDevice(btAddress);
    }

    /**
     * Returns the bond state if the device is already bonded or bonding. After a started bond
     * request it returns the state read right then. It returns -1 when baseDevice is null or
     * createBond() refuses.
     */
    public int createBond(BaseDevice baseDevice) {
        int result = -1;
        if (baseDevice != null) {
            BluetoothDevice device = getDeviceWithAdress(baseDevice.getMac());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getBondState() == BluetoothDevice.BOND_BONDING) {
                return device.getBondState();
            }
            // Bonding finishes later; the state read here is from the moment of the call. The
            // receiver above acts only when a bond state becomes none.
            if (device.createBond()) {
                result = device.getBondState();
            }
        }
        return result;
    }

}
