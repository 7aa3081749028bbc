package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static com.dorlebex.smarthome.activity.RemoteScreensTest.APPLIANCE_ID;
import static com.dorlebex.smarthome.activity.RemoteScreensTest.db;
import static com.dorlebex.smarthome.activity.RemoteScreensTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenKeysTest {

    private GatewayStandIn gateway;

    @Before
    public void setUp() {
        gateway = RemoteScreensTest.gateway();
    }

    /**
     * The command string is C0DE plus the function id as two hex digits, e.g. 4 gives C0DE04, so a
     * code the gateway received shows which function it came from.
     */
    private static void storeCode(int type, int functionId) {
        RemoteControl rc = new RemoteControl();
        rc.setApplianceType(type);
        rc.setFunctionId(functionId);
        rc.setCommModule((byte) 1);
        rc.setCmdCode(String.format("C0DE%02X", functionId));
        DataCommon.UpdateRemoteControlInfo(db(), rc, APPLIANCE_ID);
    }

    private static int[] telecontrol() {
        // Only rows with buttonId below 6 are read, in buttonId order, so each array slot belongs
        // to one button and equal arrays mean equal stored state.
        Cursor c = db().getReadableDatabase().rawQuery(
                "select functionId from Telecontrol where buttonId<6 order by buttonId", null);
        int[] ids = new int[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getInt(0);
        }
        c.close();
        return ids;
    }

    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts the codes before clicking, then waits for exactly one more per id; if a key sends
     * nothing, the count stays short and the wait fails after 3 s.
     */
    private void click(Activity activity, int... ids) throws Exception {
        final int sent = gateway.sentCodes().size();
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        waitFor("the codes sent", 3000, () -> gateway.sentCodes().size() == sent + ids.length);
    }

    @Test
    public void airConditionKeysChangeStatusAndStoredState() throws Exception {
        // Codes are stored for eight function ids; the first six are also the state expected after
        // the first six keys.
        for (int fid : new int[] { 16, 21, 41, 49, 51, 61, 7, 8 }) {
            storeCode(2, fid);
        }
        Activity ac = open(AirConditionActivity.class, 2, 0);
        // The wind-mode indicator stays hidden until a key has been pressed.
        assertEquals(View.GONE, ac.findViewById(R.id.view_show_wind_mode).getVisibility());

        click(ac, R.id.view_dianyuan, R.id.view_moshi, R.id.view_wendujia,
                R.id.view_fengxiang_horizontal, R.id.view_fengxiang_vertical, R.id.view_fengliang);
        // The six keys leave the state 16, 21, 41, 49, 51, 61 and show auto mode, the 27 image and
        // fan level one.
        assertArrayEquals(new int[] { 16, 21, 41, 49, 51, 61 }, telecontrol());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.view_show_wind_mode).getVisibility());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.view_show_wind_horizontal).getVisibility());
        assertEquals(R.drawable.mode_auto_white, image(ac, R.id.view_show_wind_mode));
        assertEquals(R.drawable.img_temp_27, image(ac, R.id.view_show_wind_temp));
        assertEquals(R.drawable.wind_amount_white_one, image(ac, R.id.view_show_wind_amount));

        click(ac, R.id.hot_mode);
        // Heat mode changes every slot but the first and shows the 22 image; the horizontal
        // indicator is hidden in this mode.
        assertArrayEquals(new int[] { 16, 22, 36, 48, 50, 65 }, telecontrol());
        assertEquals(R.drawable.mode_warm_white, image(ac, R.id.view_show_wind_mode));
        assertEquals(R.drawable.img_temp_22, image(ac, R.id.view_show_wind_temp));
        assertEquals(View.GONE, ac.findViewById(R.id.view_show_wind_horizontal).getVisibility());

        click(ac, R.id.cold_mode);
        // From heat mode, only the second and third slots change, to 20 and 40, and the 26 image
        // is shown.
        assertArrayEquals(new int[] { 16, 20, 40, 48, 50, 65 }, telecontrol());
        assertEquals(R.drawable.mode_cold_black, image(ac, R.id.view_show_wind_mode));
        assertEquals(R.drawable.img_temp_26, image(ac, R.id.view_show_wind_temp));
    }

    @Test
    public void switchButtonIsRenamedAndExecutedFromItsMenu() throws Exception {
        // Type -95 with function 4 gives C0DE04, the code the execute step below waits for from
        // the fifth button.
        storeCode(-95, 4);
        Activity sw = open(SwitchControlActivity.class, 6, 0);
        Button five = (Button) sw.findViewById(R.id.imageButtonSwitchFive);

        // Menu item 0 renames: the dialog's view is the text field, and the new name shows on the
        // button and is stored at index 4, the fifth button counting from 0.
        five.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("台灯");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("台灯", five.getText().toString());
        assertEquals("台灯", DataCommon.GetInitButtonName(db(), APPLIANCE_ID).get(4));

        five.performLongClick();
        // Menu item 1 runs the button at once, and the gateway receives the stored code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("立即执行", 3000, () -> gateway.sentCodes().contains("C0DE04"));
    }

    @Test
    public void tvAndStbChannelPanelKeysSendTheirIds() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(TvControlActivity.class, STBControlActivity.class)) {
            // Both screens are opened with the same arguments, and the record is cleared for each
            // screen, so received().get(0) is that screen's key frame.
            Activity activity = open(screen, 1, 1);
            gateway.clearReceived();
            activity.findViewById(R.id.channel_num).performClick();
            AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("请选择电视频道!", shadowOf(panel).getTitle().toString());
            panel.findViewById(R.id.Button5).performClick();
            waitFor("the key's frame", 3000, () -> !gateway.received().isEmpty());
            // The frame is parsed back into its objects, and only the FunctionButton object's
            // content is compared; the key on Button5 must carry 10 on both screens.
            List<ProtocolBodyInfo> objects = new ProtocolParse(
                    ByteDeal.byteStringTobyte(gateway.received().get(0))).getObjectList(false);
            for (ProtocolBodyInfo o : objects) {
                if (Arrays.equals(ParamObject.FunctionButton, o.getObjectId())) {
                    assertEquals(screen.getSimpleName(), "10", o.getObjectContent());
                }
            }
        }
    }
}
