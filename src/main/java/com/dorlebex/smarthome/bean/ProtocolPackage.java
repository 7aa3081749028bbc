/*
 * Builds an outgoing frame entirely in the constructor. The frame is a 0x7E start byte, then the
 * header fields, then each body object as length, two-byte id and content, then a CRC16 and a 0x7F
 * end byte. getPackageInfo returns the bytes converted to a string.
 */
package com.dorlebex.smarthome.bean;

import com.dorlebex.smarthome.util.ByteDeal;

import java.util.ArrayList;

public class ProtocolPackage {
	
	private ArrayList<ProtocolBodyInfo> mOjbectList = new ArrayList<ProtocolBodyInfo>(); 
	private ByteDeal mByteDeal = new ByteDeal();
	private ProtocolHeadInfo mHeadInfo = new ProtocolHeadInfo();
	
	public ProtocolPackage(ProtocolHeadInfo headInfo,ArrayList<ProtocolBodyInfo> ojbectList,boolean isAType)
	{
		mHeadInfo = headInfo;
		mOjbectList = ojbectList;
		int crcRes;
		
		mByteDeal.writeByte((byte)0x7E);//start flag
		mByteDeal.writeByteString(mHeadInfo.getMasterUid());
		mByteDeal.writeByte(mHeadInfo.getDeviceFlag());
		mByteDeal.writeByte(mHeadInfo.getCommandFlag());
		mByteDeal.writeShort(mHeadInfo.getCommFlag());
		mByteDeal.writeByte(mHeadInfo.getReplyFlag());
		mByteDeal.writeShort(mHeadInfo.getBodyLength());		
		for(int i = 0;i<mOjbectList.size();i++)
		{
			ProtocolBodyInfo bodyInfo = mOjbectList.get(i);
			// A-type frames give each object a one-byte length and others a two-byte length, and
			// getObjectList in ProtocolParse must be given the same flag to read them back.
			if(isAType)
			{
				mByteDeal.writeByte((byte)bodyInfo.getObjectLength());
				mByteDeal.writeByteArr(bodyInfo.getObjectId());
				mByteDeal.writeByteString(bodyInfo.getObjectContent());
			}
			else
			{
				mByteDeal.writeShort((short)bodyInfo.getObjectLength());
				mByteDeal.writeByteArr(bodyInfo.getObjectId());
				mByteDeal.writeByteString(bodyInfo.getObjectContent());
			}
		}
		// The CRC covers a sub-range starting after the 0x7E start byte and is written before the
		// end byte, so neither flag byte is part of the checksum.
		crcRes = ByteDeal.CRC16(ByteDeal.byteSub(mByteDeal.getByte(), 1, mByteDeal.getLength() - 1));
		mByteDeal.writeShort((short)crcRes);
		mByteDeal.writeByte((byte)0x7F);//end flag
	}
	
	/**
	 * get protocol text
	 * @return Bytes of protocol message
	 */
	public String getPackageInfo()
	{
		return ByteDeal.byteTobyteString(mByteDeal.getByte(),false);
	}
}
