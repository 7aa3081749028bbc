/*
 * Exercises the Wi-Fi configuration screen on Robolectric's shadow WifiManager. Scan results and
 * the current connection are set by hand, then the hotspot list, its ticks, refresh, security
 * dialog, password prompt and connection outcome are checked, along with the passwords stored in
 * the database. setUp clears WifiAdmin's cached instance so each test's screen uses the
 * WifiManager of that test's application. The row helpers render list positions, where position 0
 * is the refresh header.
 */
package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.WifiAdmin;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfigActivityTest {

    private Context mContext;
    private WifiManager mWifi;
    private DataBaseHelper mDb;

    /** WifiAdmin keeps the WifiManager of the first application it saw; each test has a new one. */
    static WifiManager resetWifi(Context context) throws Exception {
        // Sets the private static to null through reflection, so the next WifiAdmin lookup is
        // built on the manager returned here.
        Field instance = WifiAdmin.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static void connectTo(WifiManager wifi, String ssid) {
        // The SSID is stored as given, so callers pass it in quotes the way connection info
        // reports it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void scanFinds(ScanResult... results) {
        // Called with no arguments it leaves the shadow with an empty scan, which the second test
        // uses.
        shadowOf(mWifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    private static ScanResult net(String ssid, String capabilities) {
        // Every result shares one BSSID, level -55 and 2412 MHz; only the SSID and capabilities
        // differ.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -55, 2412);
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mWifi = resetWifi(mContext);
        mDb = new DataBaseHelper(mContext);
    }

    /** The row at position (position 0 is the refresh header). */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String ssid(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.ssidTextView)).getText().toString();
    }

    private static boolean ticked(ListView list, int position) {
        ImageView tick = (ImageView) row(list, position).findViewById(R.id.wifiTickImageView);
        // A row counts as ticked only when its tick view has a drawable created from
        // R.drawable.tick.
        return tick.getDrawable() != null
                && shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.tick;
    }

    /**
     * Taps the row, fills the password field when one is given (null leaves it as it is), presses
     * OK and returns that dialog.
     */
    private static AlertDialog tap(ListView list, int position, String password) {
        list.performItemClick(row(list, position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static void waitForToast(String text, long millis) throws Exception {
        // ShadowToast.showedToast passes once any toast so far showed this text, not only the
        // latest one.
        TestSupport.waitFor(text, millis, () -> ShadowToast.showedToast(text));
    }

    @Test
    public void configWithWiFiOffTurnsItOnListsConnectsAndStoresThePassword() throws Exception {
        // Wi-Fi starts off, and the scan holds an empty SSID, a blank one, Home twice, Cafe and
        // Office; Office already has a stored password.
        mWifi.setWifiEnabled(false);
        connectTo(mWifi, "\"Home\"");
        scanFinds(net("", "[ESS]"), net("Home", "[WPA2-PSK-CCMP][ESS]"), net("Home", "[WPA2-PSK-CCMP][ESS]"),
                net("Cafe", "[ESS]"), net("Office", "[WEP][ESS]"), net(" ", "[ESS]"));
        DataCommon.UpdateWiFiInfo(mDb, "Office", "oldkey");

        // The screen is reached from the main screen's device tab, and the started intent is
        // checked to name it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.textViewDeviceConfig).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkConfigActivity.class.getName(), started.getComponent().getClassName());
        NetworkConfigActivity activity = Robolectric.buildActivity(NetworkConfigActivity.class, started)
                .setup().get();
        assertTrue(mWifi.isWifiEnabled());
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.listViewHotspot);
        ListView list = pull.getRefreshableView();
        // The four adapter rows are the header plus Home, Cafe and Office: the empty and blank
        // SSIDs are dropped and the two Home results are merged, and Home is ticked as the
        // connected network.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Home", ssid(list, 1));
        assertTrue(ticked(list, 1));
        assertEquals("Cafe", ssid(list, 2));
        assertEquals("Office", ssid(list, 3));
        assertTrue(!ticked(list, 3));

        // Pull to refresh scans again.
        scanFinds(net("Home", "[WPA2-PSK-CCMP][ESS]"), net("Office", "[WEP][ESS]"));
        pull.setRefreshing();
        TestSupport.waitFor("refresh", 5000, () -> !pull.isRefreshing());
        // After the new scan of two networks the list counts the header plus two, with Office at
        // position 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Office", ssid(list, 2));

        // Long-press shows the network's security.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[wep][ess]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A tap asks for the password, prefilled with the stored one, and connects.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("oldkey", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pwd))
                .getText().toString());
        tap(list, 2, "newkey");
        waitForToast("热点连接成功！", 12000);
        // Success stores the new password, adds a configured network with the SSID in quotes and
        // moves the tick to Office.
        assertEquals("newkey", DataCommon.GetWiFiPassword(mDb, "Office"));
        assertEquals("\"Office\"", mWifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(ticked(list, 2));
    }

    @Test
    public void lockedNetworkNeedsAPasswordAndAFailedConnectionIsNotStored() throws Exception {
        // The shadow fails every addNetwork call in this test, so any connection attempt fails.
        mWifi.setWifiEnabled(true);
        scanFinds(net("Home", "[WPA2-PSK-CCMP][ESS]"));
        shadowOf(mWifi).setAddNetworkFailure();
        NetworkConfigActivity activity = Robolectric.buildActivity(NetworkConfigActivity.class).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.listViewHotspot);
        ListView list = pull.getRefreshableView();

        // Confirming with no password gives the retry toast. With a password the attempt fails and
        // nothing is stored, so the lookup returns an empty string.
        tap(list, 1, null);
        waitForToast("请输入选中SSID对应密码，重试！", 5000);
        tap(list, 1, "wrong");
        waitForToast("连接不成功，请检查密码！", 12000);
        assertEquals("", DataCommon.GetWiFiPassword(mDb, "Home"));

        // A scan that finds nothing keeps the list shown, and a tap on it still asks for the password.
        scanFinds();
        pull.setRefreshing();
        TestSupport.waitFor("refresh", 5000, () -> !pull.isRefreshing());
        // After an empty scan the old row stays at position 1. Tapping it opens a new dialog,
        // which shows because the latest dialog is no longer the earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(row(list, 1), 1, 1);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
