/*
 * Drives the device tab's group list inside a full MainActivity, with the groups kept in the
 * DeviceGroupInfo table. Tests seed devices and group members directly, open the group tab, and
 * act through the add panel, a tap on a group member, or the long-press group menu. members() then
 * reads the table back, and shownGroups() reads the group rows that are drawn. The tap test adds a
 * second gateway that has a queued reply, so the group it answers with can be seen being stored.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.longPress;
import static com.dorlebex.smarthome.TestSupport.object;
import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.GroupDeviceInfraredActivity;
import com.dorlebex.smarthome.activity.GroupDeviceLedActivity;
import com.dorlebex.smarthome.activity.GroupDeviceSocketActivity;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GatewayStandIn;

/** The device tab's group list: adding, the device check, and the group menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DeviceGroupManageFragmentTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        // Tests here do not clear the gateway's packet log; the one test that reads received()
        // clears its own gateway's log first.
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
    }

    private void startGroupTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the group sub-tab and idles the looper, so the group list is filled before it is
        // looked up.
        activity.findViewById(R.id.frame_device_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = (ExpandableListView) activity.findViewById(R.id.expandableListViewDeviceGroup);
    }


    /** The stand-in gateway with its slaves, plus a second socket (number 5). */
    private void storeDevices() {
        storeDevice(db, gateway, 0, 0);
        for (int num : gateway.slaveNumbers()) {
            storeDevice(db, gateway, num, gateway.slaveType(num));
        }
        // Type 6 is the type of the gateway's socket slave, so the group panel offers two devices
        // of that type.
        storeDevice(db, gateway, 5, 6);
    }

    private void storeGroupMember(String uid, int num, int type, int groupNum, String name) {
        ContentValues values = new ContentValues();
        values.put("masterUid", uid);
        values.put("deviceNum", num);
        values.put("deviceType", type);
        values.put("groupNum", groupNum);
        values.put("groupName", name);
        // Inserted without the app's code, so a test can pick the group number and name itself;
        // 0xA0 shows as 160 in members().
        db.getWritableDatabase().insert("DeviceGroupInfo", null, values);
    }

    /** "device:group:name" of every stored group member of a gateway. */
    private String members(String uid) {
        // Ordered by group, then device, so the string is stable; this order need not match the
        // order shownGroups() shows.
        Cursor c = db.getReadableDatabase().rawQuery("select deviceNum, groupNum, groupName from DeviceGroupInfo"
                + " where masterUid=? order by groupNum, deviceNum", new String[] { uid });
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(b.length() > 0 ? " " : "").append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2));
        }
        c.close();
        return b.toString();
    }

    /** The group name on each group row. */
    private String shownGroups() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.deviceGroupNameTextView);
            // Child rows have no group-name view and are skipped, so only group rows count.
            if (name != null) {
                b.append(b.length() > 0 ? "," : "").append(name.getText());
            }
        }
        return b.toString();
    }


    private static View panel() {
        // Idles first, so a change made in the panel, such as a spinner selection that refills the
        // device list, is laid out before the view is used.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks the check box of a row of a device list in a panel. */
    private static void check(ListView devices, int row) {
        // Clicks the row's own check box, the way a user ticks it, rather than clicking the list
        // row.
        devices.getChildAt(row).findViewById(R.id.checkBoxSelect).performClick();
    }

    @Test
    public void addingAGroupStoresAndListsIt() {
        storeDevices();
        storeGroupMember(gateway.uid(), 1, 1, 0xA0, "遥控");
        startGroupTab();

        activity.findViewById(R.id.textViewAddDeviceGroup).performClick();
        View panel = panel();
        ((EditText) panel.findViewById(R.id.group_name)).setText("客厅");
        Spinner types = (Spinner) panel.findViewById(R.id.device_type_spinner);
        // The spinner's positions are not fixed here, so the socket type is found by its label.
        for (int i = 0; i < types.getCount(); i++) {
            if ("智能插座".equals(types.getItemAtPosition(i).toString())) {
                types.setSelection(i);
            }
        }
        // Called only to idle the looper, so the device list refills for the selected type.
        panel();
        ListView devices = (ListView) panel.findViewById(R.id.listViewDeviceSelect);
        // Both sockets of that type are offered: number 3 at row 0 and number 5 at row 1.
        assertEquals(2, devices.getCount());
        check(devices, 1); // socket 5
        clickPositive();

        // The new group takes number 161 while 160 is already used, and only the ticked device is
        // stored as a member.
        assertEquals("1:160:遥控 5:161:客厅", members(gateway.uid()));
        assertEquals("遥控,客厅", shownGroups());
    }

    /** A group command (device FF) of the stand-in's members, as the group screens send it. */
    private static byte[] groupCommand(String uid, int member) {
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        head.setMasterUid(ByteDeal.byteStringInvert(uid));
        head.setDeviceNum((byte) 0xFF);
        head.setCommandNum((byte) 3);
        head.setCommFlag((short) 1);
        head.setReplyFlag((byte) 0xFF);
        // The body length is the sum of the two objects' lengths passed to object() below: 35 + 4
        // = 39.
        head.setbodyLength((short) (35 + 4));
        ArrayList<ProtocolBodyInfo> objects = new ArrayList<ProtocolBodyInfo>();
        byte[] members = new byte[32];
        // Only the first byte of the 32-byte member field is set, to the one device number.
        members[0] = (byte) member;
        objects.add(object(35, ParamObject.SlaveGroupNum, ByteDeal.byteTobyteString(members, false)));
        objects.add(object(4, ParamObject.SocketSwitch, "01"));
        return ByteDeal.byteStringTobyte(new ProtocolPackage(head, objects, true).getPackageInfo());
    }


    @Test
    public void tappingAGroupDeviceAsksItsGatewayAndStoresTheGroupsItAnswers() throws Exception {
        // A second gateway on its own loopback address with its own uid, so the request has to
        // reach the gateway the member belongs to.
        GatewayStandIn other = new GatewayStandIn("127.0.0.6", "B1B2B3B4B5B6B7B8B9BABBBC").listen();
        try {
            storeDevice(db, other, 0, 0);
            storeDevice(db, other, 3, 6);
            storeGroupMember(other.uid(), 3, 6, 0xA5, "客厅");
            // Queues the reply before the tap, so the gateway answers the app's request with this
            // group command.
            other.answer(groupCommand(other.uid(), 3)); // the gateway puts the socket in its group A0
            other.clearReceived();
            startGroupTab();
            list.expandGroup(0);
            shadowOf(Looper.getMainLooper()).idle();

            list.performItemClick(list.getChildAt(1), 1, 0);
            // The answered group 160 is stored with a name built from its number, and the local
            // group 165 stays.
            waitFor("the gateway's group stored", 5000, () -> members(other.uid()).equals("3:160:分组160 3:165:客厅"));
            // command 03 for device 03, sent to the group's gateway
            assertTrue(other.received().get(0).startsWith("7E" + ByteDeal.byteStringInvert(other.uid()) + "0303"));
            // Group 165 is listed before group 160, which is not the table's numeric order.
            assertEquals("客厅,分组160", shownGroups());
        } finally {
            other.stop();
        }
    }

    @Test
    public void groupMenuRenamesEditsMembersAndDeletes() {
        storeDevices();
        storeGroupMember(gateway.uid(), 3, 6, 0xA0, "客厅");
        startGroupTab();

        AlertDialog menu = longPress(list, 0);
        // The group menu has four items: batch operation, rename, edit members, and delete.
        assertEquals(4, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(1); // 修改分组名称
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("卧室");
        clickPositive();
        // The rename changes the name stored on every member row of the group.
        assertEquals("3:160:卧室", members(gateway.uid()));
        assertEquals("卧室", shownGroups());

        shadowOf(longPress(list, 0)).clickOnItem(2); // 编辑分组从机: both sockets, number 3 ticked
        // The edit panel's list has its own id, listViewDevice, which differs from the add panel's
        // list.
        ListView devices = (ListView) panel().findViewById(R.id.listViewDevice);
        check(devices, 1);
        clickPositive();
        // Ticking socket 5 at row 1 adds it to group 160 under the group's current name.
        assertEquals("3:160:卧室 5:160:卧室", members(gateway.uid()));

        shadowOf(longPress(list, 0)).clickOnItem(2); // both ticked; socket 3 unticked stays so when its row is drawn again
        devices = (ListView) panel().findViewById(R.id.listViewDevice);
        check(devices, 0);
        // Calls getView again with the current row as the convertView, to check that the unticked
        // state is kept when the row is reused.
        devices.getAdapter().getView(0, devices.getChildAt(0), devices);
        clickPositive();
        // Only socket 5 is left once socket 3 is unticked.
        assertEquals("5:160:卧室", members(gateway.uid()));

        shadowOf(longPress(list, 0)).clickOnItem(3); // 删除分组信息
        // The delete runs without a confirmation click and removes every member row of the group.
        assertEquals("", members(gateway.uid()));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void batchOperationOpensTheGroupScreenForItsType() {
        storeDevices();
        storeGroupMember(gateway.uid(), 1, 1, 0xA0, "转发");
        storeGroupMember(gateway.uid(), 3, 6, 0xA1, "插座");
        storeGroupMember(gateway.uid(), 5, 6, 0xA1, "插座");
        storeGroupMember(gateway.uid(), 4, 7, 0xA2, "灯");
        startGroupTab();

        Class<?>[] screens = { GroupDeviceInfraredActivity.class, GroupDeviceSocketActivity.class,
                GroupDeviceLedActivity.class };
        // The number of member devices each group should carry, in group order: 160, 161 and 162.
        int[] sizes = { 1, 2, 1 };
        for (int i = 0; i < screens.length; i++) {
            // The groups are not expanded, so rows 0 to 2 are the groups 160 to 162 in order.
            shadowOf(longPress(list, i)).clickOnItem(0); // 分组批量操作
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            DeviceGroupInfo group = (DeviceGroupInfo) started.getSerializableExtra("GroupDeviceInfo");
            assertEquals(0xA0 + i, group.getGroupNum());
            // Group 161 holds both sockets, so the screen gets both of its devices.
            assertEquals(sizes[i], group.getDeviceInfoList().size());
            assertEquals(gateway.uid(), group.getMasterUid());
        }
    }
}
