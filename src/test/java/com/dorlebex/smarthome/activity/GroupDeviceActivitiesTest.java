/*
 * Opens each group screen as a user does, from the group tab's long-press menu, for groups 0xA0 to
 * 0xA2 with one member each: devices 1, 3 and 4. setUp stores the gateway row and, for each group,
 * the member's device row plus a DeviceGroupInfo row written straight into SQLite. Each control is
 * clicked or slid. answered then waits for the success toast and for the latest dialog to close.
 * It checks that GatewayStandIn's member holds the value and that the app stored it under device
 * number 255. Some tests also check the member's own stored row.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;

/** The group screens, opened from the group tab's "分组批量操作" for a group of one slave each. */
@RunWith(RobolectricTestRunner.class)
public class GroupDeviceActivitiesTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        // Set explicitly in every setUp, so a gateway left silent cannot make these tests time
        // out.
        gateway.setSilent(false);
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        storeDevice(db, gateway, 0, 0);
        storeGroup("红外组", 0xA0, 1, 1);
        storeGroup("插座组", 0xA1, 3, 6);
        storeGroup("灯组", 0xA2, 4, 7);
    }

    /** The slave's row and its group row, as the device and group tabs store them. */
    private void storeGroup(String name, int groupNum, int member, int type) {
        storeDevice(db, gateway, member, type);
        // The group row links groupNum and groupName to the member by masterUid and deviceNum.
        SQLiteDatabase w = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("masterUid", gateway.uid());
        values.put("deviceNum", member);
        values.put("deviceType", type);
        values.put("groupNum", groupNum);
        values.put("groupName", name);
        w.insert("DeviceGroupInfo", null, values);
        w.close();
    }

    /** Long-presses the group's row on the group tab, picks "分组批量操作" and starts what it opens. */
    private Activity open(String groupName) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device tab must be selected before its group frame can be clicked.
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.frame_device_group).performClick();
        // Idling lets the group list built after the click fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = main.findViewById(R.id.expandableListViewDeviceGroup);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Walks the groups until the name matches, so the name must be one of the groups stored in
        // setUp.
        int g = 0;
        while (!((DeviceGroupInfo) adapter.getGroup(g)).getGroupName().equals(groupName)) {
            g++;
        }
        View row = adapter.getGroupView(g, false, null, list);
        // The group position serves as both position and id of the long-press.
        list.getOnItemLongClickListener().onItemLongClick(list, row, g, g);
        // Item 0 of the long-press menu is "分组批量操作", which starts the group screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen class is taken from the started intent, so each group gets whichever screen
        // the app picks for it.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Reads the stored value of an object for device num of this gateway; num 255 holds the values
     * of group commands.
     */
    private String stored(int num, String objectId) {
        DeviceInfo d = new DeviceInfo();
        d.setMasterUid(gateway.uid());
        d.setDeviceNum((byte) num);
        return DataCommon.GetParamObjectValue(db, d, ByteDeal.byteStringTobyte(objectId));
    }

    /** Clicks the view, waits for the toast and checks the value reached the member and was stored. */
    private void click(Activity screen, int id, String toast, int member, String objectId, String value)
            throws Exception {
        screen.findViewById(id).performClick();
        answered(toast, member, objectId, value);
    }

    private void slide(Activity screen, int id, int progress, String toast, int member, String objectId)
            throws Exception {
        SeekBar bar = screen.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The expected value is the progress as two uppercase hex digits: 80 gives "50", 40 gives
        // "28", 100 gives "64".
        answered(toast, member, objectId, String.format("%02X", progress));
    }

    private void answered(String toast, int member, String objectId, String value) throws Exception {
        waitFor("toast " + toast, 5000, () -> ShadowToast.showedToast(toast));
        // The screen keeps a dialog open while the command runs, so waiting for it to close means
        // the values are read after the answer.
        waitFor("dialog closed", 3000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(value, gateway.value(member, objectId));
        // Device 255 holds the group's copy of the value, alongside the member's own.
        assertEquals(value, stored(255, objectId));
    }

    @Test
    public void socketGroupLocksAndSwitches() throws Exception {
        Activity screen = open("插座组");

        // Object 0301 is locking and 2001 switching; the member's own row gets each value as well.
        click(screen, R.id.lock_socket, "设备锁定成功", 3, "0301", "01");
        assertEquals("01", stored(3, "0301"));
        click(screen, R.id.switch_socket, "智能插座打开!", 3, "2001", "01");
        assertEquals("01", stored(3, "2001"));
    }

    @Test
    public void ledGroupLocksSwitchesDimsAndTunes() throws Exception {
        Activity screen = open("灯组");

        screen.findViewById(R.id.lock_led).performClick();
        // The click shows a ProgressDialog at once, before any reply arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        answered("设备锁定成功", 4, "0301", "01");
        assertFalse(progress.isShowing());

        click(screen, R.id.switch_led, "LED打开", 4, "2101", "01");
        slide(screen, R.id.seekBarAdjustLight, 80, "调光成功", 4, "2201");
        slide(screen, R.id.seekBarAdjustColorTemp, 40, "调色温成功", 4, "2401");
        // Brightness 80 is also saved on the member's row, as "50".
        assertEquals("50", stored(4, "2201"));
    }

    @Test
    public void infraredGroupSwitchesAndDims() throws Exception {
        Activity screen = open("红外组");

        click(screen, R.id.switch_led, "LED打开", 1, "2101", "01");
        // Full scale 100 is sent as "64".
        slide(screen, R.id.seekBarAdjustLight, 100, "调光成功", 1, "2201");
    }
}
