package com.minozo.trackernew.acitivties;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;

import com.minozo.trackernew.R;
import com.minozo.trackernew.entry.UserInfo;

/**
 * The user's units: metric (0) or imperial (1). A change is stored and announced with
 * ACTION_USERINFO_CHANGED. Opened in a new task at the end of the first run, it leaves to
 * the ride screen; otherwise it just closes.
 */
public class RideUserActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static final String ACTION_USERINFO_CHANGED = "com.minozo.trackernew.ACTION_USERINFO_CHANGED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_user);
        findViewById(R.id.text_back).setOnClickListener(this);
        RadioGroup groupUnit = (RadioGroup) findViewById(R.id.group_unit);
        // Restored before the listener is attached, so restoring does not count as a change.
        groupUnit.check(UserInfo.getInstance(this).getMetricImperial() == 0 ? R.id.radio_metric : R.id.radio_imperial);
        groupUnit.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int metricImperial = checkedId == R.id.radio_imperial ? 1 : 0;
        UserInfo userInfo = UserInfo.getInstance(this);
        if (userInfo.getMetricImperial() != metricImperial) {
            userInfo.setMetricImperial(metricImperial);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_USERINFO_CHANGED));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_back) {
            leave();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void leave() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            startActivity(new Intent(this, RideMainActivity.class));
        }
        finish();
    }
}
