/*
 * Shows a ride settings screen with the app version, Bluetooth connection state, battery level and
 * current device name, and lets the user toggle a keep-screen-on preference. onCreate takes the
 * starting state from MainService when an instance exists, then a local broadcast receiver
 * refreshes state, device and battery whenever connection-change, connection-error or battery
 * broadcasts arrive. The state and baseDevice fields are shared by onCreate and the receiver, and
 * updateState renders both. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.minozo.trackernew.acitivties;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.minozo.trackernew.R;
import com.minozo.trackernew.bles.controllers.BaseController;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.entry.UserInfo;
import com.minozo.trackernew.services.MainService;
import com.minozo.trackernew.views.BatteryView;

public class RideSettingsActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox checkBox;
    private View mainView;
    private BatteryView batteryView;
    private TextView tvVersion, tvState, tvBattery, tvName;
    /**
     * Holds a BluetoothProfile connection constant; updateState treats only STATE_CONNECTED as
     * connected, so connecting or disconnecting also show as disconnected.
     */
    private int state;
    /**
     * Null means there is no current device, which updateState shows as the prompt to add a new
     * device.
     */
    private BaseDevice baseDevice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = LayoutInflater.from(this).inflate(R.layout.activity_ride_setting, null);
        setContentView(mainView);
        findViewById(R.id.layout_user).setOnClickListener(this);
        findViewById(R.id.layout_device).setOnClickListener(this);
        findViewById(R.id.text_back).setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.cb_screen);
        // The stored value is applied before the listener is attached below, so this setChecked
        // call does not write the preference back.
        checkBox.setChecked(UserInfo.getInstance(this).isKeepScreenOn());
        tvVersion = (TextView) findViewById(R.id.text_version);
        PackageManager packageManager = getPackageManager();
        try {
            // Reads the version name by a fixed package name; if that package is not found, fixed
            // text is shown instead.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.minozo.trackernew", 0);
            tvVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvVersion.setText("1.0.0");
        }
        tvState = (TextView) findViewById(R.id.text_connect);
        tvBattery = (TextView) findViewById(R.id.text_battery);
        tvName = (TextView) findViewById(R.id.text_name);
        batteryView = (BatteryView) findViewById(R.id.layout_battery);
        // The battery view starts at zero until a battery broadcast arrives; the percentage text
        // is left as the layout defines it.
        batteryView.setBatteryLevel(0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainService.ACTION_CONNECTE_CHANGE);
        filter.addAction(MainService.ACTION_CONNECTE_ERROR);
        filter.addAction(BaseController.ACTION_BATTERY);
        // The receiver is registered before readBattery is called, so a battery broadcast sent
        // after that read can reach mReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        if (MainService.getInstance(this) != null) {
            state = MainService.getInstance(this).getConnectionState();
            MainService.getInstance(this).readBattery();
            baseDevice = MainService.getInstance(this).getCurrentDevice();
        } else {
            // With no service the screen shows disconnected, and baseDevice stays null.
            state = BluetoothProfile.STATE_DISCONNECTED;
        }
        updateState();
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                UserInfo.getInstance(RideSettingsActivity.this).setKeepScreenON(b);
                mainView.setKeepScreenOn(b);
            }
        });
        // Keep-screen-on is set on the root view, so it applies only while this view is shown.
        mainView.setKeepScreenOn(UserInfo.getInstance(this).isKeepScreenOn());
    }

    private void updateState() {
        if (state == BluetoothProfile.STATE_CONNECTED) {
            tvState.setText(getString(R.string.connected));

        } else {
            tvState.setText(getString(R.string.disconnected));
        }
        if (baseDevice != null) {
            tvName.setText(baseDevice.getName());

        } else {
            tvName.setText(getString(R.string.ride_Add_a_new_device));
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A connection change and a connection error are handled the same way: the service is
            // asked again for its state and current device.
            if (action.equals(MainService.ACTION_CONNECTE_CHANGE) || action.equals(MainService.ACTION_CONNECTE_ERROR)) {
                //当前状态间量
                state = MainService.getInstance(context).getConnectionState();
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    // Battery is read again only when connected; any other state resets the view
                    // and text to 0%.
                    MainService.getInstance(context).readBattery();
                } else {
                    batteryView.setBatteryLevel(0);
                    tvBattery.setText("0%");
                }
                baseDevice = MainService.getInstance(context).getCurrentDevice();
                updateState();
            } else if (action.equals(BaseController.ACTION_BATTERY)) {
                // A missing extra counts as 0; a level of 75 sets the view to 75 and the text to
                // "75%".
                int battery = intent.getIntExtra(BaseController.EXTRA_BATTERY_LEVEL, 0);
                batteryView.setBatteryLevel(battery);
                tvBattery.setText(battery + "%");
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcast updates the views of a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View view) {
        // Clicks on any view other than these three ids are ignored.
        switch (view.getId()) {
            case R.id.layout_user:
                Intent intent = new Intent(this, RideUserActivity.class);
                startActivity(intent);
                break;
            case R.id.layout_device:
                Intent intent1 = new Intent(this, FirstDeviceActivity.class);
                startActivity(intent1);
                break;

            case R.id.text_back:
                finish();
                break;
        }
    }
}
