/*
 * Holds the control server's answer about an upgrade file: the version, the firmware name after
 * upgrading, and a result string.
 */
package com.dorlebex.smarthome.bean;

/**
 * 控制服务器回复的升级文件信息
 */
public class UpgradefileInfo {
    private String mUpgradefileVer = ""; //升级版本号信息
    private String mUpgradefileName = ""; //升级后的固件名称
    /**
     * Defaults to OK, which the note reads as a new version being available; the other noted
     * answer is no-new. Both are strings, so compare them with equals.
     */
    private String mResInfo = "OK"; //OK:有新版本可升级；no-new

    public String getUpgradefileVer() {
        return mUpgradefileVer;
    }

    public void setUpgradefileVer(String upgradefileVer) {
        this.mUpgradefileVer = upgradefileVer;
    }

    public String getUpgradefileName() {
        return mUpgradefileName;
    }

    public void setUpgradefileName(String upgradefileName) {
        this.mUpgradefileName = upgradefileName;
    }

    public String getResInfo() {
        return mResInfo;
    }

    public void setResInfo(String resInfo) {
        this.mResInfo = resInfo;
    }
}
