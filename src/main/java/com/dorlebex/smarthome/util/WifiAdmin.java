/*
 * Wraps the system WifiManager in one process-wide instance. mWifiInfo is filled at construction
 * and refreshed only by getWifiConnectInfo. getSSID and getBSSID ask the manager afresh on each
 * call, and connectToHotpot adds a network configuration and then enables it.
 */
package com.dorlebex.smarthome.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WiFi管理：WifiManager 的单例封装。
 */
public class WifiAdmin {

	private static WifiAdmin sInstance;

	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private List<ScanResult> mWifiList;

	private WifiAdmin(Context context) {
		// The application context keeps the long-lived singleton from holding on to an Activity.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	/**
	 * Only the first caller's context is used; later calls return the same instance and ignore
	 * their argument.
	 */
	public static synchronized WifiAdmin getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WifiAdmin(context);
		}
		return sInstance;
	}

	/**
	 * WifiManager.WIFI_STATE_*: 0 关闭中, 1 已关闭, 2 打开中, 3 已打开, 4 未知
	 */
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	public boolean isWiFiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * 刷新当前连接信息
	 */
	public WifiInfo getWifiConnectInfo() {
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo;
	}

	public boolean startScan() {
		return mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		// Returns the results of the latest completed scan, which can be stale if startScan has
		// not finished.
		mWifiList = mWifiManager.getScanResults();
		return mWifiList;
	}

	/**
	 * 当前连接的 SSID（可能带双引号），没有连接时为 ""
	 */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return "";
		}
		return info.getSSID();
	}

	/**
	 * 当前连接热点的 MAC，没有连接时为 ""
	 */
	public String getBSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getBSSID() == null) {
			return "";
		}
		return info.getBSSID();
	}

	/**
	 * 连接热点，type 1 无密码, 2 WEP, 3 WPA（同 WiFiEncryptType）
	 */
	public boolean connectToHotpot(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects a text SSID wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (type == 2) {
			// Quoting the key makes it an ASCII WEP key in slot 0; both open and shared
			// authentication are allowed.
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (type == 3) {
			// A quoted preSharedKey is taken as a WPA passphrase.
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			// Type 1 and any value other than 2 or 3 give an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = mWifiManager.addNetwork(config);
		// addNetwork returns -1 when the configuration is rejected.
		if (netId == -1) {
			return false;
		}
		// true asks the system to disable the other configured networks while it tries this one.
		return mWifiManager.enableNetwork(netId, true);
	}
}
