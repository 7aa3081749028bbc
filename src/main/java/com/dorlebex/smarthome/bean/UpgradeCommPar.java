/*
 * Holds the transfer settings the control server returns for an upgrade: the largest data block
 * per send, the resend count after an error, the reply timeout and the gap between packets. Each
 * setter stores its value without range checks.
 */
package com.dorlebex.smarthome.bean;

/**
 * 控制服务器回复的通讯参数设置信息
 */
public class UpgradeCommPar {
    private int mDataBlockMaxLen = 1024; //单次传输的最大数据量
    private int mRepeatFactor = 1; //出错后重发数据包重发次数
    /**
     * The timeout is in seconds, while the send interval below is in milliseconds (defaults 10 s
     * and 200 ms), so convert one before comparing or adding them.
     */
    private int mResponseTimeout = 10; //接受服务器回复的应答时限（s）
    private int mSendIntervalTime = 200; //每个数据包发送时间间隔(ms)

    public int getDataBlockMaxLen() {
        return mDataBlockMaxLen;
    }

    public void setDataBlockMaxLen(int dataBlockMaxLen) {
        this.mDataBlockMaxLen = dataBlockMaxLen;
    }

    public int getRepeatFactor() {
        return mRepeatFactor;
    }

    public void setRepeatFactor(int repeatFactor) {
        this.mRepeatFactor = repeatFactor;
    }

    public int getResponseTimeout() {
        return mResponseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.mResponseTimeout = responseTimeout;
    }

    public int getSendIntervalTime() {
        return mSendIntervalTime;
    }

    public void setSendIntervalTime(int sendIntervalTime) {
        this.mSendIntervalTime = sendIntervalTime;
    }

}
