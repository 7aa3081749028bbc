/*
 * Defines two-byte object identifiers for the body of a frame. The second byte names a group: 0
 * system, 1 user, 2 device report, 3 alarm, 10 RC and 4 upgrade, following the section comments.
 * The first byte numbers the object inside that group. ProtocolPackage writes these arrays after
 * each object's length field. ProtocolParse reads two bytes back and compares them with
 * Arrays.equals, which matches on content, so the element order of each array is what both sides
 * compare. Every id pair in the class is distinct, so a match picks out one constant.
 */
package com.dorlebex.smarthome.bean;

public class ParamObject {

    //System parameter
    public static final byte[] MasterUID = {(byte) 1, (byte) 0};
    public static final byte[] SlaveUID = {(byte) 2, (byte) 0};
    public static final byte[] ModVER = {(byte) 3, (byte) 0};
    public static final byte[] STAMac = {(byte) 4, (byte) 0};
    public static final byte[] APMac = {(byte) 5, (byte) 0};
    public static final byte[] SoftVER = {(byte) 6, (byte) 0};

    //User parameter
    public static final byte[] DeviceType = {(byte) 1, (byte) 1};
    public static final byte[] DeviceNo = {(byte) 2, (byte) 1};
    public static final byte[] LockStatus = {(byte) 3, (byte) 1};
    public static final byte[] MasterMode = {(byte) 4, (byte) 1};
    public static final byte[] AP_IPAddr = {(byte) 5, (byte) 1};
    public static final byte[] AP_SSID = {(byte) 6, (byte) 1};
    public static final byte[] STA_IPAddr = {(byte) 7, (byte) 1};
    public static final byte[] Route_SSID = {(byte) 8, (byte) 1};
    public static final byte[] Route_Password = {(byte) 9, (byte) 1};
    public static final byte[] Route_Encrypt = {(byte) 10, (byte) 1};
    public static final byte[] MasterSlaveNo = {(byte) 11, (byte) 1};
    public static final byte[] DeviceTime = {(byte) 12, (byte) 1};
    public static final byte[] TempUpThreshold = {(byte) 13, (byte) 1};
    public static final byte[] TempDownThreshold = {(byte) 14, (byte) 1};
    public static final byte[] HumidityUpThreshold = {(byte) 15, (byte) 1};
    public static final byte[] HumidityDownThreshold = {(byte) 16, (byte) 1};
    public static final byte[] Protect = {(byte) 17, (byte) 1};
    public static final byte[] BabyLook = {(byte) 18, (byte) 1};
    public static final byte[] ReportType = {(byte) 19, (byte) 1};
    public static final byte[] TransmitMaxLen = {(byte) 20, (byte) 1};
    public static final byte[] CloudRealmName = {(byte) 21, (byte) 1};
    public static final byte[] CloudServerIp = {(byte) 22, (byte) 1};
    public static final byte[] CloudServerPort = {(byte) 23, (byte) 1};
    public static final byte[] SoundControl = {(byte) 24, (byte) 1};
    public static final byte[] SoundSensibility = {(byte) 25, (byte) 1};
    public static final byte[] SocketSwitch = {(byte) 32, (byte) 1};
    public static final byte[] LedSwitch = {(byte) 33, (byte) 1};
    public static final byte[] LedFix = {(byte) 34, (byte) 1};
    public static final byte[] LedSenseEnable = {(byte) 35, (byte) 1};
    public static final byte[] LedColorTemp = {(byte) 36, (byte) 1};
    public static final byte[] SlaveGroupNum = {(byte) 37, (byte) 1};
    public static final byte[] UnLockUid = {(byte) 38, (byte) 1};
    public static final byte[] ProtectAlarmTrigger = {(byte) 39, (byte) 1};
    public static final byte[] ProtectAlarmEnable = {(byte) 40, (byte) 1};
    public static final byte[] DeviceWeekDay = {(byte) 41, (byte) 1};
    public static final byte[] TimerOperateNum = {(byte) 48, (byte) 1};
    public static final byte[] TimerTime = {(byte) 49, (byte) 1};
    public static final byte[] TimerWeekDayRepeat = {(byte) 50, (byte) 1};
    public static final byte[] TimerAction = {(byte) 51, (byte) 1};
    public static final byte[] TimerEnable = {(byte) 52, (byte) 1};
    public static final byte[] TimerTask = {(byte) 53, (byte) 1};
    public static final byte[] CheckSlaveDevice = {(byte) 54, (byte) 1};
    public static final byte[] InteractiveSound = {(byte) 55, (byte) 1};
    public static final byte[] CancelStudy = {(byte) 56, (byte) 1};
    public static final byte[] ProtectList = {(byte) 57, (byte) 1};
    public static final byte[] DeleteOOK = {(byte) 64, (byte) 1};
    public static final byte[] TriggerOOK = {(byte) 65, (byte) 1};
    public static final byte[] LinkageSwitch = {(byte) 66, (byte) 1};
    public static final byte[] ProtectDelayTime = {(byte) 67, (byte) 1};
    public static final byte[] MonitorReport = {(byte) 68, (byte) 1};

