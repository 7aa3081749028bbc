/*
 * Static helpers that read and write an Android SQLite database obtained from a DataBaseHelper.
 * The data covers WiFi hotspot passwords, device rows in DeviceBaseInfo, device parameters, alarm
 * messages, timer tasks, scenes and their device actions, infrared remote codes, cameras and
 * remote button names. Each method that opens the database closes it in a finally block and
 * catches and prints SQL exceptions instead of throwing, so calls share no open connection and a
 * failed write simply leaves the table unchanged. Most writes are upserts: a query on the key
 * columns decides between update and insert. Composite methods such as GetSceneInfoList and
 * UpdateSceneInfoData finish and close their own work before calling the next helper.
 */
package com.dorlebex.smarthome.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.bean.CloudControlInfo;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceParamInfo;
import com.dorlebex.smarthome.bean.RcButtonInfo;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;
import com.dorlebex.smarthome.bean.SceneInfoItem;
import com.dorlebex.smarthome.bean.TimerTaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and holds no fields, so the only state between calls is what sits in the
 * database tables; callers pass the DataBaseHelper on every call.
 */
public class DataCommon {

	/**
	 * 更新WiFi信息数据
	 * 
	 * @param sqlDB
	 * @param hotspotName
	 * @param hotspotPassword
	 * @return
	 */
	public static boolean UpdateWiFiInfo(DataBaseHelper sqlDB,
			String hotspotName, String hotspotPassword) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("HotspotName", hotspotName);
		values.put("HotspotPassword", hotspotPassword);
		// Every save resets isNeedInput to 0, whether the row is new or already existed.
		values.put("isNeedInput", 0);
		// Becomes true whenever no SQLException is thrown, whichever branch ran and even when the
		// query returns a null cursor; it stays false only on a thrown SQL error.
		boolean insertSuccess = false;
		Cursor cursor = null;
		try {
			// Upsert keyed by HotspotName: a matching row is updated in place, otherwise a new row
			// is inserted, so saving the same SSID twice changes the stored password rather than
			// adding a second row.
			cursor = db.query("WiFiInfo", null, "HotspotName=?",
					new String[] { hotspotName }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("WiFiInfo", values, "HotspotName=?",
							new String[] { hotspotName });
				} else {
					db.insert("WiFiInfo", null, values);
				}
				cursor.close();
			}
			insertSuccess = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return insertSuccess;
	}

	/**
	 * 获取指定SSID的密码
	 * 
	 * @param sqlDB
	 * @param ssidString
	 * @return
	 */
	public static String GetWiFiPassword(DataBaseHelper sqlDB, String ssidString) {
		// Returned unchanged when no row matches the SSID or the query fails, so callers cannot
		// tell "no entry" from "empty password".
		String WiFiPassword = "";
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("WiFiInfo", null, "HotspotName=?",
					new String[] { ssidString }, null, null, null);
			if (cursor != null) {
				// Reads column index 2 of each matching row; if several rows share the SSID, the
				// last row visited supplies the result.
				while (cursor.moveToNext()) {
					WiFiPassword = cursor.getString(2);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return WiFiPassword;
	}

	/**
	 * 更新主设备的可用状态
	 * 
	 * @param sqlDB
	 * @param isAvailable
	 * @param masterUidString
	 */
	public static void UpdateMasterDeviceAvailableStatus(DataBaseHelper sqlDB,
			boolean isAvailable, String masterUidString) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		int IsAvailable = isAvailable ? 1 : 0;
		values.put("isAvailable", IsAvailable);
		try {
			// The master device is the row with deviceNum 0, so rows for the same masterUid with
			// other device numbers keep their own availability.
			db.update("DeviceBaseInfo", values, "masterUid=? and deviceNum=0",
					new String[] { masterUidString });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 批量更新主设备的可用状态
	 * 
	 * @param sqlDB
	 * @param masterDevStatusMap
	 */
	public static void BatchUpdateMasterDeviceAvailableStatus(
			DataBaseHelper sqlDB, Map<String, Integer> masterDevStatusMap) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = null;
		try {
			// One update per map entry, each aimed only at that UID's deviceNum 0 row; UIDs with
			// no such row are skipped silently, since update changes zero rows.
			for (String masterUidString : masterDevStatusMap.keySet()) {
				int isAvalilble = masterDevStatusMap.get(masterUidString);
				values = new ContentValues();
				values.put("isAvailable", isAvalilble);
				db.update("DeviceBaseInfo", values,
						"masterUid=? and deviceNum=0",
						new String[] { masterUidString });

			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 更新设备数据信息
	 * 
	 * @param sqlDB
	 * @param masterUidString
	 * @param ipAddressString
	 * @param isAvailable
	 */
	public static void UpdateDeviceInfo(DataBaseHelper sqlDB,
			String masterUidString, String ipAddressString, boolean isAvailable) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("IpAddress", ipAddressString);
			int isAvalilble = isAvailable ? 1 : 0;
			values.put("isAvailable", isAvalilble);
			// Coming back online clears the cloud-control flag; going offline leaves whatever
			// cloud-control value was stored.
			if (isAvailable) {
				values.put("isCloudControl", 0);
			}
			// The query only checks that the UID exists; the update below then touches every row
			// with this masterUid, master and slaves alike, and nothing is inserted for an unknown
			// UID.
			Cursor cursor = db.query("DeviceBaseInfo", new String[] { "IpAddress,isAvailable,isCloudControl" },
					"masterUid=?", new String[] { masterUidString }, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("DeviceBaseInfo", values, "masterUid=?",
							new String[] { masterUidString });
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 更新设备云控状态信息
	 * 
	 * @param sqlDB
	 * @param masterUidString
	 * @param homeSSIDString
	 * @param isAvailable
	 */
	public static void UpdateCloudControlInfo(DataBaseHelper sqlDB,
			String masterUidString, String homeSSIDString, boolean isAvailable) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("homeSSID", homeSSIDString);
			int isAvalilble = isAvailable ? 1 : 0;
			values.put("isCloudControl", isAvalilble);
			// Existence check only; when rows exist, the homeSSID and cloud flag are written to
			// every row of this master, and an unknown UID is left without any row.
			Cursor cursor = db.query("DeviceBaseInfo", new String[] { "homeSSID,isCloudControl" },
					"masterUid=?", new String[] { masterUidString }, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("DeviceBaseInfo", values, "masterUid=?",
							new String[] { masterUidString });
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 更新参数信息
	 * 
	 * @param sqlDB
	 * @param deviceParamInfoList
	 */
	public static void UpdateDeviceParamInfo(DataBaseHelper sqlDB,
			List<DeviceParamInfo> deviceParamInfoList) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			for (int i = 0; i < deviceParamInfoList.size(); i++) {
				DeviceParamInfo deviceParamInfo = deviceParamInfoList.get(i);
				ContentValues values = new ContentValues();
				values.put("masterUid", deviceParamInfo.getMasterUid());
				values.put("deviceType", deviceParamInfo.getDeviceType());
				values.put("deviceNum", deviceParamInfo.getDeviceNum());
				values.put("paramName", deviceParamInfo.getParamName());
				// The byte array is turned into its string form once and used both as the stored
				// paramObject and as part of the lookup key, so the same bytes always find the
				// same row.
				String paramObjectString = ByteDeal.byteTobyteString(
						deviceParamInfo.getParamObjec(), false);
				values.put("paramObject", paramObjectString);
				values.put("paramValue", deviceParamInfo.getParamValue());
				values.put("UpdateTime", deviceParamInfo.getUpdateTime());
				String masterUidString = deviceParamInfo.getMasterUid();
				String deviceNumString = String.valueOf(deviceParamInfo
						.getDeviceNum());
				// Upsert keyed by masterUid, deviceNum and paramObject; all other columns,
				// including UpdateTime, are overwritten from the bean on update.
				Cursor cursor = db.query("DeviceParameter", null,
						"masterUid=? and deviceNum=? and paramObject=?",
						new String[] { masterUidString, deviceNumString,
								paramObjectString }, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						db.update("DeviceParameter", values,
								"masterUid=? and deviceNum=? and paramObject=?",
								new String[] { masterUidString, deviceNumString,
										paramObjectString });
					} else {
						db.insert("DeviceParameter", null, values);
					}
					cursor.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 获取红外控制数据
	 * 
	 * @param sqlDB
	 * @param applianceId
	 * @param applianceType
	 * @param functionId
	 * @param CommandType
	 * @return
	 */
	public static RemoteControl QueryRemoteControlInfo(DataBaseHelper sqlDB,
			int applianceId, int applianceType, int functionId, byte CommandType) {
		String applianceIdString = String.valueOf(applianceId);
		RemoteControl remoteControl = null;
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The projection strings are joined into the SELECT list, so the single entry still
			// yields two columns: index 0 commModule and index 1 cmdCode.
			cursor = db.query("RemoteControl", new String[]{"commModule,cmdCode" }, "applianceId=? and functionId=?"
					+ " and aType=?", new String[] { applianceIdString,
					String.valueOf(functionId), String.valueOf(applianceType) },
					null, null, null);
			if (cursor != null) {
				// 只取第一条记录
				if (cursor.getCount() > 0 && cursor.moveToNext()) {
					String cmdCode = cursor.getString(1);
					cmdCode = cmdCode.trim();
					// A code that is empty after trimming counts as missing and the method returns
					// null, the same result as no row or an error.
					if (!cmdCode.equals("")) {
						remoteControl = new RemoteControl();
						remoteControl.setCommModule((byte)cursor.getInt(0));
						remoteControl.setCmdCode(cmdCode);
						// The int arguments are narrowed to byte, so only the low eight bits
						// survive; for example an applianceType of 300 is stored on the bean as
						// 44.
						remoteControl.setApplianceType((byte) applianceType);
						remoteControl.setFunctionId((byte) functionId);
						remoteControl.setCommandType(CommandType);
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return remoteControl;
	}

	/**
	 * 更新报警消息阅读状态
	 * 
	 * @param sqlDB
	 * @param reported
	 */
	public static void UpdateAlarmMsgReadedStatus(DataBaseHelper sqlDB,
			int reported) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		int isReaded = 1;
		// Marks every message of the given report type as read in one statement, regardless of id.
		values.put("isReaded", isReaded);
		try {
			db.update("AlarmMsgInfo", values, "reportType=?",
					new String[] { String.valueOf(reported) });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 清空消息信息表
	 * 
	 * @param sqlDB
	 * @param reported
	 */
	public static void ClearMessageInfo(DataBaseHelper sqlDB, int reported) {
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		try {
			// Removes all messages of the given report type; messages of other types are kept.
			db.delete("AlarmMsgInfo", "reportType=?",
					new String[] { String.valueOf(reported) });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 获取指定的ID更新阅读状态
	 * 
	 * @param sqlDB
	 * @param senserID
	 * @param isReaded
	 */
	public static void UpdateAlarmMsgReadStatus(DataBaseHelper sqlDB,
			int senserID, boolean isReaded) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		int isRead = isReaded ? 1 : 0;
		values.put("isReaded", isRead);
		try {
			// The update runs only when a row with this id exists; an unknown id changes nothing
			// and nothing is inserted.
			Cursor cursor = db.query("AlarmMsgInfo", new String[] { "isReaded" }, "id=?",
					new String[] { String.valueOf(senserID) }, null, null,
					null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("AlarmMsgInfo", values, "id=?",
							new String[] { String.valueOf(senserID) });
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 获取报警消息列表
	 * 
	 * @param sqlDB
	 * @return
	 */
	public static List<AlarmMsgInfo> GetAlarmMsgInfoList(DataBaseHelper sqlDB,
			int reportType) {
		List<AlarmMsgInfo> alarmMsgInfoList = new ArrayList<AlarmMsgInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("AlarmMsgInfo", null, "reportType=?",
					new String[] { String.valueOf(reportType) }, null, null,
					"id desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					AlarmMsgInfo alarmMsgInfo = new AlarmMsgInfo();
					// Columns are read by position 0 to 11, so this mapping depends on the column
					// order of the AlarmMsgInfo table; inserting or reordering a column shifts
					// every later field.
					alarmMsgInfo.setAlarmMsgId(cursor.getInt(0));
					alarmMsgInfo.setAlarmName(cursor.getString(1));
					alarmMsgInfo.setAlarmTime(cursor.getString(2));
					alarmMsgInfo.setAlarmInfo(cursor.getString(3));
					alarmMsgInfo.setAlarmMsgReaded(cursor.getInt(4) == 1);
					alarmMsgInfo.setExtDeviceType((byte)cursor.getInt(5));
					alarmMsgInfo.setExtDeviceNo((byte)cursor.getInt(6));
					alarmMsgInfo.setReportType((byte)cursor.getInt(7));
					alarmMsgInfo.setIsMsgNoticed(cursor.getInt(8) == 1);
					alarmMsgInfo.setCommFlag(cursor.getInt(9));
					alarmMsgInfo.setMasterUid(cursor.getString(10));
					alarmMsgInfo.setMasterDeviceName(cursor.getString(11));
					alarmMsgInfoList.add(alarmMsgInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return alarmMsgInfoList;
	}

	
	/**
	 * 获取未阅读的报警消息列表
	 * 
	 * @param sqlDB
	 * @return
	 */
	public static ArrayList<AlarmMsgInfo> GetNoReadMsgInfoList(DataBaseHelper sqlDB,
			int reportType) {
		ArrayList<AlarmMsgInfo> alarmMsgInfoList = new ArrayList<AlarmMsgInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Same as GetAlarmMsgInfoList but restricted to rows with isReaded 0.
			cursor = db.query("AlarmMsgInfo", null, "reportType=? and isReaded=0",
					new String[] { String.valueOf(reportType) }, null, null,
					"id desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					AlarmMsgInfo alarmMsgInfo = new AlarmMsgInfo();
					alarmMsgInfo.setAlarmMsgId(cursor.getInt(0));
					alarmMsgInfo.setAlarmName(cursor.getString(1));
					alarmMsgInfo.setAlarmTime(cursor.getString(2));
					alarmMsgInfo.setAlarmInfo(cursor.getString(3));
					alarmMsgInfo.setAlarmMsgReaded(cursor.getInt(4) == 1);
					alarmMsgInfo.setExtDeviceType((byte)cursor.getInt(5));
					alarmMsgInfo.setExtDeviceNo((byte)cursor.getInt(6));
					alarmMsgInfo.setReportType((byte)cursor.getInt(7));
					alarmMsgInfo.setIsMsgNoticed(cursor.getInt(8) == 1);
					alarmMsgInfo.setCommFlag(cursor.getInt(9));
					// Column 11, the master device name, is not read here, so these beans leave
					// that field at its default.
					alarmMsgInfo.setMasterUid(cursor.getString(10));
					alarmMsgInfoList.add(alarmMsgInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return alarmMsgInfoList;
	}
	
	
	/**
	 * 获取所有的联动设备信息列表
	 * 
	 * @param sqlDB
	 * @return
	 */
	public static ArrayList<SceneDeviceActionInfo> GetSceneDeviceInfoList(
			DataBaseHelper sqlDB) {
		ArrayList<SceneDeviceActionInfo> mSceneDeviceInfoList = new ArrayList<SceneDeviceActionInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db
					.query("DeviceBaseInfo",
							null,
							"deviceType != 254 and deviceType!=2 and deviceType!=4 and deviceType!=5",
							null, null, null, "deviceType asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					SceneDeviceActionInfo sceneDeviceActionInfo = new SceneDeviceActionInfo();
					// Columns 0 to 7 are read by position from a full-row query, so they rely on
					// the DeviceBaseInfo column order.
					String masterUidString = cursor.getString(0);
					byte deviceNum = (byte) cursor.getInt(1);
					byte deviceType = (byte) cursor.getInt(2);
					String deviceNameString = cursor.getString(3);
					byte isAvailable = (byte) cursor.getInt(4);
					byte lockStatus = (byte) cursor.getInt(5);
					String updateTimeString = cursor.getString(6);
					String ipAddressString = cursor.getString(7);
					deviceInfo.setMasterUid(masterUidString);
					deviceInfo.setDeviceNum(deviceNum);
					deviceInfo.setDeviceType(deviceType);
					deviceInfo.setDeviceName(deviceNameString);
					deviceInfo.setIsAvailable(isAvailable == 1);
					deviceInfo.setIsLocked(lockStatus == 1);
					deviceInfo.setUpdateTime(updateTimeString);
					deviceInfo.setIpAddress(ipAddressString);
					sceneDeviceActionInfo.setDeviceInfo(deviceInfo);
					mSceneDeviceInfoList.add(sceneDeviceActionInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return mSceneDeviceInfoList;
	}

	
	/**
	 * 根据指定的主设备UID，获取从设备联动信息列表
	 * @param sqlDB
	 * @param masterDeviceUid
	 * @return
	 */
	public static ArrayList<SceneDeviceActionInfo> GetSceneDeviceInfoList(
			DataBaseHelper sqlDB,String masterDeviceUid) {
		ArrayList<SceneDeviceActionInfo> mSceneDeviceInfoList = new ArrayList<SceneDeviceActionInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db
					.query("DeviceBaseInfo",
							null,
							"masterUid=? and (deviceType == 0 or deviceType==1 or deviceType==3 or deviceType==6 or deviceType==7)",
							new String[]{masterDeviceUid}, null, null, "deviceType asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					SceneDeviceActionInfo sceneDeviceActionInfo = new SceneDeviceActionInfo();
					String masterUidString = cursor.getString(0);
					byte deviceNum = (byte) cursor.getInt(1);
					byte deviceType = (byte) cursor.getInt(2);
					String deviceNameString = cursor.getString(3);
					byte isAvailable = (byte) cursor.getInt(4);
					byte lockStatus = (byte) cursor.getInt(5);
					String updateTimeString = cursor.getString(6);
					String ipAddressString = cursor.getString(7);
					deviceInfo.setMasterUid(masterUidString);
					deviceInfo.setDeviceNum(deviceNum);
					deviceInfo.setDeviceType(deviceType);
					deviceInfo.setDeviceName(deviceNameString);
					deviceInfo.setIsAvailable(isAvailable == 1);
					deviceInfo.setIsLocked(lockStatus == 1);
					deviceInfo.setUpdateTime(updateTimeString);
					deviceInfo.setIpAddress(ipAddressString);
					sceneDeviceActionInfo.setDeviceInfo(deviceInfo);
					mSceneDeviceInfoList.add(sceneDeviceActionInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return mSceneDeviceInfoList;
	}

	
	/**
	 * 更新指定遥控器的控制方式
	 * 
	 * @param sqlDB
	 * @param controlType
	 * @param controlApplianceID
	 */
	public static void UpdateCommandType(DataBaseHelper sqlDB, int controlType,
			int controlApplianceID) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("commandType", controlType);
		try {
			// Existence check on applianceId; commandType is written only for appliances already
			// present and never inserted.
			Cursor cursor = db.query("ApplianceInfo", new String[] { "commandType" },
					"applianceId=?",
					new String[] { String.valueOf(controlApplianceID) }, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("ApplianceInfo", values, "applianceId=?",
							new String[] { String.valueOf(controlApplianceID) });
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 根据主设备UID获取到设备IP地址
	 * 
	 * @param sqlDB
	 * @param masterUid
	 * @return
	 */
	public static String GetMasterDeviceIpAddr(DataBaseHelper sqlDB,
			String masterUid) {
		String ipAddressString = "";
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The master row is the one with deviceNum 0; the first matching row supplies the
			// address, and an empty string comes back when none matches.
			cursor = db.query("DeviceBaseInfo", new String[] { "IpAddress" },
					"masterUid=? and deviceNum=0", new String[] { masterUid },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					ipAddressString = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return ipAddressString;
	}

	/**
	 * 获取待添加联动的设备名称
	 * 
	 * @param sqlDB
	 * @param masterUid
	 * @param deviceNum
	 * @return
	 */
	public static String GetDeviceName(DataBaseHelper sqlDB, String masterUid,
			byte deviceNum) {
		String deviceNameString = "";
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Returns the stored name for this master and device number, or an empty string when
			// no row matches.
			cursor = db.query("DeviceBaseInfo", new String[] { "deviceName" },
					"masterUid=? and deviceNum=?",
					new String[] { masterUid, String.valueOf(deviceNum) },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					deviceNameString = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return deviceNameString;
	}
	

	/**
	 * 更新该设备对应的控制数据
	 * 
	 * @param sqlDB
	 * @param remoteControl
	 * @param applianceId
	 */
	public static void UpdateRemoteControlInfo(DataBaseHelper sqlDB,
			RemoteControl remoteControl, int applianceId) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("applianceId", applianceId);
		values.put("functionId", remoteControl.getFunctionId());
		values.put("functionName", remoteControl.getFunctionName());
		values.put("aType", remoteControl.getApplianceType());
		values.put("aBrand", remoteControl.getApplianceBrand());
		values.put("commModule", remoteControl.getCommModule());
		values.put("cmdCode", remoteControl.getCmdCode());
		String applianceIdString = String.valueOf(applianceId);
		String functionIdString = String
				.valueOf(remoteControl.getFunctionId());
		String applianceTypeString = String.valueOf(remoteControl
				.getApplianceType());
		try {
			// Upsert keyed by applianceId, functionId and aType; on update every column in values,
			// including function name and brand, is replaced.
			Cursor cursor = db.query(
					"RemoteControl",
					null,
					"applianceId=? and functionId=? and aType=?",
					new String[] { applianceIdString, functionIdString,
							applianceTypeString }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update(
							"RemoteControl",
							values,
							"applianceId=? and functionId=? and aType=?",
							new String[] { applianceIdString,
									functionIdString, applianceTypeString });
				} else {
					db.insert("RemoteControl", null, values);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 获取已配置的联动设备列表
	 * 
	 * @param sqlDB
	 * @param sceneItemId
	 * @return
	 */
	public static ArrayList<SceneDeviceActionInfo> GetUsedSceneDeviceList(
			DataBaseHelper sqlDB, int sceneItemId) {
		ArrayList<SceneDeviceActionInfo> usedDeviceInfoList = new ArrayList<SceneDeviceActionInfo>();
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		Cursor cursor = null;
		try {
			// The first argument requests DISTINCT; since the action table holds one row per
			// parameter, a device with three parameters in the scene still yields a single entry.
			cursor = db.query(true, "SceneDeviceActionInfo",
					new String[] { "masterUid,deviceNum" }, "sceneId=?",
					new String[] { String.valueOf(sceneItemId) }, null, null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					SceneDeviceActionInfo deviceActionInfo = new SceneDeviceActionInfo();
					// Only masterUid and deviceNum are filled; other DeviceInfo fields and the
					// action map are left for callers such as GetSceneDeviceActionInfoList to
					// complete.
					deviceInfo.setMasterUid(cursor.getString(0));
					deviceInfo.setDeviceNum((byte) cursor.getInt(1));
					deviceActionInfo.setDeviceInfo(deviceInfo);
					usedDeviceInfoList.add(deviceActionInfo);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return usedDeviceInfoList;
	}

	/**
	 * 根据场景项目信息获取到指定的设备配置信息
	 * 
	 * @param sqlDB
	 * @param deviceInfo
	 * @param sceneItemId
	 * @return
	 */
	public static Map<String, String> GetScenDeviceActionInfo(
			DataBaseHelper sqlDB, DeviceInfo deviceInfo, int sceneItemId) {
		Map<String, String> deviceActionMap = new HashMap<String, String>();
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
					"SceneDeviceActionInfo",
					new String[] { "paramObject,paramValue" },
					"sceneId=? and masterUid=? and deviceNum=?",
					new String[] { String.valueOf(sceneItemId),
							deviceInfo.getMasterUid(),
							String.valueOf(deviceInfo.getDeviceNum()) }, null,
					null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Builds a paramObject to paramValue map; if two rows carry the same
					// paramObject, the later row's value replaces the earlier.
					deviceActionMap.put(cursor.getString(0), cursor.getString(1));
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return deviceActionMap;
	}
	
	
	/**
	 * 报警消息数据更新
	 * 
	 * @param sqlDB
	 * @param alarmMsgInfo
	 */
	public static void UpdateAlarmMsgInfoData(DataBaseHelper sqlDB,AlarmMsgInfo alarmMsgInfo) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("alarmName", alarmMsgInfo.getAlarmName());
			values.put("alarmTime", alarmMsgInfo.getAlarmTime());
			values.put("alarmInfo", alarmMsgInfo.getAlarmInfo());
			// A new message always starts unread and not yet noticed, whatever flags the bean
			// carries.
			values.put("isReaded", 0);
			values.put("extDeviceType", alarmMsgInfo.getExtDeviceType());
			values.put("deviceNum", alarmMsgInfo.getExtDeviceNo());
			values.put("reportType", alarmMsgInfo.getReportType());
			values.put("isMsgNoticed", 0);
			values.put("commFlag", alarmMsgInfo.getCommFlag());
			values.put("masterUid", alarmMsgInfo.getMasterUid());
			values.put("masterDeviceName", alarmMsgInfo.getMasterDeviceName());
			Cursor cursor = db.query("AlarmMsgInfo", null,
					"masterUid=? and commFlag=?",
					new String[] { alarmMsgInfo.getMasterUid(),
							String.valueOf(alarmMsgInfo.getCommFlag()) }, null,
					null, null);
			// A message is added only when no row with the same masterUid and commFlag exists; a
			// repeat is dropped rather than updated, so the first stored copy keeps its text and
			// time.
			if (cursor.getCount() <= 0) {
				db.insert("AlarmMsgInfo", null, values);
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	
	
	/**
	 * 获取未阅读的消息数量
	 * 
	 * @param sqlDB
	 * @param alarmMsgInfo
	 */
	public static int GetNoReadAlarmMsgInfoData(DataBaseHelper sqlDB, AlarmMsgInfo alarmMsgInfo) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		int msgCount = 0;
		try {
			// Counts rows matching the master UID, commFlag and alarmTime of the given bean; the
			// bean's other fields are ignored.
			Cursor cursor = db.query("AlarmMsgInfo", null,
					"masterUid=? and commFlag=? and alarmTime=?",
					new String[] { alarmMsgInfo.getMasterUid(),
							String.valueOf(alarmMsgInfo.getCommFlag()),alarmMsgInfo.getAlarmTime()}, null,
					null, null);
			if (cursor != null) {
				msgCount = cursor.getCount();
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return msgCount;
	}

	
	/**
	 * 获取外接设备名称
	 * 
	 * @param sqlDB
	 * @param masterUid
	 * @return
	 */
	public static String GetExtDeviceName(DataBaseHelper sqlDB, String masterUid,
			byte nodeNo) {
		String extDeviceName = "";
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Same lookup as GetDeviceName with a byte device number; an empty string comes back
			// when no row matches.
			cursor = db.query("DeviceBaseInfo", new String[] { "deviceName" },
					"masterUid=? and deviceNum=?",
					new String[] { masterUid, String.valueOf(nodeNo) }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					extDeviceName = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return extDeviceName;
	}
	
	
	/**
	 * 定时任务添加数据更新
	 * 
	 * @param sqlDB
	 * @param timerTaskInfo
	 */
	public static void UpdateTimerTaskInfo(DataBaseHelper sqlDB,
			TimerTaskInfo timerTaskInfo) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			String masterUid = timerTaskInfo.getMasterUid();
			String deviceNum = String.valueOf(timerTaskInfo.getDeviceNum());
			String operateNum = String.valueOf(timerTaskInfo.getOperateNum());
			ContentValues values = new ContentValues();
			values.put("masterUid", masterUid);
			values.put("deviceNum", timerTaskInfo.getDeviceNum());
			values.put("operateNum", timerTaskInfo.getOperateNum());
			values.put("operateTime", timerTaskInfo.getOperateTime());
			values.put("weekDayRepeat", timerTaskInfo.getWeekDayRepeat());
			values.put("timerAction", timerTaskInfo.getTimerAction());
			values.put("isEnable", timerTaskInfo.getIsEnable());
			values.put("timerTaskName", timerTaskInfo.getTimerTaskName());
			// Upsert keyed by masterUid, deviceNum and operateNum, so each device holds at most
			// one task per operate number as long as writes go through here.
			Cursor cursor = db
					.query("DeviceTimerTaskInfo", null,
							"masterUid=? and deviceNum=? and operateNum=?",
							new String[] { masterUid, deviceNum, operateNum },
							null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					db.update("DeviceTimerTaskInfo", values,
							"masterUid=? and deviceNum=? and operateNum=?",
							new String[] { masterUid, deviceNum, operateNum });
				} else {
					db.insert("DeviceTimerTaskInfo", null, values);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	
	/**
	 * 定时任务列表
	 * 
	 * @param sqlDB
	 * @param deviceInfo
	 * @return
	 */
	public static List<TimerTaskInfo> GetDeviceTimerTaskList(
			DataBaseHelper sqlDB, DeviceInfo deviceInfo) {
		List<TimerTaskInfo> timerTaskInfoList = new ArrayList<TimerTaskInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			String masterUid = deviceInfo.getMasterUid();
			String deviceNum = String.valueOf(deviceInfo.getDeviceNum());
			cursor = db.query("DeviceTimerTaskInfo", null, "masterUid=? and deviceNum=?",
					new String[] { masterUid, deviceNum }, null, null, "id desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					TimerTaskInfo timerTaskInfo = new TimerTaskInfo();
					// Reading starts at column index 1; index 0 is not copied onto the bean.
					timerTaskInfo.setMasterUid(cursor.getString(1));
					timerTaskInfo.setDeviceNum((byte)cursor.getInt(2));
					timerTaskInfo.setOperateNum(cursor.getInt(3));
					timerTaskInfo.setOperateTime(cursor.getString(4));
					timerTaskInfo.setWeekDayRepeat((byte)cursor.getInt(5));
					timerTaskInfo.setTimerAction(cursor.getInt(6));
					timerTaskInfo.setIsEnable(cursor.getInt(7));
					timerTaskInfo.setTimerTaskName(cursor.getString(8));
					timerTaskInfoList.add(timerTaskInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return timerTaskInfoList;
	}

	/**
	 * 获取可用的定时任务操作号（1~10中最小的未使用编号）
	 * 
	 * @param sqlDB
	 * @param deviceInfo
	 * @return
	 */
	public static int GetUsableOperateNum(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		// Stays 0 when all ten numbers are taken, which callers must treat as "no slot free".
		int usableOperateNum = 0;
		Set<Integer> usedOperateNumSet = new HashSet<Integer>();
		List<TimerTaskInfo> timerTaskInfoList = GetDeviceTimerTaskList(sqlDB,
				deviceInfo);
		for (TimerTaskInfo timerTaskInfo : timerTaskInfoList) {
			int operateNum = timerTaskInfo.getOperateNum();
			usedOperateNumSet.add(operateNum);
		}
		Set<Integer> usableOperateNumSet = new HashSet<Integer>();
		// Candidate operate numbers are 1 through 10; numbers outside that range held by existing
		// tasks do not block anything.
		for (int i = 1; i <= 10; i++) {
			usableOperateNumSet.add(i);
		}
		usableOperateNumSet.removeAll(usedOperateNumSet);
		// The TreeSet sorts the remaining numbers ascending, so the loop's first element is the
		// smallest free one; for used numbers {1, 2, 4} the result is 3.
		Set<Integer> newSet = new TreeSet<Integer>();
		newSet.addAll(usableOperateNumSet);
		for (Integer addOperateNum : newSet) {
			usableOperateNum = addOperateNum;
			break;
		}
		return usableOperateNum;
	}
	
	
	/**
	 * 删除定时任务数据
	 * 
	 * @param sqlDB
	 * @param timerTaskInfo
	 */
	public static void DeleteTimerTaskData(DataBaseHelper sqlDB,
			TimerTaskInfo timerTaskInfo) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			String masterUid = timerTaskInfo.getMasterUid();
			String deviceNum = String.valueOf(timerTaskInfo.getDeviceNum());
			String operateNum = String.valueOf(timerTaskInfo.getOperateNum());
			// Deletes by the same three keys UpdateTimerTaskInfo uses to identify a task.
			db.delete("DeviceTimerTaskInfo", "masterUid=? and deviceNum=? and operateNum=?",
					new String[] { masterUid, deviceNum, operateNum });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	

	/**
	 * Returns every device row except type 254, sorted by type, with columns 0 to 7 read by
	 * position; fields such as homeSSID or isMsgNotice are not filled here.
	 */
	public static List<DeviceInfo> GetDeviceInfoList(DataBaseHelper sqlDB) {
		List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("DeviceBaseInfo", null, "deviceType != 254",
					null, null, null, "deviceType asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					DeviceInfo deviceInfo = new DeviceInfo();
					String masterUidString = cursor.getString(0);
					byte deviceNum = (byte) cursor.getInt(1);
					byte deviceType = (byte) cursor.getInt(2);
					String deviceNameString = cursor.getString(3);
					byte isAvailable = (byte) cursor.getInt(4);
					byte lockStatus = (byte) cursor.getInt(5);
					String updateTimeString = cursor.getString(6);
					String ipAddressString = cursor.getString(7);
					deviceInfo.setMasterUid(masterUidString);
					deviceInfo.setDeviceNum(deviceNum);
					deviceInfo.setDeviceType(deviceType);
					deviceInfo.setDeviceName(deviceNameString);
					deviceInfo.setIsAvailable(isAvailable == 1);
					deviceInfo.setIsLocked(lockStatus == 1);
					deviceInfo.setUpdateTime(updateTimeString);
					deviceInfo.setIpAddress(ipAddressString);
					deviceInfoList.add(deviceInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return deviceInfoList;
	}

	
	/**
	 * 获取主设备UID列表
	 * @param sqlDB
	 * @return
	 */
	public static List<String> GetMasterUidList(DataBaseHelper sqlDB) {
		List<String> masterUidList = new ArrayList<String>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Master devices are identified here by deviceType 0.
			cursor = db.query("DeviceBaseInfo", new String[]{"masterUid"},
					"deviceType=0", null, null, null,"deviceType asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String masterUidString = cursor.getString(0);
					masterUidList.add(masterUidString);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return masterUidList;
	}

	
	/**
	 * 获取主设备的UID-Name字典
	 * @param sqlDB
	 * @return
	 */
	public static Map<String,String> GetMasterUidNameMap(DataBaseHelper sqlDB) {
		Map<String,String> masterUidNameMap = new HashMap<String,String>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Keyed by master UID; if two type-0 rows share a UID, the later row's name wins.
			cursor = db.query("DeviceBaseInfo", new String[]{"masterUid","deviceName"},
					"deviceType=0", null, null, null,"deviceType asc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String masterUidString = cursor.getString(0);
					String deviceName = cursor.getString(1);
					masterUidNameMap.put(masterUidString, deviceName);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return masterUidNameMap;
	}
	
	
	/**
	 * 获取到设备云控状态
	 * @param sqlDB
	 * @return
	 */
	public static Map<String,CloudControlInfo> GetDeviceCloudCtlInfo(DataBaseHelper sqlDB) {
		Map<String,CloudControlInfo> deviceCloudCtrlInfoMap = new HashMap<String,CloudControlInfo>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// The first projection entry holds three comma-separated names that end up in the
			// SELECT list as three columns, so with isAvailable the cursor has indexes 0 to 3.
			cursor = db.query("DeviceBaseInfo", new String[]{"masterUid,homeSSID,isCloudControl","isAvailable"},
					"deviceType=0", null, null, null,null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CloudControlInfo cloudControlInfo = new CloudControlInfo();
					String masterUidString = cursor.getString(0);
					String homeSSID = cursor.getString(1);
					int isCloudCtrl = cursor.getInt(2);
					int isLanAvail = cursor.getInt(3);
					cloudControlInfo.setHomeSSID(homeSSID);
					cloudControlInfo.setIsCloudControl(isCloudCtrl == 1);
					// The isAvailable column is exposed here as LAN availability on the
					// cloud-control bean.
					cloudControlInfo.setIsLanAvailable(isLanAvail == 1);
					deviceCloudCtrlInfoMap.put(masterUidString, cloudControlInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return deviceCloudCtrlInfoMap;
	}

	
	/**
	 * 批量更新设备的云控状态
	 * @param sqlDB
	 * @param deviceCloudCtlMap
	 */
	public static void UpdateDeviceCloudControlInfo(DataBaseHelper sqlDB,
			Map<String, CloudControlInfo> deviceCloudCtlMap) {

		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = null;
		try {
			for (String masterUidString : deviceCloudCtlMap.keySet()) {
				CloudControlInfo cloudControlInfo = deviceCloudCtlMap.get(masterUidString);
				int isCloudCtl = cloudControlInfo.getIsCloudControl() ? 1 : 0;
				values = new ContentValues();
				values.put("isCloudControl", isCloudCtl);
				// Writes the flag to every row with this master UID, slaves included; UIDs without
				// rows change nothing.
				db.update("DeviceBaseInfo", values,"masterUid=?",new String[] { masterUidString });

			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	
	}

	
	/**
	 * 获取到该门锁的云控状态
	 * @param sqlDB
	 * @param masterDeviceUid
	 * @return
	 */
	public static boolean GetDeviceIsCloudControl(DataBaseHelper sqlDB,
			String masterDeviceUid) {
		boolean _isCloudControl = false;
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("DeviceBaseInfo", new String[]{"isCloudControl"},
					"masterUid=? and deviceNum=0", new String[]{masterDeviceUid}, null, null,null);
			if (cursor != null) {
				// If several rows match, the last one decides; no row at all gives false.
				while (cursor.moveToNext()) {
					int ctrlValue = cursor.getInt(0);
					if(ctrlValue == 1){
						_isCloudControl = true;
					}else{
						_isCloudControl = false;
					}
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return _isCloudControl;
	}
	
	/**
	 * 获取指定设备的消息通知功能
	 * 
	 * @param sqlDB
	 * @param masterUid
	 * @param deviceNum
	 * @return
	 */
	public static boolean GetDeviceIsMsgNotice(DataBaseHelper sqlDB,
			String masterUid, byte deviceNum) {
		boolean isMsgNotice = false;
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db
					.query("DeviceBaseInfo", new String[] { "isMsgNotice" },
							"masterUid=? and deviceNum=?", new String[] { masterUid,
									String.valueOf(deviceNum) }, null, null,
							null);
			if (cursor != null) {
				// Same last-row-wins rule as the cloud-control lookup; a missing device reads as
				// notifications off.
				while (cursor.moveToNext()) {
					int result = cursor.getInt(0);
					if (result == 1) {
						isMsgNotice = true;
					} else {
						isMsgNotice = false;
					}
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return isMsgNotice;
	}

	
	/**
	 * 获取主设备IP地址列表
	 * @param sqlDB
	 * @return
	 */
	public static Map<String,String> GetMasterDeviceIpList(DataBaseHelper sqlDB) {
		Map<String,String> masterDeviceIpMap = new HashMap<String,String>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			 // Only master rows (deviceNum 0) currently marked available are returned, keyed by
			 // UID.
			 cursor = db.query("DeviceBaseInfo",new String[]{"masterUid,IpAddress"},"deviceNum=0 and isAvailable=1",null,null,null,null);
			 if(cursor!=null){
				 while(cursor.moveToNext()){
					 String masterUidString = cursor.getString(0);
					 String masterIpString = cursor.getString(1);
					 masterDeviceIpMap.put(masterUidString, masterIpString);
				 }
				 cursor.close();
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return masterDeviceIpMap;
		
	}

	
	/**
	 * 获取指定主设备的从设备号列表
	 * @param sqlDB
	 * @param masterUid
	 * @return
	 */
	public static List<Byte> GetSlaveDeviceNum(DataBaseHelper sqlDB,
			String masterUid) {
		List<Byte> slaveDeviceNumList = new ArrayList<Byte>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			 // Slave device numbers are the rows of this master whose type is 254, the type
			 // UpdateSlaveDeviceInfo writes.
			 cursor = db.query("DeviceBaseInfo",new String[]{"deviceNum"},"masterUid=? and deviceType=254",new String[]{masterUid},null,null,null);
			 if(cursor!=null){
				 while(cursor.moveToNext()){
					byte slaveDeviceNum =(byte) cursor.getInt(0);
					slaveDeviceNumList.add(slaveDeviceNum);
				 }
				 cursor.close();
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return slaveDeviceNumList;
	
	}

	
	/**
	 * 修改设备的名称
	 * @param sqlDB
	 * @param deviceInfo
	 */
	public static void UpdateDeviceName(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		String deviceNumString = String.valueOf(deviceInfo.getDeviceNum());
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("deviceName", deviceInfo.getDeviceName());
			// Changes only the name column of the one matching row; nothing is inserted when the
			// device is absent.
			db.update("DeviceBaseInfo", values,
					"masterUid=? and deviceNum=?", new String[] {
							deviceInfo.getMasterUid(),
							deviceNumString });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	

	/**
	 * 更新设备消息通知设置
	 * 
	 * @param sqlDB
	 * @param deviceInfo
	 */
	public static void UpdateDeviceMsgNotice(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		String deviceNumString = String.valueOf(deviceInfo.getDeviceNum());
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			// The boolean is stored as 1 or 0, matching the == 1 test in GetDeviceIsMsgNotice.
			int isMsgNotice = deviceInfo.getIsMsgNotice() ? 1 : 0;
			values.put("isMsgNotice", isMsgNotice);
			db.update("DeviceBaseInfo", values,
					"masterUid=? and deviceNum=?", new String[] {
							deviceInfo.getMasterUid(),
							deviceNumString });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	
	/**
	 * 删除从设备数据
	 * 
	 * @param sqlDB
	 * @param deviceInfo
	 */
	public static void DeleteSlaveDeviceData(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		String deviceNumString = String.valueOf(deviceInfo.getDeviceNum());
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			// Removes only the single row for this master and device number.
			db.delete("DeviceBaseInfo",
					"masterUid=? and deviceNum=?", new String[] {
							deviceInfo.getMasterUid(),deviceNumString });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 删除指定的主设备数据信息
	 * @param sqlDB
	 * @param deviceInfo
	 */
	public static void DeleteMasterDeviceData(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		try {
			// Filters on masterUid alone, so the master row and every slave row under it are
			// removed together.
			db.delete("DeviceBaseInfo",
					"masterUid=?", new String[] {
							deviceInfo.getMasterUid()});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	
	/**
	 * 获取账号所有设备信息的JSON字符串
	 * 
	 * @param sqlDB
	 * @param appConfig
	 * @return
	 */
	public static String GetDeviceJsonInfo(DataBaseHelper sqlDB,
			AppConfig appConfig) {
		// Reuses GetDeviceInfoList, so type 254 rows are left out of the JSON as well.
		List<DeviceInfo> deviceInfoList = GetDeviceInfoList(sqlDB);
		List<DeviceInfo> deviceList = deviceInfoList;
		JSONArray deviceArray = new JSONArray();
		try {
			for (DeviceInfo deviceInfo : deviceList) {
				JSONObject device = new JSONObject();
				device.put("DevUID", deviceInfo.getMasterUid());
				device.put("UserID", appConfig.getUserName());
				// The device number is a byte and goes into the JSON as a signed value; a device
				// numbered 161 appears as -95.
				device.put("DevNo", deviceInfo.getDeviceNum());
				device.put("DevType", deviceInfo.getDeviceType());
				deviceArray.put(device);
			}
			// Produces an array with one object per device carrying DevUID, UserID, DevNo and
			// DevType, the user name being the same for every entry.
			return deviceArray.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when building the JSON throws, so callers get null rather than a partial
		// array.
		return null;
	}
	
	
	/**
	 * 添加外接设备，初始编号集合
	 * 
	 * @return
	 */
	public static Set<Integer> GetInitAddExtDeviceNumSet() {
		Set<Integer> initAddExtDeviceNumSet = new HashSet<Integer>();
		// Fills 161 through 254 inclusive, 94 numbers; a new set is built on each call, so callers
		// may remove from it freely.
		int extDeviceNum = 161;
		while (extDeviceNum < 255) {
			initAddExtDeviceNumSet.add(extDeviceNum);
			extDeviceNum++;
		}

		return initAddExtDeviceNumSet;
	}

	
	/**
	 * 获取到外接设备可用编号
	 * 
	 * @param sqlDB
	 * @param pgDstDevMasterUid
	 * @return
	 */
	public static int GetUsableAddExtDeviceNum(DataBaseHelper sqlDB,
			String pgDstDevMasterUid) {
		int usableExtDevNum = 0;
		Set<Integer> usedExtDeviceNumSet = new HashSet<Integer>();
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Every device number under this master counts as used, the master row and slave rows
			// included.
			cursor = db.query("DeviceBaseInfo",
					new String[] { "deviceNum" }, "masterUid=?",
					new String[] { pgDstDevMasterUid }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int usedDevNum = cursor.getInt(0);
					// Numbers saved from a byte come back signed, so 161 reads as -95; adding 256
					// restores 161 so it can be compared with the 161 to 254 candidates.
					if (usedDevNum < 0) {
						usedDevNum += 256;
					}
					usedExtDeviceNumSet.add(usedDevNum);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		Set<Integer> initExtDeviceNumSet = GetInitAddExtDeviceNumSet();
		initExtDeviceNumSet.removeAll(usedExtDeviceNumSet);
		// Sorting the free numbers lets the loop take the smallest; when all 94 are used the set
		// is empty and 0 is returned.
		Set<Integer> newSet = new TreeSet<Integer>();
		newSet.addAll(initExtDeviceNumSet);
		if (newSet.size() > 0) {
			for (Integer addOperateNum : newSet) {
				usableExtDevNum = addOperateNum;
				break;
			}
		}
		return usableExtDevNum;
	}


	/**
	 * 根据网关IP地址，获取到网关UID
	 * @param sqlDB
	 * @param staIpAddr
	 * @return
	 */
	public static String GetMasterDeviceUid(DataBaseHelper sqlDB,
			String staIpAddr) {
		// This default comes back unchanged when no master row has the given IP or the query
		// fails.
		String masterDeviceUid = ByteDeal.byteTobyteString(
				new byte[12], false);
		SQLiteDatabase db = sqlDB.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Looks up the master row (deviceNum 0) whose stored IpAddress equals the given
			// address; the first match supplies the UID.
			cursor = db.query("DeviceBaseInfo",
					new String[] { "masterUid" }, "IpAddress=? and deviceNum=0",
					new String[] { staIpAddr }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() >= 0 && cursor.moveToNext()) {
					masterDeviceUid = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return masterDeviceUid;
	}

	
	/**
	 * Upsert of one full device row keyed by masterUid and deviceNum; the device name is only
	 * written for new rows or for rows still holding the type 254 placeholder.
	 */
	public static void UpdateDeviceInfo(DataBaseHelper sqlDB,
			DeviceInfo deviceInfo) {
		String deviceNumString = String.valueOf(deviceInfo.getDeviceNum());
		boolean isavaili = deviceInfo.getIsAvailable();
		boolean islockSta = deviceInfo.getIsLocked();
		boolean iscloudCtl = deviceInfo.getIsCloudControl();
		boolean isMsgNotice = deviceInfo.getIsMsgNotice();
		// Overwrites the name on the caller's bean with the generated default before anything is
		// stored, so the caller sees that name afterwards.
		deviceInfo.setDeviceName(GetDeviceName(deviceInfo));
		int deviceType = deviceInfo.getDeviceType();
		// Masking stores the type as unsigned; a byte type of -2 is written as 254, the value the
		// slave queries and the != 254 filters compare against.
		deviceType = deviceType & 0xFF;
		SQLiteDatabase db = sqlDB.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("masterUid", deviceInfo.getMasterUid());
		values.put("deviceNum", deviceInfo.getDeviceNum());
		values.put("deviceType", deviceType);
		values.put("isAvailable", isavaili ? 1 : 0);
		values.put("lockStatus", islockSta ? 1 : 0);
		values.put("updateTime", Common.GetNowDateTime());
		values.put("IpAddress", deviceInfo.getIpAddress());
		// SSID and cloud flag are written only when the SSID is longer than five characters;
		// shorter values leave the stored columns as they were.
		if (deviceInfo.getHomeSSID().length() > 5) {
			values.put("homeSSID", deviceInfo.getHomeSSID());
			values.put("isCloudControl", iscloudCtl ? 1 : 0);
		}
		values.put("isMsgNotice", isMsgNotice ? 1 : 0);
		values.put("commType", deviceInfo.getCommType());
		try {
			Cursor cursor = db.query("DeviceBaseInfo", null,
					"masterUid=? and deviceNum=?", new String[] {
							deviceInfo.getMasterUid(), deviceNumString }, null,
					null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int existDevType = 0;
					if (cursor.moveToNext()) {
						// Column index 2 of the existing row is read as its stored type.
						existDevType = cursor.getInt(2);
					}
					// A placeholder row of type 254 gets the generated name; any other existing
					// row keeps its stored name, so a name set through UpdateDeviceName survives
					// this update.
					if (existDevType == 254) {
						values.put("deviceName", deviceInfo.getDeviceName());
					}
					db.update("DeviceBaseInfo", values,
							"masterUid=? and deviceNum=?", new String[] {
									deviceInfo.getMasterUid(),
									deviceNumString });
				} else {
					// New rows always start with the generated name.
					values.put("deviceName", deviceInfo.getDeviceName());
					db.insert("DeviceBaseInfo", null, values);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	 public static String GetDeviceName(DeviceInfo deviceInfo) {
		// Formats the device number as two hex digits; Java formats a negative byte by adding 256,
		// so 10 gives "0A" and -1 gives "FF".
		String deviceNum = String.format("%02X", deviceInfo.getDeviceNum());
		String DeviceName = "";
		switch (deviceInfo.getDeviceType()) {
		case 0x00:
			// Type 0 names are built from a CRC16 over the UID's bytes rather than from the device
			// number.
			short CRC16Data;
			CRC16Data = ByteDeal.CRC16(ByteDeal.byteStringTobyte(deviceInfo
					.getMasterUid()));
			String str1 = ByteDeal.byteTobyteString(
					ByteDeal.shortTobyte(CRC16Data), false);
			DeviceName = "智能网关_" + str1;
			break;
		case 0x01:
			DeviceName = "无线转发_" + deviceNum;
			break;
		case 0x02:
			DeviceName = "安防门铃_" + deviceNum;
			break;
		case 0x03:
			DeviceName = "智能看护_" + deviceNum;
			break;
		case 0x04:
			DeviceName = "安防门磁探测器_" + deviceNum;
			break;
		case 0x05:
			DeviceName = "安防红外感应探测器_" + deviceNum;
			break;
		case 0x06:
			DeviceName = "智能插座_" + deviceNum;
			break;
		case 0x07:
			DeviceName = "智能LED灯_" + deviceNum;
			break;
		case 0x08:
			DeviceName = "紧急呼救_" + deviceNum;
			break;
		case 0x09:
			DeviceName = "烟感报警_" + deviceNum;
			break;
		case 0x0A:
			DeviceName = "气感报警_" + deviceNum;
			break;
		// The cast makes this label the constant -1, so it matches a type value with all eight
		// bits set.
		case (byte) 0xFF:
			DeviceName = "安防切换遥控_" + deviceNum;
            break;
		default:
			// Any type without its own label gets the generic name plus the hex number.
			DeviceName = "未知设备类型_" + deviceNum;
			break;

		}
		return DeviceName;
	}

	 
	 /**
	  * 批量更新从设备数据到数据表中
	  * @param sqlDB
	  * @param deviceInfo
	  * @param deviceNumArray
	  */
	 public static void UpdateSlaveDeviceInfo(DataBaseHelper sqlDB,DeviceInfo deviceInfo,SparseBooleanArray deviceNumArray) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			try {
				// Walks every key of the array; the boolean stored under each key is never read,
				// so false entries are added too.
				for (int i = 0; i < deviceNumArray.size(); i++) {
					int deviceNum = deviceNumArray.keyAt(i);
					int deviceType = 254;
					ContentValues values = new ContentValues();
					values.put("masterUid", deviceInfo.getMasterUid());
					values.put("deviceNum", deviceNum);
					values.put("deviceType", deviceType);
					// The name is the decimal device number followed by a fixed suffix, for
					// example 3 becomes "3" plus the suffix.
					values.put("deviceName", String.valueOf(deviceNum) + "分机");
					values.put("IpAddress", deviceInfo.getIpAddress());
					values.put("homeSSID", deviceInfo.getHomeSSID());
					values.put("isCloudControl", deviceInfo.getIsCloudControl() ? 1 : 0);
					Cursor cursor = db.query("DeviceBaseInfo", null,
							"masterUid=? and deviceNum=?", new String[] {
									deviceInfo.getMasterUid(),
									String.valueOf(deviceNum) }, null, null, null);
					if (cursor != null) {
						// Inserts only missing rows; a slave that already exists keeps its name,
						// address and cloud settings untouched.
						if (cursor.getCount() <= 0) {
							db.insert("DeviceBaseInfo", null, values);
						}
						cursor.close();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

	 
	 /**
	  * 获取指定主设备与从设备号的对应设备类型
	  * @param sqlDB
	  * @param masterUid
	  * @param deviceNum
	  * @return
	  */
	 public static int GetDeviceType(DataBaseHelper sqlDB, String masterUid,
				int deviceNum) {
			int deviceType = 0;
			String deviceNumString = String.valueOf(deviceNum);
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			Cursor deviceInfoCurso = null;
			try {
				deviceInfoCurso = db
						.query("DeviceBaseInfo", new String[] { "deviceType" },
								"masterUid=? and deviceNum=?", new String[] {
										masterUid, deviceNumString }, null, null,
								null);
				if (deviceInfoCurso != null) {
					if (deviceInfoCurso.moveToNext()) {
						// The stored value is narrowed to a byte, so a stored 254 is returned as
						// -2; 0 is returned when no row matches.
						deviceType = (byte) deviceInfoCurso.getInt(0);
					}
					deviceInfoCurso.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return deviceType;
		}

	 /**
	  * 将指定消息标志为已通知
	 * @param sqlDB
	 * @param alarmMsgIdList
	 */
	public static void UpdateMsgNoticedStatus(DataBaseHelper sqlDB,
				List<Integer> alarmMsgIdList) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			try {
				for (Integer integer : alarmMsgIdList) {
					int alarmMsgId = integer.intValue();
					ContentValues values = new ContentValues();
					// Each id is updated separately; ids with no row are skipped without error.
					values.put("isMsgNoticed", 1);// 已通知
					db.update("AlarmMsgInfo", values, "id=?",
							new String[] { String.valueOf(alarmMsgId) });
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}


		/**
		 * 获取消息ID集合
		 * 
		 * @param sqlDB
		 * @return
		 */
		public static List<Integer> GetNewMessageCount(DataBaseHelper sqlDB,int reportType) {
			List<Integer> mMsgAlarmIdList = new ArrayList<Integer>();
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db
						.query("AlarmMsgInfo", new String[]{"id" }, "reportType=? and isReaded=0", new String[] { String.valueOf(reportType) },
								null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						mMsgAlarmIdList.add(cursor.getInt(0));
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return mMsgAlarmIdList;
		}

		
		/**
		 * Removes every group row belonging to the given master UID.
		 */
		public static void DeleteGroupInfo(DataBaseHelper sqlDB, String masterUid) {
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			try {
				db.delete("DeviceGroupInfo", "masterUid=?",
						new String[]{masterUid});
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		
		/**
		 * 根据参数对象获取参数值
		 * @param sqlDB
		 * @param deviceInfo
		 * @param paramObject
		 * @return
		 */
		public static String GetParamObjectValue(DataBaseHelper sqlDB,
				DeviceInfo deviceInfo, byte[] paramObject) {
			String paramValue = "";
			String masterUid = deviceInfo.getMasterUid();
			String deviceNum = String.valueOf(deviceInfo.getDeviceNum());
			// String.valueOf on a byte of -1 yields "-1", but group-wide parameters are stored
			// under device number 255 by SetGroupParamObjectValue, so the value is remapped to
			// find them.
			if (deviceInfo.getDeviceNum() == -1) {
				deviceNum = "255";
			}
			String paramObjectString = ByteDeal.byteTobyteString(paramObject,
					false);
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("DeviceParameter",
						new String[] { "paramValue" },
						"masterUid=? and deviceNum=? and paramObject=?",
						new String[] { masterUid, deviceNum, paramObjectString }, null,
						null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						if (cursor.moveToNext()) {
							// Only the first matching row is read; an empty string means no stored
							// value or a failed query.
							paramValue = cursor.getString(0);
						}
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return paramValue;
		}

		
		/**
		 * 更新设备的主、从参数章节
		 * @param sqlDB
		 * @param deviceInfo
		 * @param paramObject
		 * @param paramvalue
		 */
		public static void SetParamObjectValue(DataBaseHelper sqlDB,
				DeviceInfo deviceInfo, byte[] paramObject, String paramvalue) {
			String masterUid = deviceInfo.getMasterUid();
			// No remapping is applied here, so a device number of -1 is stored and looked up as
			// "-1".
			String deviceNum = String.valueOf(deviceInfo.getDeviceNum());
			String deviceType = String.valueOf(deviceInfo.getDeviceType());
			String paramObjectString = ByteDeal.byteTobyteString(paramObject,
					false);
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query("DeviceParameter",
						new String[] { "paramValue" },
						"masterUid=? and deviceNum=? and paramObject=?",
						new String[] { masterUid, deviceNum, paramObjectString }, null,
						null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						// On update only paramValue changes; paramName and UpdateTime keep their
						// earlier values.
						ContentValues values = new ContentValues();
						values.put("paramValue", paramvalue);
						db.update("DeviceParameter", values,
								"masterUid=? and deviceNum=? and paramObject=?",
								new String[] { masterUid, deviceNum, paramObjectString });
					} else {
						// A new row gets an empty parameter name and the current time as
						// UpdateTime.
						ContentValues values = new ContentValues();
						values.put("masterUid", masterUid);
						values.put("deviceType", deviceType);
						values.put("deviceNum", deviceNum);
						values.put("paramName", "");
						values.put("paramObject", paramObjectString);
						values.put("paramValue", paramvalue);
						values.put("UpdateTime", Common.GetNowDateTime());
						db.insert("DeviceParameter", null, values);
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		/**
		 * 设置分组设置参数章节
		 * @param sqlDB
		 * @param groupDeviceInfo
		 * @param paramObject
		 * @param paramvalue
		 */
		public static void SetGroupParamObjectValue(DataBaseHelper sqlDB,
				DeviceGroupInfo groupDeviceInfo, byte[] paramObject, String paramvalue) {
			String paramObjectString = ByteDeal.byteTobyteString(paramObject, false);
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			Cursor cursor = null;
			String masterUid = groupDeviceInfo.getMasterUid();
			String deviceType = String.valueOf(groupDeviceInfo.getDeviceType());
			try {
				// Writes the value once per member device plus a row under 255; for members {1, 3}
				// rows 1, 3 and 255 are updated or created.
				Set<Integer> deviceNumSet =GetDeviceNumSet(groupDeviceInfo);
				deviceNumSet.add(255);
				for (int i : deviceNumSet) {
					int deviceNum = i;
					String deviceNumString = String.valueOf(deviceNum);
					// The same cursor variable is reassigned on every pass and closed before the
					// next pass opens a new one.
					cursor = db.query("DeviceParameter",
							new String[] { "paramValue" },
							"masterUid=? and deviceNum=? and paramObject=?",
							new String[] { masterUid, deviceNumString, paramObjectString }, null,
							null, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							ContentValues values = new ContentValues();
							values.put("paramValue", paramvalue);
							db.update("DeviceParameter", values,"masterUid=? and deviceNum=? and paramObject=?",
									new String[] { masterUid, deviceNumString, paramObjectString });
						} else {
							ContentValues values = new ContentValues();
							values.put("masterUid", masterUid);
							values.put("deviceType", deviceType);
							values.put("deviceNum", deviceNumString);
							values.put("paramName", "");
							values.put("paramObject", paramObjectString);
							values.put("paramValue", paramvalue);
							values.put("UpdateTime", Common.GetNowDateTime());
							db.insert("DeviceParameter", null, values);
						}
						cursor.close();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		/**
		 * 获取指定主设备中的从设备号设置
		 * @param groupDeviceInfo
		 * @return
		 */
		private static  Set<Integer> GetDeviceNumSet(DeviceGroupInfo groupDeviceInfo) {
			Set<Integer> deviceNumSet = new HashSet<Integer>();
			List<DeviceInfo> deviceInfoList = groupDeviceInfo.getDeviceInfoList();
			for (DeviceInfo deviceInfo : deviceInfoList) {
				// The cast keeps the byte's sign, so a member numbered above 127 enters the set as
				// a negative number, for example -95 rather than 161.
				deviceNumSet.add((int) deviceInfo.getDeviceNum());
			}
			return deviceNumSet;
		}

		
		/**
		 * 获取到指定类型的需要通知的消息列表
		 * @param sqlDB
		 * @param reportType
		 * @return
		 */
		public static List<Integer> GetNeedNoticeMsgList(DataBaseHelper sqlDB,
				int reportType) {
			List<Integer> mMsgAlarmIdList = new ArrayList<Integer>();
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			Cursor cursor = null;
			try {
				// Returns ids of messages of this type not yet marked noticed;
				// UpdateMsgNoticedStatus sets the flag that removes them from this list.
				cursor = db
						.query("AlarmMsgInfo", new String[]{"id" }, "reportType=? and isMsgNoticed=0", new String[] { String.valueOf(reportType) },
								null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						mMsgAlarmIdList.add(cursor.getInt(0));
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			return mMsgAlarmIdList;
		}

		
		/**
		 * 根据场景号删除该主设备联动信息
		 * @param sqlDB
		 * @param usedSceneId
		 * @param masterUid
		 */
		public static void DeleteDeviceActionInfo(DataBaseHelper sqlDB,
				int usedSceneId, String masterUid) {
			// A UID shorter than ten characters skips the delete entirely and the database is
			// never opened.
			if (masterUid.length() >= 10) {
				SQLiteDatabase db = sqlDB.getWritableDatabase();
				try {
					db.delete("SceneDeviceActionInfo", "sceneId=? and masterUid=?",
							new String[] { String.valueOf(usedSceneId), masterUid });
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					db.close();
				}
			}
		}

		
		/**
		 * 从场景联动数据表中删除该从设备数据信息
		 * @param sqlDB
		 * @param usedSceneDeviceActionInfo
		 * @param sceneItemId
		 */
		public static void DeleteDeviceActionInfo(DataBaseHelper sqlDB,
				SceneDeviceActionInfo usedSceneDeviceActionInfo, int sceneItemId) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			try {
				// Deletes only the action rows of one device within one scene; other devices of
				// the same master stay in the scene.
				db.delete("SceneDeviceActionInfo",
						"sceneId=? and masterUid=? and deviceNum=?",
						new String[] {
								String.valueOf(sceneItemId),
								usedSceneDeviceActionInfo.getDeviceInfo()
										.getMasterUid(),
								String.valueOf(usedSceneDeviceActionInfo.getDeviceInfo()
										.getDeviceNum()) });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		
		/**
		 * 更新场景联动参数
		 * @param sqlDB
		 * @param sceneItem
		 */
		public static void UpdateSceneDeviceActionInfo(DataBaseHelper sqlDB,
				SceneInfoItem sceneItem) {
			// A null action list writes nothing, and the database is not opened.
			if (sceneItem.getSceneDeviceActionInfoList() != null) {
				SQLiteDatabase db = sqlDB.getWritableDatabase();
				try {
					for (int i = 0; i < sceneItem.getSceneDeviceActionInfoList()
							.size(); i++) {
						SceneDeviceActionInfo curSceneDeviceActionInfo = sceneItem
								.getSceneDeviceActionInfoList().get(i);
						int sceneId = sceneItem.getSceneItemId();
						String masterUid = curSceneDeviceActionInfo.getDeviceInfo()
								.getMasterUid();
						int deviceNum = curSceneDeviceActionInfo.getDeviceInfo()
								.getDeviceNum();
						// One ContentValues per device is reused for all its parameters; each pass
						// overwrites paramObject and paramValue, so every key becomes its own row.
						ContentValues values = new ContentValues();
						values.put("sceneId", sceneId);
						values.put("masterUid", masterUid);
						values.put("deviceNum", deviceNum);
						for (String paramObject : curSceneDeviceActionInfo
								.getDeviceActionMap().keySet()) {
							values.put("paramObject", paramObject);
							values.put("paramValue", curSceneDeviceActionInfo
									.getDeviceActionMap().get(paramObject));
							// Upsert keyed by scene, master, device and paramObject; parameters
							// missing from the map keep their existing rows, and an empty map
							// writes nothing for that device.
							Cursor cursor = db
									.query("SceneDeviceActionInfo",
											null,
											"sceneId=? and masterUid=? and deviceNum=? and paramObject=?",
											new String[] { String.valueOf(sceneId),
													masterUid, String.valueOf(deviceNum),
													paramObject }, null, null, null);
							if (cursor != null) {
								if (cursor.getCount() > 0) {
									db.update(
											"SceneDeviceActionInfo",
											values,
											"sceneId=? and masterUid=? and deviceNum=? and paramObject=?",
											new String[] {
													String.valueOf(sceneId),
													masterUid,
													String.valueOf(deviceNum),
													paramObject });
								} else {
									db.insert("SceneDeviceActionInfo", null, values);
								}
								cursor.close();
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					db.close();
				}
			}
		}


		/**
		 * 添加场景数据
		 * @param sqlDB
		 * @param sceneItem
		 */
		public static void UpdateSceneInfoData(DataBaseHelper sqlDB,
				SceneInfoItem sceneItem) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			try {
				ContentValues values = new ContentValues();
				values.put("sceneName", sceneItem.getSceneItemName());
				values.put("sceneType", sceneItem.getSceneType());
				values.put("isEnable", sceneItem.getIsEnable() ? 1 : 0);
				values.put("sceneTimer", sceneItem.getSceneTimer());
				// Upsert keyed by the scene id; a new scene lets the database assign its id.
				Cursor cursor = db.query("SceneInfo", null, "Id=?",
						new String[] { String.valueOf(sceneItem.getSceneItemId()) },
						null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						db.update("SceneInfo", values, "Id=?",
								new String[] { String.valueOf(sceneItem
										.getSceneItemId()) });
					} else {
						// insert returns the new row id, or -1 on failure; a valid id is copied
						// back onto the item so the action rows written next are filed under the
						// new scene.
						long newSceneId = db.insert("SceneInfo", null, values);
						if (newSceneId != -1) {
							// This must happen before the action update that follows the finally
							// block, otherwise the actions would be saved under the id the item
							// had before.
							sceneItem.setSceneItemId((int) newSceneId);
						}
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			// 更新联动数据
			UpdateSceneDeviceActionInfo(sqlDB, sceneItem);

		}

		
		public static void DeleteSceneData(DataBaseHelper sqlDB,
				SceneInfoItem sceneItem) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			try {
				// Removes the scene row and then all its action rows by the same id.
				db.delete("SceneInfo", "id=?",
						new String[] { String.valueOf(sceneItem.getSceneItemId()) });
				db.delete("SceneDeviceActionInfo", "sceneId=?",
						new String[] { String.valueOf(sceneItem.getSceneItemId()) });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

		/**
		 * 获取场景联动设置
		 * @param sqlDB
		 * @return
		 */
		public static List<SceneInfoItem> GetSceneInfoList(DataBaseHelper sqlDB) {
			List<SceneInfoItem> sceneInfoList = new ArrayList<SceneInfoItem>();
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			Cursor cursor = null;
			try {
				// Columns 0 to 4 are read by position, so they rely on the SceneInfo column order.
				cursor = db.query("SceneInfo", null, null, null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						SceneInfoItem sceneInfoItem = new SceneInfoItem();
						sceneInfoItem.setSceneItemId(cursor.getInt(0));
						sceneInfoItem.setSceneItemName(cursor.getString(1));
						sceneInfoItem.setSceneType(cursor.getInt(2));
						sceneInfoItem.setIsEnable(cursor.getInt(3) == 1);
						sceneInfoItem.setSceneTimer(cursor.getString(4));
						sceneInfoList.add(sceneInfoItem);
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			// Runs after the scene cursor and database are closed; each scene then costs one
			// distinct device query plus one parameter query per device.
			for (SceneInfoItem sceneInfoItem : sceneInfoList) {
				int sceneId = sceneInfoItem.getSceneItemId();
				ArrayList<SceneDeviceActionInfo> sceneDeviceActionInfoList = GetSceneDeviceActionInfoList(
						sqlDB, sceneId);
				sceneInfoItem.setSceneDeviceActionInfoList(sceneDeviceActionInfoList);
			}
			return sceneInfoList;
		}

		/**
		 * Joins the distinct devices of a scene with each device's parameter map, giving complete
		 * action entries for GetSceneInfoList.
		 */
		private static ArrayList<SceneDeviceActionInfo> GetSceneDeviceActionInfoList(
				DataBaseHelper sqlDB, int sceneId) {
			ArrayList<SceneDeviceActionInfo> sceneDeviceActionInfoList = GetUsedSceneDeviceList(
					sqlDB, sceneId);
			for (SceneDeviceActionInfo curInfo : sceneDeviceActionInfoList) {
				DeviceInfo deviceInfo = curInfo.getDeviceInfo();
				curInfo.setDeviceActionMap(GetScenDeviceActionInfo(sqlDB, deviceInfo,
						sceneId));
			}
			return sceneDeviceActionInfoList;
		}
		
		
		/**
		 * 存储摄像机数据
		 * 
		 * @param sqlDB
		 * @param camerInfo
		 */
		public static void UpdateCamerInfo(DataBaseHelper sqlDB,CamerInfo camerInfo){
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("deviceId", camerInfo.getCamerId());
			values.put("camerMac", camerInfo.getCamerMac());
			values.put("camerType", camerInfo.getCamerType());
			values.put("camerName", camerInfo.getCamerName());
			values.put("camerIpAddr", camerInfo.getCamerIpAddr());
			values.put("camerPort", camerInfo.getCamerPort());
			values.put("camerUser", camerInfo.getCamerUser());
			values.put("camerPass",camerInfo.getCamerPass());
			try{
				// Upsert keyed by the camera id, so saving an existing camera replaces its
				// address, port and credentials.
				Cursor cursor = db.query("CamerInfo", null, "deviceId=?",new String[]{camerInfo.getCamerId()},null,null,null);
				if(cursor!=null){
					if(cursor.getCount()>0){
						db.update("CamerInfo", values, "deviceId=?",new String[]{camerInfo.getCamerId()});
					}else{
						db.insert("CamerInfo", null, values);
					}
					cursor.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
			}finally{
				db.close();
			}			
		}
		
		
		/**
		 * 更新指定的红外按钮名称和对应ID
		 * @param sqlDB
		 * @param rcButtonInfo
		 */
		public static void UpdateApplianceButtonInfo(DataBaseHelper sqlDB,RcButtonInfo rcButtonInfo) {
			SQLiteDatabase db = sqlDB.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("applianceId", rcButtonInfo.getApplianceId());
			values.put("buttonId", rcButtonInfo.getButtonId());
			values.put("buttonName", rcButtonInfo.getButtonName());
			try {
				// Upsert keyed by applianceId and buttonId; an existing button only has its name
				// replaced.
				Cursor cursor = db.query("ApplianceButtonInfo", null,
						"applianceId=? and buttonId=?",
						new String[] { String.valueOf(rcButtonInfo.getApplianceId()),
								String.valueOf(rcButtonInfo.getButtonId()) }, null,
						null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						db.update("ApplianceButtonInfo", values,
								"applianceId=? and buttonId=?",
								new String[] {
										String.valueOf(rcButtonInfo.getApplianceId()),
										String.valueOf(rcButtonInfo.getButtonId()) });
					} else {
						db.insert("ApplianceButtonInfo", null, values);
					}
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
		
		/**
		 * 查询指定的遥控设备的按钮名称
		 * 
		 * @param sqlDB
		 * @param applianceId
		 * @return
		 */
		public static SparseArray<String> GetInitButtonName(DataBaseHelper sqlDB,int applianceId){
			SparseArray<String> buttonNameArray = new SparseArray<String>();
			SQLiteDatabase db = sqlDB.getReadableDatabase();
			try{
				// Builds a buttonId to name map for one appliance; if two rows share a buttonId,
				// the later row's name wins.
				Cursor cursor = db.query("ApplianceButtonInfo", new String[]{"buttonId","buttonName"}, "applianceId=?", new String[]{String.valueOf(applianceId)}, null, null, null);
				if(cursor!=null){
					while(cursor.moveToNext()){
						int buttonId = cursor.getInt(0);
						String buttonName = cursor.getString(1);
						buttonNameArray.put(buttonId, buttonName);
						
					}
					cursor.close();
				}
			}catch(SQLException e){
				e.printStackTrace();
				
			}finally{
				db.close();
			}
			
			return buttonNameArray;
		}
}
