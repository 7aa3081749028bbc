/*
 * Runs a two-thread UDP endpoint on port 40000. The thread that calls run becomes a Looper thread
 * whose revHandler sends requests with what 262144. An inner thread binds the socket, receives
 * datagrams and forwards whole packets, or packets rebuilt from fragments, to the constructor's
 * handler as what 291. A latch holds sends until binding is done, and close stops both loops.
 */
package com.dorlebex.smarthome.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class UdpClientThread implements Runnable{
	
	
	/**
	 * Written by the receive thread and read by the looper thread and by close, so it is volatile.
	 */
	private volatile DatagramSocket mSocket;
	private String TAG = "UDP_DATA";
	/**
	 * Collects the fragments of a big packet across datagrams, and only the receive thread touches
	 * it.
	 */
	private List<byte[]> mBigProtocolDataList = new ArrayList<byte[]>();
	private Handler handler ;
	/**
	 * Null until run has prepared the looper; callers post send requests here with Content and
	 * IpAddress.
	 */
	public Handler revHandler;
	public UdpClientThread(Handler handler) {
		this.handler =handler;
	}
	@Override
	public void run() {
		try {
			// Released after binding, or when setup throws, so sends waiting on it do not block
			// forever.
			final CountDownLatch socketReady = new CountDownLatch(1);
			//接收报文
			new Thread(){			
				public void run() {      
					try {	
						mSocket = new DatagramSocket(null);
						mSocket.setReuseAddress(true);
						mSocket.setBroadcast(true);	 	       
						mSocket.bind(new InetSocketAddress(40000));
						socketReady.countDown();
						
							while(mSocket!=null){
								try {
									byte[] message = new byte[8192];
									DatagramPacket pkg = new DatagramPacket(message, message.length);
									mSocket.receive(pkg);							
									final String senderIp = pkg.getAddress().getHostAddress().toString(); 					
									int dataLen = pkg.getLength();
									if(dataLen>message.length)
									{
										Log.d(TAG, ByteDeal.byteTobyteString(message, false));
										continue;
									}
									final byte[] recvBytes = ByteDeal.byteSub(message, 0, dataLen);
									// Datagrams of 10 bytes or fewer are dropped before any
									// protocol check.
									if(recvBytes==null||recvBytes.length<=10)continue;
									boolean isLegalData = Common.IsLegalProtocolData(recvBytes);
									String protocolData = "";
									if(isLegalData)
									{
										//如果是整包数据
										protocolData = ByteDeal.byteTobyteString(recvBytes, false);
										SendUdpData(senderIp,protocolData);	
									}else{
										//如果是大包数据的开始数据
										if(recvBytes[0]==126)
										{
											// A first byte of 126 starts a new big packet, and any
											// earlier unfinished fragments are discarded.
											mBigProtocolDataList.clear();
											mBigProtocolDataList.add(recvBytes);
										}else
										{
											//如果是大包数据的其他数据
											if(mBigProtocolDataList.size()>0)
											{
												// Later fragments are kept only once a start
												// fragment has been seen.
												mBigProtocolDataList.add(recvBytes);
											}
											//如果是大包数据的结束数据
											if(recvBytes[recvBytes.length-1]==127)
											{
												// A last byte of 127 ends the big packet, and all
												// fragments are joined in order and checked as one
												// packet.
												byte[] bigAllData = GetBigProtocolData(mBigProtocolDataList);
												protocolData = ByteDeal.byteTobyteString(bigAllData, false);
												isLegalData = Common.IsLegalProtocolData(bigAllData);
												if(isLegalData)
												{
													SendUdpData(senderIp,protocolData);	
													// The fragments are cleared only when the joined
													// packet is legal; otherwise they stay until the
													// next start fragment.
													mBigProtocolDataList.clear();
												}
											}
										}
									}
									
				            	}
				            	catch (Exception e) {
									// Errors for a single datagram, including a receive that fails
									// after close, are logged, and then the loop tests mSocket
									// again.
									e.printStackTrace();
								}
							}
					           
						} catch (IOException e) {
							socketReady.countDown();
							e.printStackTrace();
						}
					}        
			}.start();     
			//发送报文
	        Looper.prepare();  
	        // Bound to the looper that prepare created, so sends run one at a time on this thread.
	        revHandler = new Handler(){  
	            @Override  
	            public void handleMessage(Message msg) {  
	                if(msg.what == 262144){  
	                    //接收msg传递过来的参数  	
	                	try {
	                		String sendMsg = msg.getData().getString("Content");
	                    	String ipAddr = msg.getData().getString("IpAddress");
		                	InetAddress serverAddr = InetAddress.getByName(ipAddr);
							byte[] buf = ByteDeal.byteStringTobyte(sendMsg);
							DatagramPacket sendPacket =  new DatagramPacket(buf, buf.length, serverAddr, 40000);
							// Blocks the first send until the receive thread has bound the socket.
							socketReady.await();
							mSocket.send(sendPacket);
						} catch (Exception e) {
							e.printStackTrace();
						}           	
	                }  
	            }  
	        }; 
        // Blocks here until close quits the looper.
        Looper.loop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ends the send loop and closes the socket, which ends the receive loop. */
	public void close() {
		if (revHandler != null) {
			revHandler.getLooper().quit();
		}
		DatagramSocket socket = mSocket;
		// The field is cleared before the socket is closed, so the receive loop, woken by the
		// closed-socket exception, sees null and exits.
		mSocket = null;
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Concatenates the fragments in list order; for example, fragments of 500, 500 and 200 bytes
	 * give one 1200-byte array.
	 */
	private byte[] GetBigProtocolData(List<byte[]> dataList)
	{
		int dataLen=0;
		for (byte[] pkgArr : dataList) {
			dataLen += pkgArr.length;
		}
		byte[] pkgProtocolArr = new byte[dataLen];
		int destPos =0;
		for(int i=0; i<dataList.size();i++)
		{
			byte[] pkgArr = dataList.get(i);
			System.arraycopy(pkgArr, 0, pkgProtocolArr, destPos, pkgArr.length);
			destPos += pkgArr.length;
		}
		return pkgProtocolArr;
	}
	
	/**
	 * Delivered through the constructor's handler, so it runs on that handler's thread with keys
	 * SenderIp and RecData.
	 */
	private void SendUdpData(String ip,String data){
		Message msg = new Message();
		msg.what = 291;
		Bundle bundle = new Bundle();
		bundle.putString("SenderIp", ip);
		bundle.putString("RecData", data);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
