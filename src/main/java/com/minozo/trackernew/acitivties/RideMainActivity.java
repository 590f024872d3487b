/*
 * Shows a live cycling dashboard with speed, cadence and distance, their maximum, minimum and
 * average values, and the elapsed ride time, all taken from the MainService singleton. Ride
 * records arrive through EventBus and are kept so they can be redrawn when the user switches
 * between metric and imperial units. Two local broadcasts also drive the screen: one refreshes the
 * unit labels and the other refreshes the connection indicators. A Handler runs two
 * self-rescheduling loops, a one-second time tick while riding and a one-second blink of the play
 * switch while paused. onClick and onResume start these loops and onDestroy clears them. Start,
 * pause, resume and finish work only while the sensor connection is up, and finishing leads to
 * save, discard and cancel dialogs.
 */
package com.minozo.trackernew.acitivties;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minozo.trackernew.R;
import com.minozo.trackernew.acitivties.history.RideHistoryActivity;
import com.minozo.trackernew.entry.RideInfo;
import com.minozo.trackernew.entry.RideRecord;
import com.minozo.trackernew.entry.UserInfo;
import com.minozo.trackernew.services.MainService;
import com.minozo.trackernew.utils.CalculateHelper;
import com.minozo.trackernew.utils.Constans;
import com.ypy.eventbus.EventBus;

import java.util.Calendar;

/**
 * One onClick serves both the screen's image buttons and the buttons inside the two dialogs,
 * telling them apart by view id, so the dialog layouts' ids must not clash with the screen's ids.
 */
