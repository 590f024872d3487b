/*
 * Starts the app under Robolectric, its host here, and prints the screen that shows: its activity
 * and the texts on it. It does the host's part and no more: permissions, Bluetooth on, the sensor
 * stand-in advertising, then the manifest's launcher activity as Android would start it.
 * Run: mvn -B -q test -Dtest=Launcher
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Host.installApp();
        Host.grantLocation();
        Host.bluetoothOn();
        new CscSensor("C0:FF:EE:00:00:01", 90).advertise();
        Activity shown = Host.launch();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
