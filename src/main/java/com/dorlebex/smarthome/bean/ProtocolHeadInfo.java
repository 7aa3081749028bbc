/*
 * Carries the frame header fields that ProtocolPackage writes, in the order master UID, device,
 * command, comm flag, reply flag and body length. Getter and setter names differ for two fields:
 * getDeviceFlag pairs with setDeviceNum, and getCommandFlag with setCommandNum. bodyLength is sent
 * exactly as set, so the caller must store the body's byte count before building the package.
 */
package com.dorlebex.smarthome.bean;

public class ProtocolHeadInfo {
	
    private String masterUid;
    private byte deviceNum;
    private byte commandNum;
    private short commFlag;
    private byte replyFlag;
    private short bodyLength;
    
    public String getMasterUid() {
		return masterUid;
	}

	public void setMasterUid(String masterUid) {
		this.masterUid = masterUid;
	}

	public byte getDeviceFlag() {
        return deviceNum;
    }
    
    public void setDeviceNum(byte deviceNum) {
        this.deviceNum = deviceNum;
    }
    
    public byte getCommandFlag() {
        return commandNum;
    }
    
    public void setCommandNum(byte commandFlag) {
        this.commandNum = commandFlag;
    }
    
    public short getCommFlag() {
        return commFlag;
    }
    
    public void setCommFlag(short commFlag) {
        this.commFlag = commFlag;
    }
    
    public byte getReplyFlag() {
        return replyFlag;
    }
    
    public void setReplyFlag(byte replyFlag) {
        this.replyFlag = replyFlag;
    }
    
    public short getBodyLength() {
        return bodyLength;
    }
    
    public void setbodyLength(short bodyLength) {
        this.bodyLength = bodyLength;
    }
}
