/*
 * Keeps the app's settings as string key/value pairs in a properties file named config, inside the
 * app-private directory also named config. Each read loads the whole file again, and each write
 * loads it, changes it and rewrites all of it. A single shared instance comes from getAppConfig
 * and keeps the Context it was first given. The typed accessors store booleans as "yes"/"no" and
 * ints as decimal text. getProtocolCommFlag hands out a persisted counter that returns to 0 once
 * it has passed 60000.
 */
package com.dorlebex.smarthome;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {

	private Context mContext;

	/**
	 * Shared instance, created by the first getAppConfig call together with that call's Context.
	 */
	private static AppConfig appConfig;

	public final static String CONF_CMD_TYPE = "rc_cmd_type";
	public final static String CONF_WIFI_SSID = "save_route_ssid";
	public final static String CONF_WIFI_PASSWORD = "save_route_password";
	// 存在有用的derctories中的验证配置文件
	private final static String APP_CONFIG = "config";
	// 是否第一次登陆
	public static final String CONF_Is_First = "is_first";
	// 是否自动登陆
	public static final String CONF_Auto_Login = "autologin";
	// 是否已经登陆
	public static final String CONF_Is_Login = "islogin";
	// 登陆的用户名
	public static final String CONF_User = "username";
	// 登陆的密码
	public static final String CONF_Pass = "password";
	/**
	 * Key of the rolling counter that getProtocolCommFlag reads and advances.
	 */
	public final static String CONF_COMMFLAG = "protocol_comm_flag";
	public static final String CONF_APP_UNIQUEID = "APP_UNIQUEID";

	// 获得应用配置文件实例
	public static AppConfig getAppConfig(Context context) {
		// Only the first call creates the instance and stores a context. Later calls return the
		// same object whatever context they pass.
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}

	/**
	 * 获得home路由器的 SSID
	 */
	public String getHomeRouteSSID() {
		String ssid = get(CONF_WIFI_SSID);
		return ssid;
	}

	/**
	 * 设置home路由器的 SSID
	 */
	public void setHomeRouteSSID(String ssid) {
		set(CONF_WIFI_SSID, ssid);
	}

	/**
	 * 获得 home路由器的 PASSWORD
	 */
	public String getHomeRoutePassword() {
		String ssid = get(CONF_WIFI_PASSWORD);
		return ssid;
	}

	/**
	 * 设置  home路由器的 PASSWORD
	 */
	public void setHomeRoutePassword(String pass) {
		set(CONF_WIFI_PASSWORD, pass);
	}
	
	/**
	 * 获得上次命令的类型
	 */
	public int getCommandType() {
		// A missing key yields 0. A stored value is parsed as the decimal text that setCommandType
		// writes.
		int cmdType = 0;
		if (get(CONF_CMD_TYPE) != null) {
			cmdType = Integer.parseInt(get(CONF_CMD_TYPE));
		}
		return cmdType;
	}

	/**
	 * 设置上次命令的类型
	 */
	public void setCommandType(int type) {

		set(CONF_CMD_TYPE, String.valueOf(type));
	}

	
	/**
	 * 获得是否自动登陆
	 */
	public boolean getIsAutoLogin() {
		String autoLogin = get(CONF_Auto_Login);
		// Any value other than "yes" (case ignored) gives false, including a missing key.
		return (autoLogin != null && autoLogin != "") ? autoLogin
				.equalsIgnoreCase("yes") : false;
	}

	/**
	 * 设置是否自动登陆
	 */
	public void setIsAutoLogin(boolean isAutoLogin) {
		set(CONF_Auto_Login, isAutoLogin ? "yes" : "no");
	}

	/**
	 * 获得程序是否第一次启动
	 */
	public boolean getIsFirstOpen() {
		String autoLogin = get(CONF_Is_First);
		// A missing key counts as a first open, so this returns true until setIsFirstOpen(false)
		// stores "no".
		return (autoLogin == null || autoLogin == "") ? true : autoLogin
				.equalsIgnoreCase("yes");
	}

	/**
	 * 设置程序是否第一次启动
	 */
	public void setIsFirstOpen(boolean isAutoLogin) {
		set(CONF_Is_First, isAutoLogin ? "yes" : "no");
	}

	/**
	 * 获得是否已经登陆
	 */
	public boolean getIsLogin() {
		String isLogin = get(CONF_Is_Login);
		return (isLogin != null && isLogin != "") ? isLogin
				.equalsIgnoreCase("yes") : false;
	}

	/**
	 * 设置是否已经登陆
	 */
	public void setIsLogin(boolean isLogin) {
		set(CONF_Is_Login, isLogin ? "yes" : "no");
	}

	/**
	 * 获得登录用户的用户名
	 */
	public String getUserName() {
		String userName = get(CONF_User);
		return userName;
	}

	/**
	 * 设置登录用户的用户名
	 */
	public void setUserName(String user) {
		set(CONF_User, user);
	}

	/**
	 * 获得登录用户的密码
	 */
	public String getPassword() {
		String pass = get(CONF_Pass);
		return pass;
	}

	/**
	 * 设置登录用户的密码
	 */
	public void setPassword(String pass) {
		set(CONF_Pass, pass);
	}

	/**
	 * 获得协议交互标识
	 */
	public synchronized int getProtocolCommFlag() {
		// Returns the stored value and persists the next one, all under this object's lock so that
		// other synchronized calls cannot interleave. Example: stored 5 returns 5 and stores 6; a
		// missing key returns 0 and stores 1.
		int commFlag = 0;
		if (get(CONF_COMMFLAG) != null) {
			commFlag = Integer.parseInt(get(CONF_COMMFLAG));
		}
		// Values up to 60000 are incremented, so 60000 returns 60000 and stores 60001, and the
		// next call returns 60001 and stores 0. Returned values therefore range from 0 to 60001.
		if (commFlag > 60000) {
			set(CONF_COMMFLAG, String.valueOf(0));
		} else {
			set(CONF_COMMFLAG, String.valueOf(commFlag + 1));
		}
		return commFlag;
	}

	/**
	 * Reloads the whole file on every call and returns null when the key is absent.
	 */
	public String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	/**
	 * Reads the same file that setProps writes. Any failure, such as the file not existing before
	 * the first save, is swallowed, and an empty or partly loaded Properties is returned.
	 */
	public synchronized Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取config目录下的config文件
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);

			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Replaces the file with exactly the entries in p, so callers must pass the full merged set or
	 * the keys they leave out are lost. Write errors are printed and otherwise ignored.
	 */
	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {

			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges ps over the current file contents and saves them, holding the lock so that concurrent
	 * setters do not drop each other's changes.
	 */
	public synchronized void set(Properties ps) {
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	/**
	 * The value must not be null, because Properties.setProperty rejects null.
	 */
	public synchronized void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Drops each given key (keys that are absent are ignored), then rewrites the file once.
	 */
	public synchronized void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}

}
