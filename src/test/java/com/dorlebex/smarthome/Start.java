/*
 * Starts GatewayStandIn and CloudStandIn, builds MainActivity and creates MsgTimerService. It then
 * loops until the deadline, running pending main-looper tasks every 50 ms and sending a gateway
 * heartbeat whenever one is due. At the end it prints the text of every visible TextView on the
 * screen, depth-first.
 */
package com.dorlebex.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.util.MsgTimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;
import standin.GatewayStandIn;

/**
 * The program's start, not a test: MainActivity in Robolectric with the gateway and cloud stand-ins
 * running, for -Dstart.seconds (default 60) seconds, with a heartbeat from the gateway every 30
 * seconds. Run with {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        GatewayStandIn gateway = GatewayStandIn.start();
        CloudStandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // what the system does with MainActivity's startService
        shadowOf(activity).getNextStartedService();
        Robolectric.buildService(MsgTimerService.class).create();

        // Long.getLong reads a system property; for example, -Dstart.seconds=10 makes end now +
        // 10,000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
        // Starting at 0 makes the first loop pass send a heartbeat at once.
        long heartbeat = 0;
        while (System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() >= heartbeat) {
                gateway.sendHeartbeat();
                heartbeat = System.currentTimeMillis() + 30000;
            }
            // Tasks posted to the main thread, including the app's UI updates, run only when the
            // looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println("Screen:" + screen);
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and contents are included;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
