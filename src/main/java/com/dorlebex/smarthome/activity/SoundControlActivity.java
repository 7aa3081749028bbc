/*
 * Shows a remote-control screen for a sound appliance and sends each button press to a master
 * device, either as a UDP packet on the local network or through a cloud service. A click in
 * ClickEvent names the function and calls SendProtocolData. That method either sends a stored code
 * or, if no code exists or study mode is chosen, sends a study request through ShowRcStudyDialog.
 * Both paths build their packet in GetRcProtocolData, which also records the packet's comm flag in
 * mCommFlagSet. Replies come back through ExHandler from the UDP thread, or from
 * CloudSendProtocolDataThread. RecUdpData matches them against that flag and saves any learned
 * code under the last-clicked function name.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;
import com.dorlebex.smarthome.view.TitleView.OnRightButtonClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The activity keeps one UDP receive thread for its whole life and at most one tracked cloud
 * thread, and both are interrupted in onDestroy.
 */
public class SoundControlActivity extends FragmentActivity {

	private ImageButton mSwitchButton;
	private ImageButton mMuteButton;
	private ImageButton mModeButton;
	private ImageButton mPlayButton;
	private ImageButton mPreviousButton;
	private ImageButton mNextButton;
	private ImageButton mEQSelectButton;
	private ImageButton mCutButton;
	private ImageButton mAddButton;
	private ImageButton mZeroButton;
	private ImageButton mLoopButton;
	private ImageButton mFunSelectButton;
	private ImageButton mOneButton;
	private ImageButton mTwoButton;
	private ImageButton mThreeButton;
	private ImageButton mFourButton;
	private ImageButton mFiveButton;
	private ImageButton mSixButton;
	private ImageButton mSevenButton;
	private ImageButton mEightButton;
	private ImageButton mNineButton;

	/**
	 * Runs mUdpClient; replies it receives reach this activity through mHandler.
	 */
	private  Thread mUdpClientThread = null;
	/**
	 * Built at field initialisation so that it already exists when onCreate hands it to the
	 * UdpClientThread.
	 */
	private final ExHandler mHandler = new ExHandler(this);


	private TitleView mTitle;

	private UdpClientThread mUdpClient;
	
	/**
	 * Starts at 1 and is replaced from the appliance info in onCreate. ShowRcStudyDialog uses it
	 * to pick the study message: 1 infrared, 2 315MHz, 3 433MHz.
	 */
	private byte mCommModule = 1;		
	private Context mActivity = this;
	/**
	 * Replaced in onCreate by the address stored for the appliance's master UID.
	 */
	private String mDestDeviceIpAddr = "192.168.0.101";
	private ProgressDialog mStudyLoading;
	private ProgressDialog mProgressLoading;
	private DataBaseHelper mSqldata;
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	/**
	 * Set by each click before the packet is sent and read when a study reply arrives, so a
	 * learned code is saved under the most recently pressed button.
	 */
	private String mFunctionName;
	private AppConfig mAppConfig;
	/**
	 * Read in onCreate and read again at the start of every SendProtocolData. ShowRcStudyDialog
	 * uses whatever value was read last.
	 */
	private boolean mCloudControlSwitch = false;
	/**
	 * Cleared and refilled by every GetRcProtocolData call, so it holds only the flag of the
	 * newest packet. Replies that echo an older flag are dropped.
	 */
	private Set<Integer>  mCommFlagSet = new HashSet<Integer>();

