/*
 * Builds request packets for a master device as strings. Each method fills a ProtocolHeadInfo with
 * the byte-reversed master UID, a command number, the caller's comm flag, reply flag -1 and a body
 * length, adds one ProtocolBodyInfo, wraps both in a ProtocolPackage and returns getPackageInfo.
 * They differ in command number, the device number put in the head, and the body content.
 */
package com.dorlebex.smarthome.util;

import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;

import java.util.ArrayList;

public class CommonPkgInfo {
	
	/**
	 * Command 2 with the device's own number in the head; the body asks for the ProtectList object
	 * with 80 zero bytes, sent as 160 '0' characters.
	 */
	public static String GetQueryAnFangListPkgInfo(int commFlag,DeviceInfo deviceInfo){
    	   ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    		   String masterUid = deviceInfo.getMasterUid();
    		   // Byte order of the UID hex is reversed, e.g. "A1B2C3" becomes "C3B2A1".
    		   String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        	   headInfo.setMasterUid(uidPackStr);
    	   headInfo.setDeviceNum(deviceInfo.getDeviceNum());
    	   headInfo.setCommandNum((byte)2);
    	   headInfo.setCommFlag((short)commFlag);
    	   headInfo.setReplyFlag((byte)-1);
    	   // Head body length and object length are both 83 here.
    	   headInfo.setbodyLength((short)83);
           ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
           ProtocolBodyInfo  bodyInfo = new ProtocolBodyInfo();
    	   bodyInfo.setObjectLength(83);
    	   bodyInfo.setObjectId(ParamObject.ProtectList);
    	   byte [] objectData = new byte[80];
    	   String strObject = ByteDeal.byteTobyteString(objectData, false);
    	   bodyInfo.setObjectContent(strObject);
           ojbectList.add(bodyInfo);
           
           ProtocolPackage packageInfo = new ProtocolPackage(headInfo,ojbectList,true);
           return packageInfo.getPackageInfo(); 
       }
    
	
	
	/**
	 * Command 3 with device number 0 in the head; the target device travels in the body as two
	 * lower-case hex digits, e.g. 10 gives "0a".
	 */
	public static String GetOOKDeviceFunPkgInfo(int commFlag, byte[] paramObject,DeviceInfo deviceInfo){
    	   ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    	   String masterUid = deviceInfo.getMasterUid();
    	   String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    	   headInfo.setMasterUid(uidPackStr);
    	   headInfo.setDeviceNum((byte)0);
    	   headInfo.setCommandNum((byte)3);
    	   headInfo.setCommFlag((short)commFlag);
    	   headInfo.setReplyFlag((byte)-1);
    	   headInfo.setbodyLength((short)4);
           ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
           ProtocolBodyInfo  bodyInfo = new ProtocolBodyInfo();
    	   bodyInfo.setObjectLength(4);
    	   bodyInfo.setObjectId(paramObject);
    	   bodyInfo.setObjectContent(String.format("%02x", deviceInfo.getDeviceNum()));
    	   ojbectList.add(bodyInfo);
           ProtocolPackage packageInfo = new ProtocolPackage(headInfo,ojbectList,true);
           return packageInfo.getPackageInfo(); 
	}

	
	/**
	 * Command 3 writing one device's settings into the ProtectList object: four hex bytes for
	 * number, type, comm type and notice flag, followed by 76 zero bytes. For example number 5,
	 * type 2, comm type 1 and notice on give "05020101" followed by 152 zeros.
	 */
	public static String SetOOKDevicInfoList(int commFlag,DeviceInfo deviceInfo){
    	   ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    	   String masterUid = deviceInfo.getMasterUid();
    	   String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    	   headInfo.setMasterUid(uidPackStr);
    	   headInfo.setDeviceNum((byte)0);
    	   headInfo.setCommandNum((byte)3);
    	   headInfo.setCommFlag((short)commFlag);
    	   headInfo.setReplyFlag((byte)-1);
    	   headInfo.setbodyLength((short)83);
           ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
           byte isMsgNotice;
           if (deviceInfo.getIsMsgNotice() == true){
        	   isMsgNotice = (byte)1;
           }else {
        	   isMsgNotice = (byte)0;
           }
           
           int commType = deviceInfo.getCommType();
           // Masking keeps the number to two digits; without it byte -2 would format as "FFFFFFFE"
           // instead of "FE".
           int deviceNum = deviceInfo.getDeviceNum()&0xFF;
           int deviceType = deviceInfo.getDeviceType();
           String setContent = String.format("%02X%02X%02X%02X",deviceNum,deviceType,commType,isMsgNotice);
           byte [] ojbectContent = new byte[76];
           String zeroStr = ByteDeal.byteTobyteString(ojbectContent, false);
           setContent += zeroStr;
           ProtocolBodyInfo  bodyInfo = new ProtocolBodyInfo();
    	   bodyInfo.setObjectLength(83);
    	   bodyInfo.setObjectId(ParamObject.ProtectList);
    	   bodyInfo.setObjectContent(setContent);
    	   ojbectList.add(bodyInfo);
           ProtocolPackage packageInfo = new ProtocolPackage(headInfo,ojbectList,true);
           return packageInfo.getPackageInfo(); 
	}
	
	
}
