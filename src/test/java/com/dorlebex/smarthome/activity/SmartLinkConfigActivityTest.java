/*
 * Follows the device tab's configure button into SmartLinkConfigActivity and back. Wi-Fi is
 * switched on and connected to Home, whose password secret is saved first, so the screen opens
 * with both fields filled in. The test edits the password and connects, then expects the screen to
 * finish with result 2305 and the new password stored. Handing that result back to MainActivity
 * must open the 设备扫描 dialog, which the test waits out.
 */
package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkConfigActivityTest {

    @Test
    public void connectSendsTheSavedPairStoresItAndTheDeviceTabScans() throws Exception {
        GatewayStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // The NetworkConfigActivityTest helpers reset and connect the shadow Wi-Fi; the SSID is
        // passed in quotes, as Android reports configured network names.
        WifiManager wifi = NetworkConfigActivityTest.resetWifi(context);
        wifi.setWifiEnabled(true);
        NetworkConfigActivityTest.connectTo(wifi, "\"Home\"");
        DataBaseHelper db = new DataBaseHelper(context);
        // The password field is filled from this saved pair.
        DataCommon.UpdateWiFiInfo(db, "Home", "secret");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.textViewDeviceConfig).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SmartLinkConfigActivity.class.getName(),
                started.intent.getComponent().getClassName());

        SmartLinkConfigActivity activity = Robolectric
                .buildActivity(SmartLinkConfigActivity.class, started.intent).setup().get();
        assertEquals("Home", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        EditText pwd = (EditText) activity.findViewById(R.id.pwd);
        assertEquals("secret", pwd.getText().toString());
        pwd.setText("secret2");
        activity.findViewById(R.id.connect).performClick();
        // Advances the main looper by three seconds so work delayed after the connect click runs
        // before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(activity.isFinishing());
        assertEquals(2305, shadowOf(activity).getResultCode());
        assertEquals("secret2", DataCommon.GetWiFiPassword(db, "Home"));

        shadowOf(main).receiveResult(started.intent, 2305, shadowOf(activity).getResultIntent());
        AlertDialog scanning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(scanning.isShowing());
        assertEquals("设备扫描", shadowOf(scanning).getTitle());
        // The scan runs to its end here, so that none of its messages reach the next test.
        TestSupport.waitFor("the scan's end", 20000, () -> !scanning.isShowing());
    }
}
