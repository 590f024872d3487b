/*
 * Drives the app's screens through Host the way a user would. The main ride screen is reached by
 * launching the app with the welcome screen marked as seen and a sensor connected, and each
 * further screen is opened by clicking a view and following whatever activity the click started.
 * Each test then checks what the screens show against the sensor's measurements, the unit setting
 * and the ride table, and uses the table's row count to confirm that rides were saved, discarded
 * or deleted.
 */
package com.minozo.trackernew.acitivties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.minozo.trackernew.AppTestBase;
import com.minozo.trackernew.R;
import com.minozo.trackernew.acitivties.history.RideHistoryDetailActivity;
import com.minozo.trackernew.databases.DbRideRecord;
import com.minozo.trackernew.entry.RideHistory;
import com.minozo.trackernew.entry.RideRecord;
import com.minozo.trackernew.entry.UserInfo;
import com.minozo.trackernew.services.MainService;
import com.minozo.trackernew.utils.DateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class RideScreensTest extends AppTestBase {

    /**
     * Marks the welcome screen as already seen so that the launch chain should end on
     * RideMainActivity; the assertion fails the test if it ends anywhere else.
     */
    private Activity mainScreen() {
        WelcomeActivity.setFirst(app, false);
        connectedService();
        Activity main = Host.launch();
        assertTrue(main instanceof RideMainActivity);
        return main;
    }

    /**
     * Clicks the view and returns the last screen that the click started in turn, or the same
     * screen when it started none.
     */
    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return Host.follow(from);
    }

    /**
     * Counts every stored ride, with no selection, arguments or ordering.
     */
    private int storedRides() {
        return DbRideRecord.getInstance(app).findAll(null, null, null, null, null).size();
    }

    @Test
    public void imperialUnitsRelabelTheMainScreen() {
        Activity main = mainScreen();
        // Settings first, then its user entry, since the unit choice sits two screens away from
        // the main one.
        Activity user = open(open(main, R.id.image_setting), R.id.layout_user);
        user.findViewById(R.id.radio_imperial).performClick();
        idle(0);
        // The main screen is still alive behind the settings screens, so its labels have to follow
        // the unit change without being reopened.
        assertEquals("Speed(mph)", text(main, R.id.text_label_S));
        assertEquals("Distance(mi)", text(main, R.id.text_label_d));
        user.onBackPressed();
        // Going back only closes the user screen; it must not start another activity.
        assertNull(shadowOf(user).getNextStartedActivity());
    }

    @Test
    public void rideShowsTheSensorPausesAndIsSavedOrDiscarded() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.switch_play).performClick();
        // 500 wheel revolutions and 100 crank revolutions in 60 s.
        sensor.send(100, 1024, 10, 1024);
        // Event times count 1024 per second, so 61440 more is 60 s. 500 revolutions of 2.096 m
        // give 1048 m, which is 62.88 km/h, shown as 62.9, and 1.05 km. 100 crank revolutions in
        // one minute give 100 rpm.
        sensor.send(600, 1024 + 61440, 110, 1024 + 61440);
        idle(1);
        assertEquals("62.9", text(main, R.id.text_speed));
        assertEquals("100", text(main, R.id.text_cadence));
        assertEquals("1.05", text(main, R.id.text_distance));

        main.findViewById(R.id.switch_play).performClick();
        // The second click on the play switch pauses the ride, and this is the time it shows at
        // that moment.
        String paused = text(main, R.id.text_time);
        // Real time has to pass, beyond the idled clock, for a timer that kept running to show a
        // different value.
        Thread.sleep(1100);
        idle(2);
        assertEquals(paused, text(main, R.id.text_time));

        main.findViewById(R.id.image_finish).performClick();
        // Saving stores the ride and ends it, which hides the finish button.
        clickInLatestDialog(R.id.text_save);
        assertEquals(1, storedRides());
        idle(1);
        assertEquals(View.GONE, main.findViewById(R.id.image_finish).getVisibility());

        main.findViewById(R.id.switch_play).performClick();
        main.findViewById(R.id.image_finish).performClick();
        // Discarding asks for confirmation first. After the confirm click the count stays at the
        // one saved ride, and no ride is running.
        clickInLatestDialog(R.id.text_discard);
        assertEquals(main.getString(R.string.ride_Confirm_to_discard), text(ShadowDialog.getLatestDialog(), R.id.text_msg));
        clickInLatestDialog(R.id.text_confirm);
        assertEquals(1, storedRides());
        assertTrue(!MainService.getInstance(app).isStartCycle());
    }

    @Test
    public void settingsShowTheSensorAndKeepTheScreenOn() {
        Activity main = mainScreen();
        Activity settings = open(main, R.id.image_setting);
        // The settings screen reports the app version, and the connected sensor's name and battery
        // level.
        assertEquals("1.0", text(settings, R.id.text_version));
        assertEquals(settings.getString(R.string.connected), text(settings, R.id.text_connect));
        assertEquals("C001", text(settings, R.id.text_name));
        assertEquals("87%", text(settings, R.id.text_battery));

        ((CheckBox) settings.findViewById(R.id.cb_screen)).performClick();
        // A freshly opened settings screen shows the box still checked, so the choice outlives the
        // screen it was made on.
        assertTrue(((CheckBox) open(main, R.id.image_setting).findViewById(R.id.cb_screen)).isChecked());
        // The main screen is resumed by hand, as on returning to it, before its root view is
        // checked for the keep-screen-on flag.
        new Instrumentation().callActivityOnResume(main);
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getKeepScreenOn());
    }

    @Test
    public void historyListsDeletesAndOpensRides() throws Exception {
        Activity main = mainScreen();
        // Three rides one day apart. Each lasts 3,725,000 ms (01:02:05) and covers 16093.44 m
        // (10.00 mi) with a maximum of 30 km/h (18.6 mph). The speed field, 20 + i, tells them
        // apart.
        long day = 86_400_000L;
        for (int i = 0; i < 3; i++) {
            DbRideRecord.getInstance(app).replaceInto(new RideHistory(MAC, 1_700_000_000_000L + i * day, 3_725_000,
                    new RideRecord(20 + i, 20, 30, 10, 16093.44f, 80, 80, 90, 70)));
        }
        // Set before the screens open, so that the history detail shows miles and mph.
        UserInfo.getInstance(app).setMetricImperial(1);
        // The database is busy as the screen opens: the rides reach the adapter only with the
        // list's notification.
        DbRideRecord.getInstance(app).beginTransaction();
        final Activity history = open(main, R.id.image_history);
        final ListView list = (ListView) history.findViewById(R.id.list_history);
        // The sleep gives the list time to load once the transaction ends. The ListView's count
        // must agree with its adapter's whether or not loading is done.
        DbRideRecord.getInstance(app).endTransaction();
        Thread.sleep(200);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Waits until all three rides are counted and laid out as rows.
        await(() -> list.getCount() == 3 && list.getChildCount() == 3);
        // The first row shows the newest ride, i = 2.
        assertEquals(DateUtil.dataToString(DateUtil.longToDate(1_700_000_000_000L + 2 * day), "yyyy/MM/dd HH:mm:ss"),
                text(history, R.id.text_datetime));

        // The detail of the newest ride, in miles.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The intent is kept so that the detail screen's result can be handed back to the history
        // screen against it later.
        Intent opened = shadowOf(history).peekNextStartedActivity();
        final Activity detail = Host.follow(history);
        assertTrue(detail instanceof RideHistoryDetailActivity);
        await(() -> text(detail, R.id.text_time).equals("01:02:05"));
        assertEquals("10.00mi", text(detail, R.id.text_distance));
        assertEquals("18.6mph", text(detail, R.id.text_speed_max));
        detail.findViewById(R.id.text_delete).performClick();
        clickInLatestDialog(R.id.text_confirm);
        idle(1);
        ShadowActivity finished = shadowOf(detail);
        assertTrue(detail.isFinishing());
        // Host does not route results, so the detail's result code and data are delivered to the
        // history screen by hand; the history screen then drops the deleted ride from its list.
        shadowOf(history).receiveResult(opened, finished.getResultCode(), finished.getResultIntent());
        idle(0);
        assertEquals(2, list.getCount());
        assertEquals(2, storedRides());

        // A row slid open and deleted.
        View row = list.getChildAt(0);
        // A swipe across the middle of the first row, 200 px to the left in two steps of 100 px,
        // 50 ms apart, slides the row open to show its delete button.
        long t = SystemClock.uptimeMillis();
        int y = row.getTop() + row.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y, 0));
        assertTrue(row.getScrollX() > 0);
        row.findViewById(R.id.delete).performClick();
        idle(0);
        assertEquals(1, list.getCount());
        assertEquals(1, storedRides());

        // The screen's own delete button asks to remove every ride. It does so only on confirm,
        // emptying both the list and the table.
        history.findViewById(R.id.text_delete).performClick();
        assertEquals(history.getString(R.string.ride_delete_all_record), text(ShadowDialog.getLatestDialog(), R.id.text_msg));
        clickInLatestDialog(R.id.text_confirm);
        assertEquals(0, list.getCount());
        assertEquals(0, storedRides());
    }
}
