package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinkageActivityTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private DeviceInfo master;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        gateway.clearReceived();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        master = addDevice(0, 0);
        addDevice(3, 6);
    }

    private DeviceInfo addDevice(int num, int type) {
        DeviceInfo info = new DeviceInfo();
        info.setMasterUid(GatewayStandIn.DEFAULT_UID);
        info.setDeviceNum((byte) num);
        info.setDeviceType((byte) type);
        info.setIpAddress(GatewayStandIn.DEFAULT_IP);
        info.setIsAvailable(true);
        DataCommon.UpdateDeviceInfo(db, info);
        return info;
    }

    /** Opens the rules from the gateway screen. */
    private LinkageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterDeviceActivity.class);
        intent.putExtra("DeviceInfo", master);
        MasterDeviceActivity gatewayScreen = Robolectric.buildActivity(MasterDeviceActivity.class, intent).setup().get();
        gatewayScreen.findViewById(R.id.textViewShowLinkageInfo).performClick();
        Intent started = shadowOf(gatewayScreen).getNextStartedActivity();
        assertEquals(LinkageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LinkageActivity.class, started).setup().get();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean busy() {
        Dialog progress = ShadowDialog.getLatestDialog();
        return progress != null && progress.isShowing();
    }

    /** Clicks and waits for the progress dialog to close with this toast. */
    private static void click(LinkageActivity activity, int id, String toast) throws Exception {
        activity.findViewById(id).performClick();
        TestSupport.waitFor(toast, 15000, () -> !busy() && toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** pkgIndex -> isEnable, triggerFactorValue of the stored rules. */
    private int[][] storedRules() {
        int[][] rules = new int[20][];
        Cursor c = db.getReadableDatabase().rawQuery(
                "select pkgIndex, isEnable, triggerFactorValue from LinkageInfo where masterUid=?",
                new String[] { GatewayStandIn.DEFAULT_UID });
        while (c.moveToNext()) {
            rules[c.getInt(0)] = new int[] { c.getInt(1), c.getInt(2) };
        }
        c.close();
        return rules;
    }

    /** A rule as the edit dialog stores it: socket 3 switched on when the trigger value is passed. */
    private void storeRule(int index, int value) {
        ContentValues rule = new ContentValues();
        rule.put("linkageName", "规则" + index);
        rule.put("masterUid", GatewayStandIn.DEFAULT_UID);
        rule.put("pkgTotal", index);
        rule.put("pkgIndex", index);
        rule.put("isEnable", 1);
        rule.put("linkDeviceNum", 3);
        rule.put("detectDeviceNum", 0);
        rule.put("detectDeviceType", 1);
        rule.put("triggerFactorType", 1);
        rule.put("triggerFactorValue", value);
        rule.put("triggerAction", 3);
        rule.put("commModule", 1);
        rule.put("cmdCode", "");
        rule.put("applianceId", -1);
        db.getWritableDatabase().insert("LinkageInfo", null, rule);
    }

    private static void editRule(int value) {
        AlertDialog edit = dialog();
        Spinner action = (Spinner) edit.findViewById(R.id.trigger_action);
        action.getOnItemSelectedListener().onItemSelected(action, null, 2, 2); // 插座打开
        ((EditText) edit.findViewById(R.id.editTextTriggerValue)).setText(String.valueOf(value));
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rulesAreSetReadBackPageByPageAndEnabledPerRow() throws Exception {
        for (int i = 1; i <= 9; i++) {
            storeRule(i, 20 + i);
        }
        LinkageActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.listViewLinkage);
        activity.findViewById(R.id.textViewAddLinkageInfo).performClick();
        editRule(30);
        list.performItemClick(null, 0, 0);
        editRule(41);
        assertEquals(10, list.getAdapter().getCount());

        click(activity, R.id.textViewSet, "联动设置成功");

        // delete the last rule here only: the query brings it back from the gateway
        list.getOnItemLongClickListener().onItemLongClick(list, null, 9, 9);
        shadowOf(dialog()).clickOnItem(1); // 删除联动
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(null, storedRules()[10]);

        click(activity, R.id.textViewQuery, "联动查询成功");
        assertEquals(10, list.getAdapter().getCount());
        int[][] rules = storedRules();
        assertEquals(41, rules[1][1]);
        for (int i = 2; i <= 10; i++) {
            assertEquals("rule " + i, 20 + i, rules[i][1]);
        }

        // the box of rule 10, last in the list as read back
        CheckBox box = (CheckBox) list.getAdapter().getView(9, null, list).findViewById(R.id.checkBoxLinkageEnable);
        assertTrue(box.isChecked());
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor("rule 10 disabled", 15000, () -> !busy() && storedRules()[10][0] == 0);
        List<String> sent = gateway.received();
        assertTrue(sent.get(sent.size() - 1).contains("42010A00"));
    }

    @Test
    public void ownRequestEchoedBackIsNoAnswerAndTimesOut() throws Exception {
        LinkageActivity activity = open();
        gateway.setSilent(true);
        activity.findViewById(R.id.textViewSet).performClick();
        TestSupport.waitFor("the request", 3000, () -> gateway.received().size() > 0);
        // the request itself (reply flag FF, same comm flag) comes back to the app
        List<String> sent = gateway.received();
        byte[] frame = ByteDeal.byteStringTobyte(sent.get(sent.size() - 1));
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), 40000));
        socket.close();
        TestSupport.waitFor("the end of the retries", 15000,
                () -> !busy() && "设置超时".equals(ShadowToast.getTextOfLatestToast()));
        gateway.setSilent(false);
    }
}
