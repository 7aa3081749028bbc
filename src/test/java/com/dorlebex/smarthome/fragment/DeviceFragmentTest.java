/*
 * Drives the device tab's "all" list inside a full MainActivity against the local gateway from
 * GatewayStandIn, then checks the results both in the DeviceBaseInfo table and in the list's rows.
 * Each test stores devices straight into the database or lets a scan store them, opens the tab,
 * acts through clicks, long-press menus or a heartbeat, and waits for the background threads with
 * waitFor. rows() and name() read the table back, and shown() reads what the list draws. Most
 * tests share the gateway and the database helper set up in setUp, so a test only asserts on
 * packets it caused itself after calling clearReceived.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.longPress;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.activity.BeiXiActivity;
import com.dorlebex.smarthome.activity.DeviceInfraredActivity;
import com.dorlebex.smarthome.activity.DeviceLedActivity;
import com.dorlebex.smarthome.activity.DeviceSocketActivity;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.activity.MasterDeviceActivity;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.util.UdpMulticast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;

import standin.GatewayStandIn;

/** The device tab's "all" list: scan and pairing, child screens, the long-press menu, heartbeats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DeviceFragmentTest {

    /**
     * Expected rows() after pairing, as "num:type:available" by device number: the gateway itself
     * as number 0 plus its four slaves, all available.
     */
    private static final String PAIRED = "0:0:1 1:1:1 2:3:1 3:6:1 4:7:1";

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        // clearReceived below empties the packet log, so received().get(0) in a test is the first
        // packet that test caused.
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        gateway.clearReceived();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
    }

    private void startDeviceTab() {
        // setup() runs the activity through create, start and resume, so the tab's views exist
        // before the clicks below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_device).performClick();
        // Runs what the tab switch posted to the main looper, so the list is laid out before a
        // test reads its rows.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ExpandableListView) activity.findViewById(R.id.expandableListViewDevice);
    }

    /** Stores a device of the stand-in gateway the way pairing does. */
    private void store(int num, int type, boolean available) {
        DeviceInfo device = new DeviceInfo();
        device.setMasterUid(gateway.uid());
        device.setDeviceNum((byte) num);
        device.setDeviceType((byte) type);
        device.setIpAddress(gateway.ip());
        device.setIsAvailable(available);
        // Goes through the app's own store method rather than raw SQL, so the row has the columns
        // the fragment later reads.
        DataCommon.UpdateDeviceInfo(db, device);
    }

    private void storePaired() {
        store(0, 0, true);
        for (int num : gateway.slaveNumbers()) {
            // Uses each slave's number and type as the gateway reports them, which gives the same
            // rows as PAIRED without running a scan.
            store(num, gateway.slaveType(num), true);
        }
    }

    private String rows() {
        return rows(gateway.uid());
    }

    /** "num:type:available" of every stored device of a gateway, by number. */
    private String rows(String uid) {
        // The ORDER BY makes the joined string stable, so it can be compared with fixed strings
        // such as PAIRED.
        Cursor c = db.getReadableDatabase().rawQuery("select deviceNum, deviceType, isAvailable from DeviceBaseInfo"
                + " where masterUid=? order by deviceNum", new String[] { uid });
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            // isAvailable is read as an int, so an available device shows as 1 and an unavailable
            // one as 0, for example "0:0:0" after the watchdog message.
            b.append(b.length() > 0 ? " " : "").append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2));
        }
        c.close();
        return b.toString();
    }

    private String name(int num) {
        return name(num, gateway.uid());
    }

    private String name(int num, String uid) {
        Cursor c = db.getReadableDatabase().rawQuery("select deviceName from DeviceBaseInfo where deviceNum=? and masterUid=?",
                new String[] { String.valueOf(num), uid });
        // Returns null when no row matches that number and gateway.
        String name = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return name;
    }

    /** The text of each list row: the gateway's name on a group row, the device's on a child row. */
    private String shown() {
        // Idles first so a list refresh posted by a handler is drawn before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.deviceNameTextView);
            if (text == null) {
                // A group row has no device-name view, so its text is taken from the gateway-name
                // view; a row with neither view would throw here.
                text = (TextView) row.findViewById(R.id.textViewMasterDeviceName);
            }
            b.append(i > 0 ? "," : "").append(text.getText());
        }
        return b.toString();
    }


    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button's listener posted, so the table and list are updated before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanFindsTheGatewayPairsItsSlavesAndListsThem() throws Exception {
        startDeviceTab();
        activity.findViewById(R.id.textViewDeviceScan).performClick();

        // Waits on the table rather than the UI, because pairing runs on network threads and can
        // take many seconds.
        waitFor("paired slaves", 30000, () -> rows().equals(PAIRED));
        list.expandGroup(0);
        String gatewayName = name(0);
        assertTrue(gatewayName.startsWith("智能网关_"));
        // With the group expanded, row 0 is the group and row 1 is the gateway as its own child,
        // so the gateway's name appears twice; the slave names follow in number order.
        assertEquals(gatewayName + "," + gatewayName + ",无线转发_01,智能看护_02,智能插座_03,智能LED灯_04", shown());
    }

    @Test
    public void twoAnsweringGatewaysBringTheChoiceDialog() throws Exception {
        // A second gateway on another loopback address with its own uid, so that a scan gets two
        // answers.
        GatewayStandIn other = new GatewayStandIn("127.0.0.5", "A1A2A3A4A5A6A7A8A9AAABAC").listen();
        try {
            startDeviceTab();
            activity.findViewById(R.id.textViewDeviceScan).performClick();

            waitFor("choice dialog", 30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "请选择智能网关".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
            assertEquals(2, choices.getCount());
            String chosen = (String) choices.getItemAtPosition(0);
            // The order of the choices is not fixed, so the first choice's owner is found by
            // matching its name against the stored name of the second gateway.
            String chosenUid = chosen.equals(name(0, other.uid())) ? other.uid() : gateway.uid();
            assertEquals(chosen, name(0, chosenUid));
            clickPositive();
            // Clicking the positive button pairs whichever gateway is at position 0, which is the
            // one chosenUid points to.
            waitFor("chosen gateway paired", 30000, () -> rows(chosenUid).equals(PAIRED));
        } finally {
            other.stop();
        }
    }

    @Test
    public void tappingAChildOpensTheScreenForItsType() {
        storePaired();
        startDeviceTab();
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();

        Class<?>[] screens = { MasterDeviceActivity.class, DeviceInfraredActivity.class, BeiXiActivity.class,
                DeviceSocketActivity.class, DeviceLedActivity.class };
        for (int i = 0; i < screens.length; i++) {
            // Row 0 is the group row, so the child for device i is at position i + 1 and has id i.
            list.performItemClick(list.getChildAt(i + 1), i + 1, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            DeviceInfo device = (DeviceInfo) started.getSerializableExtra("DeviceInfo");
            // The screen gets the tapped device itself: its number matches the row and its gateway
            // uid is the one stored.
            assertEquals(i, device.getDeviceNum());
            assertEquals(gateway.uid(), device.getMasterUid());
        }
    }

    @Test
    public void longPressRescansTheGatewayAndRepairsASlave() throws Exception {
        store(0, 0, true);
        startDeviceTab();

        AlertDialog menu = longPress(list, 0);
        assertEquals("重新扫描", shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);
        // Taken right after the click, so the dialog checked later is the scan's own dialog.
        Dialog scan = ShadowDialog.getLatestDialog();
        waitFor("slaves paired", 30000, () -> rows().equals(PAIRED));
        // The scan ends (and clears its pairing state) after the last slave's reply: wait for its dialog.
        waitFor("scan finished", 10000, () -> !scan.isShowing());

        list.expandGroup(0);
        // Clearing the log here and resetting the toasts leaves only the re-pair packet and its
        // result toast to be checked.
        gateway.clearReceived();
        ShadowToast.reset();
        // Rows are group, then numbers 0 to 4, so row 4 is device number 3.
        menu = longPress(list, 4); // the socket, number 3
        assertEquals("重新配对", shadowOf(menu).getItems()[0]);
        shadowOf(menu).clickOnItem(0);
        waitFor("pairing result", 10000, () -> TestSupport.toasted("配对成功"));
        // command 04 for device 03
        assertTrue(gateway.received().get(0).startsWith("7E" + ByteDeal.byteStringInvert(gateway.uid()) + "0304"));
    }

    @Test
    public void longPressViewsRenamesAndDeletes() throws Exception {
        storePaired();
        startDeviceTab();
        list.expandGroup(0);

        shadowOf(longPress(list, 4)).clickOnItem(1); // 查看设备 on the socket
        assertEquals(DeviceSocketActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(longPress(list, 4)).clickOnItem(2); // 修改名称
        // The rename dialog's view is the EditText itself.
        EditText nameText = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        nameText.setText("客厅插座");
        clickPositive();
        // The new name is checked in the table and also in the list, which is redrawn from it.
        assertEquals("客厅插座", name(3));
        assertTrue(shown().contains(",客厅插座,"));

        shadowOf(longPress(list, 4)).clickOnItem(3); // 删除设备
        clickPositive();
        assertEquals("0:0:1 1:1:1 2:3:1 4:7:1", rows());
        assertFalse(shown().contains("客厅插座"));

        // Deleting the gateway on the group row clears every stored row of that uid, and the list
        // is left with no groups.
        shadowOf(longPress(list, 0)).clickOnItem(3); // the gateway, with its slaves
        clickPositive();
        assertEquals("", rows());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void theTwoItemMenuOfOtherTypesDeletesAndRenames() {
        store(0, 0, true);
        // A type without its own menu gets a two-item menu, with delete first and rename second.
        store(9, 0x0B, true);
        startDeviceTab();
        list.expandGroup(0);

        // Row 2 is device 9, after the group row and the gateway's own child row.
        AlertDialog menu = longPress(list, 2);
        assertEquals("删除设备,修改名称", String.join(",", shadowOf(menu).getItems()[0], shadowOf(menu).getItems()[1]));
        shadowOf(menu).clickOnItem(1);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("新设备");
        clickPositive();
        assertEquals("新设备", name(9));

        shadowOf(longPress(list, 2)).clickOnItem(0);
        assertEquals("确认删除此设备吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickPositive();
        // Only the gateway remains after the delete.
        assertEquals("0:0:1", rows());
    }

    @Test
    public void closingTheAppClosesTheTabsSocketsAndEndsItsThreads() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment's socket and thread fields are private, so they are reached by reflection.
        Fragment tab = ReflectionHelpers.<Fragment[]>getField(main.get(), "mDeviceFragments")[0];
        UdpClientThread udp = ReflectionHelpers.getStaticField(DeviceFragment.class, "mUdpClient");
        UdpMulticast multicast = ReflectionHelpers.getField(tab, "mUdpMulticast");
        // The threads create their sockets and receive handlers after they start, so the test
        // waits until all of them exist before capturing them.
        waitFor("the tab's sockets", 3000, () -> udp.revHandler != null && multicast.revHandler != null
                && ReflectionHelpers.getField(udp, "mSocket") != null && ReflectionHelpers.getField(multicast, "mSocket") != null);
        DatagramSocket socket = ReflectionHelpers.getField(udp, "mSocket");
        DatagramSocket multicastSocket = ReflectionHelpers.getField(multicast, "mSocket");
        // The first two threads come from the handler loopers of the two socket threads, and the
        // third is the tab's timer thread.
        Thread[] threads = { udp.revHandler.getLooper().getThread(), multicast.revHandler.getLooper().getThread(),
                ReflectionHelpers.getField(tab, "mTimerThread") };

        main.destroy();
        // Destroying the activity has to close both sockets and let all three threads end within
        // the wait.
        waitFor("the tab's threads to end", 3000, () -> socket.isClosed() && multicastSocket.isClosed()
                && !threads[0].isAlive() && !threads[1].isAlive() && !threads[2].isAlive());
    }

    @Test
    public void heartbeatMarksTheGatewayAvailableAndTheWatchdogOffline() throws Exception {
        store(0, 0, false);
        startDeviceTab();

        gateway.sendHeartbeat();
        // The stored row turns available, and so does the group object in the adapter.
        waitFor("gateway available", 5000, () -> rows().equals("0:0:1")
                && ((DeviceInfo) list.getExpandableListAdapter().getGroup(0)).getIsAvailable());

        // What the watchdog posts after 360 s without a heartbeat.
        Handler handler = DeviceFragment.mHandler;
        // The watchdog's message is posted directly instead of waiting out the timeout, and the
        // gateway's uid is the message object.
        handler.obtainMessage(276, gateway.uid()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is marked unavailable again, and the adapter's group shows the same.
        assertEquals("0:0:0", rows());
        assertFalse(((DeviceInfo) list.getExpandableListAdapter().getGroup(0)).getIsAvailable());
    }
}
