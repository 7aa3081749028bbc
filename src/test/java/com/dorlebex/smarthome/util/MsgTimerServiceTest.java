/*
 * Checks how the message service handles reports from the gateway: storing them, opening the alarm
 * screen or raising a notification, and sending or recognising alarm confirms. setUp stores the
 * gateway, starts the main screen and creates the service. report sends a frame and waits for its
 * acknowledgement, and nextStarted and openAlarm take the screen the service started and build its
 * dialog. createService and report are public and static, so they can be called from other test
 * classes.
 */
package com.dorlebex.smarthome.util;

import static com.dorlebex.smarthome.TestSupport.settle;
import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.toasted;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorlebex.smarthome.activity.AlarmActivity;
import com.dorlebex.smarthome.activity.AlarmMsgInfoActivity;
import com.dorlebex.smarthome.activity.BeiXiMsgActivity;
import com.dorlebex.smarthome.activity.DeviceSocketActivity;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceType;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class MsgTimerServiceTest {

    private GatewayStandIn gw;
    private Application app;
    private DataBaseHelper db;

    /**
     * The gateway is known to the app and MainActivity is started. MainActivity starts the service
     * with startService, which Robolectric does not act on, so the service is then created as the
     * system would create it.
     */
    @Before
    public void setUp() throws Exception {
        // Robolectric plays only media it is told about: the alarm sound is there.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        gw = GatewayStandIn.start();
        app = RuntimeEnvironment.getApplication();
        db = new DataBaseHelper(app);
        // The gateway's own record, device number 0.
        storeDevice(db, gw, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checks that MainActivity asked for this service before the service is created by hand.
        assertEquals(MsgTimerService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        createService();
    }

    /**
     * Creates the service as the system would. The app never closes its UDP sockets, so the socket
     * of a service created by an earlier test is closed first: one service handles each report.
     */
    public static void createService() throws Exception {
        Field client = MsgTimerService.class.getDeclaredField("mUdpClient");
        client.setAccessible(true);
        // The field is static, so it is read with a null target.
        Object old = client.get(null);
        if (old != null) {
            Field socket = UdpClient.class.getDeclaredField("mSocket");
            socket.setAccessible(true);
            ((DatagramSocket) socket.get(old)).close();
        }
        Robolectric.buildService(MsgTimerService.class).create();
    }

    /** Sends a report from the gateway and waits for the app's acknowledgement of it. */
    public static void report(GatewayStandIn gw, int type, int deviceType, int deviceNum) throws Exception {
        // Up to three attempts, each waiting 2000 ms for the ack; the third failure is rethrown.
        for (int i = 0; ; i++) {
            String frame = gw.sendReport(type, deviceType, deviceNum, "20240115103000", null, -1);
            // The ack is the same frame up to the comm flag, with the reply flag 00.
            final String ackHead = frame.substring(0, 34) + "00";
            try {
                waitFor("ack", 2000, () -> gw.received().stream().anyMatch(f -> f.startsWith(ackHead)));
                return;
            } catch (AssertionError e) {
                // The service's socket may not be bound yet when the first report goes out.
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    private Intent nextStarted() throws Exception {
        // A one-element array lets the lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue.
        Intent[] started = new Intent[1];
        waitFor("a started screen", 3000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private AlertDialog openAlarm(Intent alarm) {
        assertEquals(AlarmActivity.class.getName(), alarm.getComponent().getClassName());
        Robolectric.buildActivity(AlarmActivity.class, alarm).setup();
        // The alarm screen shows its message as an alert dialog, read as the latest one after
        // setup.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alarmReportIsStoredAndOpensTheAlarmScreenWhoseDismissConfirmsIt() throws Exception {
        // A security report from a door sensor, which matches the stored name and the dialog text
        // checked below.
        report(gw, 3, 4, 0xA1);

        waitFor("stored message", 3000, () -> DataCommon.GetAlarmMsgInfoList(db, 3).size() == 1);
        AlarmMsgInfo stored = DataCommon.GetAlarmMsgInfoList(db, 3).get(0);
        assertEquals("安防告警上报", stored.getAlarmName());
        // The report's digit-string time is stored split into date and time, with separators.
        assertEquals("2024-01-15 10:30:00", stored.getAlarmTime());
        // New messages start unread; the dismiss below marks this one read.
        assertFalse(stored.getAlarmMsgReaded());

        AlertDialog dialog = openAlarm(nextStarted());
        assertEquals("智能安防消息", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("门磁报警"));

        // A device screen shown since has its own socket on the port.
        Robolectric.buildActivity(DeviceSocketActivity.class, new Intent(app, DeviceSocketActivity.class)
                .putExtra("DeviceInfo", storeDevice(db, gw, 3, DeviceType.SLAVE_SOCKET))).setup();
        // Lets the device screen settle, then clears the log so only frames sent after the dismiss
        // are checked.
        settle(300);
        gw.clearReceived();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 解除
        // Dismissing opens the alarm message list and marks the stored message read.
        assertEquals(AlarmMsgInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(DataCommon.GetAlarmMsgInfoList(db, 3).get(0).getAlarmMsgReaded());
        // The confirm: command 01, ReportType 03.
        waitFor("confirm at the gateway", 3000, () -> gw.received().stream()
                .anyMatch(f -> f.substring(28, 30).equals("01") && f.contains("04130103")));
        // The success toast appears only after the gateway replies to the app's own confirm, and
        // here that happens even while the device screen's socket is open.
        waitFor("确认成功", 3000, () -> toasted("确认成功"));
    }

    @Test
    public void babyWatchViewOpensItsListUnreadAndOtherTypesRaiseTheNotification() throws Exception {
        report(gw, 4, 3, 2);
        // Type 4 reports open the alarm screen with the care-message title.
        AlertDialog dialog = openAlarm(nextStarted());
        assertEquals("智能看护消息", shadowOf(dialog).getTitle().toString());
        gw.clearReceived();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 查看
        assertEquals(BeiXiMsgActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Viewing leaves the message unread and sends nothing to the gateway.
        assertFalse(DataCommon.GetAlarmMsgInfoList(db, 4).get(0).getAlarmMsgReaded());
        assertTrue(gw.received().isEmpty());

        // A type 5 report with -1 for device type and number. It is stored under type 5 and raises
        // one notification instead of a screen.
        report(gw, 5, -1, -1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", 3000, () -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("固件升级上报", DataCommon.GetAlarmMsgInfoList(db, 5).get(0).getAlarmName());
        // Waits 200 ms, so a screen started late would still be seen by the check below.
        settle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onlyTheReplyToTheAppsOwnConfirmShowsConfirmed() throws Exception {
        // A confirmed-alarm frame (command 01, reply 00, ReportType 03) the app did not ask for.
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        head.setMasterUid(ByteDeal.byteStringInvert(gw.uid()));
        head.setCommandNum((byte) 1);
        // A comm flag the app did not use, on a reply frame with one 4-byte ReportType object.
        head.setCommFlag((short) 64999);
        head.setReplyFlag((byte) 0);
        head.setbodyLength((short) 4);
        ProtocolBodyInfo type = new ProtocolBodyInfo();
        type.setObjectLength(4);
        type.setObjectId(ParamObject.ReportType);
        type.setObjectContent("03");
        ArrayList<ProtocolBodyInfo> objects = new ArrayList<ProtocolBodyInfo>();
        objects.add(type);
        // Fed straight to the receive handler, as if it came from the gateway's address.
        MsgTimerService.DealRecUdpMsg(gw.ip(), new ProtocolPackage(head, objects, true).getPackageInfo());
        settle(500);
        // An unsolicited reply gives no success toast.
        assertNotEquals("确认成功", ShadowToast.getTextOfLatestToast());

        AlarmMsgInfo msg = new AlarmMsgInfo();
        msg.setMasterUid(gw.uid());
        msg.setReportType((byte) 3);
        // The app's own confirm goes to the gateway, and the gateway's reply does produce the
        // toast.
        MsgTimerService.ConfirmAlarmMsg(msg);
        waitFor("确认成功", 3000, () -> "确认成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
