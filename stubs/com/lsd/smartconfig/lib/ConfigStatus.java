package com.lsd.smartconfig.lib;

/**
 * Stand-in for lsd smartconfig's ConfigStatus: what a device reports when it has taken the Wi-Fi
 * credentials.
 */
public class ConfigStatus {
    public String mac;
}
