/*
 * Defines and migrates the app's local SQLite database. The Android framework opens the file and
 * calls onCreate on a fresh install or onUpgrade when the stored version is below VERSION.
 * onCreate builds every table in one transaction, and onUpgrade runs the version-guarded steps
 * that apply to the old version before calling onCreate to add any table that is still missing.
 */
package com.dorlebex.smarthome.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper{
	
	/**
	 * Raising this makes the framework call onUpgrade on existing installs with their stored
	 * version as oldVersion. A schema change in onCreate reaches those installs only through a
	 * matching guarded step there, because onCreate skips tables that already exist.
	 */
	private final static int VERSION=35;
	
	/**
	 * File name of the database in the app's private database directory.
	 */
	private static final String DATABASE_NAME = "eqlink.db";
	
	/**
	 * The null factory selects the default cursor factory. Nothing is created or upgraded here;
	 * that happens when the database is first opened for reading or writing.
	 */
	public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }
	@Override
	public void onCreate(SQLiteDatabase db){
		// All the CREATE statements share one transaction, so either every missing table is
		// created or none is.
		db.beginTransaction();
		try{
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceParameter (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    +"masterUid VARCHAR(50)  NULL,"
                    +"deviceType INTEGER DEFAULT '0' NULL, "
                    +"deviceNum INTEGER  NULL, "
                    +"paramName VARCHAR(200)  NULL,"
                    +"paramObject VARCHAR(10)  NULL,"
                    +"paramValue VARCHAR(300)  NULL,"
                    +"UpdateTime VARCHAR(50)  NULL"
                    +");");
			// The composite key on (masterUid, deviceNum) lets the same deviceNum appear under
			// different masters, but an insert that repeats both values conflicts with the
			// existing row.
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceBaseInfo (masterUid VARCHAR(50)  NULL,"
					+"deviceNum INTEGER  NULL,"
					+"deviceType INTEGER  NULL,"
					+"deviceName VARCHAR(300)  NULL,"
					+"isAvailable INTEGER DEFAULT '1' NULL, "
					+"lockStatus INTEGER DEFAULT '1' NULL,"
					+"updateTime VARCHAR(50)  NULL,"
					+"IpAddress varchar(60) NUll,"
					+"homeSSID VARCHAR(100)  NULL,"
					+"isCloudControl INTEGER DEFAULT '0' NULL,"
					+"isMsgNotice INTEGER DEFAULT '1' NULL,"					
					+"commType INTEGER DEFAULT '1' NULL,"//设备通讯类型
					+"PRIMARY KEY (masterUid,deviceNum)"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceGroupInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"groupName VARCHAR(300)  NULL,"
					+"groupNum INTEGER  NULL,"
					+"masterUid VARCHAR(50)  NULL,"
					+"deviceNum INTEGER  NULL, "
					+"deviceType INTEGER  NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS RemoteControl (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"applianceId INTEGER DEFAULT '0' NOT NULL,"
					+"functionId INTEGER  NOT NULL, "
					+"functionName VARCHAR(50) NULL,"
					+"aType INTEGER DEFAULT '0' NOT NULL,"
					+"aBrand INTEGER DEFAULT '0' NOT NULL,"
					+"commModule INTEGER DEFAULT '0' NOT NULL,"					
					+"cmdCode VARCHAR(2048) NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS Telecontrol (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"applianceId INTEGER  NOT NULL,"
					+"buttonId INTEGER  NOT NULL,"
					+"buttonName VARCHAR(10)  NULL,"
					+"functionId INTEGER  NOT NULL,"					
					+"functionName VARCHAR(20) NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS ApplianceInfo (applianceId INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"applianceName VARCHAR(300) DEFAULT 'control' NULL,"
					+"applianceType INTEGER DEFAULT '0' NULL,"
					+"applianceBrand INTEGER DEFAULT '0' NULL,"					
					+"commModule INTEGER DEFAULT 0 NULL, "
					+"deviceNum INTEGER DEFAULT 0 NULL, "
					+"commandType INTEGER DEFAULT 1 NULL,"
					+"masterUid VARCHAR(50)  NULL"
					+");");
			// Unlike most tables here, id has no AUTOINCREMENT. It is still the rowid alias, so a
			// missing id is assigned automatically, but ids of deleted rows may be handed out
			// again.
			db.execSQL("CREATE TABLE IF NOT EXISTS AlarmMsgInfo (id INTEGER  NOT NULL PRIMARY KEY,"
					+"alarmName VARCHAR(300)  NULL,"
					+"alarmTime VARCHAR(300)  NULL,"
					+"alarmInfo VARCHAR(500)  NULL,"
					+"isReaded INTEGER DEFAULT '0' NULL,"
					+"extDeviceType INTEGER DEFAULT '3' NULL,"
					+"deviceNum INTEGER  NULL,"
					+"reportType INTEGER  NULL,"					
					+"isMsgNoticed INTEGER DEFAULT '0',"
					+"commFlag INTEGER  NOT NULL,"
					+"masterUid VARCHAR(50) NULL,"
					+"masterDeviceName VARCHAR(300)  NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS WiFiInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"HotspotName VARCHAR(500)  NULL,"
					+"HotspotPassword VARCHAR(500)  NULL,"
					+"isNeedInput INTEGER DEFAULT '1' NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS SceneInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"					
					+"sceneName VARCHAR(100)  NULL,"
					+"sceneType INTEGER  NULL,"
					+"isEnable INTEGER DEFAULT '1' NULL,"
					+"sceneTimer VARCHAR(100)"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS SceneDeviceActionInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"sceneId INTEGER  NULL,"
					+"masterUid VARCHAR(50)  NULL,"
					+"deviceNum INTEGER  NULL,"
					+"paramObject VARCHAR(10)  NULL,"
					+"paramValue VARCHAR(10)  NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS DeviceTimerTaskInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"masterUid VARCHAR(50)  NULL,"
					+"deviceNum INTEGER  NULL,"
					+"operateNum INTEGER  NULL,"
					+"operateTime VARCHAR(50)  NULL,"
					+"weekDayRepeat INTEGER  NULL,"
					+"timerAction INTEGER  NULL,"  
					+"isEnable INTEGER DEFAULT '1' NULL,"
					+"timerTaskName VARCHAR(100)  NULL"  
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS CamerInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"deviceId VARCHAR(20)  NULL,"
					+"camerMac VARCHAR(20)  NULL,"
					+"camerType INTEGER  NULL,"
					+"camerName VARCHAR(100)  NULL,"
					+"camerIpAddr VARCHAR(20)  NULL,"
					+"camerPort INTEGER  NULL,"
					+"camerUser VARCHAR(30)  NULL,"
					+"camerPass VARCHAR(12)  NULL,"
					+"status INTEGER  DEFAULT '6' NULL"
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS LinkageInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"linkageName VARCHAR(100)  NULL,"
					+"masterUid VARCHAR(50)  NULL,"
					+"pkgTotal INTEGER  NULL,"
					+"pkgIndex INTEGER  NULL,"
					+"isEnable INTEGER DEFAULT '1' NULL,"
					+"linkDeviceNum INTEGER  NULL,"
					+"detectDeviceNum INTEGER  NULL,"
					+"detectDeviceType INTEGER  NULL,"
					+"triggerFactorType INTEGER  NULL,"
					+"triggerFactorValue INTEGER  NULL,"
					+"triggerAction INTEGER  NULL,"
					+"commModule INTEGER  NULL,"
					+"cmdCode VARCHAR(2048)  NULL,"
					+"applianceId INTEGER  NOT NULL" 
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS ApplianceBrandInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+"applianceType INTEGER  NULL,"
					+"applianceBrand VARCHAR(100)  NULL,"
					+"applianceModel VARCHAR(100) NULL" 
					+");");
			db.execSQL("CREATE TABLE IF NOT EXISTS ApplianceButtonInfo (id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,"
                   +"applianceId INTEGER  NULL,"
                   +"buttonId INTEGER  NULL,"
                   +"buttonName VARCHAR(200)  NULL"
                   +");");
			// Only reached if every statement above succeeded; without this call, endTransaction
			// rolls everything back.
			db.setTransactionSuccessful();     
		}
		catch(Exception e){
			// The exception is logged, not rethrown, so the framework still records the database
			// at VERSION even though no table from this batch was kept.
			Log.e("Eqlink","DataBaseHelper: Failed to create the tables");
		} finally{
			db.endTransaction();
		}
	}
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion){
		// The steps are cumulative, not exclusive. For example, oldVersion 32 runs the <33 and <35
		// steps, while oldVersion 29 runs all five. Dropped tables are rebuilt empty with the
		// current schema by the onCreate call at the end.
		if(oldVersion<30){
			db.execSQL("DROP TABLE IF EXISTS AlarmMsgInfo");
		}
		if(oldVersion<31){
			// Wrapped so that an exception from this statement is printed and the later steps
			// still run.
			try{
				db.execSQL("alter table RemoteControl alter column cmdCode varchar(8192);");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(oldVersion<32){
			db.execSQL("DROP TABLE IF EXISTS CamerInfo");
		}
		if(oldVersion<33){
			try{
				// If this statement throws, the exception is printed rather than propagated, and
				// the remaining steps continue.
				db.execSQL("alter table DeviceBaseInfo add isMsgNotice int default 1;");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(oldVersion<35){
			try{
				db.execSQL("alter table DeviceBaseInfo add commType int default 1;");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Because of IF NOT EXISTS, this recreates only the tables dropped above and leaves other
		// tables and their rows unchanged. onCreate's transaction nests inside the one the
		// framework holds during the upgrade, so a failure there rolls back the whole upgrade.
		onCreate(db);
	}
}
