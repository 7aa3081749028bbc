/*
 * Runs a TV remote-control screen. Each on-screen key maps to a function id. The stored code for
 * that key is looked up in the local database, packed into a protocol frame and sent to the master
 * device, either as UDP on the LAN or through a cloud request. When no stored code exists, or the
 * appliance is in study mode, a study request is sent instead and a blocking dialog waits for the
 * reply. Replies reach RecUdpData from ExHandler (UDP) or the cloud thread, and only a reply whose
 * comm flag matches the last built request is handled. A learned code is written back to the
 * database, so later presses in control mode find it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TvControlActivity extends FragmentActivity {
	/**
	 * Worker thread that runs mUdpClient. It is started in onCreate and interrupted in onDestroy.
	 */
	private Thread mUdpClientThread = null;
	private UdpClientThread mUdpClient;
	private ImageButton mSwitchButton,mTvAvButton,mProgrammAdd, mProgrammDecrease, mSoundAdd, mSoundDecrease;
	private ImageButton mCenProgrammAdd,mCenProgrammDecrease,mCenSoundAdd, mCenSoundDecrease,mOkButton;
	private ImageButton mMuteButton,mReturn,mHuikan,mMenuShowButton,mMenuQuitButton,mMenuOkButton,mMenuOpenButton;
	private Button mOpenTvNumberButton,mCustomMoreButton;
	private Button mChannOne, mChannTwo, mChannThree,mChannFour,mChannFive;
	private Button mChannSix, mChannSeven,mChannEight,mChannNine,mChannZero,mHuikanButton, mChanBitButton;
	private ImageButton mDigitSoundAdd, mDigitSoundDecrease,mDigitChannAdd, mDigitChannDecrease,mChannelStore;
	private TitleView mTitle;
	/**
	 * Given to UdpClientThread so received datagrams come back as message 291 and reach RecUdpData
	 * on the main thread.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Overwritten in onCreate from the appliance passed in. It goes into study requests and picks
	 * the study dialog's message.
	 */
	private byte mCommModule=1;	//0是无效  1：红外  2:315Mhz 3:433Mhz 
	/**
	 * mProgressLoading is shown only during cloud sends. mStudyLoading is shown after a study
	 * request and closed by the reply handling or its own cancel button.
	 */
	private ProgressDialog mProgressLoading,mStudyLoading;
	private Context mActivity = this;
	/**
	 * Replaced in onCreate by the master device address stored in the database for this
	 * appliance's master uid.
	 */
	private String mDestDeviceIpAddr = "192.168.0.101";
	/**
	 * Replaced in onCreate by the ApplianceInfo passed in the Intent extras.
	 */
	private ApplianceInfo mApplianceInfo= new ApplianceInfo();
	private DataBaseHelper mSqldata;
	/**
	 * True sends frames through the cloud, false sends them over UDP. It is re-read from the
	 * database on every key press, so a change saved elsewhere takes effect without reopening the
	 * screen.
	 */
	private boolean mCloudControlSwitch=false;
	private AppConfig mAppConfig;
	/**
	 * Holds the comm flag of the most recently built request. It is cleared and refilled each time
	 * a frame is built, so replies to older requests no longer match.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	/**
	 * Only the latest cloud send thread is tracked. Starting a new send interrupts the previous
	 * one if it is still alive.
	 */
	private Thread mCloudThread = null;
	/**
	 * Label of the last pressed key. RecUdpData stores it with a learned code.
	 */
	private String mFunctionName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tv);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// The "ApplianceInfo" extra is expected to be present; the comm module used for study
		// requests is taken from it.
		Intent intent = getIntent();
		if (intent != null){
			mApplianceInfo = (ApplianceInfo)intent.getExtras().getSerializable("ApplianceInfo");
			mCommModule = (byte)mApplianceInfo.getCommModule();
		}
		
		// Must run before any send, because SendProtocolData shows mProgressLoading in cloud mode.
		InitProgressDialog();
		mTitle = (TitleView) findViewById(R.id.titleViewTv);
		mTitle.setTitle(R.string.titleTv);
        mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
            public void onClick(View button) {
        		finish();
            }
        });
        // The right title button switches the appliance between control (0) and study (1) command
        // types.
        mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener() {
            public void onClick(View button) {
            	ShowSelectCommandTypeDialog();
            }
        });
        // Needs both mTitle and mApplianceInfo to be set, which is why it comes after them.
        ShowCommandType();
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		// The cloud switch and the LAN address are both looked up by the appliance's master uid.
		// The toast below reports which path sends will take.
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
        mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata, mApplianceInfo.getMasterUid());
        if (mCloudControlSwitch){
        	Common.showToast("云服务控制模式",this);
        }else{
        	Common.showToast("局域网控制模式",this);
        }
        
        // Not cancelable, so only its negative button or a reply can close it.
        mStudyLoading = new ProgressDialog(this);
        mStudyLoading.setTitle("遥控学习");
        mStudyLoading.setMessage("正在学习按键,请稍候!");
        mStudyLoading.setIcon(R.drawable.rc_study);
        mStudyLoading.setIndeterminate(true);
        mStudyLoading.setCancelable(false);
        mStudyLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消学习", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Cancelling builds a cancel-study frame with a fresh comm flag and registers only
            	// that flag. A late reply to the abandoned study request is then ignored by
            	// RecUdpData.
            	dialog.dismiss();
				mCommFlagSet.clear();
				int commFlag = mAppConfig.getProtocolCommFlag();
				mCommFlagSet.add(commFlag);
            	String pkgStr = Common.GetApplianceSetPkgInfo(mApplianceInfo, commFlag, ParamObject.CancelStudy, "00");
            	SendProtocolData(pkgStr);
            }
        });
		// The UDP client must exist before any key can be pressed, because SendUdpMsg posts
		// straight to its handler.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null  && mUdpClientThread.isAlive() == true) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		// ClickEvent chooses the action by view id alone, so giving each button a new instance
		// changes nothing in behaviour.
		mOpenTvNumberButton=(Button)findViewById(R.id.channel_num);
		mOpenTvNumberButton.setOnClickListener(new ClickEvent());
		
		mSwitchButton  =(ImageButton)findViewById(R.id.tv_switch);
		mSwitchButton.setOnClickListener(new ClickEvent());
		
		mTvAvButton=(ImageButton)findViewById(R.id.tv_av);
		mTvAvButton.setOnClickListener(new ClickEvent());
		
		mProgrammAdd = (ImageButton) findViewById(R.id.tv_pindaojia);
		mProgrammAdd.setOnClickListener(new ClickEvent());

		mProgrammDecrease = (ImageButton) findViewById(R.id.tv_pindaojian);
		mProgrammDecrease.setOnClickListener(new ClickEvent());

		// Navigation keys double as channel and volume keys: up/down change the channel,
		// right/left change the volume.
		mCenProgrammAdd = (ImageButton) findViewById(R.id.stb_shang);
		mCenProgrammAdd.setOnClickListener(new ClickEvent());
		mCenProgrammDecrease = (ImageButton) findViewById(R.id.stb_xia);
		mCenProgrammDecrease.setOnClickListener(new ClickEvent());

		mSoundAdd = (ImageButton) findViewById(R.id.tv_yinliangjia);
		mSoundAdd.setOnClickListener(new ClickEvent());
		mSoundDecrease = (ImageButton) findViewById(R.id.tv_yinliangjian);
		mSoundDecrease.setOnClickListener(new ClickEvent());
		
		mCenSoundAdd = (ImageButton) findViewById(R.id.stb_you);
		mCenSoundAdd.setOnClickListener(new ClickEvent());
		mCenSoundDecrease = (ImageButton) findViewById(R.id.stb_zuo);
		mCenSoundDecrease.setOnClickListener(new ClickEvent());		
		mOkButton = (ImageButton) findViewById(R.id.stb_ok);
		mOkButton.setOnClickListener(new ClickEvent());
		
		mMenuShowButton = (ImageButton) findViewById(R.id.dcam_menu_button);
		mMenuShowButton.setOnClickListener(new ClickEvent());
		
		mMenuQuitButton = (ImageButton) findViewById(R.id.ext_menu_button);
		mMenuQuitButton.setOnClickListener(new ClickEvent());
		
		mMuteButton=(ImageButton)findViewById(R.id.tv_jingyin);
		mMuteButton.setOnClickListener(new ClickEvent());
		
		mReturn=(ImageButton)findViewById(R.id.stb_fanhui);
		mReturn.setOnClickListener(new ClickEvent());
		
		mHuikan=(ImageButton)findViewById(R.id.tv_huikan);
		mHuikan.setOnClickListener(new ClickEvent());
		
		mMenuOkButton  =(ImageButton)findViewById(R.id.tv_menu_ok);
		mMenuOkButton.setOnClickListener(new ClickEvent());
		
		mMenuOpenButton=(ImageButton)findViewById(R.id.open_channel);
		mMenuOpenButton.setOnClickListener(new ClickEvent());
		
		mCustomMoreButton=(Button)findViewById(R.id.custom_more);		
		mCustomMoreButton.setOnClickListener(new ClickEvent());		
		
		
		// Wired like the other keys, but ClickEvent only shows a toast for it and sends nothing.
		mChannelStore=(ImageButton)findViewById(R.id.channel_store);
		mChannelStore.setOnClickListener(new ClickEvent());
	}

	/**
	 * Builds the spinner shown during cloud sends. Its cancel button only closes the dialog; the
	 * cloud thread keeps running, and its finally block dismisses the dialog again.
	 */
	private void InitProgressDialog(){
	    mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setMessage("正在遥控,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        mProgressLoading.setCancelable(false);
        mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            	dialog.dismiss();
            }
        });
	}

	/**
	 * Binds the keypad inside the inflated channel panel. The views must be looked up in that
	 * panel, not the activity, because they belong to the dialog layout. It runs each time the
	 * panel opens, so the fields always point at the newest panel.
	 */
	private void InitDigitChannel(View view){
		mChannOne = (Button) view.findViewById(R.id.Button1);
		mChannOne.setOnClickListener(new ClickEvent());
		mChannTwo = (Button) view.findViewById(R.id.Button2);
		mChannTwo.setOnClickListener(new ClickEvent());
		mChannThree = (Button) view.findViewById(R.id.Button3);
		mChannThree.setOnClickListener(new ClickEvent());
		mChannFour = (Button) view.findViewById(R.id.Button4);
		mChannFour.setOnClickListener(new ClickEvent());
		mChannFive = (Button) view.findViewById(R.id.Button5);
		mChannFive.setOnClickListener(new ClickEvent());
		mChannSix = (Button) view.findViewById(R.id.Button6);
		mChannSix.setOnClickListener(new ClickEvent());
		mChannSeven = (Button) view.findViewById(R.id.Button7);
		mChannSeven.setOnClickListener(new ClickEvent());
		mChannEight = (Button) view.findViewById(R.id.Button8);
		mChannEight.setOnClickListener(new ClickEvent());
		mChannNine = (Button) view.findViewById(R.id.Button9);
		mChannNine.setOnClickListener(new ClickEvent());
		mChannZero = (Button) view.findViewById(R.id.Button0);
		mChannZero.setOnClickListener(new ClickEvent());
		mHuikanButton = (Button) view.findViewById(R.id.ButtonLookBack);
		mHuikanButton.setOnClickListener(new ClickEvent());
		mChanBitButton = (Button) view.findViewById(R.id.ButtonChanBit);
		mChanBitButton.setOnClickListener(new ClickEvent());
		
		mDigitSoundAdd = (ImageButton) view.findViewById(R.id.volumeup);
		mDigitSoundAdd.setOnClickListener(new ClickEvent());
		mDigitSoundDecrease = (ImageButton) view.findViewById(R.id.volumedown);
		mDigitSoundDecrease.setOnClickListener(new ClickEvent());
		
		mDigitChannAdd = (ImageButton) view.findViewById(R.id.channelup);
		mDigitChannAdd.setOnClickListener(new ClickEvent());		
		mDigitChannDecrease = (ImageButton) view.findViewById(R.id.channeldown);
		mDigitChannDecrease.setOnClickListener(new ClickEvent());
	}
	
    /**
     * Preselects the current command type as the list index. Confirming stores the checked index
     * in memory and in the database, then refreshes the title button.
     */
    private void  ShowSelectCommandTypeDialog(){
        AlertDialog.Builder 	builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("遥控命令方式");
        // Index 0 is control and index 1 is study, the same values ShowCommandType and
        // SendProtocolData test.
        final String[] showArray={"遥控","学习"};//设置单选列表显示内容
        builder.setSingleChoiceItems(showArray, (int)mApplianceInfo.getCommandType(), null);

        builder.setPositiveButton(" 确 定 " , new DialogInterface.OnClickListener() {
            @Override
               public void onClick(DialogInterface dialog, int which){
               //获得对话框内列表组件实例
                ListView	lw = ((AlertDialog)dialog).getListView();
            int selectIndex = lw.getCheckedItemPosition();
				mApplianceInfo.setCommandType(selectIndex);
         		DataCommon.UpdateCommandType(mSqldata, selectIndex, mApplianceInfo.getApplianceId());
				ShowCommandType();
            }
        }); 

        builder.setNegativeButton("取消" , null);
        builder.create(); 
        builder.show();
    } 
    /**
     * Command types other than 0 or 1 leave the button text as it was.
     */
    private void ShowCommandType(){
    	if (mApplianceInfo.getCommandType() == 0){
    		mTitle.setRightButtonText("遥控");
    	}else if (mApplianceInfo.getCommandType() == 1){
    		mTitle.setRightButtonText("学习");
    	}
    }
	/**
	 * A new panel is inflated and rebound on every call, rather than reused.
	 */
	private void ShowTvChannelPanel(){
		LayoutInflater inflater=LayoutInflater.from(this);
		View Dialog = inflater.inflate(R.layout.panel_tv_number,null);
		InitDigitChannel(Dialog);
		AlertDialog.Builder digitChannalbuilder=new AlertDialog.Builder(this);
		digitChannalbuilder.setCancelable(true);
		digitChannalbuilder.setIcon(R.drawable.rc_study);
		digitChannalbuilder.setTitle("请选择电视频道!");		
		digitChannalbuilder.setView(Dialog);
		digitChannalbuilder.create();
		digitChannalbuilder.show();
	}
	private void RecUdpData(String senderIp,String recData){
		// Frames that fail the protocol check are dropped silently, without closing any dialog.
		if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)) == false)
			return;
		ProtocolParse dataParse=new ProtocolParse(ByteDeal.byteStringTobyte(recData));
		// Integer.toHexString yields lowercase without leading zeros, so a command flag of 0xA1
		// becomes "a1". That is why the test below ignores case.
		String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
		int commFlag = dataParse.getCommFlag();
		// Only replies to the latest request are handled: the comm flag must be registered, the
		// command must be A1 and the reply flag 0, 4 or 5.
		if ((mCommFlagSet.contains(commFlag)) && (commandFlag.equalsIgnoreCase("A1")) && (dataParse.getReplyFlag() == 0 || dataParse.getReplyFlag() == 4 || dataParse.getReplyFlag() == 5)){
			boolean isStudyData = true;
			int replyFlag = dataParse.getReplyFlag();
			// Reply flags 4 and 5 close the study dialog and show the device fault or busy
			// message; nothing is stored.
			if (replyFlag == 4){
				mStudyLoading.dismiss();
		    	Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
		    }else if (replyFlag == 5){
				mStudyLoading.dismiss();
		    	Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
		    }else{
	        		// Every body object is matched by its id. The command code keeps its full byte
	        		// string, while all other objects are read as a single byte.
	        		ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);
	        		RemoteControl remoteControl = new RemoteControl();
	        		remoteControl.setFunctionName(mFunctionName);
	        		for (int i = 0; i < ojbectList.size(); i++){
	        			ProtocolBodyInfo bodyInfo = ojbectList.get(i);
	        			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)){
	        				String cmdCode = bodyInfo.getObjectContent();
	        				remoteControl.setCmdCode(cmdCode);
	        				continue;
	        			}
	        			// Content that is not exactly one byte leaves contentByte at 0. For
	        			// example "0102" gives two bytes, so the matching field is set to 0.
	        			byte[] readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
	        			byte contentByte = 0;
	        			if (readByte.length == 1){
	        				contentByte = readByte[0];
	        			}
	        			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommandType)){
	        				remoteControl.setCommandType(contentByte);
	        			}else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommModule)){
	         				remoteControl.setCommModule(contentByte);
	         			}else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceType)){
	         				remoteControl.setApplianceType(contentByte);
	         			}else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceBrand)){
	         				remoteControl.setApplianceBrand(contentByte);
	         			}else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.FunctionButton)){
	         				remoteControl.setFunctionId(contentByte);
	         			}
	        		}
	        		// A study reply (command type 1) with a non-empty code is saved for this
	        		// appliance under mFunctionName. An empty code only closes the dialog with a
	        		// failure toast. Any other command type just reports success.
	        		if (isStudyData == true){
	        			if (remoteControl.getCommandType() == 1){
	        				if (remoteControl.getCmdCode().equals("") == false){
	        					DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl, mApplianceInfo.getApplianceId());
	        					mStudyLoading.dismiss();
	        					Common.showToast("学习成功!", this);
	        				}else{
	        					mStudyLoading.dismiss();
	        					Common.showToast("学习失败,学习遥控码为空!", this);
	        				}
	        				return;
	        			}else{
	        				Common.showToast("遥控成功", this);
	           		 	}
	        		}
		    }
		}
	}
	/**
	 * Returns true on every path. In control mode a stored code is sent directly. If nothing is
	 * stored for this key, or the appliance is in study mode, a study request is sent instead.
	 */
	private boolean SendProtocolData(int applianceType,int functionId){
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		if ((byte)mApplianceInfo.getCommandType() == 0){
			RemoteControl remoteCtrl = new RemoteControl();
			// The lookup is keyed by appliance id, appliance type, function id and the current
			// command type, which is 0 on this branch.
			remoteCtrl = DataCommon.QueryRemoteControlInfo(mSqldata, mApplianceInfo.getApplianceId(), applianceType, functionId, (byte)mApplianceInfo.getCommandType());
	        if (remoteCtrl != null){
	            String sendContent = GetRcProtocolData(remoteCtrl);
	            SendProtocolData(sendContent);
			}else{
				ShowRcStudyDialog(applianceType, functionId);
			}
		}else{
			ShowRcStudyDialog(applianceType, functionId);
		}

		return true;
	}
	/**
	 * In LAN mode the frame goes out over UDP with no progress dialog. In cloud mode the spinner
	 * is shown and a new thread posts the frame; a previous send still running is interrupted
	 * first.
	 */
	private void SendProtocolData(String sendContent) {
		if (mCloudControlSwitch == false){
         	SendUdpMsg(mDestDeviceIpAddr, sendContent);
        }else{
        	if(mProgressLoading.isShowing() == false){
        		mProgressLoading.show();
        	}
 			if (mCloudThread != null  && mCloudThread.isAlive() == true) {
 				mCloudThread.interrupt();
			}
 			mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
 			mCloudThread.start();   
        }		
	}
	/**
	 * Hands the frame to the UDP worker by posting to its revHandler, with the target address
	 * under "IpAddress" and the frame under "Content". No socket is used on this thread.
	 */
	private void SendUdpMsg(String ipAddr,String sendContent){
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle=new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);		
		mUdpClient.revHandler.sendMessage(sendMsg);
	}
	/**
	 * Sends one frame through the cloud off the main thread. With status 200, the returned data
	 * goes through RecUdpData as if it had arrived over UDP, with an empty sender address. Status
	 * 0 shows the cloud-unavailable message, any other status shows its reason and code, and an
	 * exception shows a failure toast.
	 */
	private class CloudSendProtocolDataThread implements Runnable {
	      private String mSendData ="";

	      /** Construct a CloudSendProtocolDataThread with the specified data */
	      public CloudSendProtocolDataThread(String sendData) {
	    	  mSendData = sendData;
	      }

	      @Override
	      public void run() {
	    	  String sDataRes = "";
	    	  CloudRes res;
	    	  try {
					res = Common.CloudSendControlData(mSendData);
					if (res.getStatusCode() == 200){
						sDataRes = res.getReciveData();
						RecUdpData("", sDataRes);
					}else if(res.getStatusCode() == 0){
						Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
					}else{
						Common.showToast(res.getStatusReason() + " " + String.valueOf(res.getStatusCode()), mActivity);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.showToast("云服务控制失败", mActivity);
				}finally{
	    			// Runs on every outcome, so the spinner never stays up after a send ends.
	    			if(mProgressLoading != null)
	    				mProgressLoading.dismiss();
	    	  }
	      }
	 }
	/**
	 * Builds one 0xA1 request frame for the given key. It clears mCommFlagSet and registers a new
	 * comm flag, so only this request's reply passes RecUdpData's check. Every body object's
	 * length is 4 plus its content bytes: one-byte values give 5, and the two-byte brand gives 6.
	 */
	private String  GetRcProtocolData(RemoteControl remoteCtrl){
		mCommFlagSet.clear();
		ProtocolHeadInfo headInfo= new ProtocolHeadInfo();
		// The master uid is placed in the header with its byte string inverted.
		String  uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		headInfo.setMasterUid(uidPackStr);
		// The device number is sent only in control mode; study requests carry 0.
		byte deviceNum = 0;
		if ((byte)mApplianceInfo.getCommandType() == 0){
			deviceNum = (byte)mApplianceInfo.getDeviceNum();
		}
		headInfo.setDeviceNum(deviceNum);
		headInfo.setCommandNum((byte)0xA1);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short)commFlag);
		// Requests carry reply flag 0xff. Replies are accepted only with flag 0, 4 or 5.
		headInfo.setReplyFlag((byte)0xff);
		
		ArrayList<ProtocolBodyInfo> ojbectList=new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
		commModuleBodyInfo.setObjectLength(5);
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		// Written as two decimal digits, so module 3 becomes "03".
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));
		
		
		ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
		aTypeBodyInfo.setObjectLength(5);
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getApplianceType()));
		
		ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
		aBrandBodyInfo.setObjectLength(6);
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		// Written as four lowercase hex digits, or two bytes, which is why this object's length is
		// 6. For example, brand 300 becomes "012c".
		aBrandBodyInfo.setObjectContent(String.format("%04x",remoteCtrl.getApplianceBrand()));
		
		ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
		functionBtnBodyInfo.setObjectLength(5);
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		// Unlike module and type, the function id is written in hex. For example, function 23
		// becomes "17", not "23".
		functionBtnBodyInfo.setObjectContent(String.format("%02x", remoteCtrl.getFunctionId()));
 
		ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
		// In control mode the length follows the stored code. For example, code "0A1B2C" is 3
		// bytes, giving length 7. It is set only when the conversion yields an array. In study
		// mode the code is "00", so the length is 5.
		if ((byte)mApplianceInfo.getCommandType() == 0){
			String cmdCode = remoteCtrl.getCmdCode();
			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			if (cmdCodeByte != null){
				int cmdCodeCount = cmdCodeByte.length;
				cmdCodeBodyInfo.setObjectLength((short)(cmdCodeCount + 4));
			}
		}else{
			cmdCodeBodyInfo.setObjectLength(5);	
		} 
		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());
		
		
		ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
		commandTypeBodyInfo.setObjectLength(5);
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
		String cmdType = String.format(Locale.ENGLISH, "%02d",remoteCtrl.getCommandType());
		if ((byte)mApplianceInfo.getCommandType() == 0){
			// The body length sums the six object lengths. Code "0A1B2C" gives 7+5+5+5+6+5 = 33;
			// study mode gives a fixed 5+5+5+6+5+5 = 31.
			headInfo.setbodyLength((short)(cmdCodeBodyInfo.getObjectLength() + 5 + 5 + 5 + 6 + 5));
		}else{
			headInfo.setbodyLength((short)(5 + 5 + 5 + 6 + 5 + 5));
		}
			 
		commandTypeBodyInfo.setObjectContent(cmdType);
		
		// Objects are packed in this order: command type first, command code last.
		ojbectList.add(commandTypeBodyInfo);
		ojbectList.add(commModuleBodyInfo);
		ojbectList.add(aTypeBodyInfo);
		ojbectList.add(aBrandBodyInfo);
		ojbectList.add(functionBtnBodyInfo);
		ojbectList.add(cmdCodeBodyInfo);
		
		boolean isAtype = false;
		return new ProtocolPackage(headInfo, ojbectList,isAtype).getPackageInfo();
	}
	/**
	 * A study request is command type 1 with the placeholder code "00". It goes over UDP, or
	 * through the cloud in cloud mode.
	 */
	private void ShowRcStudyDialog(int applianceType,int functionId){
		RemoteControl remoteCtrl = new RemoteControl();
		remoteCtrl.setCommandType((byte)1);
		remoteCtrl.setCommModule(mCommModule);
		remoteCtrl.setApplianceType(applianceType);
		remoteCtrl.setFunctionId(functionId);
		remoteCtrl.setCmdCode("00");
		// Building the frame registers its comm flag, so the coming study reply will match
		// mCommFlagSet.
		String studyProtocolData = GetRcProtocolData(remoteCtrl);
		SendProtocolData(studyProtocolData);
		// The dialog's message follows the comm module; any other value keeps the previous
		// message.
		if (mCommModule == 1){
			mStudyLoading.setMessage("正在学习红外按键,请稍候!");
		}else if (mCommModule == 2){
			mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
		}else if (mCommModule == 3){
			mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
		}
		// The dialog is shown after the send and stays up until a reply is handled or the user
		// cancels.
		mStudyLoading.show();
	}
	/**
	 * Holds the activity weakly so a queued message cannot keep a finished screen alive. Messages
	 * arriving after it is collected are dropped, and only message 291 is handled.
	 */
	private static class ExHandler extends Handler {
        private final WeakReference<TvControlActivity> mActivity;
        public ExHandler(TvControlActivity activity) {
            mActivity = new WeakReference<TvControlActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TvControlActivity activity = mActivity.get();
            if (activity != null){
		    	switch(msg.what)
		    	{
			    	case 291:
			    	{

			            final String recData = msg.getData().getString("RecData");
			            final String senderIp = msg.getData().getString("SenderIp");
			    		activity.RecUdpData(senderIp, recData);
			            break;
			    	}
		    	}
            }
        }
    }
	/**
	 * Maps each key to a function id and sends it through SendProtocolData(int,int). Several ids
	 * share one function; for example tv_pindaojia, stb_shang and channelup all send 2.
	 * mFunctionName is set before sending so a study reply is saved under that label.
	 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Every key on this screen uses appliance type 1.
			int applianceType = 1;
			switch(v.getId()) {

			case R.id.tv_switch :
				mFunctionName = "Open TV";
				SendProtocolData(applianceType, 0);				
				break;
			case R.id.tv_av:
				mFunctionName = "Change AV";
				SendProtocolData(applianceType, 1);		
				break;
			case R.id.channel_store:
				mFunctionName = "Channel Store";
				Common.showToast("频道收藏", mActivity);
				break;
				
			case R.id.tv_pindaojia :
			case R.id.stb_shang:
			case R.id.channelup:
				mFunctionName = "Channel Up";
				SendProtocolData(applianceType, 2);		
				break;
				
			case R.id.tv_pindaojian :
			case R.id.stb_xia:	
			case R.id.channeldown:
				mFunctionName = "Channel Down";
				SendProtocolData(applianceType, 3);		
				break;
				
			case R.id.stb_ok:
				mFunctionName = "TV OK";
				SendProtocolData(applianceType, 6);		
				break;
				
			case R.id.stb_zuo:
			case R.id.tv_yinliangjian:
			case R.id.volumedown:
				mFunctionName = "Volume Down";
				SendProtocolData(applianceType, 5);		
				break;
			
			case R.id.stb_you:
			case R.id.tv_yinliangjia:
			case R.id.volumeup:
				mFunctionName = "Volume Up";
				SendProtocolData(applianceType, 4);		
				break;				

			case R.id.dcam_menu_button:			
				mFunctionName = "TV Menu";
				SendProtocolData(applianceType, 7);		
				break;
			case R.id.ext_menu_button:
				mFunctionName = "TV Menu Quit";
				SendProtocolData(applianceType, 8);		
				break;				

			// Opens the digit keypad instead of sending anything. Its buttons are handled by the
			// cases below.
			case R.id.channel_num :	
				ShowTvChannelPanel();
				break;				
				
			case R.id.tv_jingyin:
				mFunctionName = "TV Mute";
				SendProtocolData(applianceType, 9);		
				break;
			case R.id.stb_fanhui:
				mFunctionName = "TV Return";
				SendProtocolData(applianceType, 10);		
				break;
			case R.id.tv_huikan:
			case R.id.ButtonLookBack:	
				mFunctionName = "TV Huikan";
				SendProtocolData(applianceType, 11);		
				break;
				
			case R.id.tv_menu_ok:
				mFunctionName = "OK Button";
				SendProtocolData(applianceType, 23);		
				break;
				
			case R.id.open_channel :
				mFunctionName = "Open Button";
				SendProtocolData(applianceType, 24);		
				break;
		
			case R.id.custom_more:
				mFunctionName = "Custom More";
				SendProtocolData(applianceType, 25);		
				break;
				
			// Digits 1 to 9 map to function ids 12 to 20, and 0 maps to 21.
			case R.id.Button1:
				mFunctionName = "One";
				SendProtocolData(applianceType, 12);		
				break;				
			case R.id.Button2:
				mFunctionName = "Two";
				SendProtocolData(applianceType, 13);		
				break;
				
			case R.id.Button3:
				mFunctionName = "Three";
				SendProtocolData(applianceType, 14);		
				break;
				
			case R.id.Button4:
				mFunctionName = "Four";
				SendProtocolData(applianceType, 15);		
				break;
				
			case R.id.Button5:
				mFunctionName = "Five";
				SendProtocolData(applianceType, 16);		
				break;
				
			case R.id.Button6:
				mFunctionName = "Six";
				SendProtocolData(applianceType, 17);		
				break;
				
			case R.id.Button7:	
				mFunctionName = "Seven";
				SendProtocolData(applianceType, 18);		
				break;
				
			case R.id.Button8:	
				mFunctionName = "Eight";
				SendProtocolData(applianceType, 19);		
				break;
				
			case R.id.Button9:	
				mFunctionName = "Nine";
				SendProtocolData(applianceType, 20);		
				break;
				
			case R.id.Button0:	
				mFunctionName = "Zero";
				SendProtocolData(applianceType, 21);		
				break;
				
			case R.id.ButtonChanBit:
				mFunctionName = "Chan Bit";
				SendProtocolData(applianceType, 22);		
				break;
			
			} 

		} 
	} 

	@Override 
	protected void onDestroy() { 
		// Both threads only get an interrupt request here; neither is joined before the activity
		// is torn down.
		if (mUdpClientThread != null  && mUdpClientThread.isAlive() == true) {
			mUdpClientThread.interrupt();
		}
		if (mCloudThread != null  && mCloudThread.isAlive() == true) {
			mCloudThread.interrupt();
		}
		super.onDestroy(); 
    } 

}
