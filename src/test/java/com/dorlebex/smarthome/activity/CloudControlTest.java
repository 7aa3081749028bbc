/*
 * Checks that device screens of a gateway flagged for cloud control send their commands through
 * CloudStandIn instead of the LAN, and show the reply that comes back. Only the master row (device
 * 0) written in setUp has cloud control switched on; slave rows are built without it. Each test
 * opens a screen for a row whose address is OFF_LAN_IP, then clicks a control and waits for the
 * reply toast. It then checks GatewayStandIn's object values, its list of sent codes or the app
 * database.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import standin.GatewayStandIn;

/**
 * Screens of a gateway whose cloud switch is on send through ControlUrl; the stand-in relays to
 * the gateway stand-in. The gateway's LAN address is one nothing listens on, so only the cloud
 * path can reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudControlTest {

    /**
     * This is a loopback address with no listener, so a reply can only come through the cloud
     * relay.
     */
    private static final String OFF_LAN_IP = "127.0.0.99";

    private GatewayStandIn mGateway;
    private DataBaseHelper mDb;

    @Before
    public void setUp() {
        CloudStandIn.start();
        mGateway = GatewayStandIn.start();
        // Set explicitly in every setUp, so a gateway left silent cannot make the next test time
        // out.
        mGateway.setSilent(false);
        mDb = new DataBaseHelper(RuntimeEnvironment.getApplication());
        DeviceInfo master = device(0, 0);
        // The SSID and the MAC are joined by '|'.
        master.setHomeSSID("HomeNet|AA:BB:CC:DD:EE:FF");
        master.setIsCloudControl(true);
        DataCommon.UpdateDeviceInfo(mDb, master);
    }

    /**
     * Builds a row for device num of the default gateway at OFF_LAN_IP; num 0 with type 0 is the
     * gateway row itself.
     */
    private static DeviceInfo device(int num, int type) {
        DeviceInfo info = new DeviceInfo();
        info.setMasterUid(GatewayStandIn.DEFAULT_UID);
        info.setDeviceNum((byte) num);
        info.setDeviceType((byte) type);
        info.setIpAddress(OFF_LAN_IP);
        return info;
    }

    private DeviceSocketActivity openSocket(DeviceInfo socket) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSocketActivity.class);
        intent.putExtra("DeviceInfo", socket);
        return Robolectric.buildActivity(DeviceSocketActivity.class, intent).setup().get();
    }

    @Test
    public void socketSwitchGoesThroughTheCloudAndShowsTheGatewaysReply() throws Exception {
        // The type comes from GatewayStandIn, so the row matches the slave it simulates at number
        // 3.
        DeviceInfo socket = device(3, mGateway.slaveType(3));
        DeviceSocketActivity screen = openSocket(socket);
        screen.findViewById(R.id.switch_socket).performClick();
        // The toast must match exactly. Object 2001 must then hold 01 both on the gateway and in
        // the local database.
        waitFor("reply toast", 5000, () -> "智能插座打开".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("01", mGateway.value(3, "2001"));
        assertEquals("01", DataCommon.GetParamObjectValue(mDb, socket, ParamObject.SocketSwitch));
    }

    @Test
    public void aSilentGatewayShowsTheCloudsAnswer() throws Exception {
        // A silent gateway never answers, so the expected toast text comes from the cloud; the
        // finally block restores answering even if the wait fails.
        mGateway.setSilent(true);
        try {
            DeviceSocketActivity screen = openSocket(device(3, mGateway.slaveType(3)));
            screen.findViewById(R.id.switch_socket).performClick();
            waitFor("cloud answer", 5000, () -> "设备无回复1".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            mGateway.setSilent(false);
        }
    }

    @Test
    public void fanRemoteSendsTheStoredCodeThroughTheCloud() throws Exception {
        ApplianceInfo fan = new ApplianceInfo();
        fan.setApplianceId(7001);
        fan.setApplianceName("风扇");
        fan.setMasterUid(GatewayStandIn.DEFAULT_UID);
        fan.setDeviceNum(1);
        fan.setCommandType(0);
        RemoteControl code = new RemoteControl();
        code.setApplianceType(7);
        code.setFunctionId(0);
        code.setCmdCode("A1B2C3D4");
        // The code is stored under the appliance id for function 0, and clicking the switch button
        // sends it.
        DataCommon.UpdateRemoteControlInfo(mDb, code, fan.getApplianceId());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FanActivity.class);
        intent.putExtra("ApplianceInfo", fan);
        FanActivity screen = Robolectric.buildActivity(FanActivity.class, intent).setup().get();
        // The screen toasts its control mode when it opens; waiting for that first keeps it from
        // being taken for the reply.
        waitFor("mode toast", 3000, () -> "云服务控制模式".equals(ShadowToast.getTextOfLatestToast()));

        // The count is taken before the click, so only codes sent by this click satisfy the
        // assertion below.
        int sent = mGateway.sentCodes().size();
        screen.findViewById(R.id.imageButtonSwitch).performClick();
        waitFor("reply toast", 5000, () -> "遥控成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mGateway.sentCodes().size() > sent);
        assertEquals("A1B2C3D4", mGateway.sentCodes().get(mGateway.sentCodes().size() - 1));
    }
}
