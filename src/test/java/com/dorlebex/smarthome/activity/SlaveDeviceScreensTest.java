/*
 * Exercises the socket, LED, infrared transmitter and security sensor screens through the
 * DeviceScreens helpers. Each test stores a device row with tabRow, opens the screen, then drives
 * it with step, which takes the screen, an expected message and an action built by click, slide or
 * refresh. After each action the test checks both the value the gateway holds for an object and
 * the value DataCommon stored for the row, so a change has to reach both places. fromAnotherPhone
 * sets values in the gateway without going through the screen, and a later refresh must show them.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.activity.DeviceScreens.UID;
import static com.dorlebex.smarthome.activity.DeviceScreens.assertOpens;
import static com.dorlebex.smarthome.activity.DeviceScreens.click;
import static com.dorlebex.smarthome.activity.DeviceScreens.fromAnotherPhone;
import static com.dorlebex.smarthome.activity.DeviceScreens.open;
import static com.dorlebex.smarthome.activity.DeviceScreens.parameterRows;
import static com.dorlebex.smarthome.activity.DeviceScreens.refresh;
import static com.dorlebex.smarthome.activity.DeviceScreens.slide;
import static com.dorlebex.smarthome.activity.DeviceScreens.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceType;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.GatewayStandIn;

/** The socket, LED, infrared transmitter and security sensor screens against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SlaveDeviceScreensTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own gateway and opens its
     * own database helper.
     */
    private final GatewayStandIn gateway = GatewayStandIn.start();
    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());

    /**
     * The first 20 hex characters (10 bytes) of the master UID, followed by type and number as two
     * hex digits each; slaveUid(7, 4) ends in 0704.
     */
    private static String slaveUid(int type, int num) {
        return UID.substring(0, 20) + String.format("%02X%02X", type, num);
    }

    /**
     * Reads the locally stored value of one parameter object for this device row.
     */
    private String stored(DeviceInfo row, byte[] object) {
        return DataCommon.GetParamObjectValue(db, row, object);
    }

    @Test
    public void socketScreenSwitchesRefreshesAndShowsTheSocket() throws Exception {
        DeviceInfo row = DeviceScreens.tabRow(db, 3, DeviceType.SLAVE_SOCKET);
        DeviceSocketActivity screen = open(DeviceSocketActivity.class, row);
        CompoundButton socket = screen.findViewById(R.id.switch_socket);

        // Each click toggles the switch; the gateway's object 2001 and the stored SocketSwitch
        // value go from 01 to 00.
        step(screen, "智能插座打开", click(screen, R.id.switch_socket));
        assertEquals("01", gateway.value(3, "2001"));
        assertEquals("01", stored(row, ParamObject.SocketSwitch));
        step(screen, "智能插座关闭", click(screen, R.id.switch_socket));
        assertEquals("00", gateway.value(3, "2001"));
        assertEquals("00", stored(row, ParamObject.SocketSwitch));

        fromAnotherPhone(3, 3, "04200101");
        // The refresh must pick up the state set by fromAnotherPhone, checking the switch, and
        // fill the parameter rows in the order asserted.
        step(screen, "查询成功", refresh(screen, R.id.titleViewSocketDevice));
        assertTrue(socket.isChecked());
        assertEquals(Arrays.asList("设备编号 03", "主机UID " + UID, "设备类型 智能插座", "从机UID " + slaveUid(6, 3),
                "软件版本 " + GatewayStandIn.SLAVE_SOFT_VER), parameterRows(screen));
        assertOpens(screen, R.id.textViewTimerList, DeviceTimerTaskActivity.class);
    }

    /** Every screen keeps its socket on 40000 when closed; the gateway's answers reach the one in front too. */
    @Test
    public void socketScreenFromTheDeviceTabGetsItsRepliesAfterItsTimerScreen() throws Exception {
        // Here the screen is reached the way a user reaches it: the device tab's expandable list,
        // group 0 expanded, then the item at flat position 2 clicked, whose started intent opens
        // the socket screen.
        DeviceScreens.tabRow(db, 3, DeviceType.SLAVE_SOCKET);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_device).performClick();
        ExpandableListView list = main.findViewById(R.id.expandableListViewDevice);
        list.expandGroup(0);
        // Idling lays out the expanded children before getChildAt(2) is read.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(2), 2, 1);
        DeviceSocketActivity screen = open(DeviceSocketActivity.class, shadowOf(main).getNextStartedActivity());

        screen.findViewById(R.id.textViewTimerList).performClick();
        // Opening and finishing the timer screen first is the case under test; the following step
        // completes only if the reply still reaches the socket screen.
        open(DeviceTimerTaskActivity.class, shadowOf(screen).getNextStartedActivity()).finish();
        step(screen, "智能插座打开", click(screen, R.id.switch_socket));
        assertEquals("01", gateway.value(3, "2001"));
    }

    @Test
    public void ledScreenSwitchesDimsTunesRefreshesAndShowsTheLight() throws Exception {
        DeviceInfo row = DeviceScreens.tabRow(db, 4, DeviceType.SLAVE_LED);
        DeviceLedActivity screen = open(DeviceLedActivity.class, row);

        step(screen, "LED打开", click(screen, R.id.switch_led));
        step(screen, "调光成功", slide(screen, R.id.seekBarAdjustLight, 60));
        step(screen, "调色温成功", slide(screen, R.id.seekBarAdjustColorTemp, 30));
        // Each pair is an object id and its expected hex value, from the three actions above: 01
        // after the switch click, 3C for progress 60 and 1E for progress 30, so slider progress is
        // sent as a single byte.
        String[][] set = { { "2101", "01" }, { "2201", "3C" }, { "2401", "1E" } };
        for (String[] object : set) {
            // The object id is the assertion message, so a failure names the object that differs.
            assertEquals(object[0], object[1], gateway.value(4, object[0]));
            assertEquals(object[0], object[1], stored(row, ByteDeal.byteStringTobyte(object[0])));
        }

        fromAnotherPhone(4, 3, "04220164");
        step(screen, "查询成功", refresh(screen, R.id.titleViewLedDevice));
        // After the refresh the light slider reads 100, from the value fromAnotherPhone set, while
        // colour temperature keeps the 30 set earlier.
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.seekBarAdjustLight)).getProgress());
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.seekBarAdjustColorTemp)).getProgress());
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch_led)).isChecked());
        assertEquals(Arrays.asList("设备编号 04", "主机UID " + UID, "设备类型 LED灯", "从机UID " + slaveUid(7, 4),
                "软件版本 " + GatewayStandIn.SLAVE_SOFT_VER), parameterRows(screen));
        assertOpens(screen, R.id.textViewTimerList, DeviceTimerTaskActivity.class);
    }

    @Test
    public void infraredScreenSetsTheNightLightAndShowsTheTemperature() throws Exception {
        DeviceInfo row = DeviceScreens.tabRow(db, 1, DeviceType.SLAVE_TRANSMIT);
        DeviceInfraredActivity screen = open(DeviceInfraredActivity.class, row);

        step(screen, "LED打开", click(screen, R.id.switch_led));
        step(screen, "调光成功", slide(screen, R.id.seekBarAdjustLight, 80));
        // Progress 80 is sent as 50 hex; the gateway's value and the stored LedFix value both hold
        // it.
        assertEquals("01", gateway.value(1, "2101"));
        assertEquals("50", gateway.value(1, "2201"));
        assertEquals("50", stored(row, ParamObject.LedFix));

        // The stand-in reads 25.0 °C (FA00, tenths, little-endian).
        step(screen, "查询成功", refresh(screen, R.id.titleViewInfraredDevice));
        // The temperature is stored as the text 25.0 and also appears as the last parameter row.
        assertEquals("25.0", stored(row, ParamObject.CollectTemp));
        assertEquals(Arrays.asList("设备编号 01", "主机UID " + UID, "设备类型 红外转发", "从机UID " + slaveUid(1, 1),
                "软件版本 " + GatewayStandIn.SLAVE_SOFT_VER, "环境温度 25.0"), parameterRows(screen));
    }

    /**
     * Stored as the byte 0xF0, the same number the sensor frames below use.
     */
    private static final byte SENSOR = (byte) 0xF0;

    /**
     * Returns the adapter index of the sensor's row, or -1 when the list has none; the test relies
     * on -1 to show the deletion.
     */
    private static int position(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DeviceInfo) list.getAdapter().getItem(i)).getDeviceNum() == SENSOR) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sensorScreenFromTheSecurityListTriggersSetsNoticeAndDeletes() throws Exception {
        // Door sensor F0 (type 04, 433 MHz 03) was paired with the gateway before (command 04);
        // its row is stored, with the gateway's IP that the device tab's heartbeat gives every row.
        fromAnotherPhone(0, 4, "05000201F0" + "0500010104" + "0500010A03");
        // A second sensor after it in the gateway's list, whose notice stays on.
        fromAnotherPhone(0, 4, "05000201F1" + "0500010104" + "0500010A03");
        // The sensor's row is stored, then the security screen opens on the master's row, tabRow
        // with number 0 and type 0.
        DeviceScreens.tabRow(db, SENSOR, DeviceType.SLAVE_DOOR);
        AnFangActivity security = open(AnFangActivity.class, DeviceScreens.tabRow(db, 0, 0));
        ListView list = security.findViewById(R.id.listViewAnFang);
        // The list fills from the gateway's answer, so it is polled for up to 20 seconds;
        // awaitWorker then waits on the screen before the click.
        TestSupport.waitFor("the sensor in the list", 20000, () -> position(list) >= 0);
        DeviceScreens.awaitWorker(security);

        // Clicking the sensor starts DeviceOOKActivity for a result with request code 1, and the
        // test opens that intent itself.
        list.performItemClick(null, position(list), 0);
        ShadowActivity.IntentForResult started = shadowOf(security).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        DeviceOOKActivity screen = open(DeviceOOKActivity.class, started.intent);

        step(screen, "触发成功", click(screen, R.id.textViewTrigger));
        // The notice switch starts on, and one click turns it off.
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch_msg_notice)).isChecked());
        step(screen, "设置成功", click(screen, R.id.switch_msg_notice));
        assertFalse(DataCommon.GetDeviceIsMsgNotice(db, UID, SENSOR));
        // (.{8})* steps over whole eight-hex-character entries, so F0 must start an entry rather
        // than fall inside one; with notice off, the entry reads F0040300.
        assertTrue(gateway.value(0, "3901").matches("(.{8})*F0040300.*"));

        step(screen, "删除成功", click(screen, R.id.textViewDelete));
        assertTrue(screen.isFinishing());
        // Result code 1014 after the delete is handed back to the security screen by
        // receiveResult, which must remove the row from its list.
        assertEquals(1014, shadowOf(screen).getResultCode());
        shadowOf(security).receiveResult(started.intent, 1014, shadowOf(screen).getResultIntent());
        assertEquals(-1, position(list));
        assertFalse(gateway.value(0, "3901").matches("(.{8})*F0.*"));
    }
}
