/*
 * Drives the camera Wi-Fi screen end to end under Robolectric. Cameras are seeded with the helpers
 * of DeviceCamerFragmentTest, and NativeCaller's per-camera records show what the screen sent.
 * Each test picks the second of the two networks the camera reports, types a password into the
 * dialog that opens and confirms it. The outcome is read back from the toast and from the record's
 * Wi-Fi fields and reboot count. resetCameras runs before every test.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.clickOnItem;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.longPress;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.openCameraTab;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.resetCameras;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.storeCamera;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.text;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.CamerInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class CameraWiFiActivityTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        resetCameras();
    }

    /** Waits for the camera's two networks and sets the password of the one at position. */
    private static ListView setWifi(CameraWiFiActivity activity, int position, String password)
            throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listViewWiFi);
        // The adapter fills asynchronously, and clicking before both networks arrive would hit a
        // missing row, so this polls for up to 3 s until the count is exactly 2.
        TestSupport.waitFor("camera's networks", 3000, () -> list.getAdapter().getCount() == 2);
        // The row view is built from the adapter and passed as the clicked view; position also
        // serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The click opens the password dialog, which is the latest dialog Robolectric has
        // recorded.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        // Confirming with the positive button starts the setting; with an empty password the
        // screen only toasts pwd_no_empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return list;
    }

    private void waitForToast(String text) throws Exception {
        // showedToast matches any toast shown so far, not only the latest, so a later toast cannot
        // hide the one looked for; the worker gets up to 5 s.
        TestSupport.waitFor(text, 5000, () -> ShadowToast.showedToast(text));
    }

    @Test
    public void onlineCameraJoinsTheChosenNetworkAndReboots() throws Exception {
        // The camera is stored so the camera tab lists it and reports it online before the menu is
        // used.
        storeCamera(mContext, "VSTC300001AAAAA", "Door", "AC:CF:23:00:02:01", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cameras = openCameraTab(main);
        waitForStatus(cameras, R.string.pppp_status_online);
        // Long-pressing the first camera opens its menu; item 4 of that menu starts the Wi-Fi
        // screen, as the next assertion checks.
        clickOnItem(longPress(cameras, 0), 4);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraWiFiActivity.class.getName(), started.getComponent().getClassName());

        // The screen is built from the intent the menu started, so it gets the same extras as in
        // the app.
        CameraWiFiActivity activity = Robolectric.buildActivity(CameraWiFiActivity.class, started)
                .setup().get();
        ListView list = setWifi(activity, 1, "officekey");
        assertEquals("Office", text(list.getAdapter().getView(1, null, list), R.id.wifi_scan_listitem_tv_ssid));
        // The latest dialog is still the password dialog, titled after the chosen network.
        assertEquals("Office配置信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        waitForToast(mContext.getString(R.string.wifi_set_success));
        // On success the record holds the chosen network, its password and channel 11, and exactly
        // one reboot.
        NativeCaller.Camera camera = NativeCaller.GetCamera("VSTC300001AAAAA");
        assertEquals("Office", camera.wifiSsid);
        assertEquals("officekey", camera.wifiWpaPsk);
        assertEquals(11, camera.wifiChannel);
        assertEquals(1, camera.reboots);
    }

    @Test
    public void emptyPasswordIsRefusedAndAFailedSettingSaysSo() throws Exception {
        storeCamera(mContext, "VSTC300002BBBBB", "Yard", "AC:CF:23:00:02:02", true);
        CamerInfo camerInfo = new CamerInfo();
        camerInfo.setCamerId("VSTC300002BBBBB");
        // The screen is opened directly, with only the camera id in the "CamerInfo" extra,
        // skipping the camera tab.
        Intent intent = new Intent(mContext, CameraWiFiActivity.class).putExtra("CamerInfo", camerInfo);
        CameraWiFiActivity activity = Robolectric.buildActivity(CameraWiFiActivity.class, intent).setup().get();

        // An empty password is refused with a toast before anything is sent.
        setWifi(activity, 1, "");
        waitForToast(mContext.getString(R.string.pwd_no_empty));

        // Taking the camera offline makes the next setting fail, so its record keeps "Home" and
        // counts no reboot.
        NativeCaller.GetCamera("VSTC300002BBBBB").online = false;
        setWifi(activity, 1, "officekey");
        waitForToast(mContext.getString(R.string.wifi_set_failed));
        assertEquals("Home", NativeCaller.GetCamera("VSTC300002BBBBB").wifiSsid);
        assertEquals(0, NativeCaller.GetCamera("VSTC300002BBBBB").reboots);
    }
}
