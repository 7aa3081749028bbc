/*
 * Shows one OOK sensor and sends it trigger, delete and message-notice commands, either as UDP
 * packets to the host's LAN address or through the cloud service, then waits for the matching
 * reply. Each button or switch action takes a fresh commFlag from AppConfig, marks it pending in
 * mReplyStatus and starts a ConfigThread. That thread sends the packet and polls CheckReplyStatus,
 * resending on the LAN path. Replies reach ExHandler as message 291, and RecUdpData flips the
 * pending flag, updates the device and reports a toast through codes 1003 or 1004.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.Macro;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.CommonPkgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class DeviceOOKActivity extends FragmentActivity {
	private TitleView mTitle;
	private DeviceInfo mDeviceInfo;	
	private AppConfig mAppConfig;
	private DataBaseHelper mSqldata;
	
	private Thread mConfigThread;
	private ProgressDialog mProgressLoading;
	
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	
	/**
	 * Given to UdpClientThread and posted to by ConfigThread, so reply parsing and toasts run on
	 * the thread that created the activity, not on the worker threads.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	
	private Context mActivity = this;
	/**
	 * Starts from the intent's DeviceInfo but is re-read from the database in each
	 * StartConfigThread; ConfigThread and CheckReplyStatus read it to choose between UDP and the
	 * cloud and to decide whether to resend.
	 */
	private boolean mCloudControlSwitch = false;
	
	/**
	 * Holds the commFlag of the pending command. It is cleared and set to false before each send,
	 * set to true by RecUdpData, and its entry is removed again when its ConfigThread ends, so
	 * replies arriving after that are ignored.
	 */
	private SparseBooleanArray mReplyStatus = new SparseBooleanArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ook_device);

		mTitle = (TitleView) findViewById(R.id.titleView);		
		mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
		mTitle.setTitle(mDeviceInfo.getDeviceName());
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});
		
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
		
		InitProgressDialog();
		
		mUdpClient = new UdpClientThread(mHandler);
        if ((mUdpClientThread != null) && (mUdpClientThread.isAlive())) {
            mUdpClientThread.interrupt();
        }
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();
        
        /*
         * 界面上按钮事件: 触发(TriggerOOK), 删除(DeleteOOK)
         * */
        TextView triggerText = (TextView) findViewById(R.id.textViewTrigger);
        triggerText.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// Clearing before putting leaves only this command pending, so a late reply to an
        		// earlier command is dropped by RecUdpData.
        		int commFlag = mAppConfig.getProtocolCommFlag();
        		synchronized (mReplyStatus) {
        			mReplyStatus.clear();
        			mReplyStatus.put(commFlag, false);
        		}
        		String triggerPkgInfo = CommonPkgInfo.GetOOKDeviceFunPkgInfo(commFlag, ParamObject.TriggerOOK, mDeviceInfo);
          		if (mProgressLoading != null) {
          			mProgressLoading.show();
          		}
          		
          		StartConfigThread(commFlag,triggerPkgInfo);
        	}
        });
        
        TextView deleteAnFangText = (TextView) findViewById(R.id.textViewDelete);
        deleteAnFangText.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		int commFlag = mAppConfig.getProtocolCommFlag();
        		synchronized (mReplyStatus) {
        			mReplyStatus.clear();
        			mReplyStatus.put(commFlag, false);
        		}
        		String triggerPkgInfo = CommonPkgInfo.GetOOKDeviceFunPkgInfo(commFlag, ParamObject.DeleteOOK, mDeviceInfo);
          		if (mProgressLoading != null) {
          			mProgressLoading.show();
          		}
          		
          		StartConfigThread(commFlag, triggerPkgInfo);
        	}
        });
        
        /*
         * 	设置消息通知
         * */
        SwitchButton msgNoticeSwitch = (SwitchButton)findViewById(R.id.switch_msg_notice);
        msgNoticeSwitch.setChecked(mDeviceInfo.getIsMsgNotice());
        msgNoticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// The in-memory flag changes before sending; the database copy is only written
            	// when a ProtectList reply is parsed in DealAnFangSetList.
            	mDeviceInfo.setIsMsgNotice(isChecked);
        		int commFlag = mAppConfig.getProtocolCommFlag();
        		synchronized (mReplyStatus) {
        			mReplyStatus.clear();
        			mReplyStatus.put(commFlag, false);
        		}
        		String triggerPkgInfo = CommonPkgInfo.SetOOKDevicInfoList(commFlag, mDeviceInfo);
          		if (mProgressLoading != null) {
          			mProgressLoading.show();
          		}
          		
          		StartConfigThread(commFlag, triggerPkgInfo);
            }
        });
		
	}
		
	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("提示");
		mProgressLoading.setMessage("正在通信,请稍候...");
		mProgressLoading.setIcon(R.drawable.search);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(true);
	}
	
	/**
	 * Must run on the UI thread because it changes the dialog; the caller is expected to have
	 * registered commFlag in mReplyStatus already.
	 */
	private void StartConfigThread(int commFlag,String sendUdpData) {
		mProgressLoading.setMessage("正在通信,请稍候...");
		
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
		if (mCloudControlSwitch) {
			mProgressLoading.setTitle("云服务控制");
		} else {
			mProgressLoading.setTitle("局域网控制");
		}
        // 如果该线程已经在运行，则中断该程序，重新运行一个
        if ((mConfigThread != null) && (mConfigThread.isAlive())) {
        	// Interrupting makes the old thread's CheckReplyStatus return false at once, and run
        	// then skips its timeout toast, so only the newest command reports.
        	mConfigThread.interrupt();
        }        
        mConfigThread = new Thread(new ConfigThread(commFlag,sendUdpData));
        mConfigThread.start();
        mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				System.out.println(ex.getLocalizedMessage());
			}
		});
	}
	
	private class ConfigThread implements Runnable {
		private String mSendUdpData = "";
		private int mCommFlag = 0;
		public ConfigThread(int commFlag,String sendUdpData) {
			mSendUdpData = sendUdpData;
			mCommFlag = commFlag;
		}
		public void run() {			
			try {				
				// 检测是否获取到局域网中主机设备的IP地址
				if (mDeviceInfo.getIpAddress().length() <= 5) {
					SendUIMsg(1004, "主机设备IP不存在");					
					return;
				}
				
				if(!mCloudControlSwitch) {
					SendUdpMsg(mDeviceInfo.getIpAddress(), mSendUdpData);
				} else {
					// A blocking call on this worker thread; a 200 reply is handed to the handler
					// as if it came over UDP, while status 0 or any other code ends the command
					// with a toast.
					CloudRes res = Common.CloudSendControlData(mSendUdpData);	
					if (mProgressLoading != null) {
						mProgressLoading.dismiss();
					}
					if (res.getStatusCode() == 200) {
						SendUIUdpData(res.getReciveData());
					} else if (res.getStatusCode() == 0) {
						SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
						return;
					} else {
						SendUIMsg(1004, res.getStatusReason() + " " + String.valueOf(res.getStatusCode()));
						return;
					}
				}
				
				// On the cloud path the reply is parsed on the handler thread after SendUIUdpData,
				// so this poll still waits for RecUdpData to set the flag.
				if (CheckReplyStatus(mCommFlag,mSendUdpData)) {
					// 修改数据成功
				} else if (!Thread.currentThread().isInterrupted()) {
					// 触发超时
					SendUIMsg(1004, "通信超时");
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Removing the entry makes RecUdpData ignore any reply to this commFlag from now
				// on, including one after a timeout.
				synchronized (mReplyStatus) {
					mReplyStatus.delete(mCommFlag);
				}
			}
		}
	}
						
	/**
	 * Runs up to three waiting rounds of Macro.UPGRADE_10000 ms each. On the LAN path a round with
	 * no reply resends the packet. With no reply at all, the rounds end 3→2 (resend), 2→1 (resend)
	 * and 1→0 (stop), so the device gets three sends in total. Returns true as soon as the flag is
	 * seen, false on timeout or interrupt.
	 */
	private boolean CheckReplyStatus(int commFlag,String sendData) {
		boolean isReply = false;
		long initTimeTickCount = 0;
		long startTimeTickCount = 0;
		
		// 最多发送3次, 每次在 Macro.UPGRADE_10000 毫秒内每隔800毫秒检查一次是否有应答,若有应答立即退出检测
		int sendCount = 3;		
		while (sendCount > 0) {			
			initTimeTickCount = Calendar.getInstance().getTimeInMillis();
			startTimeTickCount = initTimeTickCount;
			
			while (startTimeTickCount - initTimeTickCount < Macro.UPGRADE_10000 && !Thread.currentThread().isInterrupted()) {
				startTimeTickCount = Calendar.getInstance().getTimeInMillis();
				
				// The inner loop spins on the clock and reads the flag only when elapsed
				// milliseconds land exactly on 0, 800, 1600 and so on, so a reply already recorded
				// is seen on the first pass.
				if ((startTimeTickCount - initTimeTickCount) % 800L == 0) {
					boolean replied;
					synchronized (mReplyStatus) {
						// A key missing from the SparseBooleanArray reads as false, so a deleted
						// entry counts as not replied.
						replied = mReplyStatus.get(commFlag);
					}
					if(replied) {
						isReply = true;
						break;
					}
				}				
			}
			
			if (isReply || Thread.currentThread().isInterrupted()) {				
				break;
			} else {
				
				// sendCount - 1
				--sendCount;
				
				// 若 sendCount == 0, 直接退出
				if (sendCount == 0) {					
					break;
				}
			}
			
			// 重新发送配置命令
			if(!mCloudControlSwitch) {
				SendUdpMsg(mDeviceInfo.getIpAddress(), sendData);
			}
		}	
		
		return isReply;
	}
	
	/**
	 * Builds the same Bundle shape ExHandler reads for 291, with an empty sender address, so cloud
	 * replies go through RecUdpData like LAN ones.
	 */
	private void SendUIUdpData(String cloudRecData) {
		Message msg = new Message();
		msg.what = 291;
		Bundle bundle = new Bundle();
		bundle.putString("SenderIp", "");
		bundle.putString("RecData", cloudRecData);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	public void SendUIMsg(int flag, String content) {
		Message myMessage = new Message();		
		myMessage.what = flag;		
		myMessage.obj = content;		
		mHandler.sendMessage(myMessage);	
	}
	
	/**
	 * Hands the packet to the UDP client's own handler, which sends it on that client's thread
	 * rather than on the caller's.
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	@Override
	protected void onDestroy() {
		// Stops the UDP client so it does not keep posting to a finished activity.
		if ((mUdpClientThread != null) && (mUdpClientThread.isAlive())) {
			mUdpClientThread.interrupt();
		}
		super.onDestroy();
	}
	
	private void DealAnFangSetList(String anFangList){
		try {
			byte[] contentBytes = ByteDeal.byteStringTobyte(anFangList);

			// 80 bytes are 20 four-byte entries, each 8 hex characters in anFangList; any other
			// length changes nothing and saves nothing.
			if (contentBytes.length == 80) {

				for (int i = 0; i < 20; i++) {

					// An entry whose first byte is 0 ends the list; the device is saved to the
					// database once the list has been read.
					if (contentBytes[i * 4] == 0) {
						break;
					}

					// The last byte of an entry, hex characters 6 to 8, is the notice flag; for
					// "0A000001" it is 1, so notice is on. Only this sensor's entry (its device
					// number in the first byte) is read.
					if (contentBytes[i * 4] != mDeviceInfo.getDeviceNum()) {
						continue;
					}
					int isMsgNotice = Integer
							.valueOf(
									anFangList.substring(i * 8, (i + 1) * 8)
											.substring(6, 8), 16);
					mDeviceInfo.setIsMsgNotice(isMsgNotice == 1);
				}
				DataCommon.UpdateDeviceInfo(mSqldata, mDeviceInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure is shown as a toast; this runs on the handler thread, where toasts
			// are allowed.
			Common.showToast(e.getMessage(), DeviceOOKActivity.this);
		}
	}
	
	private void RecUdpData(String senderIp, String recData) {
		try {
			
			byte[] recByte = ByteDeal.byteStringTobyte(recData);
			// Malformed packets are dropped before parsing, so they never mark a command as
			// replied.
			if (!Common.IsLegalProtocolData(recByte)) { 
				return;
			}
			
			ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
			int commFlag = dataParse.getCommFlag();			
			boolean pending;
			synchronized (mReplyStatus) {
				// Replies whose commFlag is not the pending one are ignored, so a stale or
				// duplicate packet cannot report success.
				pending = mReplyStatus.indexOfKey(commFlag) >= 0;
			}
			if (!pending) {
				return;
			}
			
			String masterUid = dataParse.getMasterUid();
			ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
			for (int i = 0; i < ojbectList.size(); i++) {
				
				ProtocolBodyInfo bodyInfo = ojbectList.get(i);
				
				// A delete reply returns the current DeviceInfo to the caller with result code
				// 1014 and closes the screen; any later objects in the same packet are still
				// looped over.
				if(Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeleteOOK)) {
					synchronized (mReplyStatus) { mReplyStatus.put(commFlag, true); }
					
					// 删除成功
					int deviceNum = Integer.valueOf(bodyInfo.getObjectContent(),16);
					DeviceInfo devInfo = new DeviceInfo();
					devInfo.setMasterUid(masterUid);
					devInfo.setDeviceNum((byte)deviceNum);
					
					Intent intent = getIntent();
					Bundle mBundle = new Bundle();  
					mBundle.putSerializable("DeviceInfo",mDeviceInfo);  
					intent.putExtras(mBundle);
					setResult(1014, intent); 
					
					SendUIMsg(1003, "删除成功");
					finish();
				} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.TriggerOOK)) {
					
					synchronized (mReplyStatus) { mReplyStatus.put(commFlag, true); }
					SendUIMsg(1003, "触发成功");
					
				} else if(Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectList)) {
					synchronized (mReplyStatus) { mReplyStatus.put(commFlag, true); }
					
					// 布防列表
					String anfangList = bodyInfo.getObjectContent();
					DealAnFangSetList(anfangList);					
					
					SendUIMsg(1003, "设置成功");
				}
				
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	private static class ExHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued; those
		 * messages are then dropped.
		 */
		private final WeakReference<DeviceOOKActivity> mActivity;
        public ExHandler(DeviceOOKActivity activity) {
        	mActivity = new WeakReference<DeviceOOKActivity>(activity);
        }

        public void handleMessage(Message msg) {
    		DeviceOOKActivity activity = mActivity.get();
    		if (activity != null) {				
				if (msg.what == 291) {
					
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);					
					
				} 
				else if ((msg.what == 1004) || (msg.what == 1003)) 
				{									
					// 1003 and 1004 messages must carry a non-null obj, as SendUIMsg always
					// provides.
					activity.DealConfigResult(msg.obj.toString());
				}
    		}
        }
	}
	
	/**
	 * Ends one command on the UI side by showing the result and closing the progress dialog, for
	 * success, timeout and error alike.
	 */
	private void DealConfigResult(String str) {		
		Common.showToast(str, DeviceOOKActivity.this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}
	
}
