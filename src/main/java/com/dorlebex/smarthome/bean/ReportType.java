/*
 * Byte codes 0 through 6 naming the kinds of data a device reports unprompted, from heartbeats
 * through firmware upgrade to protection status.
 */
package com.dorlebex.smarthome.bean;

/**
 * 设备主动上报数据类型
 */
public class ReportType {
    public static final byte HeartBeatReport = 0; //心跳上报
    public static final byte AlarmReport = 1; //主机报警数据
    public static final byte SlaveTriggerReport = 2; //从机触发数据
    public static final byte SecurityAlarmReport = 3; //中央空调防护数据
    public static final byte BabyLookAfter = 4; //婴儿照护上报
    public static final byte UpdateFirmware = 5; //固件升级
    public static final byte SecurityStatus= 6; //防护状态
}
