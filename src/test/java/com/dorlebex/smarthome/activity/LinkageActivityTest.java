package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.util.concurrent.Callable;

import standin.CloudStandIn;
import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinkageActivityTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private LinkageActivity activity;

    /** Opens the rules from the gateway screen. */
    @Before
    public void setUp() {
        // Turning answering on and clearing the record means later calls to received() see only
        // frames sent by this test.
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        gateway.clearReceived();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // The nine rules get pkgIndex 1 to 9 and trigger values 21 to 29, all under this gateway's
        // UID; the tests later find them by those numbers.
        DeviceInfo master = storeDevice(db, gateway, 0, 0);
        for (int i = 1; i <= 9; i++) {
            ContentValues rule = new ContentValues();
            rule.put("linkageName", "规则" + i);
            rule.put("masterUid", GatewayStandIn.DEFAULT_UID);
            rule.put("pkgTotal", i);
            rule.put("pkgIndex", i);
            rule.put("triggerFactorType", 1);
            rule.put("triggerFactorValue", 20 + i);
            rule.put("triggerAction", 3);
            rule.put("applianceId", -1);
            db.getWritableDatabase().insert("LinkageInfo", null, rule);
        }
        // The rule screen is built from the intent the gateway screen started when its link was
        // clicked, so LinkageActivity gets exactly the extras that screen puts in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterDeviceActivity.class);
        intent.putExtra("DeviceInfo", master);
        MasterDeviceActivity gatewayScreen = Robolectric.buildActivity(MasterDeviceActivity.class, intent).setup().get();
        gatewayScreen.findViewById(R.id.textViewShowLinkageInfo).performClick();
        Intent started = shadowOf(gatewayScreen).getNextStartedActivity();
        activity = Robolectric.buildActivity(LinkageActivity.class, started).setup().get();
    }

    /**
     * Idles the main looper first, so a dialog shown by queued work exists before the newest alert
     * dialog is fetched.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills the open rule dialog with spinner position 2, the given trigger value and OK. The
     * listener is called directly so the choice takes effect at once, and the looper is idled so
     * the save has run when this returns.
     */
    private static void editRule(int value) {
        AlertDialog edit = dialog();
        Spinner action = (Spinner) edit.findViewById(R.id.trigger_action);
        action.getOnItemSelectedListener().onItemSelected(action, null, 2, 2); // 插座打开
        ((EditText) edit.findViewById(R.id.editTextTriggerValue)).setText(String.valueOf(value));
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the progress dialog to close with this toast. */
    private static void waitDone(String toast, Callable<Boolean> more) throws Exception {
        // Polls for up to 15 s. Because of the short-circuit, more is called only once the dialog
        // is closed and the toast matches; it can add a condition such as a stored column reaching
        // a value.
        TestSupport.waitFor(toast, 15000, () -> !ShadowDialog.getLatestDialog().isShowing()
                && toast.equals(ShadowToast.getTextOfLatestToast()) && more.call());
    }

    /** [pkgIndex] = {isEnable, triggerFactorValue} of the stored rules. */
    private int[][] storedRules() {
        // Twelve slots cover pkgIndex 0 to 11. A rule missing from the table leaves its slot null,
        // which the delete check relies on, and a duplicate pkgIndex keeps the later row. For
        // example, the row with pkgIndex 10 and value 30 lands in rules[10] as {isEnable, 30}.
        int[][] rules = new int[12][];
        Cursor c = db.getReadableDatabase().rawQuery("select pkgIndex, isEnable, triggerFactorValue from LinkageInfo", null);
        while (c.moveToNext()) {
            rules[c.getInt(0)] = new int[] { c.getInt(1), c.getInt(2) };
        }
        c.close();
        return rules;
    }

    @Test
    public void rulesAreSetReadBackPageByPageAndEnabledPerRow() throws Exception {
        // The added rule becomes the tenth row, then row 0 (rule 1) is edited; the count stays at
        // 10 because the edit changes an existing rule instead of adding one.
        ListView list = (ListView) activity.findViewById(R.id.listViewLinkage);
        activity.findViewById(R.id.textViewAddLinkageInfo).performClick();
        editRule(30);
        list.performItemClick(null, 0, 0);
        editRule(300); // one byte on the wire: it goes, and comes back, as 300 & 0xFF
        assertEquals(10, list.getAdapter().getCount());

        // Sending the set puts all ten rules on the gateway, which is what lets the later query
        // restore the rule that is deleted only locally.
        activity.findViewById(R.id.textViewSet).performClick();
        waitDone("联动设置成功", () -> true);

        // deleted here only: the query brings it back from the gateway
        list.getOnItemLongClickListener().onItemLongClick(list, null, 9, 9);
        shadowOf(dialog()).clickOnItem(1); // 删除联动
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storedRules()[10]);

        // After the query the list counts ten rows again and the table once more has a row for
        // pkgIndex 10.
        activity.findViewById(R.id.textViewQuery).performClick();
        waitDone("联动查询成功", () -> true);
        assertEquals(10, list.getAdapter().getCount());
        int[][] rules = storedRules();
        // Rule 1 reads back as 44, the low byte of 300. Rules 2 to 9 keep 22 to 29, and the added
        // rule 10 has 30, which 20 + i also gives.
        assertEquals(300 & 0xFF, rules[1][1]);
        for (int i = 2; i <= 10; i++) {
            assertEquals("rule " + i, 20 + i, rules[i][1]);
        }

        // the box of rule 10, last as read back
        CheckBox box = (CheckBox) list.getAdapter().getView(9, null, list).findViewById(R.id.checkBoxLinkageEnable);
        assertTrue(box.isChecked());
        // Unticking sends a set. The wait also needs rule 10's isEnable to be 0 in the table, and
        // the last frame the gateway got must hold the hex 42010A00.
        box.performClick();
        waitDone("联动设置成功", () -> storedRules()[10][0] == 0);
        List<String> sent = gateway.received();
        assertTrue(sent.get(sent.size() - 1).contains("42010A00"));
    }

    @Test
    public void inCloudModeTheRepeatedRequestGoesThroughTheCloudToo() throws Exception {
        CloudStandIn.start();
        // A device row for the same gateway is stored with an unreachable IP and the cloud flag,
        // then opened directly rather than through the gateway screen.
        DeviceInfo master = storeDevice(db, gateway, 0, 0);
        master.setIpAddress("127.0.0.99"); // nothing listens there: only the cloud reaches the gateway
        master.setHomeSSID("HomeNet|AA:BB:CC:DD:EE:FF"); // the cloud flag is stored with the home network
        master.setIsCloudControl(true);
        DataCommon.UpdateDeviceInfo(db, master);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkageActivity.class);
        LinkageActivity remote = Robolectric.buildActivity(LinkageActivity.class, intent.putExtra("DeviceInfo", master))
                .setup().get();
        // With the gateway silent, the first request ends in a no-reply toast that came by way of
        // the cloud. Once the gateway answers again, the repeated request must also reach the
        // set-success toast, and with this address only the cloud can carry it.
        gateway.setSilent(true);
        remote.findViewById(R.id.textViewSet).performClick();
        TestSupport.waitFor("the cloud's first answer", 5000,
                () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("设备无回复"));
        gateway.setSilent(false);
        waitDone("联动设置成功", () -> true);
    }

    @Test
    public void ruleAddedAfterTheFirstIsDeletedOverwritesNoRule() throws Exception {
        // Rule 1 at position 0 is deleted, then one rule is added. The list stays at nine, rule 9
        // keeps its 29, and the new rule with value 30 takes pkgIndex 10 rather than a number
        // already in use.
        ListView list = (ListView) activity.findViewById(R.id.listViewLinkage);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(1); // 删除联动
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.textViewAddLinkageInfo).performClick();
        editRule(30);

        assertEquals(9, list.getAdapter().getCount());
        assertEquals(29, storedRules()[9][1]);
        assertEquals(30, storedRules()[10][1]);
    }

    @Test
    public void ownRequestEchoedBackIsNoAnswerAndTimesOut() throws Exception {
        gateway.setSilent(true);
        activity.findViewById(R.id.textViewSet).performClick();
        TestSupport.waitFor("the request", 3000, () -> gateway.received().size() > 0);
        // the request itself (reply flag FF, same comm flag) comes back to the app
        List<String> sent = gateway.received();
        byte[] frame = ByteDeal.byteStringTobyte(sent.get(sent.size() - 1));
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), 40000));
        socket.close();
        waitDone("设置超时", () -> true);
        gateway.setSilent(false);
    }
}