public class RideMainActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "RideMainActivity";

    private View indicateOne, indicateTwo, mainView;
    private ImageView imgBack, imgList, imgSwitch, imgFinish;
    private Dialog dialog_confirm_cancel;
    private AlertDialog dialog_finish;
    private RideInfo lastInfo;

    private TextView tvSpeed, tvDistance, tvAvgSpeed, tvMaxSpeed, tvMinSpeed, tvCrank, tvMaxCrank, tvMinCrank, tvAvgCrank, tvTime;
    /**
     * Unit label views, rewritten by updateUint so each header names km/h or mph, and km or mi.
     */
    private TextView tvUintSpeed, tvUintAvgSpeed, tvUintMaxSpeed, tvUintMinSpeed, tvUintDistance;
    // message 1: ride timer tick, message 2: blink the switch while paused
    private Handler handler = new Handler() {

        // While a ride is started, every message re-shows the finish button, so a hide done by
        // dismissFinishDialog lasts only until the next tick or blink.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainService mainService = MainService.getInstance(RideMainActivity.this);
            if (mainService != null && mainService.isStartCycle()) {
                imgFinish.setVisibility(View.VISIBLE);
            }
            if (mainService != null) {
                switch (msg.what) {
                    case 1:
                        // While riding, the elapsed time is now minus the service's start time,
                        // and the message requeues itself one second later. In the paused and
                        // stopped branches nothing is requeued, which ends the tick loop. For
                        // example, a start 65,000 ms ago shows minutes 1 and seconds 5.
                        if (mainService.isStartCycle() && !mainService.isPauseCycle()) {
                            imgSwitch.setSelected(true);
                            imgSwitch.setPressed(false);
                            tvTime.setText(longToString(Calendar.getInstance().getTimeInMillis() - mainService.getStartCycleTime()));
                            handler.sendEmptyMessageDelayed(1, 1000);
                        } else if (mainService.isStartCycle() && mainService.isPauseCycle()) {
                            imgSwitch.setSelected(false);
                            imgSwitch.setPressed(true);
                        } else {
                            imgSwitch.setSelected(false);
                            imgSwitch.setPressed(false);
                        }
                        break;
                    case 2:
                        // While paused, each pass flips the pressed state and requeues, so the
                        // switch blinks with a two-second period. Once the ride is resumed or
                        // stopped, the switch is set to its steady look and the loop ends.
                        if (mainService.isStartCycle() && mainService.isPauseCycle()) {
                            imgSwitch.setSelected(false);
                            imgSwitch.setPressed(!imgSwitch.isPressed());
                            handler.sendEmptyMessageDelayed(2, 1000);
                        } else if (mainService.isStartCycle()) {
                            imgSwitch.setSelected(true);
                            imgSwitch.setPressed(false);
                        } else {
                            imgSwitch.setSelected(false);
                            imgSwitch.setPressed(false);
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept in mainView so that onResume and onPause can toggle
        // keep-screen-on on it.
        mainView = LayoutInflater.from(this).inflate(R.layout.activity_ride_main, null);
        setContentView(mainView);
        initUI();
        // Registration comes after initUI because onEventMainThread writes straight into the text
        // views.
        EventBus.getDefault().register(this);
        MainService mainService = MainService.getInstance(RideMainActivity.this);
        // The first look of the switch and the finish button comes from the service, since a ride
        // may already be running when the activity is recreated.
        imgSwitch.setSelected(mainService != null && mainService.isStartCycle());
        imgFinish.setVisibility(mainService != null && mainService.isStartCycle() ? View.VISIBLE : View.GONE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainService.ACTION_CONNECTE_ERROR);
        intentFilter.addAction(MainService.ACTION_CONNECTE_CHANGE);
        intentFilter.addAction(RideUserActivity.ACTION_USERINFO_CHANGED);
        // The receiver refreshes the unit labels on a user-info change and the connection
        // indicators on either connection action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
        // This must be set before updateUint, which passes mainRecord to onEventMainThread, and
        // that method reads it without a null check.
        mainRecord = new RideRecord(0, 0, 0, 0, 0, 0, 0, 0, 0);
        updateUint();
        updateIndicate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing the activity, so the ride
        // screen and its handler loops stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Milliseconds are cut down to whole seconds, then split into hours, minutes and seconds. The
     * hour part appears only when it is non-zero. For example, 3,725,400 ms gives 3725 s, so h=1,
     * m=2 and s=5, printed as three fields; 65,000 ms gives only m=1 and s=5.
     */
    private String longToString(long millsecond) {
        int second = (int) (millsecond / 1000);
        int s = second % 60;
        int m = second / 60 % 60;
        int h = second / 3600;
        return h == 0 ? (Constans.df_00.format(m) + ":" + Constans.df_00.format(s)) : (Constans.df_00.format(h) + ":" + Constans.df_00.format(m) + ":" + Constans.df_00.format(s));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onResume starts the tick or blink again in a new activity.
        handler.removeCallbacksAndMessages(null);
        // These undo the two registrations made in onCreate.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action is non-null, so getAction can be compared directly. Any
            // action other than the user-info change is one of the two connection actions.
            if (intent.getAction().equals(RideUserActivity.ACTION_USERINFO_CHANGED)) {
                updateUint();
            } else {
                updateIndicate();
            }
        }
    };

    public void updateIndicate() {
        MainService mainService = MainService.getInstance(RideMainActivity.this);
        // Connected is the same state that onClick requires before a ride can start, pause or
        // resume.
        if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            indicateOne.setBackgroundColor(getResources().getColor(R.color.ride_main_blue));
            indicateTwo.setBackgroundColor(getResources().getColor(R.color.ride_main_green));
        } else {
            indicateOne.setBackgroundColor(getResources().getColor(R.color.ride_title));
            indicateTwo.setBackgroundColor(getResources().getColor(R.color.ride_title));
        }

    }

    /**
     * Writes the values without any unit conversion, and divides distance by 1000. Callers here
     * pass only all-zero records to reset the display. It does not change mainRecord, so a later
     * updateUint redraws whatever record came last.
     */
    public void initUIWithData(RideRecord record) {
        tvSpeed.setText(Constans.df_0_0.format(record.getSpeed()));
        tvCrank.setText(Constans.df_0.format(record.getCrank()));
        tvDistance.setText(Constans.df_0_00.format((record.getDistance() / 1000f)));
        tvMaxSpeed.setText(Constans.df_0_0.format(record.getMaxSpeed()));
        tvMinSpeed.setText(Constans.df_0_0.format(record.getMinSpeed()));
        tvAvgSpeed.setText(Constans.df_0_0.format(record.getAvgSpeed()));
        tvMaxCrank.setText(Constans.df_0.format(record.getMaxCrank()));
        tvMinCrank.setText(Constans.df_0.format(record.getMinCrank()));
        tvAvgCrank.setText(Constans.df_0.format(record.getAvgCrank()));
    }

    /**
     * EventBus calls this on the main thread for each posted RideRecord. The record is kept in
     * mainRecord so that updateUint can redraw it. A metric setting of 0 shows values as given,
     * and any other value converts speeds and distance with kmToMile. Distance is divided by 1000
     * before display or conversion. Cadence values are never converted.
     */
    public void onEventMainThread(RideRecord rideRecord) {
        mainRecord = rideRecord;
        int sType = UserInfo.getInstance(this).getMetricImperial();
        tvSpeed.setText(Constans.df_0_0.format(sType == 0 ? rideRecord.getSpeed() : CalculateHelper.kmToMile(rideRecord.getSpeed())));
        tvCrank.setText(Constans.df_0.format(rideRecord.getCrank()));
        tvDistance.setText(Constans.df_0_00.format(sType == 0 ? (rideRecord.getDistance() / 1000f) : (CalculateHelper.kmToMile(rideRecord.getDistance() / 1000f))));
        tvMaxSpeed.setText(Constans.df_0_0.format(sType == 0 ? rideRecord.getMaxSpeed() : CalculateHelper.kmToMile(rideRecord.getMaxSpeed())));
        tvMinSpeed.setText(Constans.df_0_0.format(sType == 0 ? rideRecord.getMinSpeed() : CalculateHelper.kmToMile(rideRecord.getMinSpeed())));
        tvAvgSpeed.setText(Constans.df_0_0.format(sType == 0 ? rideRecord.getAvgSpeed() : CalculateHelper.kmToMile(rideRecord.getAvgSpeed())));
        tvMaxCrank.setText(Constans.df_0.format(rideRecord.getMaxCrank()));
        tvMinCrank.setText(Constans.df_0.format(rideRecord.getMinCrank()));
        tvAvgCrank.setText(Constans.df_0.format(rideRecord.getAvgCrank()));
    }

    /**
     * The last record drawn. onCreate starts it as an all-zero record, and each event replaces it.
     */
    private RideRecord mainRecord = null;

    /**
     * Relabels the headers for the current unit setting, then redraws mainRecord so the numbers
     * match the new labels. It is called from onCreate and on the user-info broadcast.
     */
    public void updateUint() {
        UserInfo userInfo = UserInfo.getInstance(this);
        int sType = userInfo.getMetricImperial();

        tvUintSpeed.setText(getString(R.string.ride_Speed) + "(" + (sType == 0 ? getString(R.string.ride_kmh) : getString(R.string.ride_mph)) + ")");
        tvUintDistance.setText(getString(R.string.ride_Distance) + "(" + (sType == 0 ? getString(R.string.ride_km) : getString(R.string.ride_mi)) + ")");
        tvUintAvgSpeed.setText(getString(R.string.ride_average_speed) + "(" + (sType == 0 ? getString(R.string.ride_kmh) : getString(R.string.ride_mph)) + ")");
        tvUintMaxSpeed.setText(getString(R.string.ride_max_speed) + "(" + (sType == 0 ? getString(R.string.ride_kmh) : getString(R.string.ride_mph)) + ")");
        tvUintMinSpeed.setText(getString(R.string.ride_min_speed) + "(" + (sType == 0 ? getString(R.string.ride_kmh) : getString(R.string.ride_mph)) + ")");
        onEventMainThread(mainRecord);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on follows the user setting only while the activity is in front; onPause
        // turns it off.
        mainView.setKeepScreenOn(UserInfo.getInstance(RideMainActivity.this).isKeepScreenOn());
        MainService mainService = MainService.getInstance(RideMainActivity.this);
        // Redraws the current record and time on return. While paused, the time is frozen at the
        // pause moment: for example, a pause time 90,000 ms after the start shows minutes 1 and
        // seconds 30.
        if (mainService != null && mainService.isStartCycle() && mainService.getCurrentRideRecord() != null) {
            onEventMainThread(mainService.getCurrentRideRecord());
            if (!mainService.isPauseCycle()) {
                tvTime.setText(longToString(Calendar.getInstance().getTimeInMillis() - mainService.getStartCycleTime()));
            } else {
                tvTime.setText(longToString(mainService.getPauseCycleTime() - mainService.getStartCycleTime()));
            }
        }
        // The hasMessages checks stop a second copy of a loop from being queued, which would make
        // the time tick or the switch blink twice per second.
        if (mainService != null && mainService.isStartCycle() && !mainService.isPauseCycle() && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
        if (mainService != null && mainService.isPauseCycle() && mainService.isStartCycle() && !handler.hasMessages(2)) {
            handler.sendEmptyMessage(2);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        mainView.setKeepScreenOn(false);
    }

    /**
     * Must run before any other method here, because they all use these view fields without null
     * checks.
     */
    private void initUI() {
        indicateOne = findViewById(R.id.indicate_one);
        indicateTwo = findViewById(R.id.indicate_two);

        imgBack = (ImageView) findViewById(R.id.image_setting);
        imgList = (ImageView) findViewById(R.id.image_history);
        imgSwitch = (ImageView) findViewById(R.id.switch_play);
        imgFinish = (ImageView) findViewById(R.id.image_finish);

        tvSpeed = (TextView) findViewById(R.id.text_speed);
        tvAvgSpeed = (TextView) findViewById(R.id.text_speed_average);
        tvMaxSpeed = (TextView) findViewById(R.id.text_speed_max);
        tvMinSpeed = (TextView) findViewById(R.id.text_speed_min);
        tvCrank = (TextView) findViewById(R.id.text_cadence);
        tvMaxCrank = (TextView) findViewById(R.id.text_cadence_max);
        tvMinCrank = (TextView) findViewById(R.id.text_cadence_min);
        tvAvgCrank = (TextView) findViewById(R.id.text_cadence_average);
        tvDistance = (TextView) findViewById(R.id.text_distance);
        tvTime = (TextView) findViewById(R.id.text_time);

        imgBack.setOnClickListener(this);
        imgList.setOnClickListener(this);
        imgSwitch.setOnClickListener(this);
        imgFinish.setOnClickListener(this);

        tvUintSpeed = (TextView) findViewById(R.id.text_label_S);
        tvUintAvgSpeed = (TextView) findViewById(R.id.text_label_A_S);
        tvUintMaxSpeed = (TextView) findViewById(R.id.text_label_MAX_S);
        tvUintMinSpeed = (TextView) findViewById(R.id.text_label_MIN_S);
        tvUintDistance = (TextView) findViewById(R.id.text_label_d);

    }

    @Override
    public void onClick(View view) {
        MainService mainService = MainService.getInstance(this);
        switch (view.getId()) {
            case R.id.image_setting:
                Intent intent = new Intent(RideMainActivity.this, RideSettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.image_history:
                Intent intent_h = new Intent(RideMainActivity.this, RideHistoryActivity.class);
                startActivity(intent_h);
                break;
            case R.id.switch_play:
                // The switch works as a three-state toggle, and only while connected. A running
                // ride pauses, a paused ride resumes, and no ride starts a new one. Otherwise the
                // user is asked to bind.
                if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                        if (mainService.isStartCycle()) {
                            imgFinish.setVisibility(View.VISIBLE);
                            if (!mainService.isPauseCycle()) {
                                // On pause, the tick messages are removed before the blink is
                                // queued, so only one loop drives the switch.
                                mainService.setPauseCycle(true);
                                imgSwitch.setSelected(true);
                                imgSwitch.setPressed(true);
                                if (handler.hasMessages(1)) {
                                    handler.removeMessages(1);
                                }
                                handler.sendEmptyMessageDelayed(2, 1000);
                            } else {
                                // On resume, the blink messages are removed and the tick restarts
                                // one second later. The displayed time catches up on that first
                                // tick.
                                mainService.setPauseCycle(false);
                                imgSwitch.setSelected(true);
                                imgSwitch.setPressed(false);
                                if (handler.hasMessages(2)) {
                                    handler.removeMessages(2);
                                }
                                handler.sendEmptyMessageDelayed(1, 1000);
                            }
                        } else {
                            if (mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                                if (!mainService.isStartCycle()) {
                                    // The display is zeroed first so the previous ride's numbers
                                    // do not show until the first new record arrives.
                                    initUIWithData(new RideRecord(0, 0, 0, 0, 0, 0, 0, 0, 0));
                                    tvTime.setText("00:00");
                                    // The second argument is false here and on discard, and true
                                    // only on save.
                                    mainService.setStartCycle(true, false);
                                    imgSwitch.setSelected(true);
                                    imgSwitch.setPressed(false);
                                    if (handler.hasMessages(1)) {
                                        handler.removeMessages(1);
                                    }
                                    handler.sendEmptyMessageDelayed(1, 1000);
                                    imgFinish.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(this, R.string.please_bind, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.please_bind, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.image_finish:
                clickFinish();
                break;
            // Closes the discard confirmation only, and the ride carries on.
            case R.id.text_cancel:
                if (dialog_confirm_cancel.isShowing()) {
                    dialog_confirm_cancel.dismiss();
                }
                break;
            case R.id.text_confirm:
                // Confirmed discard stops the ride with the second flag false and zeroes the
                // display. Any pending tick or blink then finds no ride and stops requeuing.
                if (mainService != null) {
                    mainService.setStartCycle(false, false);
                    initUIWithData(new RideRecord(0, 0, 0, 0, 0, 0, 0, 0, 0));
                    tvTime.setText("00:00");
                }
                if (dialog_confirm_cancel.isShowing()) {
                    dialog_confirm_cancel.dismiss();
                }
                break;
            case R.id.text_save:
                // Save stops the ride with the second flag true, then zeroes the display and
                // closes the finish dialog.
                if (mainService != null) {
                    mainService.setStartCycle(false, true);
                    initUIWithData(new RideRecord(0, 0, 0, 0, 0, 0, 0, 0, 0));
                    tvTime.setText("00:00");
                }
                dismissFinishDialog();

                break;
            case R.id.text_discard:
                // Closes the finish dialog and asks for confirmation before the ride is dropped.
                dismissFinishDialog();
                clickDiscard();

                break;
            case R.id.text_cancel_:
                dismissFinishDialog();
                break;
        }
    }

    /**
     * The confirmation dialog is built once and then reused. Its confirm and cancel views route
     * back to onClick through the ids text_confirm and text_cancel.
     */
    private void clickDiscard() {
        dismissFinishDialog();
        if (dialog_confirm_cancel == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_ride_confirm_cancel, null);
            TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
            text_msg.setText(getString(R.string.ride_Confirm_to_discard));
            TextView text_confirm = (TextView) view.findViewById(R.id.text_confirm);
            TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel);
            text_confirm.setOnClickListener(this);
            text_cancel.setOnClickListener(this);
            dialog_confirm_cancel = new Dialog(this, R.style.dialog_transparent);
            dialog_confirm_cancel.setContentView(view);
            dialog_confirm_cancel.show();
            dialog_confirm_cancel.setCanceledOnTouchOutside(true);
        } else {
            dialog_confirm_cancel.show();
        }
    }

    /**
     * The finish button is hidden even when the dialog was never built.
     */
    private void dismissFinishDialog() {
        if (dialog_finish != null && dialog_finish.isShowing()) {
            dialog_finish.dismiss();
        }
        imgFinish.setVisibility(View.GONE);
    }

    /**
     * The finish dialog is offered only while connected. Otherwise the user is asked to bind.
     */
    private void clickFinish() {
        MainService mainService = MainService.getInstance(this);
        if (mainService != null && mainService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // The dialog is built on first use only. The builder's show displays it that first
            // time, and the later show call covers every reopening.
            if (dialog_finish == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.view_ride_finish, null);
                TextView text_save = (TextView) view.findViewById(R.id.text_save);
                text_save.setOnClickListener(this);
                TextView text_discard = (TextView) view.findViewById(R.id.text_discard);
                text_discard.setOnClickListener(this);
                TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel_);
                text_cancel.setOnClickListener(this);
                dialog_finish = new AlertDialog.Builder(this, R.style.dialog_style_light).setView(view).show();
                dialog_finish.getWindow().setGravity(Gravity.CENTER);
                dialog_finish.setCanceledOnTouchOutside(true);
                // Consuming the back key's ACTION_UP stops Back from closing the dialog, but a
                // touch outside still closes it.
                dialog_finish.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            return true;
                        }
                        return false;
                    }
                });
            }
            dialog_finish.show();
        } else {
            Toast.makeText(this, R.string.please_bind, Toast.LENGTH_LONG).show();
        }

    }

}
