/*
 * Int codes 0 to 5 for Wi-Fi authentication: none, WEP, then WPA-PSK and WPA2-PSK, each with AES
 * or TKIP.
 */
package com.dorlebex.smarthome.bean;

public class WiFiAuthType {
    public static final int NO = 0;//0-无认证
    public static final int WEP = 1;//1-WEP
    public static final int WPA_PSK_AES = 2;//2-WPA-PSK(AES)
    public static final int WPA_PSK_TKIP = 3;//3-WPA-PSK(TKIP)
    public static final int WPA2_PSK_AES = 4;//4-WPA2-PSK(AES)
    public static final int WPA2_PSK_TKIP = 5;//5-WPA2-PSK(TKIP)
}
