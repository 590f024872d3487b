package com.minozo.trackernew.acitivties;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minozo.trackernew.services.MainService;

/**
 * Launcher. Starts the service, then opens the device list until a first sensor has been
 * connected (see isFirst), and the ride screen after that.
 */
public class WelcomeActivity extends BaseActivity {

    private static final String PREFS = "welcome";
    private static final String KEY_FIRST = "is_first";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MainService.class));
        Intent intent = new Intent(this, isFirst(this) ? FirstDeviceActivity.class : RideMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * True until setFirst(context, false), which FirstDeviceActivity calls at the first connection.
     */
    public static boolean isFirst(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIRST, true);
    }

    public static void setFirst(Context context, boolean first) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST, first).apply();
    }
}
