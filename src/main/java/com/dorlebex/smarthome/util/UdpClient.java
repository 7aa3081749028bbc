/*
 * Listens for UDP datagrams on port 40000 with a broadcast-enabled, address-reusable socket and
 * passes each datagram that passes the protocol check, as a byte string with its sender IP, to
 * MsgTimerService.DealRecUdpMsg. SendUdpMsg sends from the same socket to port 40000, so run must
 * have created and bound the socket first.
 */
package com.dorlebex.smarthome.util;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpClient implements Runnable{
	
	
	/**
	 * Volatile because run assigns it on its own thread while SendUdpMsg threads read it.
	 */
	private volatile DatagramSocket mSocket;
	private String TAG = "UDP_DATA";

	

	
	@Override
	public void run() {
		try {	
			// Created unbound so that address reuse is set before binding, since it only has a
			// defined effect at that point.
			mSocket = new DatagramSocket(null);
			mSocket.setReuseAddress(true);
			mSocket.setBroadcast(true);	 	       
			mSocket.bind(new InetSocketAddress(40000));
			try {
				while(mSocket!=null){
					// Each datagram gets a fresh 1500-byte buffer, and receive truncates anything
					// longer to 1500 bytes.
					byte[] message = new byte[1500];
					DatagramPacket pkg = new DatagramPacket(message, message.length);
					mSocket.receive(pkg);					
					String senderIp = pkg.getAddress().getHostAddress().toString(); 					
					int dataLen = pkg.getLength();
					if(dataLen>message.length)
					{
						Log.d(TAG, ByteDeal.byteTobyteString(message, false));
						continue;
					}
					// Trims the buffer to the datagram's real length before it is converted and
					// checked.
					byte[] recvBytes = ByteDeal.byteSub(message, 0, dataLen);
					String recvByteStr = ByteDeal.byteTobyteString(recvBytes, false);
					Bundle bundle = new Bundle(); 
		            bundle.putString("SenderIp", senderIp);
		            bundle.putString("RecData", recvByteStr);
		            boolean isLegalData = Common.IsLegalProtocolData(recvBytes);
		            if(isLegalData)
		            {
		            	// Handler failures are caught here so that one bad message does not end
		            	// the receive loop.
		            	try {
							MsgTimerService.DealRecUdpMsg(senderIp, recvByteStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
				}
		           
			} catch (IOException e) {
				// A receive failure leaves the loop and run returns, so nothing more is received.
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

 

	//发送报文
	public void SendUdpMsg(final String sendIp,final String sendContent) {
		// Each send runs on its own new thread, which keeps the blocking host lookup and send off
		// the caller's thread.
		new Thread(){
            public void run() {
            	try {
					InetAddress serverAddr = InetAddress.getByName(sendIp);
					// The content is a byte string that ByteDeal turns into raw bytes.
					byte[] buf = ByteDeal.byteStringTobyte(sendContent);
					DatagramPacket sendPacket =  new DatagramPacket(buf, buf.length, serverAddr, 40000);
					mSocket.send(sendPacket);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
     
        }.start();

	}
}