    //Device report parameter
    public static final byte[] AccessRouteStatus = {(byte) 1, (byte) 2};
    public static final byte[] CollectTemp = {(byte) 2, (byte) 2};
    public static final byte[] CollectHumidity = {(byte) 3, (byte) 2};
    public static final byte[] SecurityStart = {(byte) 4, (byte) 2};
    public static final byte[] SecurityAlarm = {(byte) 5, (byte) 2};
    public static final byte[] LookStart = {(byte) 6, (byte) 2};
    public static final byte[] LookTigger = {(byte) 7, (byte) 2};
    public static final byte[] AccessCloud = {(byte) 8, (byte) 2};
    public static final byte[] BrightnessCheck = {(byte) 9, (byte) 2};
    public static final byte[] SocketSwitchStatus = {(byte) 10, (byte) 2};
    public static final byte[] LedSwitchStatus = {(byte) 11, (byte) 2};

    //Upload alarm
    public static final byte[] TempAlarm = {(byte) 1, (byte) 3};
    public static final byte[] HumidityAlarm = {(byte) 2, (byte) 3};

    //RC parameter
    public static final byte[] CommandType = {(byte) 0, (byte) 10};
    public static final byte[] CommModule = {(byte) 1, (byte) 10};
    public static final byte[] ApplianceType = {(byte) 2, (byte) 10};
    public static final byte[] ApplianceBrand = {(byte) 3, (byte) 10};
    public static final byte[] FunctionButton = {(byte) 4, (byte) 10};
    public static final byte[] CmdCode = {(byte) 5, (byte) 10};
    /**
     * Linkage is listed with the RC ids but carries group byte 0, the system group's byte, and its
     * first byte 9 is used by no other group-0 id, so it still matches uniquely.
     */
    public static final byte[] Linkage = {(byte) 9, (byte) 0};

    //Upgrade parameter
    public static final byte[] DataMaxLen = {(byte) 1, (byte) 4};
    public static final byte[] RepeatFactor = {(byte) 2, (byte) 4};
    public static final byte[] ResTimeout = {(byte) 3, (byte) 4};
    public static final byte[] SendIntervalTime = {(byte) 4, (byte) 4};
    public static final byte[] UpdateResult = {(byte) 5, (byte) 4};
    public static final byte[] FileFlag = {(byte) 6, (byte) 4};
    public static final byte[] NextDataBlockIndex = {(byte) 7, (byte) 4};
    public static final byte[] DataBlockLen = {(byte) 8, (byte) 4};
    public static final byte[] FileTransferCtrl = {(byte) 9, (byte) 4};
    public static final byte[] DataPkgReply = {(byte) 10, (byte) 4};
    public static final byte[] DataBlockIndex = {(byte) 11, (byte) 4};
    public static final byte[] DataBlockContent = {(byte) 12, (byte) 4};

}
