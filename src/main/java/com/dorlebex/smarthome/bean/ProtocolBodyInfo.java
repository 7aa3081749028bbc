package com.dorlebex.smarthome.bean;

/**
 * One object of a frame's body: its 2-byte id, its content as a hex string, and its length as
 * written on the wire (the length byte or short counts itself and the id).
 */
public class ProtocolBodyInfo {

    private int objectLength;
    private byte[] objectId;
    private String objectContent;

    public int getObjectLength() {
        return objectLength;
    }

    public void setObjectLength(int objectLength) {
        this.objectLength = objectLength;
    }

    public byte[] getObjectId() {
        return objectId;
    }

    public void setObjectId(byte[] objectId) {
        this.objectId = objectId;
    }

    public String getObjectContent() {
        return objectContent;
    }

    public void setObjectContent(String objectContent) {
        this.objectContent = objectContent;
    }
}
