package com.dorlebex.smarthome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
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
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;
import com.dorlebex.smarthome.bean.SceneInfoItem;
import com.dorlebex.smarthome.util.ByteDeal;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        gateway.clearReceived();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        addDevice(0, 0);
        addDevice(3, 6);
        // what the system does after MainActivity's startService: the scene receiver sends through it
        Robolectric.buildService(MsgTimerService.class).create();
    }

    private void addDevice(int num, int type) {
        DeviceInfo info = new DeviceInfo();
        info.setMasterUid(GatewayStandIn.DEFAULT_UID);
        info.setDeviceNum((byte) num);
        info.setDeviceType((byte) type);
        info.setIpAddress(GatewayStandIn.DEFAULT_IP);
        info.setIsAvailable(true);
        DataCommon.UpdateDeviceInfo(db, info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity openSceneTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_scene).performClick();
        idle();
        return main;
    }

    private static void clickTitle(View title, int textRes) {
        ViewGroup group = (ViewGroup) title;
        String text = title.getContext().getString(textRes);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no title button " + text);
    }

    private static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the editor on the fragment's intent with the given steps and hands its result back. */
    private static void edit(MainActivity main, EditorSteps steps) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ScenceEditActivity.class.getName(), intent.getComponent().getClassName());
        ScenceEditActivity editor = Robolectric.buildActivity(ScenceEditActivity.class, intent).setup().get();
        steps.run(editor);
        clickTitle(editor.findViewById(R.id.titleViewAddScence), R.string.save);
        assertEquals(1006, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(intent, 1006, shadowOf(editor).getResultIntent());
        idle();
    }

    private interface EditorSteps {
        void run(ScenceEditActivity editor);
    }

    /** The content of the object the gateway received last for this device in a set (command 03) frame, or null. */
    private String received(int dev, String objectId) {
        String content = null;
        for (String hex : gateway.received()) {
            ProtocolParse parse = new ProtocolParse(ByteDeal.byteStringTobyte(hex));
            if (parse.getDeviceFlag() == dev && parse.getCommandFlag() == 3) {
                for (ProtocolBodyInfo o : parse.getObjectList(true)) {
                    if (ByteDeal.byteTobyteString(o.getObjectId(), false).equals(objectId)) {
                        content = o.getObjectContent();
                    }
                }
            }
        }
        return content;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void addThenEditSceneWithDeviceActionAndWeeklyTimerSchedulesIt() throws Exception {
        MainActivity main = openSceneTab();
        ListView list = (ListView) main.findViewById(R.id.listViewScene);

        clickTitle(main.findViewById(R.id.titleViewScene), R.string.add_scence);
        edit(main, editor -> {
            ((EditText) editor.findViewById(R.id.scene_name)).setText("回家");
            editor.findViewById(R.id.textViewAddScencePicture).performClick();
            AlertDialog pictures = dialog();
            ((GridView) pictures.findViewById(R.id.gridViewScenePic)).performItemClick(null, 0, 0);
            ok(pictures);
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((SceneInfoItem) list.getAdapter().getItem(0)).getSceneType());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(0); // 编辑情景
        edit(main, editor -> {
            editor.findViewById(R.id.textViewSelectMasterDevice).performClick();
            ok(dialog());
            editor.findViewById(R.id.textViewAddScenceDevice).performClick();
            AlertDialog devices = dialog();
            ((ListView) devices.findViewById(R.id.listViewSceneDevice)).performItemClick(null, 1, 1); // the socket
            AlertDialog action = dialog();
            ((CheckBox) action.findViewById(R.id.checkBoxSwitch)).setChecked(true);
            ((CheckBox) action.findViewById(R.id.socket_switch)).setChecked(true);
            ok(action);
            ok(devices);

            editor.findViewById(R.id.textViewAddScenceTimer).performClick();
            AlertDialog timer = dialog();
            timer.findViewById(R.id.textViewWeekDayRepeat).performClick();
            AlertDialog weekDays = dialog();
            shadowOf(weekDays).clickOnItem(0); // Monday
            ok(weekDays);
            timer.findViewById(R.id.textViewDateTime).performClick();
            AlertDialog time = dialog();
            TimePicker picker = (TimePicker) time.findViewById(R.id.timePickerTimer);
            picker.setHour(8);
            picker.setMinute(30);
            ok(time);
            ok(timer);
        });

        List<SceneInfoItem> stored = DataCommon.GetSceneInfoList(db);
        assertEquals(1, stored.size());
        SceneInfoItem scene = stored.get(0);
        assertEquals("回家", scene.getSceneItemName());
        assertEquals("1|1-8-30", scene.getSceneTimer());
        assertTrue(scene.getIsEnable());
        assertEquals(1, scene.getSceneDeviceActionInfoList().size());
        assertEquals("1", scene.getSceneDeviceActionInfoList().get(0).getDeviceActionMap().get("2001"));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // at its time the alarm sends the scene's actions to the gateway
        alarms().fireAlarm(alarm);
        TestSupport.waitFor("the socket switched by the timer", 3000, () -> "01".equals(received(3, "2001")));
    }

    private SceneInfoItem storeScene(boolean enable, String timer, String socketSwitch) {
        SceneInfoItem scene = new SceneInfoItem();
        scene.setSceneItemName("离家");
        scene.setSceneType(2);
        scene.setIsEnable(enable);
        scene.setSceneTimer(timer);
        DataCommon.UpdateSceneInfoData(db, scene);
        scene = DataCommon.GetSceneInfoList(db).get(0);
        SceneDeviceActionInfo action = new SceneDeviceActionInfo();
        DeviceInfo socket = new DeviceInfo();
        socket.setMasterUid(GatewayStandIn.DEFAULT_UID);
        socket.setDeviceNum((byte) 3);
        action.setDeviceInfo(socket);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("2001", socketSwitch);
        action.setDeviceActionMap(map);
        ArrayList<SceneDeviceActionInfo> actions = new ArrayList<SceneDeviceActionInfo>();
        actions.add(action);
        scene.setSceneDeviceActionInfoList(actions);
        DataCommon.UpdateSceneInfoData(db, scene);
        return scene;
    }

    @Test
    public void tapRunsSceneOnTheGatewayAndDeleteRemovesIt() throws Exception {
        storeScene(true, "", "0");
        MainActivity main = openSceneTab();
        ListView list = (ListView) main.findViewById(R.id.listViewScene);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        TestSupport.waitFor("the socket switched by the scene", 3000, () -> "00".equals(received(3, "2001")));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(dialog()).clickOnItem(1); // 删除情景
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DataCommon.GetSceneInfoList(db).isEmpty());
    }

    @Test
    public void editorKeepsTheStoredEnableFlagAndWeeklyTime() {
        SceneInfoItem scene = storeScene(false, "1|1-8-30", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScenceEditActivity.class);
        intent.putExtra(ScenceEditActivity.SCENE_KEY, scene);
        ScenceEditActivity editor = Robolectric.buildActivity(ScenceEditActivity.class, intent).setup().get();

        editor.findViewById(R.id.textViewAddScenceTimer).performClick();
        ok(dialog()); // the timer as it was
        clickTitle(editor.findViewById(R.id.titleViewAddScence), R.string.save);

        SceneInfoItem saved = (SceneInfoItem) shadowOf(editor).getResultIntent()
                .getSerializableExtra(ScenceEditActivity.SCENE_KEY);
        assertFalse(saved.getIsEnable());
        assertEquals("1|1-8-30", saved.getSceneTimer());
    }
}
