/*
 * Shows the totals of one ride, identified by the mac and date string from the starting intent.
 * onCreate binds the views and renders zero placeholders at once, because no record is loaded yet.
 * A worker thread then queries the record and, if one is found, posts message 1 so updateUI
 * redraws on the main thread. Confirming delete removes the matching rows, closes the dialog and,
 * 500ms later, posts message 2, which returns the caller's list index with RESULT_OK. Values
 * follow the user's unit setting: 0 shows km and km/h, and any other value converts through
 * CalculateHelper.kmToMile.
 */
package com.minozo.trackernew.acitivties.history;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.minozo.trackernew.R;
import com.minozo.trackernew.acitivties.BaseActivity;
import com.minozo.trackernew.databases.DbRideRecord;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideRecord;
import com.minozo.trackernew.entry.UserInfo;
import com.minozo.trackernew.utils.CalculateHelper;
import com.minozo.trackernew.utils.Constans;
import com.minozo.trackernew.utils.DateUtil;

import java.util.List;

public class RideHistoryDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTime, tvTotalTime, tvDistance, tvAvgSpeed,tvMaxSpeed,tvMinSpeed, tvAvgCrank,tvMaxCrank,tvMinCrank;
    /**
     * Not used for display; only handed back to the list screen after a delete.
     */
    private int index;
    private String mac, dateString;
    /**
     * Written by the loader thread and read by updateUI after message 1 arrives on the main
     * thread.
     */
    private RideHistory rideHistory;
    private Dialog dialog_confirm_cancel;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 comes from loadData; any other code, in practice 2 from the confirm handler, takes
            // the delete-result path.
            if (msg.what == 1) {
                updateUI();
            } else {
                // Record deleted: report its list index back to the caller
                Intent intent = new Intent();
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_history_detail);
        index = getIntent().getIntExtra("index", 0);
        mac = getIntent().getStringExtra("mac");
        dateString = getIntent().getStringExtra("date");

        initUI();
        // Runs before the load finishes, with rideHistory still null, so the placeholder branch
        // fills every field.
        updateUI();
        loadData();

    }


    private void initUI() {
        tvTime = (TextView) findViewById(R.id.text_datetime);
        tvTotalTime = (TextView) findViewById(R.id.text_time);
        tvDistance = (TextView) findViewById(R.id.text_distance);
        tvAvgSpeed = (TextView) findViewById(R.id.text_speed);
        tvAvgCrank = (TextView) findViewById(R.id.text_cadence);
        tvMaxSpeed= (TextView) findViewById(R.id.text_speed_max);
        tvMaxCrank= (TextView) findViewById(R.id.text_cadence_max);
        tvMinSpeed = (TextView) findViewById(R.id.text_speed_min);
        tvMinCrank= (TextView) findViewById(R.id.text_cadence_min);

        findViewById(R.id.text_back).setOnClickListener(this);
        findViewById(R.id.text_delete).setOnClickListener(this);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, with hours not wrapped at 24. For
     * example, 3725000 ms gives 3725 s, shown as 01:02:05.
     */
    private String longToString(long millsecond) {
        int second = (int) (millsecond / 1000);
        int s = second % 60;
        int m = second / 60 % 60;
        int h = second / 3600;

        return Constans.df_00.format(h) + ":" + Constans.df_00.format(m) + ":" + Constans.df_00.format(s);
    }

    private void clickDelete() {
        // Built on the first delete tap and reused after that.
        if (dialog_confirm_cancel == null){
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_ride_confirm_cancel, null);
            TextView text_msg = (TextView) view.findViewById(R.id.text_msg);
            text_msg.setText(getString(R.string.ride_delete_record));

            TextView text_confirm = (TextView) view.findViewById(R.id.text_confirm);
            TextView text_cancel = (TextView) view.findViewById(R.id.text_cancel);
            text_confirm.setOnClickListener(this);
            text_cancel.setOnClickListener(this);
            dialog_confirm_cancel = new Dialog(this, R.style.dialog_transparent);
            dialog_confirm_cancel.setContentView(view);
            dialog_confirm_cancel.show();
            dialog_confirm_cancel.setCanceledOnTouchOutside(true);
        }else {
            dialog_confirm_cancel.show();
        }
    }

    public void updateUI(){
        String kmh = getString(R.string.ride_kmh);
        String mph = getString(R.string.ride_mph);
        String km = getString(R.string.ride_km);
        String mi = getString(R.string.ride_mi);
        String rpm = "rpm";
        // 0 selects metric; every other value takes the imperial branch below.
        int unit = UserInfo.getInstance(this).getMetricImperial();

        if (rideHistory != null) {
            // The shown start time is re-parsed from the intent's date string and reformatted with
            // slashes, rather than read from the record.
            tvTime.setText(DateUtil.dataToString(DateUtil.stringToDate(dateString, "yyyy-MM-dd HH:mm:ss"), "yyyy/MM/dd HH:mm:ss"));
            tvTotalTime.setText(longToString(rideHistory.getTotalTime()));

            RideRecord rideRecord = rideHistory.getRideRecord();
            // Distance is divided by 1000 before it gets the km label or is converted to miles.
            // For example, 12345 becomes 12.345 before formatting.
            tvDistance.setText(""+ Constans.df_0_00.format(unit ==0 ? rideRecord.getDistance() /1000f : CalculateHelper.kmToMile(rideRecord.getDistance()/1000f))+ (unit==0?km : mi));

            // Speeds are used unscaled as km/h, and the same km-to-mile factor turns them into
            // mph.
            tvMaxSpeed.setText(""+Constans.df_0_0.format(unit ==0 ? rideRecord.getMaxSpeed() : CalculateHelper.kmToMile(rideRecord.getMaxSpeed()))+(unit==0?kmh:mph));
            tvMinSpeed.setText(""+ Constans.df_0_0.format(unit ==0 ? rideRecord.getMinSpeed() : CalculateHelper.kmToMile(rideRecord.getMinSpeed()))+(unit==0?kmh:mph));
            tvAvgSpeed.setText(""+ Constans.df_0_0.format((unit ==0 ? rideRecord.getAvgSpeed() : CalculateHelper.kmToMile(rideRecord.getAvgSpeed())))+(unit==0?kmh:mph));


            // Cadence is shown in rpm regardless of the unit setting.
            tvMaxCrank.setText(Constans.df_0.format(rideRecord.getMaxCrank()) + rpm);
            tvMinCrank.setText(Constans.df_0.format(rideRecord.getMinCrank()) + rpm);
            tvAvgCrank.setText(Constans.df_0.format(rideRecord.getAvgCrank()) + rpm);
        }else {
            // Placeholder path: the date still comes from the intent, and every metric is zero in
            // the chosen unit.
            tvTime.setText(DateUtil.dataToString(DateUtil.stringToDate(dateString, "yyyy-MM-dd HH:mm:ss"), "yyyy/MM/dd HH:mm:ss"));
            tvTotalTime.setText("00:00:00");
            tvDistance.setText("" + 0.0+(unit==0?km:mi));

            tvMaxSpeed.setText("" + 0.0 + (unit==0?kmh:mph));
            tvMinSpeed.setText("" + 0.0 + (unit==0?kmh:mph));
            tvAvgSpeed.setText("" + 0.0 + (unit==0?kmh:mph));
            tvMaxCrank.setText("" + 0 + rpm);
            tvMinCrank.setText("" + 0 + rpm);
            tvAvgCrank.setText("" + 0 + rpm);
        }
    }

    private void loadData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<RideHistory> list = DbRideRecord.getInstance(RideHistoryDetailActivity.this).findAll(null, DbRideRecord.COLUMN_MAC + "=? and " + DbRideRecord.COLUMN_DATE + "=? ", new String[]{mac, dateString}, null, null);
                // When nothing matches, no message is sent and the placeholders stay on screen.
                if (list != null && list.size() > 0) {
                    // Only the first matching row is shown.
                    rideHistory = list.get(0);
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_back:
                finish();
                break;
            case R.id.text_delete:
                clickDelete();
                break;
            case R.id.text_cancel:
                dismissDialog();
                break;
            case R.id.text_confirm:
                // Deletes on the UI thread, by the same mac and date pair used for the lookup.
                DbRideRecord.getInstance(RideHistoryDetailActivity.this).delete(DbRideRecord.COLUMN_MAC + "=? and " + DbRideRecord.COLUMN_DATE + "=?", new String[]{mac, dateString});
                dismissDialog();
                // Message 2 lands in the handler's else branch after 500ms, which sets the result
                // and finishes.
                handler.sendEmptyMessageDelayed(2, 500);
                break;
        }
    }

    private void dismissDialog() {
        if (dialog_confirm_cancel != null && dialog_confirm_cancel.isShowing()) {
            dialog_confirm_cancel.dismiss();
        }
    }
}
