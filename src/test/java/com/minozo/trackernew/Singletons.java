/*
 * Uses reflection to set to null every static, non-final field of each listed class whose declared
 * type is that class itself, so the next lookup of that singleton creates a new instance.
 * Class.forName throws if a listed class is absent, which fails the test setup.
 */
package com.minozo.trackernew;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Robolectric gives each test a new application: the singletons must not outlive it. */
public final class Singletons {
    private static final String[] CLASSES = {
            "com.minozo.trackernew.databases.DatabaseHelper",
            "com.minozo.trackernew.databases.DbRideRecord",
            "com.minozo.trackernew.databases.DbBaseDevice",
            "com.minozo.trackernew.entry.UserInfo",
            "com.minozo.trackernew.bles.scanner.ScanManager",
            "com.minozo.trackernew.bles.controllers.BrController",
            "com.minozo.trackernew.services.MainService",
            "android.support.v4.content.LocalBroadcastManager",
            "de.greenrobot.event.EventBus",
    };

    public static void reset() throws Exception {
        for (String name : CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only an exact type-name match counts: fields of other types, including subtypes,
                // and final fields all keep their values.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    // A database helper is closed before its reference is dropped, which releases
                    // its open database.
                    if (field.get(null) instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) field.get(null)).close();
                    }
                    field.set(null, null);
                }
            }
        }
    }
}
