/*
 * Scans for BLE devices through MainService, lists those whose advertised names pass a prefix
 * filter, and connects to the one the user taps. Each resume calls onRefresh, which checks
 * Bluetooth and location permission, clears the list, puts back the currently connected device and
 * starts a scan. Found devices arrive as broadcasts, are deduplicated by MAC in deviceMap, and are
 * passed to the Handler, which appends them to deviceList for the adapter. A successful connection
 * closes the screen. While WelcomeActivity.isFirst holds, it also clears that flag and opens
 * RideUserActivity, Back only sends the task to the background, and a failed connection unbinds
 * the device.
 */
package com.minozo.trackernew.acitivties;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minozo.trackernew.R;
import com.minozo.trackernew.bles.BleService;
import com.minozo.trackernew.bles.scanner.ScanManager;
import com.minozo.trackernew.bles.scanner.ScanRecord;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.services.MainService;
import com.minozo.trackernew.views.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功 能：绑定（和设备连接）列表界面
 */
public class FirstDeviceActivity extends BaseActivity implements MyListView.OnRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private MyListView listView;
    private MyAdapter adapter;
    /**
     * Backs the adapter. It is only changed on the main thread: in onRefresh, in the handler, and
     * on removals.
     */
    private List<BaseDevice> deviceList;
    /**
     * Keyed by MAC and used to skip repeats across scan batches. A MAC added here is skipped until
     * the next onRefresh clears the map, even if its row has been removed from deviceList.
     */
    private Map<String, BaseDevice> deviceMap;
    /**
     * The device last tapped. It is the target of connect(), of the progress dialog's cancel
     * listener, and of the removals after a failed first-run connection or a confirmed delete.
     */
    private BaseDevice baseDevice;
    /**
     * Set when the location request is refused, so that the resume that follows it asks no more.
     */
    private boolean permissionRefused;
    /**
     * Shown while a connect is pending and dismissed by every connection-change broadcast.
     */
    private ProgressDialog dialog;
    private Dialog dialog_ble_no_open;

    private Dialog dialog_confirm_cancel;
    /**
     * Built lazily by showExitDialog and reused afterwards. text_connect is kept so its label can
     * be refreshed on each reuse.
     */
    private AlertDialog dialog_connect;

    private TextView text_connect;
    private String TAG = "FirstDeviceActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_setting_device);
        listView = (MyListView) findViewById(R.id.manage_device_list);
        listView.setonRefreshListener(this);
        deviceList = new ArrayList<>();
        deviceMap = new HashMap<>();
        findViewById(R.id.text_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(FirstDeviceActivity.this, getString(R.string.ble_hint), Toast.LENGTH_LONG).show();
            }
        });
        // The connected device is listed right away. onResume's onRefresh clears the list and adds
        // it again before scanning.
        if (MainService.getInstance(this) != null && MainService.getInstance(this).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            BaseDevice bd = MainService.getInstance(this).getCurrentDevice();
            deviceList.add(bd);
            deviceMap.put(bd.getMac(), bd);
        }
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        verifyPermission();
        // Register for scan and connection broadcasts

        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.ACTION_FOUND);
        filter.addAction(BleService.ACTION_FOUND_ERROR);
        filter.addAction(BleService.ACTION_FOUND_FINISHED);
        filter.addAction(MainService.ACTION_CONNECTE_CHANGE);
        filter.addAction(MainService.ACTION_CONNECTE_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        // On the first run there is no way back from this screen: the back control is hidden, and
        // onKeyDown keeps Back from finishing the activity.
        if (!WelcomeActivity.isFirst(this)) {
            findViewById(R.id.text_back).setVisibility(View.VISIBLE);
            findViewById(R.id.text_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            findViewById(R.id.text_back).setVisibility(View.GONE);
        }
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setMessage(getString(R.string.connecting));
        // A cancel during the first run unbinds the device outright. Later runs only disconnect
        // it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (WelcomeActivity.isFirst(FirstDeviceActivity.this)) {
                    MainService.getInstance(FirstDeviceActivity.this).unBind(baseDevice);
                } else {
                    MainService.getInstance(FirstDeviceActivity.this).disconnect(baseDevice);
                }

            }
        });
    }

    /**
     * Every resume starts a fresh scan, including the resume that follows the permission prompt.
     */
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        onRefresh();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the first run Back keeps the activity and moves the whole task to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK && WelcomeActivity.isFirst(this)) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void verifyPermission() {
        // Request code 1. onRefresh checks the permission again each time.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as refused. The request code is not checked because only
        // code 1 is ever used.
        permissionRefused = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // For each found device whose MAC is not in deviceMap, fill a missing name from the
            // advertised scan record. The filter then keeps or drops it, and a kept one goes into
            // deviceMap. Only a non-empty batch is posted.
            if (action.equals(BleService.ACTION_FOUND)) {
                ArrayList<BaseDevice> foundDevices = intent.getParcelableArrayListExtra(BleService.EXTRA_DEVICE_LIST_FOUND);
                if (foundDevices != null) {
                    ArrayList<BaseDevice> keptDevices = new ArrayList<>();
                    for (int i = 0; i < foundDevices.size(); i++) {
                        BaseDevice device = foundDevices.get(i);
                        if (deviceMap.get(device.getMac()) == null) {
                            if (device.getName() == null) {
                                // When the device reports no name, the name is taken from the
                                // advertised scan record bytes.
                                device.setName(ScanRecord.parseFromBytes(device.getScanRecord()).getDeviceName());
                            }
                            // A still-missing name becomes an empty string so handleActionFount
                            // can lowercase it. An empty name matches neither prefix, so the
                            // device is dropped.
                            device.setName(device.getName() == null ? "" : device.getName());
                            device = handleActionFount(device);
                            if (device != null) {
                                keptDevices.add(device);
                                // Only kept devices go into deviceMap, so a dropped device is
                                // examined again when a later batch contains it.
                                deviceMap.put(device.getMac(), device);
                            }
                        }
                    }
                    if (keptDevices.size() > 0) {
                        // The batch goes through the handler under code 4, the only code it
                        // handles, and is appended to deviceList there.
                        Message msg = Message.obtain();
                        msg.obj = keptDevices;
                        msg.what = 4;
                        handler.sendMessage(msg);
                    }
                }
            } else if (action.equals(MainService.ACTION_CONNECTE_CHANGE)) {
                int connectionState = intent.getIntExtra(MainService.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // The progress dialog is closed for any state change, not only for success or
                // failure.
                dialog.dismiss();
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    // On the first run the flag is cleared before RideUserActivity is started in a
                    // new task, so later launches treat this screen as an ordinary one.
                    if (WelcomeActivity.isFirst(context)) {
                        WelcomeActivity.setFirst(context, false);
                        Intent it = new Intent(FirstDeviceActivity.this, RideUserActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                        finish();
                    } else {
                        finish();
                    }
                } else if (WelcomeActivity.isFirst(context)) {
                    MainService.getInstance(context).unBind(MainService.getInstance(context).getCurrentDevice());
                    deviceList.remove(baseDevice);
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals(BleService.ACTION_FOUND_ERROR)) {

                // A scan error or a finished scan both end the pull-to-refresh spinner.
                listView.onRefreshComplete();
            } else if (action.equals(BleService.ACTION_FOUND_FINISHED)) {

                listView.onRefreshComplete();
            }
        }
    };

    /**
     * Renames a matching device and returns it, or returns null to drop it. The name must not be
     * null; the receiver guarantees this. Matching is case-insensitive on two prefixes. For
     * example, "RB CSC 12" lowercases to "rb csc 12", is kept and shown as "C001", while "Other"
     * returns null.
     */
    private BaseDevice handleActionFount(BaseDevice device) {
        if (device != null) {
            String name = device.getName();
            name = name.toLowerCase();
            if (name.startsWith("rb csc") || name.startsWith("rbcsc beta")) {
                device.setName("C001");
            } else {
                device = null;
            }
        }
        return device;
    }

    @Override
    public void onRefresh() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, no scan starts: the user is prompted to turn it on and
        // the spinner is stopped.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            showBleNoOpenDialog();
            listView.onRefreshComplete();
        } else {
            // Without fine location the scan is not started. The permission is requested again,
            // unless it was just refused, and the spinner is ended.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!permissionRefused) {
                    verifyPermission();
                }
                permissionRefused = false;
                Toast.makeText(this, getString(R.string.location_permission), Toast.LENGTH_LONG).show();
                listView.onRefreshComplete();
                return;
            }
            // Both collections are cleared together so the list is rebuilt from the current
            // connection plus this scan's results.
            deviceMap.clear();
            deviceList.clear();
            if (MainService.getInstance(this) != null && MainService.getInstance(this).getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                BaseDevice baseDevice = MainService.getInstance(this).getCurrentDevice();
                deviceList.add(baseDevice);
                deviceMap.put(baseDevice.getMac(), baseDevice);
            }
            adapter.notifyDataSetChanged();
            // The scan starts only when the service exists. Otherwise the list keeps whatever was
            // added above.
            if (MainService.getInstance(this)!=null)
            MainService.getInstance(this).startLeScan();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are offset by one: position 1 maps to deviceList index 0, so position 0 is not
        // a device row.
        baseDevice = deviceList.get(position - 1);
        MainService mainService = MainService.getInstance(this);
        // A different device that is still connected blocks the tap with a "please unbind" toast.
        // A different device that is not connected is unbound and the tapped one is connected.
        // Tapping the current device opens the connect/delete dialog. With no current device,
        // connect() runs directly.
        if (mainService != null && mainService.getCurrentDevice() != null
                && !baseDevice.getMac().equals(mainService.getCurrentDevice().getMac())
                && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            Toast.makeText(FirstDeviceActivity.this, R.string.please_unbind, Toast.LENGTH_LONG).show();
        } else {
            if (mainService != null && mainService.getCurrentDevice() != null
                    && !baseDevice.getMac().equals(mainService.getCurrentDevice().getMac())) {
                mainService.unBind(mainService.getCurrentDevice());
            } else if (mainService != null && mainService.getCurrentDevice() != null
                    && baseDevice.getMac().equals(mainService.getCurrentDevice().getMac())) {
                showExitDialog(this);
                return;
            }
            connect();
        }
    }


    /**
     * Any running scan is cancelled before the dialog is shown and the connect request is made.
     */
    private void connect() {
        if (ScanManager.getInstance(this).isScaning())
            MainService.getInstance(this).cancelLeScan();
        dialog.show();
        MainService.getInstance(this).connect(baseDevice, true);
    }

    /**
     * Reads deviceList directly. getItem returns null, so item lookups go through deviceList and
     * the offset position.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, without reusing convertView.
            View view = LayoutInflater.from(FirstDeviceActivity.this).inflate(R.layout.view_ride_device_item, null);
            TextView content = (TextView) view.findViewById(R.id.manage_device_name);
            ImageView bind_icon = (ImageView) view.findViewById(R.id.bind_device_item_icon);
            ImageView deviceIcon = (ImageView) view.findViewById(R.id.image_device_icon);
            BaseDevice entity = deviceList.get(position);
            String nameRide = entity.getName();

            MainService mainService = MainService.getInstance(FirstDeviceActivity.this);
            // The bound icon shows only on the row whose MAC equals the service's current device.
            // A null service or no current device hides it on every row.
            if (mainService != null && mainService.getCurrentDevice() != null
                    && mainService.getCurrentDevice().getMac().equals(entity.getMac())) {
                bind_icon.setVisibility(View.VISIBLE);
            } else {
                bind_icon.setVisibility(View.GONE);
            }
            content.setText(nameRide);
            return view;
        }
    }

    private void showBleNoOpenDialog() {
        // The Bluetooth prompt is built once and reshown afterwards. Its OK button is handled by
        // onClick under text_ok.
        if (dialog_ble_no_open == null) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ride_ok, null);
            TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
            text_msg.setText(getString(R.string.ride_turn_on_ble));
            TextView text_ok = (TextView) view.findViewById(R.id.text_ok);
            text_ok.setOnClickListener(this);
            dialog_ble_no_open = new Dialog(this, R.style.dialog_transparent);
            dialog_ble_no_open.setContentView(view);
            dialog_ble_no_open.show();
        } else {
            dialog_ble_no_open.show();
        }
    }

    private void showExitDialog(Context context) {
        // The label is worked out on every call because the connection state may have changed
        // since the dialog was built.
        String connected;
        MainService mainService = MainService.getInstance(this);
        if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            connected = getString(R.string.ride_Disconnect);
        } else {
            connected = getString(R.string.ride_Connect);
        }
        if (dialog_connect == null) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_ride_device_delete_new, null);
            TextView text_delete = (TextView) view.findViewById(R.id.text_device_delete);
            text_connect = (TextView) view.findViewById(R.id.text_connect);
            TextView button_cancel = (TextView) view.findViewById(R.id.button_cancel);
            text_delete.setOnClickListener(this);
            text_connect.setOnClickListener(this);
            button_cancel.setOnClickListener(this);
            text_connect.setText(connected);
            // Builder.show creates and displays the dialog in one call. Gravity and outside-touch
            // cancel are then set on that instance.
            dialog_connect = new AlertDialog.Builder(context, R.style.dialog_style_light).setView(view).show();
            dialog_connect.getWindow().setGravity(Gravity.CENTER);
            dialog_connect.setCanceledOnTouchOutside(true);
        } else {
            text_connect.setText(connected);
            dialog_connect.show();
        }
    }

    private void showUnBoundDialog(Context context) {
        // Confirmation for deleting the device. Its confirm and cancel buttons are handled by
        // onClick under text_confirm and text_cancel.
        if (dialog_confirm_cancel == null) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ride_confirm_cancel, null);
            TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
            text_msg.setText(getString(R.string.ride_Delete_device));
            TextView text_confirm = (TextView) view.findViewById(R.id.text_confirm);
            TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel);
            text_confirm.setOnClickListener(this);
            text_cancel.setOnClickListener(this);
            dialog_confirm_cancel = new Dialog(context, R.style.dialog_transparent);
            dialog_confirm_cancel.setContentView(view);
            dialog_confirm_cancel.show();
            dialog_confirm_cancel.setCanceledOnTouchOutside(true);
        } else {
            dialog_confirm_cancel.show();
        }
    }

    /**
     * The dialogs are created lazily, so either one may still be null. This overload is chosen for
     * AlertDialog-typed arguments such as dialog_connect.
     */
    public void dismiss(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * One listener serves the buttons of all three dialogs, telling them apart by view id.
     */
    @Override
    public void onClick(View v) {
        MainService mainService = MainService.getInstance(FirstDeviceActivity.this);
        switch (v.getId()) {
            case R.id.text_connect:
                // The exit dialog's button toggles: a connected device is disconnected, otherwise
                // connect() retries baseDevice.
                if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    mainService.disconnect(mainService.getCurrentDevice());
                } else {
                    connect();
                }
                dismiss(dialog_connect);
                break;
            case R.id.text_cancel:
                dismiss(dialog_confirm_cancel);
                break;
            case R.id.text_confirm:
                // Confirming removes the tapped row and unbinds the service's current device. This
                // dialog is reached only through the exit dialog, which opens only when the tapped
                // device is the current one.
                deviceList.remove(baseDevice);
                adapter.notifyDataSetChanged();
                if (mainService != null)
                    mainService.unBind(mainService.getCurrentDevice());
                dismiss(dialog_confirm_cancel);
                break;
            case R.id.text_ok:
                dismiss(dialog_ble_no_open);
                break;
            case R.id.text_device_delete:
                // The confirmation is opened first, and then the connect/delete dialog behind it
                // is closed.
                showUnBoundDialog(this);
                dismiss(dialog_connect);
                break;
            case R.id.button_cancel:
                dismiss(dialog_connect);
                break;
            default:
                break;

        }

    }

    /**
     * Created with the default constructor on the main thread, so batches are appended there. Code
     * 4 adds one filtered, MAC-deduplicated batch and refreshes the list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    List<BaseDevice> list = (List<BaseDevice>) msg.obj;
                    deviceList.addAll(list);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };


}
