package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.settle;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmControlActivityTest {

    /**
     * Button ids in function-id order; the index into this array is the key number used in
     * database queries and in the code prefix check.
     */
    private static final int[] KEYS = { R.id.imageButtonSetDefence, R.id.imageButtonUnSetDefence,
            R.id.imageButtonVolUp, R.id.imageButtonVolDown };

    @Test
    public void learnsTheFourKeysThenSendsThem() throws Exception {
        GatewayStandIn gw = GatewayStandIn.start();
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        storeDevice(db, gw, 0, 0);
        // A new alarm remote on 315MHz, in study mode as AddApplianceActivity leaves it.
        ContentValues alarm = new ContentValues();
        alarm.put("applianceName", "报警器");
        alarm.put("applianceType", 3);
        alarm.put("commModule", 2);
        alarm.put("commandType", 1);
        alarm.put("masterUid", gw.uid());
        // The row id that insert returns is the appliance id passed to QueryRemoteControlInfo
        // below.
        int id = (int) db.getWritableDatabase().insert("ApplianceInfo", null, alarm);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.gridViewDevice);
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmControlActivity.class.getName(), intent.getComponent().getClassName());
        AlarmControlActivity screen = Robolectric.buildActivity(AlarmControlActivity.class, intent).setup().get();
        settle(300); // the screen's UDP thread binds its socket

        int learnedBefore = gw.learnedCodes().size();
        for (int key = 0; key < 4; key++) {
            // Copies the loop index into a final variable so that the lambda can capture it.
            final int functionId = key;
            screen.findViewById(KEYS[key]).performClick();
            Dialog study = ShadowDialog.getLatestDialog();
            assertTrue(study.isShowing());
            // A key counts as learned only once its study dialog has closed and a code is stored
            // for that function id under appliance type 3.
            waitFor("key " + key + " learned", 3000, () -> !study.isShowing()
                    && DataCommon.QueryRemoteControlInfo(db, id, 3, functionId, (byte) 0) != null);
        }
        // The four codes this test caused, in key order, since the keys were learned one after
        // another.
        List<String> learned = gw.learnedCodes().subList(learnedBefore, learnedBefore + 4);
        for (int key = 0; key < 4; key++) {
            // The stand-in's code begins with the request's module, appliance type, brand and key.
            assertTrue(learned.get(key).startsWith("0203" + "0000" + "0" + key));
            assertEquals(learned.get(key), DataCommon.QueryRemoteControlInfo(db, id, 3, key, (byte) 0).getCmdCode());
        }

        // The gateway's answer to a learn request of another phone (comm flag FFFF) is not this screen's.
        String request = null;
        // Keeps the last received frame with A1 at characters 28 to 30; this is the request the
        // next step copies.
        for (String frame : gw.received()) {
            request = frame.substring(28, 30).equalsIgnoreCase("A1") ? frame : request;
        }
        byte[] foreign = gw.answer(ByteDeal.byteStringTobyte(request.substring(0, 30) + "FFFF" + request.substring(34)));
        DeviceScreens.broadcastToTheApp(foreign, "127.0.0.1");
        settle(500);
        // Key 3's stored code must still be the one learned earlier.
        assertEquals(learned.get(3), DataCommon.QueryRemoteControlInfo(db, id, 3, 3, (byte) 0).getCmdCode());

        // Title right button: 遥控 (remote) mode, kept in the database.
        ((ViewGroup) screen.findViewById(R.id.titleViewAlarm)).getChildAt(2).performClick();
        AlertDialog mode = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first item of the mode dialog and confirms it, and idling the looper lets the
        // title text update before the check.
        mode.getListView().performItemClick(null, 0, 0);
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("遥控", ((Button) ((ViewGroup) screen.findViewById(R.id.titleViewAlarm)).getChildAt(2)).getText());

        int sentBefore = gw.sentCodes().size();
        for (int key = 0; key < 4; key++) {
            screen.findViewById(KEYS[key]).performClick();
        }
        waitFor("four codes sent", 3000, () -> gw.sentCodes().size() == sentBefore + 4);
        // Compared as lists, so the codes must be sent in the same order as they were learned.
        assertEquals(learned, gw.sentCodes().subList(sentBefore, sentBefore + 4));
    }
}
