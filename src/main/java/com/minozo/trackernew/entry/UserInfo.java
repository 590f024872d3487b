/*
 * One instance over a private preferences file; each getter reads the file's current value, so a
 * setter's change shows at once everywhere the instance is used.
 */
package com.minozo.trackernew.entry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices, kept in SharedPreferences: units (0 metric, anything else imperial) and
 * whether the screen stays on while riding.
 */
public class UserInfo {
    private static final String PREFS = "user_info";
    private static final String KEY_METRIC_IMPERIAL = "metric_imperial";
    private static final String KEY_SCREEN_ON = "keep_screen_on";
    private static UserInfo instance;
    private final SharedPreferences preferences;

    private UserInfo(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the instance from holding an activity.
            instance = new UserInfo(context.getApplicationContext());
        }
        return instance;
    }

    public int getMetricImperial() {
        // 0, metric, until a value has been stored.
        return preferences.getInt(KEY_METRIC_IMPERIAL, 0);
    }

    public void setMetricImperial(int metricImperial) {
        // apply changes the in-memory value at once and writes to disk in the background.
        preferences.edit().putInt(KEY_METRIC_IMPERIAL, metricImperial).apply();
    }

    public boolean isKeepScreenOn() {
        // Off until set.
        return preferences.getBoolean(KEY_SCREEN_ON, false);
    }

    public void setKeepScreenON(boolean keepScreenOn) {
        preferences.edit().putBoolean(KEY_SCREEN_ON, keepScreenOn).apply();
    }
}
