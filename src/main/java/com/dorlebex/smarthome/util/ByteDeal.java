/*
 * Wraps a byte array with a read cursor: read methods slice bytes at index through byteSub and
 * advance the cursor, while write methods append by building a new, longer array through byteCopy
 * and leave the cursor alone. Static helpers convert between bytes, hex strings, shorts, ints and
 * zero-terminated strings, and compute a CRC16. Shorts are little-endian both ways, while ints are
 * big-endian in intTobyte and in byteToInt with false, so a value round-trips only through the
 * matching pair.
 */
package com.dorlebex.smarthome.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Locale;

public class ByteDeal {
	
	/**
	 * Null until set by the constructor or the first write; every write replaces it with a longer
	 * copy.
	 */
	private byte[] byteData = null;
	/**
	 * Read cursor; only read methods move it, and a read past the end fails in byteSub instead of
	 * wrapping.
	 */
	private int index = 0;;
	public ByteDeal(){
	}	
	
	public ByteDeal(byte[] data){
		this.byteData = data;
		this.index = 0;
	}
	
	public byte[] getByte(){
		return this.byteData;
	}
	
	public int getLength(){
		// Throws NullPointerException while no data has been set or written.
		return this.byteData.length;
	}
	
	public int getIndex(){
		return this.index;
	}
	
	//取byte数组首字节
	public static byte byteTobyte(byte [] b){
        return b[0];
	}
	
	//无符号byte转int
	public int unsignedByteToInt(byte b) {
		  // Masks off sign extension, e.g. byte -1 gives 255, so results lie in 0..255.
		  return (int) b & 0xFF;
		}
	
	public int readByte(){
		// The cursor moves first, so index - 1 is the position being read.
		this.index += 1;
		int res = unsignedByteToInt(byteTobyte(byteSub(byteData,index - 1,1)));
		return res;
	}

	//读2字节short(低位在前)
	public int readShort(){
		this.index += 2;	
		int res = byteToShort(ByteDeal.byteSub(byteData,index - 2,2));
		return res;
	}	
	
	public static int byteToShort(byte[] b){
		// Low byte first, e.g. {0x34, 0x12} gives 0x1234 = 4660; the mask keeps the result in
		// 0..65535 without a sign.
		int short_value = (b[0] & 0x00ff) | ((b[1] << 8) & 0xff00);
				
		return short_value;
	}
	
	//读4字节int
	public int readInt(boolean bol){
		this.index += 4;	
		int res = byteToInt(ByteDeal.byteSub(byteData, index - 4, 4),bol);
		return res;
	}	
	
	//读以0结尾的字符串
	public String readString(){
 	   	// Counts bytes up to the first 0 or the end of the buffer; the cursor then skips the text
 	   	// plus one terminator, e.g. 'A','B',0 gives "AB" and moves 3.
 	   	int strLen = Getstringlength(byteSub(byteData, index,byteData.length - index));
 	   	String str = byteToString(byteSub(byteData, index,strLen));
 	   	index += strLen+1;
   		return str;
    }
	
	//读指定长度字符串
	public String readString(int len){
		// Takes exactly len bytes with no terminator handling, so any zero bytes stay inside the
		// string.
		String str = byteToString(byteSub(byteData, index,len ));
		index += len;
		return str;
   }
	
	//读指定长度byte字符串
	public String readByteString(int count,boolean isInvert){
		byte[] resByte = ByteDeal.byteSub(this.byteData, this.index, count);
		this.index += count;
		String resString = ByteDeal.byteTobyteString(resByte,isInvert);
	    return resString;
	}
	
	//读byte数组
	public byte[] readByte(int count){
		byte[] resByte = ByteDeal.byteSub(this.byteData, this.index, count);
		this.index += count;
		return resByte;
	}

	//byte数组转字符串
	public static String byteToString(byte[] b){
		
		String str = "";
		if (b == null){
			str = "";
		}else {
		   // Decodes with the platform default charset; a null array gives an empty string.
		   str = new String(b);
		}
		
		return str;
	}	
	
