/*
 * Holds one remote-control command as a mutable bean: whether it learns or sends, which module
 * carries it, the target appliance type and brand, and the command's number, name and code string.
 * Each getter returns its field as stored and each setter overwrites it without checks.
 */
package com.dorlebex.smarthome.bean;

/**
* 遥控发送命令结构
 */
public class RemoteControl {
    /**
     * Both byte fields default to 1, so a new instance is a send command over the RF module until
     * a setter changes them.
     */
    private byte mCommandType = 1; //0--学习命令；1--发送命令
    private byte mCommModule = 1; //0--红外模块；1--射频模块

    private int mApplianceType = 0; //0:空调;1:电视盒子
    private int mApplianceBrand = 0; //遥控品牌匹配对码表
    private int mFunctionId = 0; //对应遥控的命令编号
    private String mFunctionName = ""; //遥控的命令名称
    /**
     * Starts as an empty string; setCmdCode stores whatever it is given, including null.
     */
    private String mCmdCode = ""; //二进制码字

    public byte getCommandType() {
        return mCommandType;
    }

    public void setCommandType(byte commandType) {
        this.mCommandType = commandType;
    }

    public byte getCommModule() {
        return mCommModule;
    }

    public void setCommModule(byte module) {
        this.mCommModule = module;
    }

    public int getApplianceType() {
        return mApplianceType;
    }

    public void setApplianceType(int applianceType) {
        this.mApplianceType = applianceType;
    }

    public int getApplianceBrand() {
        return mApplianceBrand;
    }

    public void setApplianceBrand(int applianceBrand) {
        this.mApplianceBrand = applianceBrand;
    }

    public int getFunctionId() {
        return mFunctionId;
    }

    public void setFunctionId(int functionId) {
        this.mFunctionId = functionId;
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    public void setFunctionName(String name) {
        this.mFunctionName = name;
    }

    public String getCmdCode() {
        return mCmdCode;
    }

    public void setCmdCode(String cmdStr) {
        this.mCmdCode = cmdStr;
    }
}
