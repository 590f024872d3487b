/*
 * Base class for Robolectric tests of the app. Before each test it clears static singletons left
 * over from earlier tests, prepares the phone through Host, starts a CscSensor advertising at MAC
 * and builds the matching BaseDevice that tests connect to. The helpers drive the main looper:
 * idle runs the tasks due within the given simulated seconds, and await polls a condition. The
 * text and click helpers read views or tap them by id.
 */
package com.minozo.trackernew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.minozo.trackernew.entry.BaseDevice;
import com.minozo.trackernew.services.MainService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import host.CscSensor;
import host.Host;

/** A phone with the app installed, Bluetooth on, location granted and the sensor advertising. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String MAC = "C0:FF:EE:00:00:01";
    protected Application app;
    protected CscSensor sensor;
    protected BaseDevice device;

    @Before
    public void setUpPhone() throws Exception {
        // This runs first, so nothing set up below is held by a singleton belonging to the
        // previous test's application.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        Host.installApp();
        Host.grantLocation();
        Host.bluetoothOn();
        sensor = new CscSensor(MAC, 87);
        sensor.advertise();
        device = new BaseDevice(CscSensor.NAME, MAC, -60, null, null);
    }

    protected static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The service as the app starts it, connected to the sensor. */
    protected MainService connectedService() {
        MainService.getInstance(app);
        MainService service = Host.createStartedService();
        service.connect(device, true);
        idle(0);
        return service;
    }

    /** Lets a screen's loader thread finish and hand its result to the main thread. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 200 times with a 10 ms sleep each, about two seconds of real time. It
        // returns without failing if the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void clickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }
}
