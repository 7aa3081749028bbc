package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class BeiXiActivityTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;
    private DeviceInfo watch;
    private BeiXiActivity activity;

    /** Opened as the device tab opens it. */
    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        watch = new DeviceInfo();
        watch.setMasterUid(GatewayStandIn.DEFAULT_UID);
        watch.setDeviceNum((byte) 2);
        watch.setDeviceType((byte) 3);
        watch.setIpAddress(GatewayStandIn.DEFAULT_IP);
        DataCommon.UpdateDeviceInfo(db, watch);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeiXiActivity.class);
        intent.putExtra("DeviceInfo", watch);
        activity = Robolectric.buildActivity(BeiXiActivity.class, intent).setup().get();
    }

    /** Waits for the device's answer to be stored. */
    private void waitStored(byte[] param, String value) throws Exception {
        // A value counts as stored only after the latest dialog has closed and the database value
        // for that parameter equals the expected text, within 10 seconds.
        TestSupport.waitFor(value, 10000, () -> !ShadowDialog.getLatestDialog().isShowing()
                && value.equals(DataCommon.GetParamObjectValue(db, watch, param)));
    }

    private SeekBar slide(int id, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        // setProgress alone sends nothing; the stop-tracking callback invoked next is what makes
        // the screen send the value.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return bar;
    }

    private static String texts(View view) {
        // Joins the texts of all TextViews depth-first, each followed by "|", so a row reads as
        // label|value|.
        if (!(view instanceof ViewGroup)) {
            return view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        }
        String res = "";
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            res += texts(((ViewGroup) view).getChildAt(i));
        }
        return res;
    }

    @Test
    public void switchesAndSlidersSetTheWatchAndRefreshReadsItBack() throws Exception {
        activity.findViewById(R.id.switch_beixi_look).performClick();
        waitStored(ParamObject.BabyLook, "01");
        activity.findViewById(R.id.switch_beixi_led).performClick();
        waitStored(ParamObject.LedSwitch, "01");
        activity.findViewById(R.id.switch_light_sensor).performClick();
        waitStored(ParamObject.LedSenseEnable, "01");
        slide(R.id.seekBarAdjustLight, 40);
        // Slider values are stored as two hex digits: 40 becomes 28 and 60 becomes 3C.
        waitStored(ParamObject.LedFix, "28");
        SeekBar sensitivity = slide(R.id.seekBarSensitivity, 60);
        waitStored(ParamObject.SoundSensibility, "3C");
        assertEquals("3C", gateway.value(2, "1901"));

        sensitivity.setProgress(0); // moved, not released: nothing sent
        ViewGroup title = (ViewGroup) activity.findViewById(R.id.titleViewBeixi);
        title.getChildAt(title.getChildCount() - 1).performClick(); // 刷新
        // After refresh the slider shows 60 again, the value that was last sent rather than the
        // unsent 0.
        waitStored(ParamObject.CollectTemp, "25.0");
        assertEquals(60, sensitivity.getProgress());

        activity.findViewById(R.id.textViewParamList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewDeviceInfo);
        String shown = "";
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown += texts(rows.getAdapter().getView(i, null, rows));
        }
        // Rows are matched by substring of the joined texts, so the check does not depend on row
        // order.
        assertTrue(shown, shown.contains("设备类型|智能看护|"));
        assertTrue(shown, shown.contains("环境温度|25.0|"));
        assertTrue(shown, shown.contains("环境湿度|55|"));
    }

    @Test
    public void timerSleepHistoryAndIndoorScreensOpen() {
        activity.findViewById(R.id.textViewTimerList).performClick();
        Intent timer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceTimerTaskActivity.class.getName(), timer.getComponent().getClassName());
        // The timer screen receives the same watch, device number 2.
        assertEquals(2, ((DeviceInfo) timer.getSerializableExtra("DeviceInfo")).getDeviceNum());

        activity.findViewById(R.id.textViewSleepTime).performClick();
        Intent sleep = shadowOf(activity).getNextStartedActivity();
        SleepHistoryActivity history = Robolectric.buildActivity(SleepHistoryActivity.class, sleep).setup().get();
        assertTrue(((ViewGroup) history.findViewById(R.id.SleepHistoryChart)).getChildAt(0) instanceof GraphicalView);
        assertTrue(texts(history.findViewById(R.id.SleepHistoryList)).contains("|1/5|")); // 30 nights, 6 a page

        activity.findViewById(R.id.textViewTempIndex).performClick();
        Intent indoor = shadowOf(activity).getNextStartedActivity();
        IndoorActivity env = Robolectric.buildActivity(IndoorActivity.class, indoor).setup().get();
        assertTrue(((ViewGroup) env.findViewById(R.id.IndoorTempChart)).getChildAt(0) instanceof GraphicalView);
    }
}
