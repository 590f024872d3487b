/*
 * Shows the single device passed in the intent and lets the user connect to it or unbind it
 * through the MainService singleton. The button label follows the service's connection state. It
 * is set at creation and again on every connection broadcast received by the receiver registered
 * in onCreate and removed in onDestroy. A connect attempt shows a progress dialog. The receiver
 * dismisses that dialog when a result arrives, and closes the screen on a successful connection.
 */
package com.minozo.trackernew.acitivties;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.minozo.trackernew.R;
import com.minozo.trackernew.bles.scanner.ScanManager;
import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.services.MainService;

/**
 * 绑定（和设备连接）界面
 */

public class BindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the intent extra "device". It is the device named on screen and the one passed to
     * connect, disconnect and unBind.
     */
    private BaseDevice baseDevice;
    private Button btnBind;
    private TextView tvName;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        baseDevice = this.getIntent().getParcelableExtra("device");
        tvName = (TextView) findViewById(R.id.tv_d_name);
        btnBind = (Button) findViewById(R.id.btn_connect);
        btnBind.setOnClickListener(this);
        findViewById(R.id.text_back).setOnClickListener(this);
        MainService mainService = MainService.getInstance(this);
        if (mainService == null)
            finish();
        tvName.setText(baseDevice.getName());
        updateUI();

        // Register for connection state broadcasts from MainService
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainService.ACTION_CONNECTE_CHANGE);
        filter.addAction(MainService.ACTION_CONNECTE_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setMessage(getString(R.string.connecting));
        // Cancelling the progress dialog, for example with Back, asks MainService to disconnect
        // baseDevice, so the user can abandon a pending connect.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainService.getInstance(BindActivity.this).disconnect(baseDevice);
            }
        });
    }

    /**
     * Any running scan is cancelled through the service before the dialog is shown and the connect
     * request is made.
     */
    private void connect() {
        if (ScanManager.getInstance(this).isScaning())
            MainService.getInstance(this).cancelLeScan();
        dialog.show();
        MainService.getInstance(this).connect(baseDevice, true);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(MainService.ACTION_CONNECTE_CHANGE)) {
                updateUI();
                // A broadcast without the state extra counts as disconnected, so it dismisses the
                // dialog.
                int connectionState = intent.getIntExtra(MainService.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Only a connection closes the screen. A disconnect just drops the dialog so the
                // user can press Bind again. Any other state leaves the dialog showing.
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    dismiss();
                    finish();
                } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    dismiss();
                }
            } else if (action.equals(MainService.ACTION_CONNECTE_ERROR)) {
                // On an error the screen stays open with the label refreshed and the dialog
                // dropped.
                updateUI();
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }
    };

    /**
     * The label reads "unpair" only when the service exists and reports STATE_CONNECTED; a missing
     * service gives "Bind".
     */
    private void updateUI() {
        MainService mainService = MainService.getInstance(BindActivity.this);
        if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            btnBind.setText(getResources().getString(R.string.unpair));
        } else {
            btnBind.setText(getResources().getString(R.string.Bind));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // The dialog is dismissed here so it does not outlive the activity's window.
        if (dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        MainService mainService = MainService.getInstance(this);
        switch (v.getId()) {
            case R.id.text_back:
                finish();
                break;
            // The Bind button toggles: connected means unbind the device, anything else starts a
            // connect. Clicks are ignored while the service is null.
            case R.id.btn_connect:
                if (mainService != null) {
                    if (mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                        mainService.unBind(baseDevice);
                    } else {
                        connect();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Safe to call when the dialog is already hidden, which happens when several broadcasts arrive
     * in a row.
     */
    private void dismiss() {
        if (dialog.isShowing())
            dialog.dismiss();
    }
}
