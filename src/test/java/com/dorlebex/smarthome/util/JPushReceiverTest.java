/*
 * Checks that a report pushed through the push service is handled like one arriving from the
 * gateway on the LAN. It must be stored as an alarm message, start the alarm screen and be posted
 * to the cloud. The frame is built with the app's own protocol classes for a gateway whose UID is
 * stored first. The message service is created before the push is delivered.
 */
package com.dorlebex.smarthome.util;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorlebex.smarthome.activity.AlarmActivity;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

    private static final String UID = "A1A2A3A4A5A6A7A8A9AAABAC";

    private static ProtocolBodyInfo obj(byte[] id, String content) {
        ProtocolBodyInfo o = new ProtocolBodyInfo();
        o.setObjectId(id);
        o.setObjectContent(content);
        // Every object gets length 4, which the 12-byte body length in alarmReport counts on:
        // three objects of 4 bytes.
        o.setObjectLength(4);
        return o;
    }

    /** A security alarm report (command 01, reply FF) of zone 05, door sensor, as the gateway sends it. */
    private static String alarmReport(int commFlag) {
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        // The UID goes into the head byte-inverted, while the stored gateway record keeps it as
        // written.
        head.setMasterUid(ByteDeal.byteStringInvert(UID));
        head.setDeviceNum((byte) 0);
        head.setCommandNum((byte) 1);
        head.setCommFlag((short) commFlag);
        head.setReplyFlag((byte) 0xFF);
        head.setbodyLength((short) 12);
        ArrayList<ProtocolBodyInfo> objs = new ArrayList<ProtocolBodyInfo>();
        objs.add(obj(ParamObject.ReportType, "03"));
        objs.add(obj(ParamObject.DeviceType, "04"));
        objs.add(obj(ParamObject.DeviceNo, "05"));
        return new ProtocolPackage(head, objs, true).getPackageInfo();
    }

    @Test
    public void aPushedReportIsHandledLikeALanReportAndPostedToTheCloud() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        DataBaseHelper db = new DataBaseHelper(app);
        DeviceInfo master = new DeviceInfo();
        master.setMasterUid(UID);
        DataCommon.UpdateDeviceInfo(db, master);
        Robolectric.buildService(MsgTimerService.class).create();

        String report = alarmReport(12345);
        JPushInterface.deliverMessage(app, report);
        // The cloud must receive the very frame that was pushed, text for text.
        waitFor("report posted to MessageUrl", 5000, () -> cloud.messages().contains(report));
        List<AlarmMsgInfo> alarms = DataCommon.GetAlarmMsgInfoList(db, 3);
        assertEquals(1, alarms.size());
        // The stored text names zone 05, taken from the DeviceNo object, and marks the cloud as
        // the source.
        assertEquals("云服务消息:05防区", alarms.get(0).getAlarmInfo());
        // The alarm screen is started from the application context, so it is read from the
        // application's shadow.
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
    }
}
