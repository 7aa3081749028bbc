/*
 * Lets the user lock or switch the sockets of a device group with one command for the group's
 * master. Each switch change builds a protocol package, and a worker thread sends it over UDP to
 * the first device's IP address, or through the cloud when cloud control is set for the master,
 * resending on LAN until a reply arrives or about 9 seconds pass. Replies posted to ExHandler as
 * 291 messages reach RecUdpData on the main thread. It keeps only the latest request's comm flag,
 * stores the new value and posts a success or failure message, while the shared mIsConfigSuccess
 * flag ends the retry loop.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// 群组设备内智能插座操作管理页面
public class GroupDeviceSocketActivity extends FragmentActivity {
	private TitleView mTitle;
	private SwitchButton mSocketLock;
	private SwitchButton mSocketSwitch;
	
	private Thread mUdpClientThread = null;
	private UdpClientThread mUdpClient;
	
	private Thread mConfigThread;
	/**
	 * Main-thread handler. Posting to it from the worker moves reply parsing, toasts and the
	 * switch restore onto the UI thread.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	
	private ProgressDialog mProgressLoading;
	private DeviceGroupInfo mGroupDeviceInfo;
	private DataBaseHelper mSqldata;
	private AppConfig mAppConfig;
	/**
	 * IP of the first device in the group, or empty when the group has no devices. The config
	 * thread refuses to send unless it is longer than 5 characters.
	 */
	private String mDeviceIpAddr = "";
	private Context mActivity = this;
	/**
	 * Set by RecUdpData on the main thread when a lock or switch reply arrives, reset by each new
	 * config thread and polled by its retry loop. It is volatile so the worker sees the main
	 * thread's write.
	 */
	private volatile boolean mIsConfigSuccess = false;
	// 标记开关状态由代码设置,此时不触发配置
	private boolean mIsCodeSetChecked = false;	
	/**
	 * Re-read from the database in StartConfigThread before every send, so a change to the
	 * master's cloud setting applies to the next command.
	 */
	private boolean mCloudControlSwitch = false;
	/**
	 * Comm flags whose replies are accepted. GetGroupSocketOperPkgInfo replaces the contents with
	 * the new request's flag, so RecUdpData drops replies carrying any other flag.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	/**
	 * Lookup key for stored values: the master's UID with device number 0xFF, the same device
	 * number written into outgoing package heads.
	 */
	private DeviceInfo mDeviceInfo = new DeviceInfo();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_socket_device);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);// 屏幕不随传感器转动
		mTitle = (TitleView) findViewById(R.id.titleViewGroupSocketDevice);
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				GroupDeviceSocketActivity.this.finish();
			}
		});	
		
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		
		// The intent must carry a DeviceGroupInfo under the key GroupDeviceInfo, because the
		// following lines dereference it directly.
		mGroupDeviceInfo = (DeviceGroupInfo)this.getIntent().getSerializableExtra("GroupDeviceInfo");
		mDeviceInfo.setMasterUid(mGroupDeviceInfo.getMasterUid());
		mDeviceInfo.setDeviceNum((byte) 0xFF); 
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mGroupDeviceInfo.getMasterUid());
		mTitle.setTitle(mGroupDeviceInfo.getGroupName());
		
		// The dialog must exist before any switch listener can fire, since the listeners call
		// isShowing() and show() on it.
		StartProgressDialog();
		mDeviceIpAddr = GetCommIpAddress();
		// This only warns. An address of 3 to 5 characters passes here but is still rejected by
		// SocketConfigThread, which needs more than 5.
		if (mDeviceIpAddr.length()<3) {
			Common.showToast("主机设备STA IP地址不存在!", this);
		}
		
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive())
        {
			mUdpClientThread.interrupt();
        }
		// The UDP client runs on its own thread. SendUdpMsg posts outgoing packets to its
		// revHandler, and onDestroy interrupts it.
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();		
		
		// Built once from the group's device list and captured by both listeners, so every command
		// targets the devices present when the page opened.
		final String slaveDeviceNumPkgInfo = Common.GetSlaveDeviceNumPkgInfo(mGroupDeviceInfo.getDeviceInfoList());
		mSocketLock = (SwitchButton) findViewById(R.id.lock_socket);
		mSocketLock.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
                // A user toggle sends a config. A toggle made by code only clears the flag here,
                // so the next user toggle is not ignored.
                if (!mIsCodeSetChecked) {
                	if (!mProgressLoading.isShowing()) {
                		mProgressLoading.show();
					}
                	
                	String configData;
                	if (isChecked) {
                		// 01 locks and 00 unlocks. RecUdpData chooses its toast from the value the
                		// device echoes back, not from this one.
                		configData = GetGroupSocketOperPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LockStatus, "01");
					}else {
						configData = GetGroupSocketOperPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LockStatus, "00");
					}
                	StartConfigThread(configData);
				}else {
					mIsCodeSetChecked = false;
				}
            }  
        });
		
		mSocketSwitch = (SwitchButton) findViewById(R.id.switch_socket);
		mSocketSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
            	if (!mIsCodeSetChecked) {
            		if (!mProgressLoading.isShowing()) {
                		mProgressLoading.show();
    				}
                	

                	String configData;
                	if (isChecked) {
                		// 01 turns the socket on and 00 off. It takes the same path as the lock
                		// listener and differs only in the parameter object.
                		configData = GetGroupSocketOperPkgInfo(slaveDeviceNumPkgInfo, ParamObject.SocketSwitch, "01");
					}else {
						configData = GetGroupSocketOperPkgInfo(slaveDeviceNumPkgInfo, ParamObject.SocketSwitch, "00");
					}
                	StartConfigThread(configData);
				}else {
					mIsCodeSetChecked = false;
				}
            }  
        });
		
		
		
		// Restores both switches from stored values while the code-set flag is raised, so opening
		// the page sends nothing.
		InitControlValue();
	}
	
	
	//初始控制值
	private void InitControlValue()
	{
		// An empty string means nothing is stored, and the switch is left as it is. Both the
		// lock switch and the socket switch are restored here.
		String lockStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LockStatus);
		if (!lockStatus.equals("")) {
			// Raised around setChecked so the listener skips sending, then cleared right after.
			// setChecked fires the listener only when the state changes, so an unchanged switch
			// would otherwise leave the flag set.
			mIsCodeSetChecked = true;
			mSocketLock.setChecked(lockStatus.equals("01"));
			mIsCodeSetChecked = false;
		}
		String socketSwitchStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SocketSwitch);
		if (!socketSwitchStatus.equals("")) {
			mIsCodeSetChecked = true;
			if (socketSwitchStatus.equals("01")) {
				mSocketSwitch.setChecked(true);
			}else {
				mSocketSwitch.setChecked(false);
			}
			mIsCodeSetChecked = false;
		}
	}
	
	// 获得公共IP地址
	private String GetCommIpAddress(){
		String ipAddr = "";
		List<DeviceInfo> deviceInfoList = mGroupDeviceInfo.getDeviceInfoList();
		// The first device's IP serves as the address for the whole group. An empty list leaves
		// the empty string, which later fails the length checks.
		if (deviceInfoList.size()>0) {
			DeviceInfo deviceInfo = deviceInfoList.get(0);
			ipAddr = deviceInfo.getIpAddress();
		}
	
		return ipAddr;
	}
			
		
	// 处理接收的UDP数据
		private void RecUdpData(String senderIp, String recData) {
			try {
				// Invalid frames are dropped before parsing. The hex string is converted twice,
				// once for the check and once for the parser.
				if(!Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)))
					return;
				
				ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
				
				int commFlag = dataParse.getCommFlag();
				// Drops any reply whose comm flag differs from the latest request's, such as a
				// reply to an earlier request that used another flag.
				if (!mCommFlagSet.contains(commFlag)) {
					return;
				}
				
				int replyFlag = dataParse.getReplyFlag();
				// Reply flag 0x04 maps to the device-fault text and 0x05 to device-busy. Both go
				// out as 1004, which dismisses the dialog and restores the switches.
				// mIsConfigSuccess stays false, so the worker keeps looping until its own timeout.
				if (replyFlag == 0x04) {
					SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
					return;
				}else if (replyFlag == 0x05) {
					SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
					return;
				}

				ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
				int commandFlag = dataParse.getCommandFlag();
				
				// Every object in the reply is checked, but only SocketSwitch and LockStatus are
				// acted on. Either one marks the request successful.
				for (int i = 0; i<ojbectList.size(); i++) {
					ProtocolBodyInfo bodyInfo = ojbectList.get(i);				
					if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SocketSwitch) ){
						mIsConfigSuccess = true;//设置成功
						if (bodyInfo.getObjectContent().equals("01")){
							SendUIMsg(1003, "智能插座打开!");
							DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.SocketSwitch, "01");
							// The switch view is moved only when the command flag is 0x02.
							// Otherwise the value is stored and shown in a toast, but the view is
							// left as the user set it.
							if (mSocketSwitch != null && commandFlag == 0x02) {
								mIsCodeSetChecked = true;
								mSocketSwitch.setChecked(true);
								mIsCodeSetChecked = false;
							}
						}else {
							SendUIMsg(1003, "智能插座关闭!");
							DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.SocketSwitch, "00");
							if (mSocketSwitch != null && commandFlag == 0x02) {
								mIsCodeSetChecked = true;
								mSocketSwitch.setChecked(false);
								mIsCodeSetChecked = false;
							}
						}
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LockStatus)) {
						mIsConfigSuccess = true;
						if (bodyInfo.getObjectContent().equals("01")) {
							SendUIMsg(1003, "设备锁定成功");
						} else {
							SendUIMsg(1003, "设备解锁成功");
						}
						// Unlike the switch branch, this branch never moves the lock view. The
						// device's echoed content is stored exactly as received.
						DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LockStatus, bodyInfo.getObjectContent());
					}
				}
			} catch (Exception e) {
				// A parse error is only printed and the reply ignored, so the worker carries on to
				// success from another reply or to its timeout.
				e.printStackTrace();
			}
		}
		
		// 发送消息到主线程
		public void SendUIMsg(int flag, String content) {
			Message myMessage = new Message();
			myMessage.what = flag;
			myMessage.obj = content;
			mHandler.sendMessage(myMessage);
		}
		
		
		private void SendUdpMsg(String ipAddr, String sendContent){
			Message sendMsg = new Message();
			// The outgoing packet goes to the UDP client thread's handler as code 262144, with the
			// target IP and hex content under the keys IpAddress and Content.
			sendMsg.what = 262144;
			Bundle bundle = new Bundle();		
			bundle.putString("IpAddress", ipAddr);
			bundle.putString("Content", sendContent); 
			sendMsg.setData(bundle);
	        mUdpClient.revHandler.sendMessage(sendMsg); 
		}
		
		
		//发送UDP数据到UI进行处理
		private void SendUIUdpData(String cloudRecData) {
			// Wraps a cloud reply as a 291 message with an empty sender, so it reaches RecUdpData
			// on the main thread through the same case as received UDP data.
			Message msg = new Message();
			msg.what = 291;
			Bundle bundle = new Bundle(); 
			bundle.putString("SenderIp", "");
			bundle.putString("RecData", cloudRecData);									
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
		
		
		
		//获取智能插座控制包信息
		private String GetGroupSocketOperPkgInfo(String slaveDeviceNum,byte[] paramObject,String setValue){
			// Clearing first means only this request's comm flag is accepted by RecUdpData.
			mCommFlagSet.clear();
			ProtocolHeadInfo headInfo = new ProtocolHeadInfo();				
			String masterUid = mGroupDeviceInfo.getMasterUid();
			String uidPackStr = ByteDeal.byteStringInvert(masterUid);				
			headInfo.setMasterUid(uidPackStr);
			headInfo.setDeviceNum((byte) 0xFF);			
			headInfo.setCommandNum((byte) 3);				
			int commFlag = mAppConfig.getProtocolCommFlag();
			mCommFlagSet.add(commFlag);
			headInfo.setCommFlag((short)commFlag);				
			headInfo.setReplyFlag((byte)0xFF);
			// Body length 0x27 (39) is the sum of the two object lengths below, 0x23 (35) plus
			// 0x04 (4). Changing either object requires keeping this total in step.
			headInfo.setbodyLength((short)0x27);
			ArrayList<ProtocolBodyInfo> ojbectList= new ArrayList<ProtocolBodyInfo>();
			
			ProtocolBodyInfo slaveGroupNumBodyInfo = new ProtocolBodyInfo();
			slaveGroupNumBodyInfo.setObjectLength(0x23);
			slaveGroupNumBodyInfo.setObjectId(ParamObject.SlaveGroupNum);
			slaveGroupNumBodyInfo.setObjectContent(slaveDeviceNum);
			ojbectList.add(slaveGroupNumBodyInfo);
			
			ProtocolBodyInfo setValueBodyInfo = new ProtocolBodyInfo();
			setValueBodyInfo.setObjectLength(0x04);
			setValueBodyInfo.setObjectId(paramObject);
			setValueBodyInfo.setObjectContent(setValue);
			ojbectList.add(setValueBodyInfo);
			
			ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);    			
			String sendUdpData = packageInfo.getPackageInfo();		
			return sendUdpData;
		}
		
		
		private class SocketConfigThread implements Runnable{
			private String mSendUdpData = "";
			
			public SocketConfigThread(String sendUdpData){
				mSendUdpData = sendUdpData;
			}
			
			@Override
			public void run() {
				try {
					// Reset before sending, so a success left over from an earlier request cannot
					// end this loop at once.
					mIsConfigSuccess = false;
					if (mDeviceIpAddr.length()>5) {
						if (!mCloudControlSwitch) {
							SendUdpMsg(mDeviceIpAddr, mSendUdpData);
						}else {
							// The cloud send runs synchronously on this worker. A 200 response's
							// data goes to RecUdpData, status 0 reports the cloud as unavailable
							// and ends the thread, and any other code shows a toast with the
							// reason and code.
							CloudRes res = Common.CloudSendControlData(mSendUdpData);							
							if (mProgressLoading != null) {
								mProgressLoading.dismiss();
							}
							if (res.getStatusCode() == 200) {
								SendUIUdpData(res.getReciveData());
							}
							else if(res.getStatusCode() == 0){
								SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
								return;
							}
							else {
								Common.showToast(res.getStatusReason() + " " + String.valueOf(res.getStatusCode()), mActivity);
							}
						}
						
										
					}else{
						SendUIMsg(1004, "主机设备IP不存在");
						return;
					}
					
					// Retry loop that sleeps 3000 ms per pass. Over LAN it resends at roughly 3 s
					// and 6 s, and on the wake just after 9 s it posts a timeout unless a reply
					// has set mIsConfigSuccess. In cloud mode nothing is resent; it only waits. An
					// interrupt during sleep lands in the catch and ends the thread.
					long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
					while (true) {					
						Thread.sleep(3000);
						
						long nowTimeTickCount = Calendar.getInstance().getTimeInMillis();	
						if (mIsConfigSuccess) {
							break;
						}
						
						if ((nowTimeTickCount - initTimeTickCount) > 9000) {
							if (!mIsConfigSuccess) {
								SendUIMsg(1004, "设置超时");
								break;
							}
						}else {
							if (!mCloudControlSwitch) {
								SendUdpMsg(mDeviceIpAddr, mSendUdpData);
							}
						}				
					}
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}				
		}
		
		
		private void StartConfigThread(String sendUdpData) {
			mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mGroupDeviceInfo.getMasterUid());
			if (mCloudControlSwitch) {
				mProgressLoading.setTitle("云服务控制");
			}else {
				mProgressLoading.setTitle("局域网控制");
			}
			// Interrupting a running worker makes its sleep throw into its catch, which stops its
			// resends, so only the newest command keeps retrying.
			if (mConfigThread != null && mConfigThread.isAlive())
			{
				mConfigThread.interrupt();
			}	
			mConfigThread = new Thread(new SocketConfigThread(sendUdpData));
			mConfigThread.start();					
			mConfigThread.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					System.out.println(ex.getLocalizedMessage());					
				}
			});
		}	
		
		
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a finished
	 * activity alive. Messages that arrive after it is collected are dropped.
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<GroupDeviceSocketActivity> mActivity;

		public ExHandler(GroupDeviceSocketActivity activity) {
			mActivity = new WeakReference<GroupDeviceSocketActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			GroupDeviceSocketActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1003:    // 配置成功
					activity.DealConfigOK(msg.obj.toString());
					break;
				case 1004:    // 配置失败
					activity.DealConfigNG(msg.obj.toString());
					break;
				case 291:    // 收到UDP数据
		        	String recData = msg.getData().getString("RecData");
		        	String senderIp = msg.getData().getString("SenderIp");
		        	activity.RecUdpData(senderIp, recData);
		        	break;

				}
			}
		}
	}
				
		
	
		
	private void StartProgressDialog(){
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("智能插座配置");
		mProgressLoading.setMessage("正在配置,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(false);
		// Back cannot close the dialog. The Cancel button only dismisses it, while the worker
		// keeps retrying and can still post results.
		mProgressLoading.setCancelable(false);
		// 设置取消按钮,点击后关闭对话框
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
	
	
	private void DealConfigOK(String str) {
		Common.showToast(str, this);
		
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}

	}
		
		
	/**
	 * Failure path: show the toast, dismiss the dialog, then have InitControlValue put both
	 * switches back to their stored values. This undoes the failed toggle without sending
	 * anything.
	 */
	private void DealConfigNG(String str) {	
		Common.showToast(str, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
		
		//恢复显示
		InitControlValue();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Interrupting the config thread wakes it from sleep and ends its retry loop, so it stops
		// resending once the page closes.
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		
		if (mConfigThread != null && mConfigThread.isAlive())
		{
			mConfigThread.interrupt();
		}
		super.onDestroy();
		
	}
}
