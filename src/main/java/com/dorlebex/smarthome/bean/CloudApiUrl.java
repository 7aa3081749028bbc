/*
 * Names the cloud service endpoints the app calls: device control, messages to the app, user
 * login, registration and password update, data upload and download, device and camera list
 * upload, upgrade info, upgrade files and online status. They are public static fields that are
 * not final, so any code can reassign them at run time and later reads see the new value.
 */
package com.dorlebex.smarthome.bean;

public class CloudApiUrl {
	public static String ControlUrl   = "http://api.cloudhub.example/socket/SocketSend.asmx/SendDataToDevice";
	public static String MessageUrl   = "http://api.cloudhub.example/socket/SocketSend.asmx/SendDataToApp";
	public static String UserLoginUrl = "http://api.cloudhub.example/online/customer.asmx/Login";
	public static String UserRegisterUrl = "http://api.cloudhub.example/online/customer.asmx/Register";
	public static String UpdteRegisterPwd = "http://api.cloudhub.example/online/customer.asmx/UpdatePwd";
	public static String UploadDataUrl = "http://api.cloudhub.example/online/FileAction.aspx";
	/**
	 * The download and upgrade file entries end with a slash, so callers append a file name to
	 * them.
	 */
	public static String DownloadDataUrl = "http://api.cloudhub.example/UserDB/";
	public static String SendDeviceInfoDataUrl = "http://api.cloudhub.example/Socket/SocketSend.asmx/AddDeviceList";
	public static String SendCameraDeviceInfoDataUrl = "http://api.cloudhub.example/Socket/SocketSend.asmx/AddViodDeviceList";
    public static String GetUpgradeFileInfoUrl  = "http://api.cloudhub.example/Socket/SocketSend.asmx/getUpgrateInfo";
    public static String UpgradeFilePathUrl = "http://api.cloudhub.example/upgratefile/";
    public static String OnlineStatusUrl = "http://api.cloudhub.example/socket/SocketSend.asmx/GetDeviceOnlineList";
}
