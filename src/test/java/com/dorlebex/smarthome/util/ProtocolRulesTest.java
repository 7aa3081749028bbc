/*
 * Tests the report frames and the database helpers against a Robolectric application. `report`
 * builds a gateway report frame from A-type objects, and `gatewayStored` saves one gateway under
 * UID so reports from it are recognised. The tests check four things: the acknowledgement of a
 * report, rejection of a body length that overruns the frame, the reading back of B-type objects,
 * and how reports are worded or dropped. They also check the free-number and message-saving
 * helpers, each test on a database it fills itself.
 */
package com.dorlebex.smarthome.util;

import static com.dorlebex.smarthome.TestSupport.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.TimerTaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the jobs rest on: report frames and their acknowledgement, and the database helpers. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private static final String UID = "0102030405060708090A0B0C";


    /** A gateway report (command 1, reply flag FF) of A-type objects. */
    private static String report(String uid, int commFlag, ProtocolBodyInfo... objects) {
        ProtocolHeadInfo head = new ProtocolHeadInfo();
        head.setMasterUid(ByteDeal.byteStringInvert(uid));
        head.setCommandNum((byte) 1);
        head.setCommFlag((short) commFlag);
        head.setReplyFlag((byte) 0xFF);
        ArrayList<ProtocolBodyInfo> list = new ArrayList<ProtocolBodyInfo>();
        // The body length is the sum of each object's getObjectLength; in the B-type test the
        // objects built with 5 and 9 give the 14 set there by hand.
        int length = 0;
        for (ProtocolBodyInfo object : objects) {
            list.add(object);
            length += object.getObjectLength();
        }
        head.setbodyLength((short) length);
        // The true flag packs the objects as A-type, matching getObjectList(true) on the reading
        // side.
        return new ProtocolPackage(head, list, true).getPackageInfo();
    }

    private static DataBaseHelper gatewayStored() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        DeviceInfo gateway = new DeviceInfo();
        gateway.setMasterUid(UID);
        DataCommon.UpdateDeviceInfo(db, gateway);
        return db;
    }

    @Test
    public void acknowledgementIsTheReportWithReplyFlagZeroAndANewCrc() {
        String report = report(UID, 0x1234, object(4, ParamObject.ReportType, "03"), object(4, ParamObject.DeviceNo, "A1"));
        // In the hex string, byte n takes characters 2n and 2n+1, so reply-flag byte 17 is
        // characters 34 to 36. The last six characters, three bytes, are left out of the
        // comparison because the CRC changes with the flag.
        String ack = Common.GetReplyReportInfo(report);
        // the same frame but for the reply flag (byte 17) and the CRC
        assertEquals(report.substring(0, 34) + "00" + report.substring(36, report.length() - 6),
                ack.substring(0, ack.length() - 6));
        byte[] bytes = ByteDeal.byteStringTobyte(ack);
        // The expected CRC is recomputed from the ack's bytes, starting at index 1, and masked to
        // an unsigned 16-bit value before comparing with the parser's result.
        assertEquals(ByteDeal.CRC16(ByteDeal.byteSub(bytes, 1, bytes.length - 4)) & 0xFFFF,
                new ProtocolParse(bytes).getCRCRes());
    }

    @Test
    public void aBodyLongerThanTheFrameIsNotParsedAndBTypeObjectsAreRead() {
        byte[] frame = ByteDeal.byteStringTobyte(report(UID, 1, object(4, ParamObject.ReportType, "00")));
        // Byte 18 is set to 40 so the declared body runs past the end of the frame; parsing fails
        // and no object is returned rather than a partial list.
        frame[18] = 40;
        ProtocolParse bad = new ProtocolParse(frame);
        assertFalse(bad.getParseRes());
        assertTrue(bad.getObjectList(true).isEmpty());

        ProtocolHeadInfo head = new ProtocolHeadInfo();
        head.setMasterUid(ByteDeal.byteStringInvert(UID));
        head.setCommandNum((byte) 0xA1);
        head.setbodyLength((short) 14);
        ArrayList<ProtocolBodyInfo> objects = new ArrayList<ProtocolBodyInfo>();
        objects.add(object(5, ParamObject.CommandType, "01"));
        objects.add(object(9, ParamObject.CmdCode, "0102030405"));
        ArrayList<ProtocolBodyInfo> read = new ProtocolParse(ByteDeal.byteStringTobyte(
                new ProtocolPackage(head, objects, false).getPackageInfo())).getObjectList(false);
        assertEquals(2, read.size());
        assertEquals("0102030405", read.get(1).getObjectContent());
    }

    @Test
    public void reportsAreWordedByTypeAndThoseOfUnknownGatewaysDropped() {
        DataBaseHelper db = gatewayStored();
        // The byte-reversed UID is not the stored gateway, so its report gives null instead of a
        // message.
        assertNull(Common.DealExtDeviceReport(db, report("0C0B0A090807060504030201", 2,
                object(4, ParamObject.ReportType, "06"), object(4, ParamObject.Protect, "01")), false));

        // With the last argument false the text carries the LAN-message prefix; with true, as in
        // the upgrade case, it carries the cloud-service prefix.
        AlarmMsgInfo armed = Common.DealExtDeviceReport(db, report(UID, 3,
                object(4, ParamObject.ReportType, "06"), object(4, ParamObject.Protect, "01")), false);
        assertTrue(armed.getAlarmInfo(), armed.getAlarmInfo().startsWith("局域网消息:智能网关_"));
        assertTrue(armed.getAlarmInfo().endsWith(" 布防成功"));
        AlarmMsgInfo upgrade = Common.DealExtDeviceReport(db, report(UID, 4,
                object(4, ParamObject.ReportType, "05"), object(4, ParamObject.UpdateResult, "01")), true);
        assertEquals("云服务消息:主机固件升级失败", upgrade.getAlarmInfo());
        // The alarm content is digits in year-month-day-hour-minute-second order, and getAlarmTime
        // gives them back as 2024-01-15 10:30:00.
        AlarmMsgInfo alarm = Common.DealExtDeviceReport(db, report(UID, 5, object(4, ParamObject.ReportType, "03"),
                object(10, ParamObject.SecurityAlarm, "20240115103000")), false);
        assertEquals("2024-01-15 10:30:00", alarm.getAlarmTime());
    }

    @Test
    public void freeNumbersAreTheSmallestUnusedAndMessagesAreKeptOncePerCommFlag() {
        DataBaseHelper db = gatewayStored();
        DeviceInfo sensor = new DeviceInfo();
        sensor.setMasterUid(UID);
        sensor.setDeviceNum((byte) 161);
        DataCommon.UpdateDeviceInfo(db, sensor);
        // With only number 161 taken the helper offers 162, so numbers below 161 are not handed
        // out.
        assertEquals(162, DataCommon.GetUsableAddExtDeviceNum(db, UID));

        // Operate numbers 1, 2 and 4 are taken, leaving a gap that GetUsableOperateNum must fill
        // with 3 instead of using 5.
        for (int operateNum : new int[] { 1, 2, 4 }) {
            TimerTaskInfo task = new TimerTaskInfo();
            task.setMasterUid(UID);
            task.setOperateNum(operateNum);
            DataCommon.UpdateTimerTaskInfo(db, task);
        }
        DeviceInfo gateway = new DeviceInfo();
        gateway.setMasterUid(UID);
        assertEquals(3, DataCommon.GetUsableOperateNum(db, gateway));

        AlarmMsgInfo message = new AlarmMsgInfo();
        message.setMasterUid(UID);
        message.setCommFlag(7);
        message.setReportType((byte) 3);
        DataCommon.UpdateAlarmMsgInfoData(db, message);
        // Saving the same commFlag twice keeps one message; commFlag 8 adds a second, so report
        // type 3 lists 2.
        DataCommon.UpdateAlarmMsgInfoData(db, message);
        message.setCommFlag(8);
        DataCommon.UpdateAlarmMsgInfoData(db, message);
        assertEquals(2, DataCommon.GetAlarmMsgInfoList(db, 3).size());
    }
}
