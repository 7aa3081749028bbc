/*
 * Pairs one device with the actions a scene applies to it, as a string-to-string map. Both fields
 * start as fresh empty objects, so the getters return null only after a setter stores null.
 * Serializing an instance requires the stored DeviceInfo and map to be serializable too.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 情景模式对应的操作设备信息
 */
public class SceneDeviceActionInfo implements Serializable {
    private static final long serialVersionUID = -7161212544611565483L;
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private Map<String, String> mActionMap = new HashMap<>();

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public Map<String, String> getDeviceActionMap() {
        return mActionMap;
    }

    public void setDeviceActionMap(Map<String, String> actionList) {
        this.mActionMap = actionList;
    }
}
