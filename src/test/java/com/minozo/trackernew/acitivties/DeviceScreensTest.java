/*
 * Robolectric tests that walk the device screens end to end: first-run discovery and connection,
 * the device list's Bluetooth and location prompts, the per-device dialog and the bind screen. The
 * pull helper fakes a pull-to-refresh gesture on a MyListView. The row helpers build a row view
 * from the adapter, either to read its name or to click it. Row 0 of every device list is the
 * refresh header, so the first device is at position 1.
 */
package com.minozo.trackernew.acitivties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.minozo.trackernew.AppTestBase;
import com.minozo.trackernew.R;
import com.minozo.trackernew.bles.scanner.ScanManager;
import com.minozo.trackernew.services.MainService;
import com.minozo.trackernew.views.MyListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.CscSensor;
import host.Host;

public class DeviceScreensTest extends AppTestBase {

    /**
     * Drags from y 10 to y 410 and lifts. MyListView halves the 400 px travel into a 200 px pull,
     * which passes its 60 dp threshold at densities up to about 3.3, so the release triggers
     * onRefresh.
     */
    private static void pull(MyListView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 410, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 410, 0));
        idle(0);
    }

    /**
     * A ListView with a header returns a wrapping HeaderViewListAdapter, so position counts the
     * header. A new row view is built for that position, which needs no layout pass.
     */
    private static String rowName(MyListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.manage_device_name)).getText().toString();
    }

    private static void tapRow(MyListView list, int position) {
        // Passes the list position as both position and id, the same header-inclusive numbering
        // that onItemClick receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    @Test
    public void firstRunFindsConnectsAndSetsUpThenLaterLaunchesRide() {
        // With no device saved, the app opens on FirstDeviceActivity, which should already list
        // the advertising sensor.
        Activity list = Host.launch();
        assertTrue(list instanceof FirstDeviceActivity);
        MyListView listView = (MyListView) list.findViewById(R.id.manage_device_list);
        assertEquals("C001", rowName(listView, 1));

        // After ten simulated seconds the first scan has stopped, so the pull below has to start a
        // new one.
        idle(10);
        assertFalse(ScanManager.getInstance(app).isScaning());
        pull(listView);
        assertTrue(ScanManager.getInstance(app).isScaning());
        // The count includes the header: two rows means the rescan did not add the same sensor
        // twice.
        assertEquals(2, listView.getCount());
        assertEquals("C001", rowName(listView, 1));
        // A scan that the service starts itself finds the sensor again: still one row.
        MainService.getInstance(app).startLeScan();
        idle(0);
        assertEquals(2, listView.getCount());

        // Tapping the device should leave the service in connection state 2 and hand over to
        // RideUserActivity. Backing out of that screen leads to RideMainActivity.
        tapRow(listView, 1);
        assertEquals(2, MainService.getInstance(app).getConnectionState());
        Activity user = Host.follow(list);
        assertTrue(list.isFinishing());
        assertTrue(user instanceof RideUserActivity);
        user.onBackPressed();
        Activity main = Host.follow(user);
        assertTrue(main instanceof RideMainActivity);

        // A second sensor shows in the list opened from Settings beside the connected one.
        new CscSensor("C0:FF:EE:00:00:02", 80).advertise();
        main.findViewById(R.id.image_setting).performClick();
        Activity settings = Host.follow(main);
        settings.findViewById(R.id.layout_device).performClick();
        // Three rows: the header, the connected sensor and the new one.
        assertEquals(3, ((MyListView) Host.follow(settings).findViewById(R.id.manage_device_list)).getCount());

        // A later launch, after setup, skips the device list and opens RideMainActivity directly.
        Activity later = Host.launch();
        assertEquals(RideMainActivity.class, later.getClass());
    }

    @Test
    public void deviceListAsksForBluetoothAndLocation() {
        // With Bluetooth off, opening the list shows the turn-on prompt dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity list = Host.launch();
        assertEquals(list.getString(R.string.ride_turn_on_ble),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_msg)).getText().toString());

        Host.bluetoothOn();
        // With location denied, a pull only shows a toast and requests the permission; no scan
        // starts.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pull((MyListView) list.findViewById(R.id.manage_device_list));
        assertEquals(list.getString(R.string.location_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(ScanManager.getInstance(app).isScaning());

        // Refused: the screen resumes from the request without asking again; a later pull asks.
        PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        list.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        new Instrumentation().callActivityOnPause(list);
        new Instrumentation().callActivityOnResume(list);
        // assertSame on the request object shows that the resume made no new request.
        assertSame(asked, shadowOf(list).getLastRequestedPermission());
        pull((MyListView) list.findViewById(R.id.manage_device_list));
        assertNotSame(asked, shadowOf(list).getLastRequestedPermission());
    }

    @Test
    public void deviceDialogTogglesTheLinkAndDeletesTheDevice() {
        WelcomeActivity.setFirst(app, false);
        // The service connects before the list opens, so the dialog's first offer is to
        // disconnect.
        MainService service = connectedService();
        Activity list = Host.start(new Intent(app, FirstDeviceActivity.class));
        MyListView listView = (MyListView) list.findViewById(R.id.manage_device_list);

        // Each tap opens a dialog whose connect text follows the current link. Clicking it toggles
        // the state between 2 and 0.
        tapRow(listView, 1);
        assertEquals(list.getString(R.string.ride_Disconnect), text(ShadowDialog.getLatestDialog(), R.id.text_connect));
        clickInLatestDialog(R.id.text_connect);
        assertEquals(0, service.getConnectionState());
        tapRow(listView, 1);
        assertEquals(list.getString(R.string.ride_Connect), text(ShadowDialog.getLatestDialog(), R.id.text_connect));
        clickInLatestDialog(R.id.text_connect);
        assertEquals(2, service.getConnectionState());

        // Delete asks for confirmation. Confirming leaves no current device, an empty history and
        // a dropped link.
        tapRow(listView, 1);
        clickInLatestDialog(R.id.text_device_delete);
        assertEquals(list.getString(R.string.ride_Delete_device), text(ShadowDialog.getLatestDialog(), R.id.text_msg));
        clickInLatestDialog(R.id.text_confirm);
        assertNull(service.getCurrentDevice());
        assertTrue(service.getHistoryDevice().isEmpty());
        assertEquals(0, service.getConnectionState());
    }

    @Test
    public void bindScreenConnectsThenUnpairs() {
        // The service is started but not connected, so the bind screen first offers Bind.
        MainService.getInstance(app);
        MainService service = Host.createStartedService();
        Intent intent = new Intent(app, BindActivity.class).putExtra("device", device);
        Activity bind = Host.start(intent);
        assertEquals(bind.getString(R.string.Bind), text(bind, R.id.btn_connect));
        bind.findViewById(R.id.btn_connect).performClick();
        idle(0);
        assertEquals(2, service.getConnectionState());
        assertTrue(bind.isFinishing());

        // Reopened for the now-bound device, the screen offers unpair. Unpairing empties the
        // history and switches the button back to Bind.
        bind = Host.start(intent);
        assertEquals(bind.getString(R.string.unpair), text(bind, R.id.btn_connect));
        bind.findViewById(R.id.btn_connect).performClick();
        idle(0);
        assertTrue(service.getHistoryDevice().isEmpty());
        assertEquals(bind.getString(R.string.Bind), text(bind, R.id.btn_connect));
    }
}
