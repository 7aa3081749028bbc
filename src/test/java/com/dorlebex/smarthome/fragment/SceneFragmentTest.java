/*
 * Drives the scene tab and the scene editor through their dialogs and checks what ends up in the
 * database, in the alarm manager and at the gateway. setUp stores a gateway and one socket and
 * creates the message service that scene runs are sent through. The helpers click title buttons,
 * idle the main looper so posted work and dialogs appear, and pass the editor's result back to the
 * main screen.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.activity.ScenceEditActivity;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;
import com.dorlebex.smarthome.bean.SceneInfoItem;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.MsgTimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Consumer;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private DeviceInfo socket;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        gateway.clearReceived();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        storeDevice(db, gateway, 0, 0);
        // The socket is device 3, the number socketSet looks for in frames.
        socket = storeDevice(db, gateway, 3, 6);
        // as the system does after MainActivity's startService: the scene receiver sends through it
        Robolectric.buildService(MsgTimerService.class).create();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks, dialogs and results posted there
        // have taken effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog shown by a posted task become the latest one.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickTitle(View title, int textRes) {
        ViewGroup group = (ViewGroup) title;
        // Clicks every Button child whose text is the given string. If none matches, nothing
        // happens here and the test fails later on its assertions.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().equals(title.getContext().getString(textRes))) {
                child.performClick();
            }
        }
    }

    private static ListView openSceneTab(MainActivity main) {
        main.findViewById(R.id.tab_scene).performClick();
        idle();
        return (ListView) main.findViewById(R.id.listViewScene);
    }

    /** Runs the editor the scene tab started, saves and hands the result back. */
    private static void edit(MainActivity main, Consumer<ScenceEditActivity> steps) {
        // Takes the intent started by the preceding add or edit click and removes it from the
        // queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScenceEditActivity editor = Robolectric.buildActivity(ScenceEditActivity.class, intent).setup().get();
        steps.accept(editor);
        clickTitle(editor.findViewById(R.id.titleViewAddScence), R.string.save);
        // The result code is asserted before delivery, so a save that did not finish the editor
        // fails here rather than at the list count.
        assertEquals(1006, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(intent, 1006, shadowOf(editor).getResultIntent());
        idle();
    }

    /** In the timer panel: a weekly repeat on Monday, then the time dialog, which is returned. */
    private static AlertDialog mondayThenTime(AlertDialog timer) {
        timer.findViewById(R.id.textViewWeekDayRepeat).performClick();
        AlertDialog weekDays = dialog();
        shadowOf(weekDays).clickOnItem(0); // Monday
        // The weekday dialog is confirmed before the time row is clicked, so dialog() then returns
        // the time dialog as the latest.
        ok(weekDays);
        timer.findViewById(R.id.textViewDateTime).performClick();
        return dialog();
    }

    /** The editor opened on a stored scene. */
    private static ScenceEditActivity openEditor(SceneInfoItem scene) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScenceEditActivity.class);
        intent.putExtra(ScenceEditActivity.SCENE_KEY, scene);
        return Robolectric.buildActivity(ScenceEditActivity.class, intent).setup().get();
    }

    /** Saves and returns the scene the editor hands back. */
    private static SceneInfoItem saved(ScenceEditActivity editor) {
        clickTitle(editor.findViewById(R.id.titleViewAddScence), R.string.save);
        // Only reads the scene from the result intent; the result code is not checked here.
        return (SceneInfoItem) shadowOf(editor).getResultIntent().getSerializableExtra(ScenceEditActivity.SCENE_KEY);
    }

    /** Whether the gateway got a set (command 03) switching the socket (device 3) to this value. */
    private boolean socketSet(String value) {
        // Each received frame is hex text: characters 26 to 29 must read 0303, and the frame must
        // hold 042001 followed by the value. For example, socketSet("01") looks for 04200101.
        for (String hex : gateway.received()) {
            if (hex.startsWith("0303", 26) && hex.contains("042001" + value)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addedAndEditedSceneIsStoredAndItsWeeklyTimerRunsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openSceneTab(main);
        // Opens the editor with no stored scene; edit picks up the intent this click starts.
        clickTitle(main.findViewById(R.id.titleViewScene), R.string.add_scence);
        edit(main, editor -> {
            clickTitle(editor.findViewById(R.id.titleViewAddScence), R.string.save); // no name yet
            idle();
            assertTrue(TestSupport.toasted("情景名称不能为空"));
            // An empty name shows a toast and leaves the editor open, so the remaining steps run
            // in the same editor.
            assertFalse(editor.isFinishing());
            ((EditText) editor.findViewById(R.id.scene_name)).setText("回家");
            editor.findViewById(R.id.textViewAddScencePicture).performClick();
            AlertDialog pictures = dialog();
            ((GridView) pictures.findViewById(R.id.gridViewScenePic)).performItemClick(null, 0, 0);
            ok(pictures);
        });
        assertEquals(1, list.getAdapter().getCount());

        // The listener is called directly, with no view, for position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(0); // 编辑情景
        edit(main, editor -> {
            editor.findViewById(R.id.textViewAddScencePicture).performClick();
            ok(dialog()); // the picture as it was
            editor.findViewById(R.id.textViewSelectMasterDevice).performClick();
            // Confirms the gateway dialog with whatever it preselects.
            ok(dialog());
            editor.findViewById(R.id.textViewAddScenceDevice).performClick();
            AlertDialog devices = dialog();
            ((ListView) devices.findViewById(R.id.listViewSceneDevice)).performItemClick(null, 1, 1); // the socket
            // Clicking the socket at position 1 opens its action dialog. Both switch boxes are
            // then checked, which is stored as action 2001 set to 1.
            AlertDialog action = dialog();
            ((CheckBox) action.findViewById(R.id.checkBoxSwitch)).setChecked(true);
            ((CheckBox) action.findViewById(R.id.socket_switch)).setChecked(true);
            ok(action);
            ok(devices);
            editor.findViewById(R.id.textViewAddScenceTimer).performClick();
            AlertDialog timer = dialog();
            AlertDialog time = mondayThenTime(timer);
            ((TimePicker) time.findViewById(R.id.timePickerTimer)).setHour(8);
            ((TimePicker) time.findViewById(R.id.timePickerTimer)).setMinute(30);
            // Confirms the time dialog first, then the timer panel, innermost first.
            ok(time);
            ok(timer);
        });

        assertEquals(1, list.getAdapter().getCount());
        SceneInfoItem scene = DataCommon.GetSceneInfoList(db).get(0);
        // Name, scene type, timer string and enable flag in one line. A weekly Monday timer at
        // 8:30 is stored as 1|1-8-30.
        assertEquals("回家 1 1|1-8-30 true", scene.getSceneItemName() + " " + scene.getSceneType() + " "
                + scene.getSceneTimer() + " " + scene.getIsEnable());
        assertEquals("1", scene.getSceneDeviceActionInfoList().get(0).getDeviceActionMap().get("2001"));

        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Weekly repeat: 7 × 86,400,000 ms = 604,800,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        // 8:30 is 8 × 60 + 30 = 510 minutes after midnight. Comparing minutes checks hour and
        // minute together, in the default time zone.
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        // Firing the alarm runs the scene through the service created in setUp, which sends the
        // switch-on frame to the gateway.
        alarms.fireAlarm(alarm);
        TestSupport.waitFor("the socket switched on by the timer", 3000, () -> socketSet("01"));
    }

    /**
     * Stores a named scene and reads it back as the first list entry; get(0) assumes no scene was
     * stored before. It then adds one action that switches the socket off (2001 set to 0) and
     * writes the scene again.
     */
    private SceneInfoItem storeScene(boolean enable, String timer) {
        SceneInfoItem scene = new SceneInfoItem();
        scene.setSceneItemName("离家");
        scene.setIsEnable(enable);
        scene.setSceneTimer(timer);
        DataCommon.UpdateSceneInfoData(db, scene);
        scene = DataCommon.GetSceneInfoList(db).get(0);
        SceneDeviceActionInfo action = new SceneDeviceActionInfo();
        action.setDeviceInfo(socket);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("2001", "0");
        action.setDeviceActionMap(map);
        scene.getSceneDeviceActionInfoList().add(action);
        DataCommon.UpdateSceneInfoData(db, scene);
        return scene;
    }

    @Test
    public void tapRunsTheSceneOnTheGatewayAndDeleteRemovesIt() throws Exception {
        storeScene(true, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openSceneTab(main);

        // A plain tap runs the stored scene, whose single action sends 00 to the socket.
        list.performItemClick(null, 0, 0);
        TestSupport.waitFor("the socket switched off by the scene", 3000, () -> socketSet("00"));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(1); // 删除情景
        idle();
        // The delete clears both the adapter and the database.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DataCommon.GetSceneInfoList(db).isEmpty());
    }

    @Test
    public void editorKeepsTheStoredEnableFlagAndWeeklyTime() {
        // A disabled scene with a Monday 8:30 weekly timer, so any default the editor applied
        // would show in the saved result.
        ScenceEditActivity editor = openEditor(storeScene(false, "1|1-8-30"));

        editor.findViewById(R.id.textViewAddScenceTimer).performClick();
        AlertDialog timer = dialog();
        timer.findViewById(R.id.textViewDateTime).performClick();
        AlertDialog time = dialog();
        ((TimePicker) time.findViewById(R.id.timePickerTimer)).setHour(9); // moved, then cancelled
        // Cancelling must drop the 9 that was set on the picker.
        time.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ok(timer); // the timer as it was

        SceneInfoItem saved = saved(editor);
        assertFalse(saved.getIsEnable());
        assertEquals("1|1-8-30", saved.getSceneTimer());
    }

    @Test
    public void weeklyTimerConfirmedAtTheTimeThePickerShowsKeepsThatTime() {
        ScenceEditActivity editor = openEditor(storeScene(true, ""));

        editor.findViewById(R.id.textViewAddScenceTimer).performClick();
        AlertDialog timer = dialog();
        AlertDialog time = mondayThenTime(timer);
        TimePicker picker = time.findViewById(R.id.timePickerTimer);
        // The picker's starting hour and minute are read rather than fixed, so whatever it starts
        // at is the expected value.
        String shown = picker.getHour() + "-" + picker.getMinute();
        ok(time);
        ok(timer);
        // For example, a picker showing 7 and 5 must give 1|1-7-5, with no zero padding.
        assertEquals("1|1-" + shown, saved(editor).getSceneTimer());
    }
}
