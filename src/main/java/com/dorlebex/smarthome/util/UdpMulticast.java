/*
 * Receives UDP text on port 39800 with a MulticastSocket and sends text to port 48899. An inner
 * thread binds the socket and hands each datagram's text to the constructor's handler as what 838.
 * The thread that calls run becomes a Looper thread whose revHandler sends requests with what 837,
 * waiting on a latch until the socket is bound. close quits the looper and closes the socket,
 * which ends the receive thread.
 */
package com.dorlebex.smarthome.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.CountDownLatch;

public class UdpMulticast implements Runnable{
	/**
	 * Volatile because the receive thread assigns it while the looper thread and close read it.
	 */
	private volatile MulticastSocket mSocket;
	private Handler handler = null;
	public Handler revHandler;
	public UdpMulticast(Handler h) { 
		handler = h;
	}

	@Override
	public void run() {
		try {
	      
			// Counted down after binding and again in finally, so a send waiting on it is released
			// even if setup fails.
			final CountDownLatch ready = new CountDownLatch(1);
			//接收报文
			new Thread(){			
				public void run() {      
					try {	
						mSocket = new MulticastSocket(null);
						mSocket.setReuseAddress(true);
						mSocket.setBroadcast(true);    					  		       
						// Listens on 39800, while sends go to 48899.
						mSocket.bind(new InetSocketAddress(39800));
						ready.countDown();
							while(mSocket!=null){
								byte[] message = new byte[1500];
								DatagramPacket pkg = new DatagramPacket(message, message.length);
								mSocket.receive(pkg);		
								// Only the received length is decoded, using the platform default
								// charset.
								String recStr = new String(pkg.getData(), 0, pkg.getLength());
								Message msg = new Message();
					            msg.what = 838;
					            msg.obj = recStr;
					            // The text travels in msg.obj rather than in a data bundle.
					            handler.sendMessage(msg);  
				            	
							}
					           
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							ready.countDown();
							// Closes the socket whenever the receive thread ends, whether through
							// an error or through close.
							if (mSocket != null) mSocket.close();
						}
					}        
			}.start();     
			//发送报文
	        Looper.prepare();  
	        revHandler = new Handler(){  
	            @Override  
	            public void handleMessage(Message msg) {  
	                if(msg.what == 837){  
	                    //接收msg传递过来的参数  	
	                	try {
	                		String sendMsg = msg.getData().getString("Content");
	                    	String ipAddr = msg.getData().getString("IpAddress");
		                	InetAddress serverAddr = InetAddress.getByName(ipAddr);
							// The content is sent as its default-charset text bytes, with no
							// byte-string conversion.
							byte[] buf = sendMsg.getBytes();
							DatagramPacket sendPacket =  new DatagramPacket(buf, buf.length, serverAddr, 48899);
							// Waits until the socket is bound before sending.
							ready.await();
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

	/** Ends the send loop and closes the socket, which ends the receive thread. */
	public void close() {
		if (revHandler != null) {
			revHandler.getLooper().quit();
		}
		if (mSocket != null) {
			// Closing makes the blocked receive throw, which ends the receive thread through its
			// finally block.
			mSocket.close();
		}
	}
	    
}
