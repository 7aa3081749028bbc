package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.activity.DeviceScreens.UID;
import static com.dorlebex.smarthome.activity.DeviceScreens.assertOpens;
import static com.dorlebex.smarthome.activity.DeviceScreens.click;
import static com.dorlebex.smarthome.activity.DeviceScreens.refresh;
import static com.dorlebex.smarthome.activity.DeviceScreens.slide;
import static com.dorlebex.smarthome.activity.DeviceScreens.step;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import standin.CloudStandIn;
import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class MasterDeviceActivityTest {

    /**
     * Field initializers run for each test instance, so each test calls start() and gets a helper
     * on the current Robolectric application.
     */
    private final GatewayStandIn gateway = GatewayStandIn.start();
    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());

    private boolean checked(MasterDeviceActivity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private int progress(MasterDeviceActivity screen, int id) {
        return ((SeekBar) screen.findViewById(id)).getProgress();
    }

    @Test
    public void gatewayScreenSetsQueriesAndUpgradesTheGateway() throws Exception {
        DeviceInfo row = DeviceScreens.tabRow(db, 0, 0);
        MasterDeviceActivity screen = DeviceScreens.open(MasterDeviceActivity.class, row);

        // Each call names the toast text the action is expected to produce, so the order of the
        // calls is the order of the round trips.
        step(screen, "设备锁定成功", click(screen, R.id.switch_lock));
        step(screen, "交互声音打开成功", click(screen, R.id.switch_interactive_sound));
        step(screen, "联动启用", click(screen, R.id.switch_linkage));
        step(screen, "布防成功", click(screen, R.id.switch_protect));
        step(screen, "看护启用成功", click(screen, R.id.switch_beixi_look));
        step(screen, "声音调节成功", slide(screen, R.id.seekBarAdjustSound, 40));
        step(screen, "布防延时调节成功", slide(screen, R.id.seekBarAdjustProtectTime, 25));
        assertEquals(40, progress(screen, R.id.seekBarAdjustSound));
        assertEquals(25, progress(screen, R.id.seekBarAdjustProtectTime));
        String[][] set = { { "0301", "01" }, { "3701", "01" }, { "2801", "01" }, { "1101", "01" },
                { "1201", "01" }, { "1801", "28" }, { "4301", "19" } };
        for (String[] object : set) {
            assertEquals(object[0], object[1], gateway.value(0, object[0]));
            assertEquals(object[0], object[1],
                    DataCommon.GetParamObjectValue(db, row, ByteDeal.byteStringTobyte(object[0])));
        }

        // Another phone turns the interactive sound off and the alarm sound to 60; refresh shows it.
        DeviceScreens.fromAnotherPhone(0, 3, "04370100" + "0418013C");
        // The refresh must replace the state on screen: the sound switch goes off and the slider
        // reads 60, the lock set earlier stays on, and the database follows with 00.
        step(screen, "查询成功", refresh(screen, R.id.titleViewMasterDevice));
        assertFalse(checked(screen, R.id.switch_interactive_sound));
        assertTrue(checked(screen, R.id.switch_lock));
        assertEquals(60, progress(screen, R.id.seekBarAdjustSound));
        assertEquals("00", DataCommon.GetParamObjectValue(db, row, ParamObject.InteractiveSound));

        // Here step takes a predicate on the toast and returns its text. The fourteen digits must
        // equal what the gateway stored and, read as yyyyMMddHHmmss, lie within a minute of now.
        String time = step(screen, t -> t.matches("\\d{14}"), click(screen, R.id.textViewCorrectDateTime));
        assertEquals(gateway.value(0, "0C01"), time);
        long sent = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(time).getTime();
        assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60000);

        assertEquals(Arrays.asList("主机UID " + UID, "STA IP地址 127.0.0.2", "模块版本 " + GatewayStandIn.MOD_VER,
                "软件版本 " + GatewayStandIn.SOFT_VER, "STA MAC " + gateway.mac(),
                "AP MAC AE" + gateway.mac().substring(2)), DeviceScreens.parameterRows(screen));
        assertOpens(screen, R.id.textViewShowLinkageInfo, LinkageActivity.class);
        assertOpens(screen, R.id.textViewTimerList, DeviceTimerTaskActivity.class);
        assertOpens(screen, R.id.textViewAnFang, AnFangActivity.class);

        // The firmware comes from the cloud (type 2 for a version without "b") and goes to the gateway block by block.
        CloudStandIn cloud = CloudStandIn.start();
        // The screen sees mounted external storage, and the dialog is captured right after the
        // click so that its closing can be checked once the completion toast appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.textViewUpdate).performClick();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the upgrade", 30000, () -> "升级完成,请等待主机重启".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor("the upgrade dialog to close", 3000, () -> !upgrade.isShowing());
        // The bytes the gateway collected must equal the cloud's file exactly.
        assertArrayEquals(cloud.upgradeFile("upgrade.bin"), gateway.uploadedFile());
    }
}
