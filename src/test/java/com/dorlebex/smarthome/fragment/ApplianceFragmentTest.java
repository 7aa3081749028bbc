/*
 * Drives the appliance grid on MainActivity and the AddApplianceActivity screen it starts, with a
 * new DataBaseHelper on each call reading the same database. runAddScreen takes the intent the tab
 * started for a result, sets the spinners and name, saves, and feeds the 2304 result back to the
 * tab. longPress opens an item's menu and picks an entry. The tests check the grid and the stored
 * rows after add, edit and delete, the toast when no gateway row exists, and which screen each
 * appliance type opens.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static com.dorlebex.smarthome.TestSupport.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AddApplianceActivity;
import com.dorlebex.smarthome.activity.AirConditionActivity;
import com.dorlebex.smarthome.activity.AlarmControlActivity;
import com.dorlebex.smarthome.activity.CurtainControlActivity;
import com.dorlebex.smarthome.activity.FanActivity;
import com.dorlebex.smarthome.activity.LEDControlActivity;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.activity.STBControlActivity;
import com.dorlebex.smarthome.activity.SoundControlActivity;
import com.dorlebex.smarthome.activity.SwitchControlActivity;
import com.dorlebex.smarthome.activity.TvControlActivity;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.RcButtonInfo;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplianceFragmentTest {

    private static final String UID = "0102030405060708090A0B0C";

    private static DataBaseHelper db() {
        return new DataBaseHelper(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first column of the first row, so the query must return at least one row, as a
     * count query does.
     */
    private static int count(String sql) {
        Cursor c = db().getReadableDatabase().rawQuery(sql, null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Fills in the add/edit screen the tab started, saves and hands the result back to the tab. */
    private static void runAddScreen(MainActivity main, String name, int type) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        AddApplianceActivity add = Robolectric.buildActivity(AddApplianceActivity.class, request).setup().get();
        ((Spinner) add.findViewById(R.id.add_devicetype)).setSelection(type - 1);
        idle();
        ((Spinner) add.findViewById(R.id.add_devicebrand)).setSelection(1);
        ((Spinner) add.findViewById(R.id.add_comm_type)).setSelection(1);
        idle();
        ((EditText) add.findViewById(R.id.adddevicename)).setText(name);
        add.findViewById(R.id.device_save_button).performClick();
        ShadowActivity shadow = shadowOf(add);
        assertTrue(add.isFinishing());
        assertEquals(2304, shadow.getResultCode());
        // The tab sees the result only once it is passed to receiveResult with the original
        // request intent.
        shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static void longPress(GridView grid, int position, int item) {
        // Calls the long-click listener directly, with the position used as both position and id,
        // then clicks the chosen item on the menu dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void applianceIsAddedEditedAndDeletedFromTheTab() throws Exception {
        DeviceInfo master = new DeviceInfo();
        master.setMasterUid(UID);
        master.setIpAddress("127.0.0.2");
        // A master row with an IP gives the add screen a gateway to save against;
        // savingWithoutAGatewaySaysSo covers the case with none.
        DataCommon.UpdateDeviceInfo(db(), master);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridViewDevice);

        main.findViewById(R.id.textViewAdd).performClick();
        runAddScreen(main, "客厅空调", 2);
        assertEquals(1, grid.getCount());
        assertEquals("客厅空调", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewCurrentStatus)).getText());
        ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.imageView1);
        // Type 2 is drawn with icon_ac.
        assertEquals(R.drawable.icon_ac, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(1, count("select count(*) from ApplianceInfo where applianceName='客厅空调' and applianceType=2"
                + " and applianceBrand=2 and commModule=2 and deviceNum=0 and masterUid='" + UID + "'"));

        // Menu item 1 reopens the add screen for editing; saving type 7 under a new name replaces
        // the entry instead of adding one.
        longPress(grid, 0, 1);
        runAddScreen(main, "卧室风扇", 7);
        assertEquals(1, grid.getCount());
        assertEquals("卧室风扇", ((ApplianceInfo) grid.getItemAtPosition(0)).getApplianceName());
        assertEquals(1, count("select count(*) from ApplianceInfo where applianceType=7"));

        int id = ((ApplianceInfo) grid.getItemAtPosition(0)).getApplianceId();
        // A remote code and a button row are tied to the appliance id so the delete can be checked
        // across all three tables.
        RemoteControl code = new RemoteControl();
        code.setCmdCode("C0DE");
        DataCommon.UpdateRemoteControlInfo(db(), code, id);
        RcButtonInfo button = new RcButtonInfo();
        button.setApplianceId(id);
        button.setButtonName("灯");
        DataCommon.UpdateApplianceButtonInfo(db(), button);
        // Menu item 0 asks for confirmation; the positive button deletes the appliance along with
        // its code and button rows, bringing the summed count to 0.
        longPress(grid, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, grid.getCount());
        assertEquals(0, count("select (select count(*) from ApplianceInfo) + (select count(*) from RemoteControl)"
                + " + (select count(*) from ApplianceButtonInfo)"));
    }

    @Test
    public void savingWithoutAGatewaySaysSo() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddApplianceActivity.class);
        intent.putExtra("ApplianceInfo", new ApplianceInfo());
        AddApplianceActivity add = Robolectric.buildActivity(AddApplianceActivity.class, intent).setup().get();
        add.findViewById(R.id.device_save_button).performClick();
        // The toast is shown from another thread, so it is awaited; the screen must stay open.
        waitFor("the toast", 3000, () -> toasted("不存在可用智能网关,请配置或者扫描"));
        assertFalse(add.isFinishing());
    }

    @Test
    public void tappingAnApplianceOpensTheScreenOfItsType() throws Exception {
        // One row per type from 1 to 11; the loop below relies on the grid listing them in
        // insertion order, so position i holds type i + 1.
        for (int type = 1; type <= 11; type++) {
            ContentValues row = new ContentValues();
            row.put("applianceType", type);
            row.put("masterUid", UID);
            db().getWritableDatabase().insert("ApplianceInfo", null, row);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gridViewDevice);
        // Index i is the screen for type i + 1; the null at index 4 stands for type 5, for which
        // no screen is started.
        Class<?>[] screens = { TvControlActivity.class, AirConditionActivity.class, AlarmControlActivity.class,
            SoundControlActivity.class, null, SwitchControlActivity.class, FanActivity.class,
            LEDControlActivity.class, CurtainControlActivity.class, STBControlActivity.class };
        for (int i = 0; i < screens.length; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (screens[i] == null) {
                assertNull(started);
                continue;
            }
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            ApplianceInfo extra = (ApplianceInfo) started.getSerializableExtra("ApplianceInfo");
            assertEquals(i + 1, extra.getApplianceType());
        }
        // Type 11, at position 10, has no screen and shows the 未定义遥控类型 toast instead.
        grid.performItemClick(grid.getChildAt(10), 10, 10);
        waitFor("the toast", 3000, () -> toasted("未定义遥控类型"));
    }
}
