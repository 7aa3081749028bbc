/*
 * Runs the control screen for one light appliance, whose details arrive as an ApplianceInfo in the
 * launching intent. Each button press goes through SendProtocolData. That either sends a stored
 * learned code built by GetRcProtocolData or starts a study request through ShowRcStudyDialog. The
 * packet goes out over UDP through UdpClientThread or through the cloud on
 * CloudSendProtocolDataThread. Replies come back through ExHandler or the cloud thread into
 * RecUdpData, which accepts only packets whose comm flag is in mCommFlagSet. onCreate must finish
 * setting up the database helper, config, dialogs and UDP thread before any button can send.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

public class LEDControlActivity extends FragmentActivity 
{
    private TitleView mTitle;
    /**
     * Outgoing packets are posted to this client's revHandler, and it reports received data to
     * mHandler.
     */
    private UdpClientThread mUdpClient;
    private Thread mUdpClientThread = null;
    /**
     * The handler is created with the activity, so UDP replies are delivered on the main thread
     * that created it.
     */
    private final ExHandler mHandler = new ExHandler(this);
    private DataBaseHelper mSqldata;
    /**
     * Replaced in onCreate by the appliance's own module, then used only for study requests and
     * for the study dialog text.
     */
    private byte mCommModule = 1;                            //1:红外    2:315M射频   3:433M射频
    /**
     * Overwritten in onCreate by the address stored for the appliance's master UID.
     */
    private String mDestDeviceIpAddr = "192.168.0.101";
    private ApplianceInfo mApplianceInfo = new ApplianceInfo();
    private ProgressDialog mProgressLoading;           //云服务控制进度条
    /**
     * Read again from the database at the start of every SendProtocolData, so a changed mode
     * applies from the next button press.
     */
    private boolean mCloudControlSwitch = false;
    /**
     * The same instance as this, kept so the inner runnable can reach resources and show toasts.
     */
    private Context mActivity = this;
    /**
     * Holds the comm flag of the last packet built. GetRcProtocolData clears it before adding the
     * new flag, so only a reply to the newest request is handled.
     */
    private Set<Integer> mCommFlagSet = new HashSet<Integer>();
    private AppConfig mAppConfig;
    private Thread mCloudThread = null;                //发送云服务控制数据
    /**
     * Set by each button just before sending, and copied into the RemoteControl that RecUdpData
     * builds from the reply.
     */
    private String mFunctionName;
    /**
     * Shown by ShowRcStudyDialog. It closes on a fault, busy or study-success reply, or when its
     * own cancel button is pressed.
     */
    private ProgressDialog mStudyLoading;              //红外学习进度条
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-title window must be requested before setContentView installs the layout, or
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_led);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        Intent intent = getIntent();
        if(intent!=null)
        {
            // The launching intent must carry a serializable ApplianceInfo under the key
            // ApplianceInfo, and the comm module is copied from it.
            mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");
            mCommModule = (byte)mApplianceInfo.getCommModule();
        }
        
        // Created before any button exists, because a cloud send shows this dialog.
        InitProgressDialog();
        
        mTitle = (TitleView) findViewById(R.id.titleViewLed);
        mTitle.setTitle(mApplianceInfo.getApplianceName());
        
        mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {

            @Override
            public void onClick(View button) {
                finish();
            }
        });
        
        mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener() {

            @Override
            public void onClick(View button) {
                ShowSelectCommandTypeDialog();
            }
        });
        // Called after both mTitle and mApplianceInfo are set, so the right button shows the
        // appliance's current command type.
        ShowCommandType();
        
        // Supplies the comm flag that GetRcProtocolData writes into every packet.
        mAppConfig = AppConfig.getAppConfig(this);
        
        mSqldata = new DataBaseHelper(this);
        // The target address is looked up by the master UID, so every appliance under one master
        // module sends to the same IP.
        mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata,mApplianceInfo.getMasterUid());
        
      //控制模式    0:局域网控制    1:云端控制
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,mApplianceInfo.getMasterUid());
	       if(mCloudControlSwitch)
	            Common.showToast("云服务控制模式", this);
	        else 
	            Common.showToast("局域网控制模式", this);
        
	     // 初始化进度条
        mStudyLoading = new ProgressDialog(this);
        // The back key cannot close this dialog, and its only button just dismisses it without
        // sending anything to the device.
        mStudyLoading.setTitle("遥控学习");
        mStudyLoading.setMessage("正在学习按键,请稍候!");  
        mStudyLoading.setIcon(R.drawable.rc_study);
        mStudyLoading.setIndeterminate(true);
        mStudyLoading.setCancelable(false);
        mStudyLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消学习", new DialogInterface.OnClickListener() 
        {  
        @Override  
        public void onClick(DialogInterface dialog, int which) 
        {
           dialog.dismiss();
        }  
        });
        
        
	  //启动UDP线程
        mUdpClient = new UdpClientThread(mHandler);
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
 
        // The UDP client runs on its own thread for the life of the activity, and onDestroy
        // interrupts it.
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();
        
        Button lightOpenButton = (Button)findViewById(R.id.imageButtonLightOpen); 
        lightOpenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Each button stores a display name and then sends an (applianceType, functionId)
                // pair. That pair is the key QueryRemoteControlInfo uses to find a learned code;
                // here it is type 8, function 0.
                mFunctionName = "Light Open";
				byte applianceType = 8;
				byte functionId = 0;
				SendProtocolData(applianceType, functionId);
			}
		});
        
        Button lightCloseButton = (Button)findViewById(R.id.imageButtonLightClose); 
        lightCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                mFunctionName = "Light Close";
				byte applianceType = 8;
				byte functionId = 1;
				SendProtocolData(applianceType, functionId);
			}
		});
        
        Button lightHighButton = (Button)findViewById(R.id.imageButtonLightHigh); 
        lightHighButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFunctionName = "Light High";
                byte applianceType = 8;
                byte functionId = 2;
                SendProtocolData(applianceType, functionId);
            }
        });
        
        Button lightLowButton = (Button)findViewById(R.id.imageButtonLightLow); 
        lightLowButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFunctionName = "Light Low";
                byte applianceType = 8;
                byte functionId = 3;
                SendProtocolData(applianceType, functionId);
            }
        });
        
        Button lightTempAddButton = (Button)findViewById(R.id.imageButtonLightTempAdd); 
        lightTempAddButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFunctionName = "Light Temp Add";
                // Both temperature buttons pass appliance type 0, so their learned codes are
                // looked up under type 0, not type 8.
                byte applianceType = 0;
                byte functionId = 4;
                SendProtocolData(applianceType, functionId);
            }
        });
        
        Button lightTempCutButton = (Button)findViewById(R.id.imageButtonLighTempCut); 
        lightTempCutButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFunctionName = "Light Temp Cut";
                byte applianceType = 0;
                byte functionId = 5;
                SendProtocolData(applianceType, functionId);
            }
        });
        
        
        
    }
    
    // 命令类型    0:遥控    1:学习
    private void ShowCommandType()
    {
        // Only values 0 and 1 change the label; any other command type leaves the button text
        // unchanged.
        if(mApplianceInfo.getCommandType() == 0)
        {
            mTitle.setRightButtonText("遥控");
        }
        else if(mApplianceInfo.getCommandType() == 1)
        {
            mTitle.setRightButtonText("学习");
        }
            
    }
    
    private void ShowSelectCommandTypeDialog()
    {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("遥控命令方式");  
        String[] showArray = {"遥控","学习"};
        // The dialog preselects the current command type, so its index must be 0 or 1 to match the
        // two choices.
        builder.setSingleChoiceItems(showArray, mApplianceInfo.getCommandType(), null);  
      
        builder.setPositiveButton(" 确 定 ",new DialogInterface.OnClickListener()  
         {    
           @Override    
           public void onClick(DialogInterface dialog, int which) 
             {   
              ListView lw = ((AlertDialog) dialog).getListView();  
              // The checked index becomes the new command type, is saved in memory and in the
              // database by appliance ID, and then the title label is refreshed.
              int selectIndex = lw.getCheckedItemPosition(); 
              mApplianceInfo.setCommandType(selectIndex);
              
              DataCommon.UpdateCommandType(mSqldata,selectIndex,mApplianceInfo.getApplianceId());
              ShowCommandType();
           }
         });    
        builder.setNegativeButton("取消",null);
        builder.create();
        builder.show();
    }
    
    private static class ExHandler extends Handler
    {
       private final WeakReference<LEDControlActivity> mActivity; 
       public ExHandler(LEDControlActivity activity)
       {
           mActivity = new WeakReference<LEDControlActivity>(activity); 
       }
       
        @Override
        public void handleMessage(Message msg) 
        {
            // The get returns null once the activity has been collected, and the message is then
            // dropped.
            LEDControlActivity activity = mActivity.get(); 
            if(null!=activity)
            {
                switch(msg.what)
                {
                // The message carries the received data as a byte string and the sender address,
                // under the keys RecData and SenderIp.
                case 291: // 收到UDP数据
                    String recData = msg.getData().getString("RecData");
                    String senderIp = msg.getData().getString("SenderIp");
                    activity.RecUdpData(senderIp,recData);
                    break;
                }
            }
        }
    }
    
    // 接收UDP数据
    private void RecUdpData(String senderIp,String recData) 
    {
        // recData is a byte string converted with ByteDeal. A packet that
        // Common.IsLegalProtocolData rejects is dropped without notice. The cloud thread also
        // calls this with an empty sender address.
        if(Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)))
        {
            // 解析数据 
            ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
            
            // Hex text has no padding, so command 0xA1 becomes a1, and the comparison ignores
            // case.
            String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
            int commFlag = dataParse.getCommFlag();
            
            // A late reply to an earlier press is ignored once a newer packet has replaced the
            // flag in the set.
            if(mCommFlagSet.contains(commFlag))
            {
                if(commandFlag.equalsIgnoreCase("A1"))
                {
                    // Only reply flags 0, 4 and 5 are processed; any other flag leaves the screen
                    // unchanged.
                    if(dataParse.getReplyFlag() == 0 || dataParse.getReplyFlag() == 4 || dataParse.getReplyFlag() == 5)
                    {
                        boolean isStudyData = true;
                        int replyFlag = dataParse.getReplyFlag();
                        
                        // Flag 4 closes the study dialog with the device-fault text, and flag 5
                        // closes it with the device-busy text, each returning at once. Flag 0 goes
                        // on to parse the body.
                        switch(replyFlag)
                        {
                            case 0:
                                break;
                            case 1:
                                break;
                            case 2:
                                break;
                            case 3:
                                break; 
                            case 4:
                                mStudyLoading.dismiss();
                                Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
                                return;
                            case 5:
                                mStudyLoading.dismiss();
                                Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
                                return;
                            case 6:
                                break;
                        }
                        
                        // Each body object is matched by its object ID against the ParamObject
                        // constants.
                        ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);  
                        
                        RemoteControl remoteControl = new RemoteControl();
                        remoteControl.setFunctionName(mFunctionName);
                        
                        for(int i=0;i<ojbectList.size();i++)
                        {
                            ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                            if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.CmdCode))
                            {
                                // The command code is kept as its content string, while every
                                // other object is read as a single byte.
                                remoteControl.setCmdCode(bodyInfo.getObjectContent() );
                            }
                            else
                            {
                                // contentByte stays 0 unless the content is exactly one byte. For
                                // example, 01 gives 0x01, but a two-byte brand such as 0005 yields
                                // 0.
                                byte contentByte = 0x00;
                                byte[] readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
                                if(readByte.length == 1)
                                {
                                    contentByte =  readByte[0];
                                }
                                
                                if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.CommandType))
                                {
                                    remoteControl.setCommandType(contentByte);
                                }
                                else if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.CommModule))
                                {
                                    remoteControl.setCommModule(contentByte);
                                }
                                else if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.ApplianceType))
                                {
                                    remoteControl.setApplianceType(contentByte);
                                }
                                else if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.ApplianceBrand))
                                {
                                    remoteControl.setApplianceBrand(contentByte);
                                }
                                else if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.FunctionButton))
                                {
                                    remoteControl.setFunctionId(contentByte);
                                }
                                
                            }
                        }
                        
                        
                        if(isStudyData)
                        {
                            // A reply to a study request (its CommandType object is 1) is saved to
                            // the database under this appliance before the study dialog closes.
                            if(remoteControl.getCommandType() == 1)
                            {
                                //保存学习编码到数据库
                                DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl, mApplianceInfo.getApplianceId());
                                mStudyLoading.dismiss();
                                // this here is the activity itself, used as the toast context.
                                Common.showToast("学习成功!", this);
                                
                            }
                            else 
                            {
                                Common.showToast("遥控成功", this);
                            }
                        }
                    }
                }
            }
        }
        
    }
    
    
    
    /**
     * Chooses between sending a learned code and starting a study, and sends over LAN or cloud
     * according to the freshly read mode.
     */
    private boolean SendProtocolData(byte applianceType ,  byte functionId)
    {
        //控制模式    0:局域网控制    1:云端控制
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,mApplianceInfo.getMasterUid());
        //判断命令类型是否是遥控
        if((byte)mApplianceInfo.getCommandType() == 0)
        {
            RemoteControl remoteCtrl = new RemoteControl();
            //查询数据库是否有此项学习编码
            remoteCtrl = QueryRemoteControlInfo(applianceType,functionId);
            
            if(remoteCtrl!=null)
            {
            
                //用学习的遥控编码发送数据
                String sendContent = GetRcProtocolData(remoteCtrl);
                
                if(!mCloudControlSwitch)
                    SendUdpMsg(mDestDeviceIpAddr, sendContent);
                else
                {
                    // The progress dialog is shown once, and the cloud thread's finally block
                    // dismisses it.
                    if(!mProgressLoading.isShowing())
                        mProgressLoading.show();
                    
                    // A cloud send still running is interrupted first, so mCloudThread tracks only
                    // the newest send.
                    if (mCloudThread != null && mCloudThread.isAlive()) {
                        mCloudThread.interrupt();
                    }
                    mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
                    mCloudThread.start();
                }
                    
                
            }
            else
            {
                //没有找到申请自学习编码
                ShowRcStudyDialog(applianceType ,functionId);
            }
            
        }
        else  //命令类型是自学习
        {
            ShowRcStudyDialog(applianceType ,functionId);
        }
        return true;
    }

    // 查询是否有此遥控学习编码
    private RemoteControl QueryRemoteControlInfo(int aType, int funId)
    {
        // Stays null and is returned when the cursor is null or no row matches.
        RemoteControl controlInfo = null;
        String applianceIdStr = String.valueOf(mApplianceInfo.getApplianceId());
        RemoteControl remoteControl = new RemoteControl();
        SQLiteDatabase db = mSqldata.getReadableDatabase(); 
        // The single projection string names both columns, so column 0 is commModule and column 1
        // is cmdCode.
        Cursor rcCursor = db.query("RemoteControl", new String[]{"commModule,cmdCode"}, "applianceId=? and functionId=? and aType=?", new String[]{applianceIdStr,String.valueOf(funId),String.valueOf(aType)}, null, null, null);
        if (rcCursor != null)  
        { 
           if(rcCursor.getCount() > 0)  
            {
               // If several rows match, each one overwrites the last, so the final row's module
               // and code are returned.
               while (rcCursor.moveToNext())  
                {
                   remoteControl.setCommModule((byte) (rcCursor.getInt(0)));
                   remoteControl.setCmdCode(rcCursor.getString(1));
                }
                // Only two columns are read, so type, function and command type are filled from
                // the arguments and the appliance.
                remoteControl.setApplianceType((byte)aType);
                remoteControl.setFunctionId((byte)funId);
                remoteControl.setCommandType((byte)mApplianceInfo.getCommandType());
                
                rcCursor.close();
                // The cursor and database are closed on every return path.
                db.close();
                return remoteControl;
            }
            else
            {
                rcCursor.close();
                db.close(); 
                return controlInfo;
            }
        }
        else
        {
            db.close();
            return controlInfo;
        }
    }
    
    private void InitProgressDialog()
    {
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setMessage("云服务控制正在遥控,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        // 设置是否可以按退出键
        mProgressLoading.setCancelable(false);
        // This cancel button only closes the dialog; the cloud thread keeps running and dismisses
        // it again in its finally block.
        mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() 
        {  
        @Override  
        public void onClick(DialogInterface dialog, int which) 
        {
           dialog.dismiss();
        }  
        });
    }
    
  //获得遥控协议码
    private String GetRcProtocolData(RemoteControl remoteCtrl)
    {
    	// Clearing first makes the set hold only this packet's flag, which RecUdpData checks
    	// replies against.
    	mCommFlagSet.clear();
    	
        //主模块的UID
        String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
        
        //包头 
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        headInfo.setMasterUid(uidPackStr);
        // Only a remote-control packet (command type 0) carries the appliance's device number;
        // study packets send 0.
        byte deviceNum = 0x00;  
        if((byte)mApplianceInfo.getCommandType() == 0)  //遥控设备编码
            deviceNum = (byte)mApplianceInfo.getDeviceNum();
        headInfo.setDeviceNum(deviceNum);
        // This is the same command value RecUdpData looks for as A1 in replies.
        headInfo.setCommandNum((byte) 0xA1);  //遥控命令
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short)commFlag);
        // Requests go out with reply flag 0xFF, while the replies handled here carry 0, 4 or 5.
        headInfo.setReplyFlag((byte) 0xFF);
        
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        
        //公共模块
        ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
        // Object length is content bytes plus 4. A one-byte object is therefore 5, the two-byte
        // brand is 6, and cmdCode follows the same rule below.
        commModuleBodyInfo.setObjectLength(5);
        byte[] commModuleOjbectId = ParamObject.CommModule;
        commModuleBodyInfo.setObjectId(commModuleOjbectId);
        // Formatted as two decimal digits, so module 1 becomes 01.
        commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getCommModule()));
        
        //家电类型
        ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
        aTypeBodyInfo.setObjectLength(5);
        byte[] aTypeOjbectId = ParamObject.ApplianceType;
        aTypeBodyInfo.setObjectId(aTypeOjbectId);
        aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getApplianceType()));
        
        //家电品牌
        ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
        aBrandBodyInfo.setObjectLength(6);
        byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
        aBrandBodyInfo.setObjectId(aBrandOjbectId);
        // Brand is written as four hex digits (two bytes), so brand 5 becomes 0005.
        aBrandBodyInfo.setObjectContent(String.format("%04x",remoteCtrl.getApplianceBrand()));
        
        //功能按钮
        ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
        functionBtnBodyInfo.setObjectLength(5);
        byte[] functionBtnOjbectId = ParamObject.FunctionButton;
        functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
        functionBtnBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getFunctionId()));
        
        //学习红外/射频(区分遥控)
        ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
        // For remote control the length follows the stored code; a 20-byte code gives 24. A study
        // packet carries the one-byte code 00 set by ShowRcStudyDialog, so its length is 5.
        if((byte)mApplianceInfo.getCommandType() == 0)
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
        
        //命令类型
        ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
        commandTypeBodyInfo.setObjectLength(5);
        byte[] commandTypeOjbectId = ParamObject.CommandType;
        commandTypeBodyInfo.setObjectId(commandTypeOjbectId); 
        String cmdType = String.format(Locale.ENGLISH,"%02d",remoteCtrl.getCommandType());
        
        if((byte)mApplianceInfo.getCommandType() == 0)
        {
            // 26 is the sum of the five fixed objects: 5 + 5 + 5 + 6 + 5. With a 20-byte code the
            // body is 26 + 24 = 50, and a study body is 26 + 5 = 31.
            headInfo.setbodyLength((short)(26+cmdCodeBodyInfo.getObjectLength()));
        }    
        else
            headInfo.setbodyLength((short)(31));
        
        commandTypeBodyInfo.setObjectContent(cmdType);
        
        //包内容
        ojbectList.add(commandTypeBodyInfo);  //命令类型
        ojbectList.add(commModuleBodyInfo);
        ojbectList.add(aTypeBodyInfo);
        ojbectList.add(aBrandBodyInfo);
        ojbectList.add(functionBtnBodyInfo);
        ojbectList.add(cmdCodeBodyInfo);
        
        boolean isAtype = false;                     //是否A类灯
        // The package is built with isAtype false and returned as the string that goes out over
        // UDP or the cloud.
        ProtocolPackage sendCmdPackage = new ProtocolPackage(headInfo ,ojbectList,isAtype);
        String sendCmdData = sendCmdPackage.getPackageInfo();
        
        return sendCmdData;
    }
    
    private void ShowRcStudyDialog(byte applianceType ,  byte functionId)
    {
        // A study request always has command type 1 and a one-byte code 00. It uses the
        // appliance's comm module and the pressed button's type and function.
        RemoteControl remoteCtrl = new RemoteControl();
        remoteCtrl.setCommandType((byte)1);  //学习
        remoteCtrl.setCommModule(mCommModule);
        remoteCtrl.setApplianceType(applianceType);
        remoteCtrl.setFunctionId(functionId);
        remoteCtrl.setCmdCode("00");
        String studyProtocolData = GetRcProtocolData(remoteCtrl);
        // Sends with whatever mode is current in mCloudControlSwitch, which SendProtocolData has
        // just refreshed.
        if (!mCloudControlSwitch) {
            SendUdpMsg(mDestDeviceIpAddr, studyProtocolData);
        } else {
            mCloudThread = new Thread(new CloudSendProtocolDataThread(studyProtocolData));
            mCloudThread.start();
        }
        
        // The message text follows the module value in the field comment for mCommModule: 1
        // infrared, 2 for 315 MHz, 3 for 433 MHz.
        if(mCommModule == 1)
            mStudyLoading.setMessage("正在学习红外按键,请稍候!");
        else if(mCommModule == 2)
            mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
        else if(mCommModule == 3)
            mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
        
        // The dialog stays up until a matching reply arrives or the user presses its cancel
        // button.
        mStudyLoading.show();
    }
    
    private void SendUdpMsg(String ipAddr ,String sendContent)
    {
        Message sendMsg = new Message();
        // The UDP client reads the target from IpAddress and the packet from Content. Posting
        // returns at once without waiting for a send.
        sendMsg.what = 262144;  //发送数据
        
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent); 
        sendMsg.setData(bundle);
        mUdpClient.revHandler.sendMessage(sendMsg);
    }
    
    /**
     * Sends one packet through Common.CloudSendControlData on a background thread and passes the
     * cloud's reply to the same parser the UDP path uses.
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
			    // Status 200 means the response body is a reply packet and goes through RecUdpData
			    // with no sender address. Status 0 shows the cloud-unavailable text, and any other
			    // status shows its reason and code.
			    if (res.getStatusCode() == 200)
			    {
                    String recString = res.getReciveData();
			        
			        RecUdpData("", recString);
			    }
			    else if (res.getStatusCode() == 0     )
                {
                    Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
                }
			    else 
                {
			        Common.showToast(res.getStatusReason() +" "+ String.valueOf(res.getStatusCode()), mActivity);
                }
			} catch (Exception e) 
			{
				// Any exception from the send or parse shows a generic cloud-failure toast.
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			} 
			finally
			{
                // Runs on every outcome, so the cloud progress dialog never stays open after a
                // send finishes.
                if (mProgressLoading != null)
                    mProgressLoading.dismiss();
			}
		}
	}
    
    @Override
    protected void onDestroy() {
       
        // Both worker threads are interrupted only if still alive, before the activity is torn
        // down.
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        
        if (mCloudThread != null && mCloudThread.isAlive()) {
            mCloudThread.interrupt();
        }
        
        super.onDestroy();
    }
    
}
