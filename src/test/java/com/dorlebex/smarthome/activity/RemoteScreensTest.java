/*
 * Drives the infrared remote screens under Robolectric against a GatewayStandIn that answers over
 * UDP. The tests cover learning, sending, switching the command type, cancelling a learn and a
 * fault reply. setUp starts the gateway, makes it answer and stores its row through storeDevice.
 * open builds a screen from an ApplianceInfo extra and blocks until that screen's UdpClientThread
 * has a handler and a bound socket, so clicks come only once it can send and receive.
 * learnThenSend measures learned and sent codes relative to what the gateway already holds. Tests
 * that silence the gateway rely on tearDown to turn answers back on.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.toasted;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.UdpClientThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {

    /**
     * Appliance id that open puts into every intent; commandTypeButtonSwitchesToLearnAndStoresIt
     * inserts a database row under the same id before opening its screen.
     */
    static final int APPLIANCE_ID = 7;
    private GatewayStandIn gateway;

    /** The gateway stand-in answering, and its row as the device tab stores it. */
    static GatewayStandIn gateway() {
        GatewayStandIn gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        // Records the gateway in the database the way storeDevice does; the appliances that open
        // builds carry GatewayStandIn.DEFAULT_UID as their master UID.
        storeDevice(db(), gateway, 0, 0);
        return gateway;
    }

    /**
     * Each call opens a new helper on the Robolectric application, so the tests read and write the
     * same database the screens use.
     */
    static DataBaseHelper db() {
        return new DataBaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Whether a toast with this text was shown; the app shows toasts from threads of their own. */

    @Before
    public void setUp() {
        gateway = gateway();
    }

    @After
    public void tearDown() {
        // A test that silences the gateway to keep a learn request pending would otherwise leave
        // it silent.
        gateway.setSilent(false);
    }

    /** Opens a screen with its real intent and waits until its UDP thread can send and receive. */
    static Activity open(Class<? extends Activity> screen, int type, int commandType) throws Exception {
        ApplianceInfo appliance = new ApplianceInfo();
        appliance.setApplianceId(APPLIANCE_ID);
        appliance.setApplianceName("客厅");
        appliance.setApplianceType(type);
        appliance.setCommandType(commandType);
        appliance.setMasterUid(GatewayStandIn.DEFAULT_UID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("ApplianceInfo", appliance);
        // setup() takes the activity through create, start and resume before its private fields
        // are read below.
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // mUdpClient is private and is read by reflection; getDeclaredField looks only at the
        // given class, so each screen class passed in must declare the field itself.
        Field f = screen.getDeclaredField("mUdpClient");
        f.setAccessible(true);
        final UdpClientThread udp = (UdpClientThread) f.get(activity);
        final Field s = UdpClientThread.class.getDeclaredField("mSocket");
        s.setAccessible(true);
        // waitFor polls up to 3000 ms, and the socket field is read again on each poll because it
        // may still be null at first.
        waitFor("the screen's UDP thread", 3000, () -> udp.revHandler != null
                && s.get(udp) != null && ((DatagramSocket) s.get(udp)).isBound());
        return activity;
    }

    /** A key with no code learns it, then the same key sends it. */
    private void learnThenSend(Activity activity, int key) throws Exception {
        // Taking the count before the click makes the check relative, so codes learned earlier on
        // the same gateway do not matter.
        final int learned = gateway.learnedCodes().size();
        activity.findViewById(key).performClick();
        // The first click on a key with no code opens the learning dialog, taken here as the
        // latest dialog shown.
        final Dialog study = ShadowDialog.getLatestDialog();
        assertTrue(study.isShowing());
        // The toast is shown from the app's own thread, so it is awaited rather than checked at
        // once; by then the dialog must be closed.
        waitFor("学习成功!", 3000, () -> toasted("学习成功!"));
        assertFalse(study.isShowing());
        List<String> codes = gateway.learnedCodes();
        assertEquals(learned + 1, codes.size());
        // The newest entry is the code this click produced.
        final String code = codes.get(codes.size() - 1);
        // Clicked again, the key now has a code and sends it; the gateway's last sent code must
        // equal the one just learned.
        activity.findViewById(key).performClick();
        waitFor("遥控成功", 3000, () -> toasted("遥控成功"));
        List<String> sent = gateway.sentCodes();
        assertEquals(code, sent.get(sent.size() - 1));
    }

    @Test
    public void tvLearnsThenSends() throws Exception {
        // Each test passes the screen class, the appliance type number, command type 0 and one key
        // to learn and send.
        learnThenSend(open(TvControlActivity.class, 1, 0), R.id.tv_switch);
    }

    @Test
    public void airConditionLearnsThenSends() throws Exception {
        learnThenSend(open(AirConditionActivity.class, 2, 0), R.id.view_fix_time);
    }

    @Test
    public void stbLearnsThenSends() throws Exception {
        learnThenSend(open(STBControlActivity.class, 10, 0), R.id.stb_ok);
    }

    @Test
    public void soundLearnsThenSendsKeyAboveTen() throws Exception {
        learnThenSend(open(SoundControlActivity.class, 4, 0), R.id.imageButtonOne);
    }

    @Test
    public void switchLearnsThenSends() throws Exception {
        learnThenSend(open(SwitchControlActivity.class, 6, 0), R.id.imageButtonSwitchThree);
    }

    @Test
    public void fanLearnsThenSends() throws Exception {
        learnThenSend(open(FanActivity.class, 7, 0), R.id.imageButtonShakeHead);
    }

    @Test
    public void curtainLearnsThenSends() throws Exception {
        learnThenSend(open(CurtainControlActivity.class, 9, 0), R.id.imageButtonStop);
    }

    @Test
    public void ledLearnsThenSends() throws Exception {
        learnThenSend(open(LEDControlActivity.class, 8, 0), R.id.imageButtonLightHigh);
    }

    @Test
    public void commandTypeButtonSwitchesToLearnAndStoresIt() throws Exception {
        ContentValues row = new ContentValues();
        row.put("applianceId", APPLIANCE_ID);
        row.put("commandType", 0);
        db().getWritableDatabase().insert("ApplianceInfo", null, row);
        // The row's commandType 0 matches the mode the screen opens in, labelled 遥控.
        Activity activity = open(FanActivity.class, 7, 0);
        // The mode button is the third child, index 2, of the fan screen's title view.
        Button mode = (Button) ((ViewGroup) activity.findViewById(R.id.titleViewFan)).getChildAt(2);
        assertEquals("遥控", mode.getText().toString());

        mode.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the mode dialog selects learning. The positive button applies it, and idling
        // the main looper runs the resulting work before the label and the row's commandType, now
        // 1, are checked.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("学习", mode.getText().toString());
        Cursor c = db().getReadableDatabase().rawQuery("select commandType from ApplianceInfo", null);
        assertTrue(c.moveToNext());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void cancelLearningSendsTheCancelFrame() throws Exception {
        Activity activity = open(AirConditionActivity.class, 2, 1);
        // With the gateway silent the learn request goes unanswered, so the study dialog stays
        // open until it is cancelled.
        gateway.setSilent(true);
        activity.findViewById(R.id.view_more).performClick();
        ProgressDialog study = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(study.isShowing());
        // Clearing here drops the learn request, so the first frame received afterwards is the
        // cancel frame.
        gateway.clearReceived();
        study.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(study.isShowing());
        waitFor("the cancel frame", 3000, () -> !gateway.received().isEmpty());
        // The received hex text is parsed back into a frame; command flag 3 and a first object id
        // of ParamObject.CancelStudy identify it.
        ProtocolParse frame = new ProtocolParse(ByteDeal.byteStringTobyte(gateway.received().get(0)));
        assertEquals(3, frame.getCommandFlag());
        assertArrayEquals(ParamObject.CancelStudy, frame.getObjectList(true).get(0).getObjectId());
    }

    @Test
    public void aFaultAnswerToALearnRequestEndsTheLearningWithTheFaultMessage() throws Exception {
        Activity activity = open(AirConditionActivity.class, 2, 1);
        gateway.setSilent(true);
        // Cleared before the click so that received().get(0) is the learn request itself.
        gateway.clearReceived();
        activity.findViewById(R.id.view_more).performClick();
        ProgressDialog study = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("the learn request", 3000, () -> !gateway.received().isEmpty());
        // The gateway answers the request with reply flag 04 (device fault).
        String request = gateway.received().get(0);
        // Hex characters 34 and 35 hold the reply flag. They follow 7E (chars 0-1), the 12-byte
        // UID (2-25), the device number (26-27), the command (28-29) and the two-byte comm flag
        // (30-33), as ProtocolFrameTest lays out the header; the rest of the request is kept
        // unchanged.
        byte[] fault = ByteDeal.byteStringTobyte(request.substring(0, 34) + "04" + request.substring(36));
        // The edited frame is delivered to the app together with the gateway's default IP as its
        // source.
        DeviceScreens.broadcastToTheApp(fault, GatewayStandIn.DEFAULT_IP);
        waitFor("设备故障", 3000, () -> toasted("设备故障"));
        assertFalse(study.isShowing());
    }
}
