/*
 * Describes one scene: its id, name, type, enabled flag, timer string and the list of device
 * action entries it drives. Each list element pairs a device with its action map, so a whole scene
 * and its actions serialize as one object. The getter returns the live list, so a caller adding to
 * it changes this item.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 情景模式信息
 */
public class SceneInfoItem implements Serializable {
    private static final long serialVersionUID = -7160210544611565482L;
    /**
     * Starts at -1, so an item not yet given an id can be told apart from one set to 0 or above.
     */
    private int mSceneItemId = -1;
    private String mSceneItemName = "";
    private int mSceneType = 0;//情景类型，见SceneType
    private boolean mIsEnable = false;
    /**
     * Stored as plain text; this class does not check its format.
     */
    private String mSceneTimerInfo = "";//用于实现定时任务情景
    private ArrayList<SceneDeviceActionInfo> mDeviceActionInfoList = new ArrayList<>();

    public int getSceneItemId() {
        return mSceneItemId;
    }

    public void setSceneItemId(int sceneItemId) {
        this.mSceneItemId = sceneItemId;
    }

    public String getSceneItemName() {
        return mSceneItemName;
    }

    public void setSceneItemName(String sceneItemName) {
        this.mSceneItemName = sceneItemName;
    }

    public int getSceneType() {
        return mSceneType;
    }

    public void setSceneType(int sceneType) {
        this.mSceneType = sceneType;
    }

    public boolean getIsEnable() {
        return mIsEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.mIsEnable = isEnable;
    }

    public String getSceneTimer() {
        return mSceneTimerInfo;
    }

    public void setSceneTimer(String timerInfo) {
        this.mSceneTimerInfo = timerInfo;
    }

    public ArrayList<SceneDeviceActionInfo> getSceneDeviceActionInfoList() {
        return mDeviceActionInfoList;
    }

    public void setSceneDeviceActionInfoList(ArrayList<SceneDeviceActionInfo> deviceInfoList) {
        this.mDeviceActionInfoList = deviceInfoList;
    }

}
