/*
 * Links a scene record, by its id, to one slave device under a master device, identified by master
 * uid, slave number and slave model. Fields start at 0 or an empty string, and each setter stores
 * its value without checks.
 */
package com.dorlebex.smarthome.bean;

public class SceneDeviceItem {
    private int mSceneInfoId = 0; //情景信息表关联主键
    private String mMaterUid = ""; //主设备uid
    private int mDeviceNum = 0; //从机编号
    private int mDeviceType = 0; //从机设备型号

    public int getSceneInfoId() {
        return mSceneInfoId;
    }

    public void setSceneInfoId(int infoId) {
        this.mSceneInfoId = infoId;
    }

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

}
