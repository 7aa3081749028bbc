package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest {

    private GatewayStandIn gateway;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        gateway = GatewayStandIn.start();
        gateway.setSilent(false);
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        DeviceInfo master = new DeviceInfo();
        master.setMasterUid(GatewayStandIn.DEFAULT_UID);
        master.setIpAddress(GatewayStandIn.DEFAULT_IP);
        master.setIsAvailable(true);
        DataCommon.UpdateDeviceInfo(db, master);
    }

    static Activity open(Class<? extends Activity> screen, int type, int commandType) throws Exception {
        ApplianceInfo appliance = new ApplianceInfo();
        appliance.setApplianceId(7);
        appliance.setApplianceName("客厅");
        appliance.setApplianceType(type);
        appliance.setCommandType(commandType);
        appliance.setMasterUid(GatewayStandIn.DEFAULT_UID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("ApplianceInfo", appliance);
        final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Field f = screen.getDeclaredField("mUdpClient");
        f.setAccessible(true);
        final UdpClientThread udp = (UdpClientThread) f.get(activity);
        final Field s = UdpClientThread.class.getDeclaredField("mSocket");
        s.setAccessible(true);
        waitFor("the screen's UDP thread", 3000, () -> udp.revHandler != null
                && s.get(udp) != null && ((DatagramSocket) s.get(udp)).isBound());
        return activity;
    }

    /** A key with no code learns it, then the same key sends it. */
    private void learnThenSend(Activity activity, int key) throws Exception {
        final int learned = gateway.learnedCodes().size();
        activity.findViewById(key).performClick();
        final Dialog study = ShadowDialog.getLatestDialog();
        assertTrue(study.isShowing());
        waitFor("学习成功!", 3000, () -> ShadowToast.showedToast("学习成功!"));
        assertTrue(!study.isShowing());
        List<String> codes = gateway.learnedCodes();
        assertEquals(learned + 1, codes.size());
        final String code = codes.get(codes.size() - 1);
        activity.findViewById(key).performClick();
        waitFor("遥控成功", 3000, () -> ShadowToast.showedToast("遥控成功"));
        List<String> sent = gateway.sentCodes();
        assertEquals(code, sent.get(sent.size() - 1));
    }

    @Test
    public void tvLearnsThenSends() throws Exception {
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
}