	/**
	 * The most recent cloud send; a new control send interrupts it if it is still running.
	 */
	private Thread mCloudThread = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sound);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		/** 获取Intent中的Bundle对象 */
		Intent intent = getIntent();
		if (intent != null) {
			// Assumes the starting intent carries extras with an "ApplianceInfo" entry; the module
			// number is narrowed to a byte for later packets.
			mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");	
			mCommModule = (byte) mApplianceInfo.getCommModule();
		}			
		
		mTitle = (TitleView) findViewById(R.id.titleView);
		
		mTitle.setTitle(mApplianceInfo.getApplianceName());
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		
		mTitle.setRightButton(R.string.cmd_type, new OnRightButtonClickListener(){

			@Override
			public void onClick(View button) {
				
				ShowSelectCommandTypeDialog();	
			}
		});
		
		// Must run after mTitle and mApplianceInfo are set, because it reads the command type and
		// writes the title's right button.
		ShowCommandType();
		
		InitProgressDialog();
		
		mAppConfig = AppConfig.getAppConfig(this);
		
		mSqldata = new DataBaseHelper(SoundControlActivity.this);
		// Both the control path and the destination address are looked up by the appliance's
		// master UID.
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata,mApplianceInfo.getMasterUid());
		if (mCloudControlSwitch) {
			Common.showToast("云服务控制模式", SoundControlActivity.this);	
		} else {
			Common.showToast("局域网控制模式", SoundControlActivity.this);	
		}
		       
		  
		/* 创建一个ProgressDialog对象，并设置相关属性 */        
	    mStudyLoading = new ProgressDialog(SoundControlActivity.this);
	    mStudyLoading.setTitle("遥控学习");
	    mStudyLoading.setMessage("正在学习按键,请稍候!");            
	    //设置ProgressDialog 显示图标
	    mStudyLoading.setIcon(R.drawable.rc_study);
	    //设置ProgressDialog 的进度不明确
	    mStudyLoading.setIndeterminate(true);
	    //设置ProgressDialog 不可取消
	    mStudyLoading.setCancelable(false);
	    // Cancelling only closes the dialog. The comm flag stays in mCommFlagSet, so a study reply
	    // that arrives later is still processed.
	    mStudyLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消学习", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
		//启动线程不停的接收数据
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		// Starts the receive loop; each received packet comes back as message 291 on mHandler.
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();
		
		// Every button gets its own ClickEvent, but all of them share one switch on the view id.
		mSwitchButton = (ImageButton)findViewById(R.id.imageButtonSwitch);
		mSwitchButton.setOnClickListener(new ClickEvent());
		
	    mModeButton = (ImageButton)findViewById(R.id.imageButtonMode);
		mModeButton.setOnClickListener(new ClickEvent());
		
		mMuteButton = (ImageButton)findViewById(R.id.imageButtonMute);
		mMuteButton.setOnClickListener(new ClickEvent());
		
	    mPlayButton = (ImageButton)findViewById(R.id.imageButtonPlay);
	    mPlayButton.setOnClickListener(new ClickEvent());
	    
	    mPreviousButton = (ImageButton)findViewById(R.id.imageButtonPrev);
	    mPreviousButton.setOnClickListener(new ClickEvent());
	    
	    mNextButton = (ImageButton)findViewById(R.id.imageButtonNext);
	    mNextButton.setOnClickListener(new ClickEvent());
	    
	    mEQSelectButton = (ImageButton)findViewById(R.id.imageButtonEQ);
	    mEQSelectButton.setOnClickListener(new ClickEvent());
	    
	    mCutButton = (ImageButton)findViewById(R.id.imageButtonCut);
	    mCutButton.setOnClickListener(new ClickEvent());
	    
	    mAddButton = (ImageButton)findViewById(R.id.imageButtonAdd);
	    mAddButton.setOnClickListener(new ClickEvent());
	    
	    mZeroButton = (ImageButton)findViewById(R.id.imageButtonZero);
	    mZeroButton.setOnClickListener(new ClickEvent());
	    
	    mLoopButton = (ImageButton)findViewById(R.id.imageButtonLoop);
	    mLoopButton.setOnClickListener(new ClickEvent());
	    
	    mFunSelectButton = (ImageButton)findViewById(R.id.imageButtonFunSelect);
	    mFunSelectButton.setOnClickListener(new ClickEvent());
	    
	    mOneButton = (ImageButton)findViewById(R.id.imageButtonOne);
	    mOneButton.setOnClickListener(new ClickEvent());
	    
	    mTwoButton = (ImageButton)findViewById(R.id.imageButtonTwo);
	    mTwoButton.setOnClickListener(new ClickEvent());
	    
	    mThreeButton = (ImageButton)findViewById(R.id.imageButtonThree);
	    mThreeButton.setOnClickListener(new ClickEvent());
	    
	    mFourButton = (ImageButton)findViewById(R.id.imageButtonFour);
	    mFourButton.setOnClickListener(new ClickEvent());
	    
	    mFiveButton = (ImageButton)findViewById(R.id.imageButtonFive);
	    mFiveButton.setOnClickListener(new ClickEvent());
	    
	    mSixButton = (ImageButton)findViewById(R.id.imageButtonSix);
	    mSixButton.setOnClickListener(new ClickEvent());
	    
	    mSevenButton = (ImageButton)findViewById(R.id.imageButtonSeven);
	    mSevenButton.setOnClickListener(new ClickEvent());
	    
	    mEightButton = (ImageButton)findViewById(R.id.imageButtonEight);
	    mEightButton.setOnClickListener(new ClickEvent());
	    
	    mNineButton = (ImageButton)findViewById(R.id.imageButtonNine);
	    mNineButton.setOnClickListener(new ClickEvent());
	    
		
	}
	
	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Once the activity has been collected, messages are ignored.
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<SoundControlActivity> mActivity;
		public ExHandler(SoundControlActivity activity) { 
			mActivity = new WeakReference<SoundControlActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SoundControlActivity activity = mActivity.get();			
			if (activity != null) {			
				switch (msg.what) {
				// Only message 291 is handled; it carries the packet as a hex string under
				// "RecData" and the sender under "SenderIp".
				case 291:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
					break;
				default:
					break;
				}
			}
			
		}
	}
	
	/**
	 * Converts the hex string to bytes and checks it with Common.IsLegalProtocolData before
	 * parsing. It then drops anything that fails the comm-flag, command and reply-flag filters. It
	 * copies the body objects into a RemoteControl and either stores a learned code or reports
	 * success. It is called with UDP replies and with cloud replies, and in both cases the same
	 * filters apply.
	 */
	private void RecUdpData(String senderIp, String recData) {
		
		if(Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
			
			ProtocolParse dataParse  = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
			// Integer.toHexString gives lowercase hex, for example 0xA1 becomes "a1", which is why
			// the comparison ignores case.
			String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
			int commFlag = dataParse.getCommFlag();
			// Replies are accepted only if they echo the flag of the last packet built, carry
			// command A1 and have reply flag 0, 4 (fault) or 5 (busy). Requests go out with reply flag 0xFF.
			if (!mCommFlagSet.contains(commFlag)) {
				return;
			}	
			if (!commandFlag.equalsIgnoreCase("A1")) {
				return;
			}
			
			if  (dataParse.getReplyFlag() != 0 && dataParse.getReplyFlag() != 4 && dataParse.getReplyFlag() != 5) {
				return;
			}
			boolean isStudyData = true;
			int replyFlag = dataParse.getReplyFlag();
			// Fault (4) and busy (5) replies close the study dialog, show a message and stop; only
			// reply flag 0 goes on to parsing.
			if (replyFlag == 4) {
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
				return;
			} else if (replyFlag == 5) {
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
				return;
			}
			
			//解析报文 获取所有的对象
			ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);			
			
			RemoteControl remoteControl = new RemoteControl();
			remoteControl.setFunctionName(mFunctionName);
										
			for (int i = 0; i < ojbectList.size(); i++) {
				ProtocolBodyInfo bodyInfo = ojbectList.get(i);				
				// The command code is kept as the hex string it arrived in; every other object is
				// decoded to a single byte.
				if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {
					remoteControl.setCmdCode(bodyInfo.getObjectContent());	
				} else {
					byte contentByte = 0x00;
					byte[] readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
					// Content that is not exactly one byte leaves contentByte at 0. For example, a
					// two-byte value such as the "0001" brand written by GetRcProtocolData reads
					// back as 0.
					if (readByte.length == 1) {
						contentByte = readByte[0];	
					}
					if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommandType)) {
						remoteControl.setCommandType(contentByte);						
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommModule)) {
						remoteControl.setCommModule(contentByte);														
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceType)) {	
						remoteControl.setApplianceType(contentByte);
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceBrand)) {
						remoteControl.setApplianceBrand(contentByte);
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.FunctionButton)) {
						remoteControl.setFunctionId(contentByte);						
					}				
				}									
			}	
						
			if (isStudyData) {
				// Command type 1 marks a study reply: a non-empty code is saved for this appliance
				// id and the study dialog closes. Any other type only shows a success message.
				if (remoteControl.getCommandType() == 1) {
					if (!remoteControl.getCmdCode().equals("")) {
						DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl, mApplianceInfo.getApplianceId());
						mStudyLoading.dismiss();
						Common.showToast("学习成功!", SoundControlActivity.this);
					} else {
						mStudyLoading.dismiss();
						Common.showToast("学习失败,学习遥控码为空!", SoundControlActivity.this);						
					}												
				} else {
					Common.showToast("遥控成功", SoundControlActivity.this);	
				}					
			}
		}
		
	
	}
	
	/**
	 * Command type 0 labels the button for control and 1 for study; any other value leaves the
	 * label as it was.
	 */
	private void ShowCommandType() {
		if (mApplianceInfo.getCommandType() == 0) {
			mTitle.setRightButtonText("遥控");
		} else if (mApplianceInfo.getCommandType() == 1) {
			mTitle.setRightButtonText("学习");
		}
	}
	
	/**
	 * The preselected item is the current command type, and the checked position is used directly
	 * as the new type. Index 0 ("遥控") means control and 1 ("学习") means study, the same values
	 * ShowCommandType reads. Confirming updates the in-memory appliance, the database and the
	 * title button, in that order.
	 */
	private void ShowSelectCommandTypeDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("遥控命令方式");
	
		final String[] showArray={"遥控", "学习"};
		builder.setSingleChoiceItems(showArray, mApplianceInfo.getCommandType(), 
				null);
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {        	
                ListView lw = ((AlertDialog)dialog).getListView();
                int selectIndex = lw.getCheckedItemPosition();
                mApplianceInfo.setCommandType(selectIndex);                                     
                DataCommon.UpdateCommandType(mSqldata, selectIndex, mApplianceInfo.getApplianceId());
                ShowCommandType();                
            }   
        });	
		builder.setNegativeButton("取消", null);	  					
		builder.create();
		builder.show();		
	}
	
	/**
	 * The cloud progress dialog has no determinate progress and cannot be dismissed by the back
	 * key. It is closed by its own cancel button or by the finally block of
	 * CloudSendProtocolDataThread.
	 */
	private void InitProgressDialog() {
		
		// 创建ProgressDialog对象
	    mProgressLoading = new ProgressDialog(SoundControlActivity.this);	            
	    // 设置ProgressDialog 提示信息
	    mProgressLoading.setMessage("云服务控制正在遥控,请稍候!");
	    // 设置ProgressDialog 标题图标
	    mProgressLoading.setIcon(R.drawable.rc_study);
	    mProgressLoading.setIndeterminate(true);
	    //设置ProgressDialog 不可取消
	    mProgressLoading.setCancelable(false);
	    //设置ProgressDialog 的取消按钮
	    mProgressLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		
	}
	
	/**
	 * In control mode (type 0) it looks up the stored code for this appliance id, appliance type
	 * and function id. If a code is found it is sent over UDP or the cloud. If none is found, or
	 * the appliance is in study mode, a study request is sent instead. Any exception is printed
	 * and swallowed, and the method returns true on every path.
	 */
	private boolean SendProtocolData(int applianceType, int functionId) {
		
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		
		try {

			if ((byte)mApplianceInfo.getCommandType() == 0) {		
				RemoteControl remoteCtrl = new RemoteControl();		
				remoteCtrl = DataCommon.QueryRemoteControlInfo(mSqldata, mApplianceInfo.getApplianceId(), applianceType, functionId, (byte) mApplianceInfo.getCommandType());
							
				if (remoteCtrl != null) {
					String sendContent = GetRcProtocolData(remoteCtrl);
					if (mCloudControlSwitch == false) {
						SendUdpMsg(mDestDeviceIpAddr, sendContent);					
					} else {
						// Only a control send over the cloud shows the progress dialog; the cloud
						// thread's finally block closes it.
						if (!mProgressLoading.isShowing()) {							
							mProgressLoading.show();
						}	
						// A still-running earlier cloud send is interrupted before a new thread
						// replaces it in mCloudThread.
						if (mCloudThread != null && mCloudThread.isAlive()) {
							mCloudThread.interrupt();					
						}
						mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
						mCloudThread.start();							
					}							
				} else {
					ShowRcStudyDialog(applianceType, functionId);
				}				
			} else {
				ShowRcStudyDialog(applianceType, functionId);
			}				
		} catch (Exception e) {
			
			e.printStackTrace();			
		}
		
		return true;
	}
	
	/**
	 * Builds one packet from a header and six body objects. First it replaces mCommFlagSet with a
	 * fresh flag from AppConfig, so this call decides which reply RecUdpData will accept. The
	 * header uses command 0xA1 and reply flag 0xFF. The device number is set only in control mode
	 * and is 0 for study. The result is the package as a string, ready for UDP or cloud sending.
	 */
	private String GetRcProtocolData(RemoteControl remoteCtrl) {
		mCommFlagSet.clear();
		ArrayList<ProtocolBodyInfo>  ojbectList = new ArrayList<ProtocolBodyInfo>();			
		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());		
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		headInfo.setMasterUid(uidPackStr);
		byte deviceNum = 0;
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			deviceNum = (byte) mApplianceInfo.getDeviceNum();
		}	
		headInfo.setDeviceNum(deviceNum);
		headInfo.setCommandNum((byte) 0xA1);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short)commFlag);
		headInfo.setReplyFlag((byte) 0xFF);
				
		
		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();	    	
    	commModuleBodyInfo.setObjectLength((short)5);		    	
    	byte[] commModuleOjbectId = ParamObject.CommModule;
    	commModuleBodyInfo.setObjectId(commModuleOjbectId);	
    	// Locale.ENGLISH keeps the digits ASCII. Module and appliance type use two decimal digits,
    	// while the brand and function id use hex: brand 1 gives "0001" and function 10 gives
    	// "0a".
    	commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));
    	    	
    	ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();	    	
    	aTypeBodyInfo.setObjectLength((short)5);		    	
    	byte[] aTypeOjbectId = ParamObject.ApplianceType;
    	aTypeBodyInfo.setObjectId(aTypeOjbectId);	
    	aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getApplianceType()));
    	
    	ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();	    	
    	aBrandBodyInfo.setObjectLength((short)6);		    	
    	byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
    	aBrandBodyInfo.setObjectId(aBrandOjbectId);	
    	aBrandBodyInfo.setObjectContent(String.format("%04x", remoteCtrl.getApplianceBrand()));
    	
    	ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();	    	
    	functionBtnBodyInfo.setObjectLength((short)5);		    	
    	byte[] functionBtnOjbectId = ParamObject.FunctionButton;
    	functionBtnBodyInfo.setObjectId(functionBtnOjbectId);	
    	functionBtnBodyInfo.setObjectContent(String.format("%02x", remoteCtrl.getFunctionId()));
    	
    	ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
    	// Each object length appears to be its content bytes plus 4. One-byte fields get 5 and the
    	// two-byte brand gets 6. A control code of n bytes gets n + 4, and the one-byte study code
    	// "00" gets 5.
    	if ((byte)mApplianceInfo.getCommandType() == 0) {
    		String cmdCode = remoteCtrl.getCmdCode();
        	byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
        	int cmdCodeCount =  cmdCodeByte.length;		    	 
	    	cmdCodeBodyInfo.setObjectLength((short)(cmdCodeCount + 4));
    	} else {
    		cmdCodeBodyInfo.setObjectLength((short)5);
    	}    
    	byte[] cmdCodeOjbectId = ParamObject.CmdCode;
    	cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);	
    	cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());
    	
    	
    	ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();	    	
    	commandTypeBodyInfo.setObjectLength((short)5);		    	
    	byte[] commandTypeOjbectId = ParamObject.CommandType;
    	commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
    	String cmdType = String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommandType());
    	// The five fixed objects add up to 5 + 5 + 6 + 5 + 5 = 26, so the body length is 26 plus
    	// the code object. A 10-byte code gives 26 + 14 = 40, and study mode gives 26 + 5 = 31.
    	if ((byte)mApplianceInfo.getCommandType() == 0) {  
    		headInfo.setbodyLength((short)(26 + cmdCodeBodyInfo.getObjectLength()));
	    } else {	    	 
	    	headInfo.setbodyLength((short)31);	    	
	    } 
    	
		commandTypeBodyInfo.setObjectContent(cmdType);
		
		// Objects go into the package in this list order, starting with the command type and
		// ending with the command code.
		ojbectList.add(commandTypeBodyInfo);				
		ojbectList.add(commModuleBodyInfo);	
		ojbectList.add(aTypeBodyInfo);
		ojbectList.add(aBrandBodyInfo);
		ojbectList.add(functionBtnBodyInfo);	
		ojbectList.add(cmdCodeBodyInfo);
		
		ProtocolPackage singlePack = new ProtocolPackage(headInfo,ojbectList,false);
		String sendContent = singlePack.getPackageInfo();
		return sendContent;
	}
	
	/**
	 * Builds a study request: command type 1, the appliance's module, the clicked appliance type
	 * and function, and the placeholder code "00". It sends the request over the path chosen by
	 * the last cloud-flag read and shows the study dialog. A module other than 1, 2 or 3 keeps the
	 * previous message.
	 */
	private void ShowRcStudyDialog(int applianceType, int functionId) {
		RemoteControl remoteCtrl = new RemoteControl();
		remoteCtrl.setCommandType((byte) 1);
		remoteCtrl.setCommModule(mCommModule);
		remoteCtrl.setApplianceType(applianceType);
		remoteCtrl.setFunctionId(functionId);
		// A one-byte code keeps the study packet at the fixed body length of 31 set in
		// GetRcProtocolData.
		remoteCtrl.setCmdCode("00");
		String studyProtocolData = GetRcProtocolData(remoteCtrl);		                
        if (mCloudControlSwitch == false) {
            SendUdpMsg(mDestDeviceIpAddr, studyProtocolData);
        } else {
            mCloudThread = new Thread(new CloudSendProtocolDataThread(studyProtocolData));
            mCloudThread.start();
        }
        if (mCommModule == 1) {
        	mStudyLoading.setMessage("正在学习红外按键,请稍候!");
        } else if (mCommModule == 2) {
        	mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
        } else if (mCommModule == 3) {
        	mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
        }
        mStudyLoading.show();
	}
	
	/**
	 * Every button uses appliance type 4, and the function ids 0 to 20 follow the button order
	 * from Power to Nine. mFunctionName is set before sending because the reply handler reads it
	 * to name a learned code.
	 */
	class ClickEvent implements View.OnClickListener{

		@Override
		public void onClick(View v) {
	
			int applianceType = 4;
			int functionId;
			switch (v.getId()) {
			case R.id.imageButtonSwitch:
				mFunctionName = "Power";
				functionId = 0;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonMode:
				mFunctionName = "Mode";
				functionId = 1;
				SendProtocolData(applianceType, functionId);
				break;			
			case R.id.imageButtonMute:
				mFunctionName = "Mute";
				functionId = 2;
				SendProtocolData(applianceType, functionId);
				break;			
			case R.id.imageButtonPlay:
				mFunctionName = "Play/Stop";
				functionId = 3;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonPrev:
				mFunctionName = "Previous";
				functionId = 4;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonNext:
				mFunctionName = "Next";
				functionId = 5;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonEQ:
				mFunctionName = "EQ";
				functionId = 6;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonCut:
				mFunctionName = "SoundCut";
				functionId = 7;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonAdd:
				mFunctionName = "SoundAdd";
				functionId = 8;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonZero:
				mFunctionName = "Zero";
				functionId = 9;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonLoop:
				mFunctionName = "Loop";
				functionId = 10;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonFunSelect:
				mFunctionName = "FunSelect";
				functionId = 11;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonOne:
				mFunctionName = "One";
				functionId = 12;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonTwo:
				mFunctionName = "Two";
				functionId = 13;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonThree:
				mFunctionName = "Three";
				functionId = 14;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonFour:
				mFunctionName = "Four";
				functionId = 15;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonFive:
				mFunctionName = "Five";
				functionId = 16;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonSix:
				mFunctionName = "Six";
				functionId = 17;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonSeven:
				mFunctionName = "Seven";
				functionId = 18;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonEight:
				mFunctionName = "Eight";
				functionId = 19;
				SendProtocolData(applianceType, functionId);
				break;
			case R.id.imageButtonNine:
				mFunctionName = "Nine";
				functionId = 20;
				SendProtocolData(applianceType, functionId);
				break;					
			}
					
		}
		
	}
	
	/**
	 * Posts the address and packet as message 0x40000 to mUdpClient.revHandler, so the send runs
	 * on the thread that owns that handler and not in this method.
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		
		Message sendMsg = new Message();
		sendMsg.what = 0x40000;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);	
	}
	
	/**
	 * Makes a blocking cloud call off the UI thread. A 200 response is fed to RecUdpData with an
	 * empty sender, so it passes the same comm-flag and reply filters as a UDP reply. Status 0
	 * reports the cloud as unavailable, and other codes show the reason and code. The finally
	 * block closes the progress dialog on every outcome, including exceptions.
	 */
	private class CloudSendProtocolDataThread implements Runnable {
		
		private String mSendData = "";
		public CloudSendProtocolDataThread(String sendData) {
			mSendData = sendData;
		}
		
		@Override
		public void run() {
			
			try {
				CloudRes res = Common.CloudSendControlData(mSendData);			
				if (res.getStatusCode() == 200) {				
					RecUdpData("",res.getReciveData());					
				} else if (res.getStatusCode() == 0) {
					Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
				} else {
					Common.showToast(res.getStatusReason() + " " + res.getStatusCode(), mActivity);
				}				
			} catch (Exception e) {
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			} finally {
				if (mProgressLoading != null) {
					mProgressLoading.dismiss();
				}                 	
			}
		}
	}	
	

	/**
	 * Interrupts the UDP receive thread and any running cloud send before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		
		if (mCloudThread != null && mCloudThread.isAlive()) {
			mCloudThread.interrupt();
		}
		
		super.onDestroy();
	}
	
}
