/*
 * Describes one scheduled task for a slave device under a master: which operation, at what time,
 * on which weekdays, whether to switch on or off, whether it is active, and its name. It is
 * Serializable with only string, byte and int fields.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

/**
 * 设备定时任务信息
 */
public class TimerTaskInfo implements Serializable {
    private static final long serialVersionUID = -7360213544610564481L;
    private String mMaterUid = "";
    private byte mDeviceNum = 0;
    /**
     * Defaults to 1, and the noted range is 1 to 0xFF, with 0xFF meaning all. As an int, 0xFF
     * stays 255; in a byte it would read as -1.
     */
    private int mOperateNum = 1;//操作编号：1~FF；（FF代表所有）
    private String mOperateTime = ""; //操作时间
    /**
     * Holds one bit per day, from bit 0 for Sunday to bit 6 for Saturday. For example, Monday plus
     * Friday sets bits 1 and 5, giving 2 + 32 = 34. Bit 7 is not used, so values run from 0 to 127
     * and the byte stays non-negative.
     */
    private byte mWeekDayRepeat = 0; //bit0-6--周日-周六
    private int mTimerAction = 1; //1:打开;0:关闭
    /**
     * Kept as an int, 1 or 0, where SceneInfoItem uses a boolean for its enabled flag.
     */
    private int mIsEnable = 1;//是否有效：1有效;0:无效
    private String mTimerTaskName = ""; //定时任务名称

    public String getMasterUid() {
        return mMaterUid;
    }

    public void setMasterUid(String masterUid) {
        this.mMaterUid = masterUid;
    }

    public byte getDeviceNum() {
        return mDeviceNum;
    }

    public void setDeviceNum(byte deviceNum) {
        this.mDeviceNum = deviceNum;
    }

    public int getOperateNum() {
        return mOperateNum;
    }

    public void setOperateNum(int operateNum) {
        this.mOperateNum = operateNum;
    }

    public String getOperateTime() {
        return mOperateTime;
    }

    public void setOperateTime(String operateTime) {
        this.mOperateTime = operateTime;
    }

    public byte getWeekDayRepeat() {
        return mWeekDayRepeat;
    }

    public void setWeekDayRepeat(byte weekDayRepeat) {
        this.mWeekDayRepeat = weekDayRepeat;
    }

    public int getTimerAction() {
        return mTimerAction;
    }

    public void setTimerAction(int timerAction) {
        this.mTimerAction = timerAction;
    }

    public int getIsEnable() {
        return mIsEnable;
    }

    public void setIsEnable(int isEnable) {
        this.mIsEnable = isEnable;
    }

    public String getTimerTaskName() {
        return mTimerTaskName;
    }

    public void setTimerTaskName(String timerTaskName) {
        this.mTimerTaskName = timerTaskName;
    }

}
