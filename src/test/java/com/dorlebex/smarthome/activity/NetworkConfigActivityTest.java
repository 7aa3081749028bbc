package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfigActivityTest {

    private Context mContext;
    private WifiManager mWifi;

    /** WifiAdmin keeps the WifiManager of the first application it saw; each test has a new one. */
    static WifiManager resetWifi(Context context) throws Exception {
        Field instance = WifiAdmin.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static void connectTo(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static ScanResult net(String ssid, String capabilities) {
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, -55, 2412);
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mWifi = resetWifi(mContext);
    }

    /** The row views the list shows, without the refresh header. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String ssidOf(View row) {
        return ((TextView) row.findViewById(R.id.ssidTextView)).getText().toString();
    }

    private static boolean ticked(View row) {
        ImageView tick = (ImageView) row.findViewById(R.id.wifiTickImageView);
        return tick.getDrawable() != null
                && shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.tick;
    }

    @Test
    public void configWithWiFiOffTurnsItOnListsConnectsAndStoresThePassword() throws Exception {
        mWifi.setWifiEnabled(false);
        connectTo(mWifi, "\"Home\"");
        shadowOf(mWifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                net("", "[ESS]"), net("Home", "[WPA2-PSK-CCMP][ESS]"), net("Home", "[WPA2-PSK-CCMP][ESS]"),
                net("Cafe", "[ESS]"), net("Office", "[WEP][ESS]"), net(" ", "[ESS]"))));
        DataBaseHelper db = new DataBaseHelper(mContext);
        DataCommon.UpdateWiFiInfo(db, "Office", "oldkey");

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
        List<View> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("Home", ssidOf(rows.get(0)));
        assertTrue(ticked(rows.get(0)));
        assertEquals("Cafe", ssidOf(rows.get(1)));
        assertFalse(ticked(rows.get(1)));
        assertEquals("Office", ssidOf(rows.get(2)));

        // Pull to refresh scans again.
        shadowOf(mWifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                net("Home", "[WPA2-PSK-CCMP][ESS]"), net("Office", "[WEP][ESS]"))));
        pull.setRefreshing();
        TestSupport.waitFor("refresh", 5000, () -> !pull.isRefreshing());
        rows = rows(list);
        assertEquals(2, rows.size());
        assertEquals("Office", ssidOf(rows.get(1)));

        // Long-press shows the network's security.
        list.getOnItemLongClickListener().onItemLongClick(list, rows.get(1), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[wep][ess]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A tap asks for the password, prefilled with the stored one, and connects.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pwd = (EditText) dialog.findViewById(R.id.pwd);
        assertEquals("oldkey", pwd.getText().toString());
        pwd.setText("newkey");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("connected", 9000,
                () -> "热点连接成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newkey", DataCommon.GetWiFiPassword(db, "Office"));
        assertEquals("\"Office\"", mWifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(ticked(rows(list).get(1)));
    }

    @Test
    public void lockedNetworkNeedsAPasswordAndAFailedConnectionIsNotStored() throws Exception {
        mWifi.setWifiEnabled(true);
        connectTo(mWifi, "\"Home\"");
        shadowOf(mWifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                net("Home", "[WPA2-PSK-CCMP][ESS]"))));
        shadowOf(mWifi).setAddNetworkFailure();
        NetworkConfigActivity activity = Robolectric.buildActivity(NetworkConfigActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listViewHotspot)).getRefreshableView();

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("refusal", 3000,
                () -> "请输入选中SSID对应密码，重试！".equals(ShadowToast.getTextOfLatestToast()));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("failure", 9000,
                () -> "连接不成功，请检查密码！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", DataCommon.GetWiFiPassword(new DataBaseHelper(mContext), "Home"));
    }
}
