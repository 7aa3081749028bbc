/*
 * Decodes a received frame. The constructor reads the header and body in wire order and records
 * whether the declared body length fits the packet. getObjectList then splits the stored body into
 * ProtocolBodyInfo objects. Start flag, end flag and CRC are stored for the caller through getters
 * and are not compared here.
 */
package com.dorlebex.smarthome.bean;

import com.dorlebex.smarthome.util.ByteDeal;

import java.util.ArrayList;
import java.util.Arrays;

public class ProtocolParse {
	
	private byte[] mInitData = null;
	private ByteDeal mByteDeal = null;
	
	private int mStartFlag = 0;
	private String masterUid = "";
	private int mDeviceFlag = 0; 
	private int mCommandFlag = 0; 
	private int mCommFlag = 0; 
	private int mReplyFlag = 0;
	private int mBodyDataLength = 0;
	private byte[] mBodyData = null; 
	private int mCRCRes = 0;
	private int mEndFlag = 0;
	private boolean mParseRes = true;
	
	private ArrayList<ProtocolBodyInfo> mOjbectList = new ArrayList<ProtocolBodyInfo>(); 
	
	
	public ProtocolParse(byte[] protocolData)
	{
		mInitData = protocolData;
		mByteDeal = new ByteDeal(mInitData);
		
		mStartFlag = mByteDeal.readByte();
		masterUid = mByteDeal.readByteString(12,true);
		mDeviceFlag = mByteDeal.readByte();
		mCommandFlag = mByteDeal.readByte();
		mCommFlag = mByteDeal.readShort();
		mReplyFlag = mByteDeal.readByte();
		mBodyDataLength = mByteDeal.readShort();
				
		// Header fields take 20 bytes (1+12+1+1+2+1+2), and CRC plus end flag take 3 more, so a
		// 40-byte packet allows a body of at most 17. On failure mBodyData stays null and the CRC
		// and end flag stay 0, so callers should check getParseRes first.
		if(mBodyDataLength < 0 || mBodyDataLength > (protocolData.length - 23))
		{
			mParseRes = false;
		}else
		{
			mBodyData = mByteDeal.readByte(mBodyDataLength);

			mCRCRes = mByteDeal.readShort();
			mEndFlag = mByteDeal.readByte();
		}
		
	}
	
	public int getStartFlag()
	{
		return mStartFlag;
	}
	
	public String getMasterUid()
	{
		return masterUid;
	}
	
	public int getDeviceFlag()
	{
		return mDeviceFlag;
	}
	
	public int getCommandFlag()
	{
		return mCommandFlag;
	}
	
	public int getCommFlag()
	{
		return mCommFlag;
	}
	
	public int getReplyFlag()
	{
		return mReplyFlag;
	}
	
	public int getBodyDataLength()
	{
		return mBodyDataLength;
	}
	
	public byte[] getBodyData()
	{
		return mBodyData;
	}
	
	
	public ArrayList <ProtocolBodyInfo> getObjectList(boolean isAType)
	{
		int dataLen = 0;
		int objLen = 0;
		boolean isString = false;
		// Objects are appended to the member list, so a second call on the same instance adds
		// every object again; with no body the empty list is returned.
		if(mBodyData == null || mBodyData.length == 0)
		{
			return mOjbectList;
		}
		ByteDeal bodyByteDeal = new ByteDeal(mBodyData);
		
		dataLen = bodyByteDeal.getLength();
		if(isAType)
		{
			// dataLen counts the bytes not yet consumed, and each object's length includes its own
			// length byte and two id bytes, hence the minimum of 3. For a 10-byte body holding two
			// 5-byte objects, dataLen goes from 10 to 5, and the second object equals that, which
			// ends the loop.
			while(true)
			{
				ProtocolBodyInfo objectInfo = new ProtocolBodyInfo();
				objLen = bodyByteDeal.readByte();
				if(objLen < 3 || objLen > dataLen)
				{
					break;
				}
				objectInfo.setObjectLength(objLen);
				byte[] objId = bodyByteDeal.readByte(2);
				objectInfo.setObjectId(objId);
				
				if(Arrays.equals(objId, ParamObject.MasterUID)||Arrays.equals(objId, ParamObject.STAMac)||
				 		Arrays.equals(objId, ParamObject.APMac))   
				{
					isString = true;
				}else
				{
					isString = false;
				}
				
				objectInfo.setObjectContent(bodyByteDeal.readByteString(objLen-3,isString));
				mOjbectList.add(objectInfo);
				
				if(dataLen > objLen)
				{
					dataLen = dataLen - objLen;
				}else
				{
					break;
				}
				
			}
		}else
		{
			// Here the length field is two bytes, so the smallest object is 4 bytes, and content
			// is read without the string flag.
			while(true)
			{
				ProtocolBodyInfo objectInfo = new ProtocolBodyInfo();
				objLen = bodyByteDeal.readShort();
				if(objLen < 4 || objLen > dataLen)
				{
					break;
				}
				objectInfo.setObjectLength(objLen);
				objectInfo.setObjectId(bodyByteDeal.readByte(2));
				objectInfo.setObjectContent(bodyByteDeal.readByteString(objLen-4,false));
				mOjbectList.add(objectInfo);
				
				if(dataLen > objLen)
				{
					dataLen = dataLen - objLen;
				}else
				{
					break;
				}
			}
		}
		return mOjbectList;
	}
	
	public int getCRCRes()
	{
		return mCRCRes;
	}
	
	public int getEndFlag()
	{
		return mEndFlag;
	}
	
	public boolean getParseRes()
	{
		return mParseRes;
	}
}
