/*
 * Stand-in for the host's part of a phone, which the app does not do itself: permissions that
 * Android grants at install and the location permission that a user grants, the Bluetooth LE
 * feature, Bluetooth turned on, starting the app's screens as Android would (and destroying the
 * finished ones), and creating the service that the app asked to start.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.minozo.trackernew.services.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Host {
    /** The screens that Host started and has not destroyed, each with the controller that runs it. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static void installApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Starts the manifest's launcher activity as Android would, then each screen that it opens in
     * turn; returns the one that shows.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /**
     * Opens the screen that the intent names, and creates the service if the screen started it.
     */
    public static Activity start(Intent intent) {
        destroyFinished();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            Activity activity = controller.get();
            createStartedService();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens each of the app's screens that the given one started, in turn; returns the last. The
     * system's own screens, such as the permission request, are not shown here.
     */
    public static Activity follow(Activity activity) {
        destroyFinished();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                activity = start(next);
            }
        }
        return activity;
    }

    /**
     * Destroys each screen that has finished, as Android does; forgets those of an earlier run.
     */
    private static void destroyFinished() {
        screens.removeIf(screen -> {
            if (screen.get().getApplication() != RuntimeEnvironment.getApplication()) {
                return true;
            }
            if (screen.get().isFinishing()) {
                screen.close();
                return true;
            }
            return false;
        });
    }

    /**
     * Creates the service that the app asked to start (once, however often it asked); null when
     * it asked for none. A service already running is only handed back.
     */
    public static MainService createStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        MainService running = MainService.getInstance(app);
        while (shadowOf(app).getNextStartedService() != null) {
            // the same start, asked again
        }
        if (running != null) {
            return running;
        }
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainService service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
        // The worker that the service starts as it is created gets done first, as it would on a phone.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return service;
    }
}
