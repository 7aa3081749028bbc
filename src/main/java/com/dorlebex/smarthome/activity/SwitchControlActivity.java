/*
 * Drives an eight-button wireless switch screen: each button sends a control request for the
 * appliance passed in by the launching screen, either by UDP to the master device or through the
 * cloud service, and a long press offers renaming or immediate execution. A tap first looks up a
 * learned code in the local RemoteControl table; with one, in remote mode, it sends a control
 * packet, otherwise it sends a study request and shows the study dialog. GetRcProtocolData builds
 * every packet and records its sequence number in mCommFlagSet, and RecUdpData accepts only
 * replies carrying that number. Replies reach RecUdpData from the UDP worker via ExHandler, or
 * from the cloud worker thread.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import com.dorlebex.smarthome.bean.RcButtonInfo;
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

/** 
 * 功能: 无线智能开关控制类
 */

public class SwitchControlActivity extends FragmentActivity
{

	/**
	 * Thread running mUdpClient; started in onCreate and interrupted in onDestroy.
	 */
	private Thread mUdpClientThread = null;
	/**
	 * Receives incoming UDP data as messages and forwards them to RecUdpData; it holds the
	 * activity only weakly.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Radio module of the appliance, read from the intent; it goes into study requests and picks
	 * the study prompt text (1, 2 or 3).
	 */
	private byte mCommModule = 1;
	private UdpClientThread mUdpClient;
	/**
	 * Default only; onCreate replaces it with the master device address stored in the database.
	 */
	private String mDestDeviceIpAddr = "192.168.0.101";
	/**
	 * Indeterminate study dialog; it is dismissed on a study result, a device fault or busy reply,
	 * or a parse failure.
	 */
	private ProgressDialog mStudyLoading;
	private Button mButtonOne;
	private Button mButtonTwo;
	private Button mButtonThree;
	private Button mButtonFour;
	private Button mButtonFive;
	private Button mButtonSix;
	private Button mButtonSeven;
	private Button mButtonEight;
	private TitleView mTitle;
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	private DataBaseHelper mSqldata;
	/**
	 * Re-read from the database on every SendProtocolData call, so a mode change elsewhere takes
	 * effect on the next tap.
	 */
	private boolean mCloudControlSwitch = false; 
	/**
	 * Set by each short click and copied into the RemoteControl built from a reply; "execute now"
	 * from the long-press menu leaves the previous value in place.
	 */
	private String mFunctionName;
	private AppConfig mAppConfig;
	private Context mActivity = SwitchControlActivity.this;
	/**
	 * Sequence numbers of outstanding requests; GetRcProtocolData clears it before adding one, so
	 * it holds at most the latest request's number.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	/**
	 * Shown while a cloud request runs and dismissed in the cloud worker's finally block.
	 */
	private ProgressDialog mProgressLoading;
	private Thread mCloudThread = null ;
	/**
	 * Saved button captions keyed by button index 0 to 7; indexes with no entry keep the layout's
	 * caption.
	 */
	private SparseArray<String> mButtonNameArray = new SparseArray<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_switch);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		
		Intent intent = getIntent();
		if (intent != null)
		{
			// The launching screen must supply the appliance under the "ApplianceInfo" extra; its
			// comm module is copied here before any dialog uses it.
			mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");
			mCommModule = (byte) mApplianceInfo.getCommModule();
		}

		// Built before any tap can reach SendProtocolData, which calls show() on it.
		InitProgressDialog();
		
		mTitle = (TitleView) this.findViewById(R.id.titleViewSwitch);
		mTitle.setTitle(mApplianceInfo.getApplianceName());
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener()
		{
			@Override
			public void onClick(View button)
			{
				SwitchControlActivity.this.finish();
			}
		});
		
		/**设置命令方式，选择遥控或是学习*/
		mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener()
		{
			
			@Override
			public void onClick(View button)
			{
				ShowSelectCommandTypeDialog(); 
			}
		});		
		
		// Needs mTitle to be assigned first, because it writes the right button's text.
		ShowCommandType();
		
		mAppConfig = AppConfig.getAppConfig(this);
		mSqldata = new DataBaseHelper(this);
		/**获取是否进行云服务控制*/
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		
		// Looked up by master UID so both UDP sends and the study dialog target that device.
		mDestDeviceIpAddr =  DataCommon.GetMasterDeviceIpAddr(mSqldata,
				mApplianceInfo.getMasterUid());					
		
		if (mCloudControlSwitch)
		{
			Common.showToast("云服务控制模式",this);
		}
		else
		{
			Common.showToast("局域网控制模式",this);
		}		
		
		// The cancel button only closes the dialog; the study request already sent is not
		// withdrawn.
		mStudyLoading = new ProgressDialog(this);
		mStudyLoading.setTitle("遥控学习");
		mStudyLoading.setMessage("正在学习按键,请稍候!");
		mStudyLoading.setIcon(R.drawable.rc_study);
		mStudyLoading.setIndeterminate(true);
		mStudyLoading.setCancelable(false);
		mStudyLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消学习", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		/** 实例化网络UDP数据收发线程 */
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive())
		{
			mUdpClientThread.interrupt();
		}
		// The worker is started here, once per activity, and SendUdpMsg posts to its handler
		// afterwards.
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();
		
		// Pinning the type to -95 makes the long-press "execute now" path, which reads
		// getApplianceType(), match the -95 every short click passes. As a byte, -95 has the bit
		// pattern 0xA1, the same as the "A1" text used in packets and reply checks.
		mApplianceInfo.setApplianceType(-95);
		
		/**获取初始化的按键名称*/
		mButtonNameArray = DataCommon.GetInitButtonName(mSqldata, mApplianceInfo.getApplianceId());
		
		// Buttons one to eight follow one pattern: index N (0 to 7) selects the saved caption, the
		// RcButtonInfo id on long press and the functionId on a short click.
		mButtonOne = (Button) this.findViewById(R.id.imageButtonSwitchOne);
		
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(0)>= 0)
		{
			mButtonOne.setText(mButtonNameArray.get(0));
		}		
		// Returning true consumes the long press, so the short-click send does not also fire.
		mButtonOne.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(0);
				buttonInfo.setButtonName(mButtonOne.getText().toString());
				
				ShowEditPanel(buttonInfo, 0);
				
				return true;
			}
		});
		
		mButtonOne.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch One";
				// Tap on button index 0: SendProtocolData sends the learned code, or starts study
				// if none is stored or the appliance is in study mode.
				SendProtocolData(-95, (byte) 0);
			}
		});
		
		
		// Same pattern as button one with index 1; the buttons below use indexes 2 to 7.
		mButtonTwo = (Button) this.findViewById(R.id.imageButtonSwitchTwo);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(1) >= 0)
		{
			mButtonTwo.setText(mButtonNameArray.get(1));
		}
		
		mButtonTwo.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(1);
				buttonInfo.setButtonName(mButtonTwo.getText().toString());
				
				ShowEditPanel(buttonInfo, 1);				
				return true;
			}
		});
		mButtonTwo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
				mFunctionName = "Switch Two";
				SendProtocolData(-95, (byte) 1);
			}
		});
		
		mButtonThree = (Button) this.findViewById(R.id.imageButtonSwitchThree);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(2) >= 0)
		{
			mButtonThree.setText(mButtonNameArray.get(2));
		}
		mButtonThree.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(2);
				buttonInfo.setButtonName(mButtonThree.getText().toString());
				
				ShowEditPanel(buttonInfo, 2);				
				return true;
			}
		});		
		mButtonThree.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Three";
				SendProtocolData(-95, (byte) 2);
			}
		});
		
		mButtonFour = (Button) this.findViewById(R.id.imageButtonSwitchFour);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(3) >= 0)
		{
			mButtonFour.setText(mButtonNameArray.get(3));
		}
		
		mButtonFour.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(3);
				buttonInfo.setButtonName(mButtonFour.getText().toString());
				
				ShowEditPanel(buttonInfo, 3);				
				return true;
			}
		});
		mButtonFour.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Four";
				SendProtocolData(-95, (byte) 3);
			}
		});
		
		
		mButtonFive = (Button) this.findViewById(R.id.imageButtonSwitchFive);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(4) >= 0)
		{
			mButtonFive.setText(mButtonNameArray.get(4));
		}		
		
		mButtonFive.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(4);
				buttonInfo.setButtonName(mButtonFive.getText().toString());
				
				ShowEditPanel(buttonInfo, 4);				
				return true;
			}
		});
		mButtonFive.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Five";
				SendProtocolData(-95, (byte) 4);
			}
		});
		
		mButtonSix = (Button) this.findViewById(R.id.imageButtonSwitchSix);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(5) >= 0)
		{
			mButtonSix.setText(mButtonNameArray.get(5));
		}
		
		mButtonSix.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(5);
				buttonInfo.setButtonName(mButtonSix.getText().toString());
				
				ShowEditPanel(buttonInfo, 5);				
				return true;
			}
		});
		mButtonSix.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Six";
				SendProtocolData(-95, (byte) 5);
			}
		});
		
		mButtonSeven = (Button) this.findViewById(R.id.imageButtonSwitchSeven);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(6) >= 0)
		{
			mButtonSeven.setText(mButtonNameArray.get(6));
		}
		
		mButtonSeven.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(6);
				buttonInfo.setButtonName(mButtonSeven.getText().toString());
				
				ShowEditPanel(buttonInfo, 6);					
				return true;
			}
		});
		mButtonSeven.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Seven";
				SendProtocolData(-95, (byte) 6);
			}
		});
		
		mButtonEight = (Button) this.findViewById(R.id.imageButtonSwitchEight);
		/**更新按键名称*/
		if (mButtonNameArray.indexOfKey(7) >= 0)
		{
			mButtonEight.setText(mButtonNameArray.get(7));
		}
		
		mButtonEight.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{ 
								
				RcButtonInfo buttonInfo = new RcButtonInfo();
				buttonInfo.setApplianceId(mApplianceInfo.getApplianceId());
				buttonInfo.setButtonId(7);
				buttonInfo.setButtonName(mButtonEight.getText().toString());
				
				ShowEditPanel(buttonInfo, 7);				
				return true;
			}
		});		
		mButtonEight.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFunctionName = "Switch Eight";
				SendProtocolData(-95, (byte) 7);
			}
		});
	}

	
	/**
	 * Two-item menu: item 0 renames the button on screen and in the database, item 1 sends its
	 * command at once through the same path as a tap.
	 */
	private void ShowEditPanel(final RcButtonInfo buttonInfo, final int buttonId)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setTitle(R.string.function_option);
		String[] dataArray = { "重新命名", "立即执行" };

		dialog.setItems(dataArray, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				switch (which)
				{
					case 0:
						final EditText nameEditText = new EditText(mActivity);
						nameEditText.setText(buttonInfo.getButtonName());
						// Places the cursor at the end of the current name.
						nameEditText.setSelection(buttonInfo.getButtonName().length());

						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setIcon(R.drawable.rc_study);
						builder.setTitle("请输入按键名称");
						builder.setView(nameEditText);
						builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								String buttonName = nameEditText.getText().toString();
								// Whitespace-only names are refused, but an accepted name is
								// stored untrimmed, so "  Lamp" keeps its leading spaces.
								if (buttonName.trim().length() > 0)
								{
									// The caption is updated on screen before the row is written,
									// using the buttonInfo built at long-press time with its name
									// replaced.
									UpdateButtonName(buttonId,buttonName);									
									
									/**更新按键名称*/
									buttonInfo.setButtonName(buttonName);
									DataCommon.UpdateApplianceButtonInfo(mSqldata,buttonInfo);
								}
								else
								{
									Common.showToast("按键名称不能为空", mActivity);
								}
							}
						});
						builder.setNegativeButton(" 取消 ", null);
						builder.create();
						builder.show();						
						
						break;

					case 1:
						// The type here is the -95 pinned in onCreate, so this sends exactly what
						// a tap on the same button would.
						SendProtocolData(mApplianceInfo.getApplianceType(), (byte) buttonId);					
						break;
						
						
				}
			}
		}).show();
	}
	/**
	 * Maps indexes 0 to 7 to the eight buttons; any other index changes nothing.
	 */
	private void UpdateButtonName(int buttonId,String buttonName)
	{
		switch (buttonId) {
		case 0:
				mButtonOne.setText(buttonName);
			break;
		case 1:
			mButtonTwo.setText(buttonName);
			break;
		case 2:
			mButtonThree.setText(buttonName);
			break;
		case 3:
			mButtonFour.setText(buttonName);
			break;
		case 4:
			mButtonFive.setText(buttonName);
			break;
		case 5:
			mButtonSix.setText(buttonName);
			break;
		case 6:
			mButtonSeven.setText(buttonName);
			break;
		case 7:
			mButtonEight.setText(buttonName);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 功能: 初始化处理对话框
	 * 
	 */
	private void InitProgressDialog()
	{

		// Only SendProtocolData shows this dialog, in cloud mode; the cancel button just hides it
		// while the request keeps running.
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setMessage("云服务控制正在遥控,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}); 
	}	
	/**
	 * 功能: 显示命令方式 
	 * 
	 */
	private void ShowCommandType()
	{
		// 0 labels the title button as remote mode and 1 as study mode; any other value leaves the
		// label unchanged.
		if (mApplianceInfo.getCommandType() == 0){
			mTitle.setRightButtonText("遥控"); 
		}
		else if (mApplianceInfo.getCommandType() == 1){
			mTitle.setRightButtonText("学习");
		}
	}	
	
	/**
	 * 功能: 选择命令方式
	 * 
	 */
	private void ShowSelectCommandTypeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("遥控命令方式");
		final String[] showArray = { "遥控", "学习" };

		// The listener is null because the choice is read only when OK is pressed; the current
		// command type preselects the row.
		builder.setSingleChoiceItems(showArray, mApplianceInfo.getCommandType(), null);
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ListView lw = ((AlertDialog) dialog).getListView();
				// getCheckedItemPosition returns the row picked in the list, 0 or 1, which becomes
				// the new command type in memory and in the database.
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
	 * Handles a reply whether it came by UDP or from the cloud worker: it validates and parses the
	 * packet, filters it by sequence number, command and reply flag, then turns its body objects
	 * into a RemoteControl.
	 */
	private void RecUdpData(String senderIp, String recData)
	{

		if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)))
		{
			ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));

			// A parse failure closes the study dialog and reports bad data, even if no study was
			// in progress.
			if (!dataParse.getParseRes())
			{
				if (mStudyLoading != null)
				{
					mStudyLoading.dismiss();
					Common.showToast("错误数据", this);
				}

				return;
			}

			// The command flag is compared as hex text, so it matches "A1" in either case.
			String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
			int commFlag = dataParse.getCommFlag();
			// Only replies that match the sequence number of the latest request pass this check;
			// they must also carry command "A1" and reply flag 0, 4 or 5. Anything else is dropped
			// without a message.
			if (!mCommFlagSet.contains(commFlag)
					|| !commandFlag.equalsIgnoreCase("A1")
					|| !(dataParse.getReplyFlag() == 0 || dataParse.getReplyFlag() == 4
							|| dataParse.getReplyFlag() == 5))
			{
				return;
			}

			boolean isStudyData = true;
			int replyFlag = dataParse.getReplyFlag();
			if (replyFlag == 4)
			{
				// Reply flag 4 reports a device fault and 5 a busy device; each closes the study
				// dialog and stops without saving anything.
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
				return;
			}
			else if (replyFlag == 5)
			{
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
				return;
			}

			ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);

			RemoteControl remoteControl = new RemoteControl();
			remoteControl.setFunctionName(mFunctionName);  
			for (int i = 0; i < ojbectList.size(); i++)
			{
				ProtocolBodyInfo bodyInfo = ojbectList.get(i); 

				// The command code is kept as its full byte string; every other object is read as
				// a single byte.
				if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode))
				{
					remoteControl.setCmdCode(bodyInfo.getObjectContent());
				}
				else
				{
					// Content "03" decodes to one byte, giving 3; content of any other length,
					// such as the four-character "01A1" (two bytes), leaves 0.
					byte contentByte = 0;						
				        byte[] readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());	
				        if (readByte.length == 1)
				        {
				        	contentByte = (byte)readByte[0];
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
			}

			if (isStudyData)
			{
				// A command type of 1 in the reply means a study result, so its code is saved
				// against this appliance for later taps; any other type is a control
				// acknowledgement.
				if (remoteControl.getCommandType() == 1)
				{
					DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl, mApplianceInfo.getApplianceId());
					mStudyLoading.dismiss();
					Common.showToast("学习成功!", this);
				}
				else
				{
					Common.showToast("遥控成功", this);
				}
			}
		}
	}

	/**
	 * 功能：发送协议数据
	 * @param applianceType
	 * @param functionId
	 * @return boolean
	 */
	private boolean SendProtocolData(int applianceType,byte functionId){
		
		/**获取是否进行云服务控制*/
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());	
		
		/**发送遥控命令*/
		if ((byte) mApplianceInfo.getCommandType() == 0){
			// A null result means no learned code exists for this appliance, type and button, so
			// the request is turned into a study request.
			RemoteControl remoteCtrl = new RemoteControl();
			remoteCtrl = QueryRemoteControlInfo(applianceType,functionId);  
			if (remoteCtrl != null){							
				String sendContent =  GetRcProtocolData(remoteCtrl); 
				// LAN mode posts the packet to the UDP worker; cloud mode shows the progress
				// dialog and sends from a background thread.
				if (!mCloudControlSwitch){
					SendUdpMsg(mDestDeviceIpAddr, sendContent);
				}
				else
				{ 
					if (!mProgressLoading.isShowing())
					{
						mProgressLoading.show();
					}			

					// Interrupting the previous cloud thread before starting a new one limits
					// overlapping requests, though the interrupt only takes effect if the blocking
					// call responds to it.
					if (mCloudThread != null && mCloudThread.isAlive())
					{
						mCloudThread.interrupt();
					}
					mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
					mCloudThread.start();
				}
			}
			else{								
				ShowRcStudyDialog(applianceType,functionId);
			}
		}
		else{			
			// In study mode every tap relearns the button, even when a code is already stored.
			ShowRcStudyDialog(applianceType,functionId);
		}		
		// The result is true on every path.
		return true;
	}
	

	/**
	 * 功能：查询红外码数据
	 * @param aType
	 * @param funId
	 * @return RemoteControl
	 */
	private RemoteControl QueryRemoteControlInfo(int aType,int funId){
		
		// Returns a RemoteControl built from the stored module and code plus the arguments, or
		// null when no row matches or the cursor is null; the database is closed on every path.
		RemoteControl control = null;
		String applianceIdStr = String.valueOf(mApplianceInfo.getApplianceId());
		
		RemoteControl remoteControl = new RemoteControl();		
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		// The single column string acts as a select list, so cursor column 0 is commModule and
		// column 1 is cmdCode.
		Cursor rcCursor  = db.query("RemoteControl", new String[]{ "commModule,cmdCode"}, 
					 "applianceId=? and functionId=? and aType=?", new String[]{applianceIdStr,String.valueOf(funId),String.valueOf(aType)}, null, null, null);
		
		if(rcCursor != null)
		{
			if (rcCursor.getCount()>0)
			{			
				 // If several rows match, the last one read wins.
				 while(rcCursor.moveToNext())
				 {
					 remoteControl.setCommModule((byte) rcCursor.getInt((0))); 
					 remoteControl.setCmdCode(rcCursor.getString(1)); 
				 }
				 
				 remoteControl.setApplianceType((byte)aType);		
				 remoteControl.setFunctionId((byte)funId);	
				 // The command type comes from the appliance's current setting, not from the
				 // database row.
				 remoteControl.setCommandType((byte)mApplianceInfo.getCommandType()); 				 
				 rcCursor.close();
				 db.close();
				 
				 return remoteControl;
			}
			rcCursor.close();
			db.close();
		}
		else
		{
			db.close();
		}		 
		
		return control ;
	}
	

	/** 组织遥控协议数据 */
	private String GetRcProtocolData(RemoteControl remoteCtrl)
	{
		// Clearing first means a late reply to an earlier request no longer passes RecUdpData's
		// sequence check.
		mCommFlagSet.clear();
		// The stored master UID string is passed through ByteDeal.byteStringInvert before it goes
		// into the header.
		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		headInfo.setMasterUid(uidPackStr);
		
		// Device number is sent only in remote mode; study requests carry 0.
		byte deviceNum = 0;
		if ((byte) mApplianceInfo.getCommandType() == 0)
		{
			deviceNum = (byte) mApplianceInfo.getDeviceNum();
		}		
		headInfo.setDeviceNum(deviceNum);		
		headInfo.setCommandNum((byte) -95);
		
		/**查询命令序号*/
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short)commFlag);		
		headInfo.setReplyFlag((byte) 0xff);
		
		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();	
		

		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
		// Each object length is 4 plus the content's byte count: "%02d" content is one byte (5),
		// the brand is two bytes (6), and the command code is its decoded byte count plus 4.
		commModuleBodyInfo.setObjectLength(5); 
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		// A comm module of 1 becomes "01".
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));
		
		ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
		aTypeBodyInfo.setObjectLength(5);  
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent("A1");
		
		ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
		aBrandBodyInfo.setObjectLength(6);  
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		
		/**品牌编号为1时，品牌内容为01A1*/
		if (mApplianceInfo.getApplianceBrand() == 1)
		{
			aBrandBodyInfo.setObjectContent("01A1");
		}
		else
		{
			aBrandBodyInfo.setObjectContent("0000");
		}
		
		
		ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
		functionBtnBodyInfo.setObjectLength(5);  
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		functionBtnBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getFunctionId()));

		
		ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
		// The branch follows the appliance's command type, not remoteCtrl's: a 10-byte learned
		// code gives length 14, while study mode uses 5 for the one-byte "00".
		if ((byte)mApplianceInfo.getCommandType() == 0)
		{
			
			String cmdCode = remoteCtrl.getCmdCode(); 
			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			int cmdCodeCount = cmdCodeByte.length;
			cmdCodeBodyInfo.setObjectLength((short)(cmdCodeCount+4));			
		}
		else
		{
			cmdCodeBodyInfo.setObjectLength(5);	
		}		
		
		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());
		
		
		ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
		commandTypeBodyInfo.setObjectLength(5);
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
		
		String cmdType = String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommandType());
		
		if ((byte) mApplianceInfo.getCommandType() == 0)
		{
			// The five fixed objects add up to 5+5+6+5+5 = 26, so a 14-byte code object gives a
			// body of 40; in study mode the body is 26+5 = 31.
			headInfo.setbodyLength((short)(26+cmdCodeBodyInfo.getObjectLength()));	
		}
		else
		{
			headInfo.setbodyLength((short)31);	
		}
		
		commandTypeBodyInfo.setObjectContent(cmdType);
		// Objects are packed in this order: command type, module, appliance type, brand, function
		// button, command code.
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
	 * 功能： 发送学习命令并显示学习对话框
	 * @param applianceType
	 * @param functionId void
	 */
	private void ShowRcStudyDialog(int applianceType,byte functionId){
		
		/**组织发送数据*/
			RemoteControl remoteCtrl = new RemoteControl();
			remoteCtrl.setCommandType((byte) 1);
			remoteCtrl.setCommModule(mCommModule);
			remoteCtrl.setApplianceType(applianceType);
			remoteCtrl.setFunctionId(functionId);
			remoteCtrl.setCmdCode("00");			
			String studyProtocolData = GetRcProtocolData(remoteCtrl);
			
			if (!mCloudControlSwitch) {
				SendUdpMsg(mDestDeviceIpAddr, studyProtocolData);
			} else {
				mCloudThread = new Thread(new CloudSendProtocolDataThread(studyProtocolData));
				mCloudThread.start();
			}

			// Module values other than 1, 2 or 3 keep whatever message the dialog showed last.
			if (mCommModule == 1){				
				mStudyLoading.setMessage("正在学习红外按键,请稍候!");
			}
			else if (mCommModule == 2){
				mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");			
			}
			else if (mCommModule == 3){
				mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");			
			} 
			mStudyLoading.show();			
	}
	
	/**
	 * 功能: 通过子线程UDP发送协议内容
	 * 
	 * @param ipAddress
	 * @param content
	 *            void
	 */
	private void SendUdpMsg(String ipAddress, String content)
	{
		// Packs the target address and payload under the keys "IpAddress" and "Content" and posts
		// them to the handler exposed by the UDP worker started in onCreate.
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddress);
		bundle.putString("Content", content);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}
	
	@Override
	protected void onDestroy()
	{
		// Both worker threads are interrupted before the activity is torn down.
		if (mUdpClientThread != null && mUdpClientThread.isAlive())
		{
			mUdpClientThread.interrupt();
		}

		if (mCloudThread != null && mCloudThread.isAlive())
		{
			mCloudThread.interrupt();
		}		
		
		super.onDestroy();
	}

	/**
	 * The weak reference keeps queued messages from holding a destroyed activity in memory.
	 */
	private static class ExHandler extends Handler
	{
		private final WeakReference<SwitchControlActivity> mActivity;

		public ExHandler(SwitchControlActivity activity)
		{
			mActivity = new WeakReference<SwitchControlActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SwitchControlActivity activity = mActivity.get();
			// Once the activity has been collected, incoming messages are dropped.
			if (activity != null)
			{
				switch (msg.what)
				{
					/** 收到UDP数据 */
					case 291:
						// Message code 291 carries the reply text and sender address under
						// "RecData" and "SenderIp".
						String recData = msg.getData().getString("RecData");
						String senderIp = msg.getData().getString("SenderIp");
						activity.RecUdpData(senderIp, recData);
						break;
				}
			}
		}
	}
	
	/**
	 * Sends one packet through Common.CloudSendControlData off the UI thread. Status 200 hands the
	 * reply to RecUdpData with an empty sender address, status 0 reports the cloud as unavailable,
	 * any other status shows its reason and code, and an exception shows a failure message.
	 */
	private class CloudSendProtocolDataThread implements Runnable
	{
		private String mSendData = "";

		public CloudSendProtocolDataThread(String sendData)
		{
			mSendData = sendData;
		}

		@Override
		public void run()
		{
			try
			{
				CloudRes res = Common.CloudSendControlData(mSendData);
				if (res.getStatusCode() == 200)
				{
					RecUdpData("", res.getReciveData());
				}
				else if (res.getStatusCode() == 0)
				{
					Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
				}
				else
				{
					Common.showToast(res.getStatusReason() + " " + String.valueOf(res.getStatusCode()), mActivity);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			}
			finally
			{
				/**关闭对话框*/
				if (mProgressLoading != null)
				{
					// Runs after every outcome, including exceptions, so the cloud progress dialog
					// never stays open.
					mProgressLoading.dismiss();
				}
			}
		}
	}	
}
