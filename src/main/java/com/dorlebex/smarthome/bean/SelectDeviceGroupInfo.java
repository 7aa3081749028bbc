/*
 * Carries one selectable device-group entry: the master uid, the slave number and model, and a
 * group number with its name. Fields start at 0 or an empty string, and each setter overwrites its
 * field without checks.
 */
package com.dorlebex.smarthome.bean;

/**
 * 选择设备列表组信息
 */
public class SelectDeviceGroupInfo {
    /**
     * Read and written through getMasterUid and setMasterUid.
     */
    private String mMaterUid = "";
    private int mDeviceNum = 0; //从机编号
    private int mDeviceType = 0; //从机设备型号
    /**
     * Group number and group name are set separately; nothing here keeps the two consistent.
     */
    private int mGroupNum = 0;
    private String mGroupName = "";

    public String getMasterUid() {
        return mMaterUid;
    }

    public void setMasterUid(String masterUid) {
        this.mMaterUid = masterUid;
    }

    public int getDeviceNum() {
        return mDeviceNum;
    }

    public void setDeviceNum(int deviceNum) {
        this.mDeviceNum = deviceNum;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        this.mDeviceType = deviceType;
    }

    public int getGroupNum() {
        return mGroupNum;
    }

    public void setGroupNum(int groupNum) {
        this.mGroupNum = groupNum;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }
}
