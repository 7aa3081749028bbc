/*
 * Exercises the socket's timer screen against GatewayStandIn, whose object 3501 on device 3 holds
 * the timer table as consecutive 6-byte slots. Tasks are seeded in the app database with
 * storeTask, and the screen is reached by clicking the timer list on the socket screen. Dialogs
 * are worked through their Robolectric shadows, with the main looper idled so shown dialogs and
 * clicks take effect. After each command the tests compare the slot's hex with what the dialog or
 * stored task implies, then read the task back from the database and the list row. A slot reads as
 * number, time as minutes then hours, weekday mask, action, enable flag.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.TimerTaskInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.view.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.GatewayStandIn;

/** The socket's timer table (device 3 of the gateway stand-in), opened from the socket screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTimerTaskActivityTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    /**
     * The socket row, device 3 of type 6, which every task and screen refers to.
     */
    private DeviceInfo socket;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        socket = storeDevice(db, gateway, 3, 6);
        storeDevice(db, gateway, 0, 0);
    }


    /**
     * Goes through the socket screen, so the timer screen receives the exact intent that screen
     * starts rather than one built here.
     */
    private DeviceTimerTaskActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSocketActivity.class);
        intent.putExtra("DeviceInfo", socket);
        DeviceSocketActivity screen = Robolectric.buildActivity(DeviceSocketActivity.class, intent).setup().get();
        screen.findViewById(R.id.textViewTimerList).performClick();
        Intent timer = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceTimerTaskActivity.class, timer).setup().get();
    }

    /**
     * mmhh puts minutes before hours, as "1508" reaching slot 2 shows. week is a bit mask with bit
     * 0 for the first weekday in the picker.
     */
    private TimerTaskInfo storeTask(int num, String mmhh, int week, int action) {
        TimerTaskInfo t = new TimerTaskInfo();
        t.setMasterUid(socket.getMasterUid());
        t.setDeviceNum(socket.getDeviceNum());
        t.setOperateNum(num);
        t.setOperateTime(mmhh);
        t.setWeekDayRepeat((byte) week);
        t.setTimerAction(action);
        t.setTimerTaskName("定时任务" + num);
        DataCommon.UpdateTimerTaskInfo(db, t);
        return t;
    }

    private List<TimerTaskInfo> stored() {
        return DataCommon.GetDeviceTimerTaskList(db, socket);
    }

    /** The 6 bytes (hex) the stand-in's table holds in slot num. */
    private String slot(int num) {
        // Slot num covers hex characters (num-1)*12 up to num*12; for example, slot 10 is
        // characters 108 to 120.
        return gateway.value(3, "3501").substring((num - 1) * 12, num * 12);
    }

    private static void waitForToast(String text) throws Exception {
        // showedToast looks at every toast since the last reset, which is why a second wait for
        // the same text needs ShadowToast.reset first.
        waitFor("toast " + text, 5000, () -> ShadowToast.showedToast(text));
    }

    /** The dialog just opened, once shown. */
    private static AlertDialog latestDialog() {
        // Idling first lets a dialog whose showing was posted to the main looper appear before it
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, and whatever it updates or closes, before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void addAndEditATask() throws Exception {
        DeviceTimerTaskActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewTimerTask);

        screen.findViewById(R.id.textViewAddTimer).performClick();
        AlertDialog edit = latestDialog();
        SwitchButton action = edit.findViewById(R.id.operate_switch);
        // A new task starts with the switch labelled 插座开关 and checked, meaning the socket is
        // switched on.
        assertEquals("插座开关 true", action.getText() + " " + action.isChecked());
        edit.findViewById(R.id.textViewWeekDayRepeat).performClick();
        AlertDialog week = latestDialog();
        // Picker items 0 and 2 are 星期一 and 星期三, that is bits 0 and 2, so the mask is 1 + 4 = 5.
        shadowOf(week).clickOnItem(0);
        shadowOf(week).clickOnItem(2);
        ok(week);
        edit.findViewById(R.id.textViewDateTime).performClick();
        AlertDialog time = latestDialog();
        TimePicker picker = time.findViewById(R.id.timePickerTimer);
        picker.setHour(7);
        picker.setMinute(30);
        ok(time);
        assertEquals("星期一、星期三", ((TextView) edit.findViewById(R.id.textSelectWeekDay)).getText().toString());
        assertEquals("7时30分", ((TextView) edit.findViewById(R.id.textSelectDateTime)).getText().toString());
        ok(edit);

        waitForToast("定时任务更新成功");
        // Slot 1 reads 01 3007 05 01 01: task 1, 07:30 stored as minute 30 then hour 07, mask 5,
        // action on, enabled.
        assertEquals("013007050101", slot(1));
        TimerTaskInfo t = stored().get(0);
        assertEquals("定时任务1 3007 5 1 1", t.getTimerTaskName() + " " + t.getOperateTime() + " "
                + t.getWeekDayRepeat() + " " + t.getTimerAction() + " " + t.getIsEnable());
        assertEquals("07:30", ((TextView) row(list, 0).findViewById(R.id.textViewTimerTime)).getText().toString());

        // Cleared so the wait below needs a new success toast, not the one left from adding.
        ShadowToast.reset();
        shadowOf(list).performItemClick(0);
        edit = latestDialog();
        // Toggling the switch turns the action off, so slot 1 becomes 013007050001 and the row
        // shows 关闭.
        edit.findViewById(R.id.operate_switch).performClick();
        ok(edit);
        waitForToast("定时任务更新成功");
        assertEquals("013007050001", slot(1));
        assertEquals(0, stored().get(0).getTimerAction());
        assertEquals("关闭", ((TextView) row(list, 0).findViewById(R.id.textViewTimerAction)).getText().toString());
    }

    @Test
    public void setSendsTheTableAndQueryBringsADeletedTaskBack() throws Exception {
        storeTask(2, "1508", 0x7F, 0);
        DeviceTimerTaskActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewTimerTask);

        // Set sends the whole stored table: task 2 fills slot 2 with 02 1508 7F 00 01, while slot
        // 1 stays all zero.
        screen.findViewById(R.id.textViewSet).performClick();
        waitForToast("定时策略表设置成功");
        assertEquals("0215087F0001", slot(2));
        assertEquals("000000000000", slot(1));

        // Deleting is local: the task stays on the device.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        // Item 1 of the long-press menu removes the task from the database and the list only.
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals(0, stored().size());
        assertEquals(0, list.getAdapter().getCount());

        // Query reads the device's table back into the database, so the task deleted locally
        // returns with its slot values.
        screen.findViewById(R.id.textViewQuery).performClick();
        waitForToast("定时策略表查询成功");
        // The list updates after the toast, so it is polled separately.
        waitFor("the device's table", 3000, () -> list.getAdapter().getCount() == 1);
        TimerTaskInfo t = stored().get(0);
        assertEquals("2 1508 127 0 1", t.getOperateNum() + " " + t.getOperateTime() + " "
                + t.getWeekDayRepeat() + " " + t.getTimerAction() + " " + t.getIsEnable());
    }

    @Test
    public void untickingARowSendsThatTaskWithItsSlotNumber() throws Exception {
        // Slot 10 (0A) with time 0022, mask 01, action on.
        storeTask(10, "0022", 0x01, 1);
        DeviceTimerTaskActivity screen = open();
        ListView list = screen.findViewById(R.id.listViewTimerTask);

        ((CheckBox) row(list, 0).findViewById(R.id.checkBoxTimerEnable)).performClick();

        waitForToast("定时任务更新成功");
        assertEquals("0A0022010100", slot(10));
        assertEquals(0, stored().get(0).getIsEnable());
    }
}
