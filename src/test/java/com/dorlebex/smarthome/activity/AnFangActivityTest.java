package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.settle;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class AnFangActivityTest {

    private GatewayStandIn gw;
    private DataBaseHelper db;

    /** Security device numbers of the gateway: stored locally, or in the gateway's ProtectList. */
    private List<Integer> local() {
        // Keeps nonzero device numbers masked with 0xFF because they are stored as bytes: 0xB0
        // gives 176, not -80.
        List<Integer> res = new ArrayList<Integer>();
        for (DeviceInfo d : DataCommon.GetDeviceInfoList(db)) {
            if (d.getDeviceNum() != 0) {
                res.add(d.getDeviceNum() & 0xFF);
            }
        }
        // Sorted so that equals compares the same numbers regardless of their order on each side.
        Collections.sort(res);
        return res;
    }

    private List<Integer> atGateway() {
        List<Integer> res = new ArrayList<Integer>();
        // The value under device 0 and key 3901 is read as hex in 8-character entries, where the
        // first two characters are the device number. The loop stops at the end or at an entry
        // starting with 00; for example an entry A1040201 gives 161.
        String list = gw.value(0, "3901");
        for (int i = 0; i < list.length() && !list.startsWith("00", i); i += 8) {
            res.add(Integer.parseInt(list.substring(i, i + 2), 16));
        }
        Collections.sort(res);
        return res;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row showing this device, after a long press on it. */
    private static void longPress(ListView list, int num) {
        // Calls the long-click listener directly for the first row whose masked number matches,
        // and fails if no row matches.
        for (int i = 0; i < list.getCount(); i++) {
            if ((((DeviceInfo) list.getAdapter().getItem(i)).getDeviceNum() & 0xFF) == num) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + num);
    }

    @Test
    public void listIsSyncedThenDevicesAreAddedRenamedOpenedAndDeleted() throws Exception {
        gw = GatewayStandIn.start();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        DeviceInfo gateway = storeDevice(db, gw, 0, 0);
        // A smoke sensor the gateway no longer has.
        DeviceInfo stale = new DeviceInfo();
        stale.setMasterUid(gw.uid());
        stale.setDeviceNum((byte) 0xB0);
        stale.setDeviceType((byte) 9);
        DataCommon.UpdateDeviceInfo(db, stale);

        // From the gateway screen, as the device tab opens it.
        Intent master = new Intent(RuntimeEnvironment.getApplication(), MasterDeviceActivity.class);
        master.putExtra("DeviceInfo", gateway);
        MasterDeviceActivity gatewayScreen = Robolectric.buildActivity(MasterDeviceActivity.class, master).setup().get();
        gatewayScreen.findViewById(R.id.textViewAnFang).performClick();
        Intent intent = shadowOf(gatewayScreen).getNextStartedActivity();
        AnFangActivity screen = Robolectric.buildActivity(AnFangActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listViewAnFang);

        // On open the list is queried and the database follows the gateway.
        waitFor("list synced", 3000, () -> local().equals(atGateway()) && list.getCount() == local().size());
        settle(1000); // the request's thread ends at its next poll

        // 添加: 门磁感应 (type 4) on 315MHz, numbered from 161 (0xA1) up.
        int added = DataCommon.GetUsableAddExtDeviceNum(db, gw.uid());
        screen.findViewById(R.id.textViewAddAnFang).performClick();
        AlertDialog types = dialog();
        // Picks the type at position 1, then confirms the type dialog and the dialog that follows.
        types.getListView().performItemClick(null, 1, 1);
        ok(types);
        ok(dialog());
        waitFor("device added", 3000, () -> local().contains(added) && list.getCount() == local().size());
        assertTrue(atGateway().contains(added));
        // The gateway's entry for the added device must be its number in two hex digits followed
        // by 040201.
        assertTrue(gw.value(0, "3901").contains(String.format("%02X040201", added)));
        settle(1000);

        // 修改名称: local only.
        longPress(list, added);
        // Item 1 of the long-press menu renames the device; item 0, used further down, deletes it.
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog rename = dialog();
        ((EditText) shadowOf(rename).getView()).setText("前门");
        ok(rename);
        assertEquals("前门", DataCommon.GetDeviceName(db, gw.uid(), (byte) added));

        // A row opens the sensor's screen.
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks each row named as the renamed device, and the intent it starts must carry
            // that device.
            if ("前门".equals(((DeviceInfo) list.getAdapter().getItem(i)).getDeviceName())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent sensor = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceOOKActivity.class.getName(), sensor.getComponent().getClassName());
        // The device number is masked because DeviceInfo holds it as a byte.
        assertEquals(added, ((DeviceInfo) sensor.getSerializableExtra("DeviceInfo")).getDeviceNum() & 0xFF);

        // 删除设备: at the gateway and here.
        longPress(list, added);
        shadowOf(dialog()).clickOnItem(0);
        waitFor("device deleted", 3000, () -> !local().contains(added) && list.getCount() == local().size());
        // Deletion must also reach the gateway's list, not just the local database.
        assertFalse(atGateway().contains(added));
    }
}