	/*
	 * byte数组转16进制字符串
	 */
	public static String byteTobyteString(byte[] bArray,boolean isInvert){ 
	    final StringBuffer sb = new StringBuffer(bArray.length);
	    String sTemp;
	    
		if (isInvert == false){
		    for (int i = 0; i < bArray.length; i++) {
		        sTemp = Integer.toHexString(0xFF & bArray[i]);
		        // Pads single digits so each byte takes two characters, e.g. 0x0A becomes "0A".
		        if(sTemp.length() < 2)
		          sb.append(0);
		        sb.append(sTemp.toUpperCase(Locale.getDefault()));
		    }
	    }else{
	    	for (int i = bArray.length-1; i >=0; i--) {
		        sTemp = Integer.toHexString(0xFF & bArray[i]);
		        if(sTemp.length() < 2)
		          sb.append(0);
		        sb.append(sTemp.toUpperCase(Locale.getDefault()));
	    	}
	    }
	    return sb.toString();
	}
	
	/*
	 * 16进制字符串转byte数组
	 */
	@SuppressLint("DefaultLocale")
	public static byte[] byteStringTobyte(String hexString) {
		byte[] d = null;
		String chars = "0123456789ABCDEF";
		// Null or empty input returns null. Input is upper-cased and read in pairs, e.g. "1a2B"
		// gives {0x1A, 0x2B}; with odd length the last character is dropped.
		if (hexString != null && !hexString.equals("")) {
			hexString = hexString.toUpperCase();
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
		    d = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				d[i] = (byte) (chars.indexOf(hexChars[pos]) << 4 | chars
						.indexOf(hexChars[pos + 1]));
			}
		}
		return d;

	}	
	
	/**
	 * Reverses the byte order of a hex string, e.g. "0A0B0C" becomes "0C0B0A".
	 */
	public static String byteStringInvert(String str){
		String res = byteTobyteString(byteStringTobyte(str),true);
		return res;
	}	

	/*
	 * 16进制字符串转普通字符串
	 */
	public static String byteStringToString(String str){

		byte [] byteData = byteStringTobyte(str);
	    // Fixed 100-char buffer; unused slots stay '\0', and trim strips them because it drops
	    // leading and trailing chars up to the space. Each byte maps to the char with the same
	    // code, e.g. 0x41 gives 'A'.
	    char [] res = new char [100];
	    
	    for (int i = 0; i < byteData.length; i++){
		  int va = byteData[i] & 0xFF;
		  res[i]= Character.toChars(va)[0];
	    }
	    
		String resStr = String.valueOf(res);
		resStr = resStr.trim();
		
		return resStr;
	}
	
	/**
	 * Number of bytes before the first 0, or the whole length when there is none.
	 */
	private int Getstringlength(byte[] array){
	   int strlen = 0;
	   for (byte bt: array){
		   if (bt == 0 ){
		     break;
		   }else{
		     strlen += 1;
		   }
	   }
	   return strlen;
	}

   /**
    * With bol false, four bytes are read high byte first, e.g. {0, 0, 1, 2} gives 258; with true
    * the result is 0.
    */
   public static int byteToInt(byte[] byteData, boolean bol){
	
	   int res = 0;
	   if (!bol){
	    int mask = 0xFF; 
		for (int i = 0; i < 4; i++) { 
			res <<= 8; 
			int temp = byteData[i] & mask; 
			res |= temp; 
		} 
	   }
	   return res;
   }

	/**
	 * Copies count bytes starting at begin. Returns null, logging the whole buffer as hex, when
	 * begin is past the end, and null when count exceeds the array length; begin + count past the
	 * end throws from the loop.
	 */
	public static byte[] byteSub(byte[] src,int begin,int count ) {

	    byte[] bs = null;
		if(begin > src.length ){
	    	String str = ByteDeal.byteTobyteString(src, false);
	    	Log.d("EQLINK",str);
		}else if (count <= src.length){
        	bs = new byte[count];
	    	for(int i = begin; i < begin+count; i++){
		    	   bs[i-begin] = src[i];
	    	}
	    }
	    return bs;
	}
	
	
    /**
     * CRC with polynomial 0x1021, initial value 0, bits taken from the most significant end and no
     * final XOR; empty input gives 0.
     */
    public static short CRC16(byte[] ByteData)  
	{  
		short wcrc = 0;  
    	for (byte iByte : ByteData) 
		{  
			// Shifting the byte left 8 sign-extends it, but the short cast keeps only the low 16
			// bits, so just the byte's bits land in the high half.
			wcrc ^= (short)(iByte<<8);  
			for (byte i = 0; i<8; i++)  
			{  
				if ((wcrc&0x8000) != 0)  
				{  
					wcrc = (short)(wcrc<<1 ^ 0x1021);  
				}  
				else  
				{  
					wcrc <<= 1;  
				}  
			}  

		} 
    	
		return wcrc;  
	}

    /**
     * Concatenation: null source returns dataArray as is, null dataArray returns the source,
     * otherwise a new array holds source then data.
     */
    public static byte[] byteCopy(byte[] sourceArray, byte[] dataArray)
    {
        byte[] resArray = sourceArray;
        int dest_pos = 0;
        int src_pos = 0;
        
        if (sourceArray != null)
        {  
            if (dataArray == null)
            {
            	dataArray = sourceArray;
            }
            else 
            {   
                resArray = new byte[sourceArray.length + dataArray.length];
                System.arraycopy(sourceArray, src_pos, resArray, dest_pos, sourceArray.length);
                System.arraycopy(dataArray, src_pos, resArray,sourceArray.length, dataArray.length);
                dataArray = resArray;
            }
        }
        return dataArray;
    }
    
    
    /**
     * On an empty buffer byteCopy returns the one-byte array, which then becomes the buffer.
     */
    public void writeByte(byte data){
    	byte [] writeData = new byte[]{data};
    	this.byteData = byteCopy(byteData,writeData);
    }
    
    
  public void writeByteArr(byte[] ArrData){
	    if (ArrData != null){
        this.byteData = byteCopy(byteData,ArrData);
	    }
  }
  
  
  public void writeByteString(String data){
	    // Hex text is converted and appended; an empty string converts to null, so byteCopy leaves
	    // the buffer unchanged.
	    if (data != null || data != ""){
	    	byte[] arrData = ByteDeal.byteStringTobyte(data);
	    	this.byteData = byteCopy(byteData,arrData);
	    }
  }

    public void writeShort(short data){
    	this.byteData = byteCopy(byteData,ByteDeal.shortTobyte(data));
    }
    
    /**
     * Low byte first, e.g. 0x1234 gives {0x34, 0x12}, the layout byteToShort reads back.
     */
    public static byte[] shortTobyte(short shortData){
    	byte []  bytes = { 
    		    (byte)( shortData &  0x00FF),
    		    (byte)((shortData & 0xFF00) >> 8)};
        return bytes;
    }
    
    public void writeInt(int data){
    	this.byteData = byteCopy(byteData,ByteDeal.intTobyte(data));
    }    
    
    /**
     * High byte first, e.g. 0x01020304 gives {1, 2, 3, 4}, the layout byteToInt reads back with
     * false.
     */
    public static byte[] intTobyte(int data){
    	byte []  bytes = new byte[4]; 
        bytes[3] = (byte)(data & 0xFF);  
        bytes[2] = (byte)((data & 0xFF00) >> 8);  
        bytes[1] = (byte)((data & 0xFF0000) >> 16);  
        bytes[0] = (byte)((data & 0xFF000000) >> 24);  

        return bytes;
    }
    
	//字符转byte数组
    public static byte[] stringTobyte(String strData){

    	byte[]  bytes = null;
    	String str = "";
    	
		if (strData == null){
			str = "";
		}else {
		   str = strData ;
		}
		// Encodes with the platform default charset; null becomes an empty array.
		bytes = str.getBytes();
        return bytes;
    }
    
  /**
   * Appends the text bytes and a 0 terminator, the layout readString() expects; null writes just
   * the terminator.
   */
  public void writeString(String data){
	    	byte [] b = this.stringTobyte(data);
	        this.writeByteArr(b);
	        this.writeByte((byte)0);
  }
    
}
