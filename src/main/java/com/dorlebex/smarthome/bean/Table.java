/*
 * String constants holding database table names, each table name kept in one place. Some constant
 * names differ from the names they hold: MasterDeviceInfo holds MasterInfo, SlaveDeviceInfo holds
 * SlaveInfo, and RemoteControlInfo holds RemoteControl. Use the constant's value, not its
 * identifier, as the table name.
 */
package com.dorlebex.smarthome.bean;

/**
 * 数据库关联表名称
 */
public class Table {
    public static final String DeviceBaseInfo = "DeviceBaseInfo";
    public static final String MasterDeviceInfo = "MasterInfo"; //主机设备列表
    public static final String SlaveDeviceInfo = "SlaveInfo"; //从机设备信息
    public static final String Telecontrol = "Telecontrol"; //家电遥控码
    public static final String ApplianceBrandInfo = "ApplianceBrandInfo";
    public static final String ApplianceInfo = "ApplianceInfo";
    public static final String ApplianceButtonInfo = "ApplianceButtonInfo";
    public static final String AlarmMsgInfo = "AlarmMsgInfo";
    public static final String CamerInfo = "CamerInfo"; //摄像头设备信息
    public static final String WiFiInfo = "WiFiInfo";
    public static final String DeviceGroupInfo = "DeviceGroupInfo";
    public static final String DeviceParameter = "DeviceParameter";
    public static final String LinkageInfo = "LinkageInfo"; //主从机设备联动表
    public static final String DeviceTimerTaskInfo = "DeviceTimerTaskInfo"; //定时任务信息
    public static final String RemoteControlInfo = "RemoteControl"; //蓝牙遥控
    public static final String SceneInfo = "SceneInfo"; //情景模式列表
    public static final String SceneDeviceActionInfo = "SceneDeviceActionInfo"; //情景设备动作表
}
