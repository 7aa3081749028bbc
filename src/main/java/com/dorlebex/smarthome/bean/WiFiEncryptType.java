/*
 * Int codes for a camera's Wi-Fi encryption, starting at 1: no password, WEP, WPA. They do not
 * line up with WiFiAuthType's numbers.
 */
package com.dorlebex.smarthome.bean;

/**
 * 摄像头连接wifi时的加密类型
 */
public class WiFiEncryptType {
    public static final int NO_PASS = 1;//无密码
    public static final int WEP = 2;//WEP
    public static final int WPA = 3;//WPA
}
