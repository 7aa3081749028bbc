/*
 * Records where an interrupted upgrade file transfer resumes: the file's CRC tag as ASCII text,
 * the index of the next block to send, and that block's length.
 */
package com.dorlebex.smarthome.bean;

/**
 * 升级文件断点续传信息
 */
public class UpgradeBreakpointInfo {
    private String mFileCrcFlag = "0000"; //文件信息的crc校验码信息,ascii码
    private int mNextDataBlockIndex = 0; //下一个传送的文件数据块索引
    /**
     * Defaults to 1024, the same as UpgradeCommPar's default maximum block length.
     */
    private int mDataBlockLen = 1024; //下一个传送数据区域长度

    public String getFileCrcFlag() {
        return mFileCrcFlag;
    }

    public void setFileCrcFlag(String fileCrcFlag) {
        this.mFileCrcFlag = fileCrcFlag;
    }

    public int getNextDataBlockIndex() {
        return mNextDataBlockIndex;
    }

    public void setNextDataBlockIndex(int index) {
        this.mNextDataBlockIndex = index;
    }

    public int getDataBlockLen() {
        return mDataBlockLen;
    }

    public void setDataBlockLen(int dataLen) {
        this.mDataBlockLen = dataLen;
    }
}
