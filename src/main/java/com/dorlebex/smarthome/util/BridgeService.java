/*
 * Passes callbacks from the camera SDK to whichever listener the app has registered for each kind
 * of event. Each static setter stores one listener in a static field; calling it again replaces
 * the previous one, and null stops delivery. Each CallBack* method copies its field into a local
 * before the null check, so a setter running on another thread cannot clear it between the check
 * and the call. CallBackPPPPMsgNotify is the only entry point that reaches two listeners. The
 * Service itself does no work and only stays started.
 */
package com.dorlebex.smarthome.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 摄像机SDK回调桥接服务.
 * The camera SDK (vstc2.nativecaller.NativeCaller) calls the static CallBack* entry points below
 * from its own thread; each one is passed on to the listener registered through the matching
 * static setter. Listeners run on the SDK's thread and must hand UI work to a Handler.
 */
public class BridgeService extends Service {

	/**
	 * Static, so these are shared by every caller in the process: there is one listener of each
	 * kind at a time.
	 */
	private static IpcamClientInterface mIpcamClientInterface;
	private static AddCameraInterface mAddCameraInterface;
	private static WifiInterface mWifiInterface;
	private static PlayInterface mPlayInterface;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Replaces any earlier listener; passing null makes later SDK events of this kind get dropped.
	 */
	public static void setIpcamClientInterface(IpcamClientInterface ipcamClientInterface) {
		mIpcamClientInterface = ipcamClientInterface;
	}

	public static void setAddCameraInterface(AddCameraInterface addCameraInterface) {
		mAddCameraInterface = addCameraInterface;
	}

	public static void setWifiInterface(WifiInterface wifiInterface) {
		mWifiInterface = wifiInterface;
	}

	public static void setPlayInterface(PlayInterface playInterface) {
		mPlayInterface = playInterface;
	}

	/******************** SDK回调入口 ********************/

	// 局域网搜索结果
	public static void CallBackSearchResult(int cameraType, String mac, String name,
			String did, String ip, int port) {
		// The field is read once, so a null check and call always see the same listener.
		AddCameraInterface listener = mAddCameraInterface;
		if (listener != null)
			listener.callBackSearchResultData(cameraType, mac, name, did, ip, port);
	}

	// P2P消息, type 0 = P2P连接状态, param 0~8 (见Common.GetCameraWiFiResult)
	public static void CallBackPPPPMsgNotify(String did, int type, int param) {
		// The IpcamClientInterface listener is called first, then the WifiInterface listener, both
		// with the same arguments on the SDK's thread.
		IpcamClientInterface ipcam = mIpcamClientInterface;
		if (ipcam != null)
			ipcam.BSMsgNotifyData(did, type, param);
		WifiInterface wifi = mWifiInterface;
		if (wifi != null)
			wifi.callBackPPPPMsgNotifyData(did, type, param);
	}

	// 用户参数
	public static void CallBackUserParams(String did, String user1, String pwd1,
			String user2, String pwd2, String user3, String pwd3) {
		IpcamClientInterface listener = mIpcamClientInterface;
		if (listener != null)
			listener.callBackUserParams(did, user1, pwd1, user2, pwd2, user3, pwd3);
	}

	// 摄像机当前WiFi参数
	public static void CallBackWifiParams(String did, int enable, String ssid, int channel,
			int mode, int authtype, int encryp, int keyformat, int defkey, String key1,
			String key2, String key3, String key4, int key1_bits, int key2_bits, int key3_bits,
			int key4_bits, String wpa_psk) {
		WifiInterface listener = mWifiInterface;
		if (listener != null)
			listener.callBackWifiParams(did, enable, ssid, channel, mode, authtype, encryp,
					keyformat, defkey, key1, key2, key3, key4, key1_bits, key2_bits, key3_bits,
					key4_bits, wpa_psk);
	}

	// WiFi扫描结果, 每个热点一次, 最后一次 bEnd = 1
	public static void CallBackWifiScanResult(String did, String ssid, String mac,
			int security, int dbm0, int dbm1, int mode, int channel, int bEnd) {
		WifiInterface listener = mWifiInterface;
		if (listener != null)
			listener.callBackWifiScanResult(did, ssid, mac, security, dbm0, dbm1, mode, channel,
					bEnd);
	}

	// 设置参数结果, result 1 = 成功, 0 = 失败
	public static void CallBackSetSystemParamsResult(String did, int paramType, int result) {
		WifiInterface listener = mWifiInterface;
		if (listener != null)
			listener.callBackSetSystemParamsResult(did, paramType, result);
	}

	// 视频画面, 每帧一张JPEG图片
	public static void CallBackPictureData(String did, byte[] data, int len) {
		PlayInterface listener = mPlayInterface;
		if (listener != null)
			listener.callBackPictureData(did, data, len);
	}

	/******************** 回调接口 ********************/

	public interface IpcamClientInterface {
		/**
		 * Receives the P2P message events forwarded by CallBackPPPPMsgNotify.
		 */
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int len);

		void callBackUserParams(String did, String user1, String pwd1, String user2,
				String pwd2, String user3, String pwd3);

		void CameraStatus(String did, int status);
	}

	/**
	 * Receives each LAN search result from CallBackSearchResult.
	 */
	public interface AddCameraInterface {
		void callBackSearchResultData(int cameraType, String strMac, String strName,
				String strDeviceID, String strIpAddr, int port);
	}

	/**
	 * Receives the camera's WiFi parameters, its scan results, set-parameter results and P2P
	 * messages.
	 */
	public interface WifiInterface {
		void callBackWifiParams(String did, int enable, String ssid, int channel, int mode,
				int authtype, int encryp, int keyformat, int defkey, String key1, String key2,
				String key3, String key4, int key1_bits, int key2_bits, int key3_bits,
				int key4_bits, String wpa_psk);

		void callBackWifiScanResult(String did, String ssid, String mac, int security,
				int dbm0, int dbm1, int mode, int channel, int bEnd);

		void callBackSetSystemParamsResult(String did, int paramType, int result);

		void callBackPPPPMsgNotifyData(String did, int type, int param);
	}

	/**
	 * Receives each video frame from CallBackPictureData.
	 */
	public interface PlayInterface {
		void callBackPictureData(String did, byte[] data, int len);
	}
}
