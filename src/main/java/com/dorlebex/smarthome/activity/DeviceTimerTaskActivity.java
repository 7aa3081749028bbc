/*
 * Lists, edits and syncs the timer tasks of one device, keeping them in a local database and
 * exchanging them with the device as protocol packets. Taps on the list and its buttons fill in
 * the shared mTimerTaskInfo or the whole table. Each action then builds a packet, records its comm
 * flag in mCommFlagSet and hands it to ConfigThread, which sends it by LAN UDP or through the
 * cloud and waits for a reply. Replies reach the main thread through ExHandler and are matched by
 * comm flag in RecUdpData. A match sets mIsConfigSuccess, updates the database and reloads the
 * list.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.DeviceTimerTaskAdapter;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.Macro;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.TimerTaskInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceTimerTaskActivity extends FragmentActivity {
    private TitleView mTitle;
    private DataBaseHelper mSqldata;
    /**
     * Local broadcast action; a TimerTaskInfo sent with it under the extra "TimerTaskInfo" is
     * pushed to the device as a single-item update.
     */
    public static final String UPDATE_CHECKBOX_ACTION = "com.dorlebex.smarthome.UPDATE_CHECKBOX_ACTION";

    private AppConfig mAppConfig;
    private List<TimerTaskInfo> mTimerTaskInfoList;
    /**
     * The task the edit dialogs and the single-item packet work on; for an existing row it is the
     * list's own object, so the edit panel writes straight into it.
     */
    private TimerTaskInfo mTimerTaskInfo = null;
    private DeviceInfo mDeviceInfo;

    private DeviceTimerTaskAdapter mTimerTaskAdapter;
    /**
     * Label text of the time picker, kept current by its change listener and copied into the edit
     * panel when the time dialog is confirmed.
     */
    private String mDateTimeStr = "";
    private Context mActivity = this;
    /**
     * Comm flags of the packets sent since the last clear; a reply counts only if its comm flag is
     * in this set.
     */
    private Set<Integer> mCommFlagSet = new HashSet<Integer>();

    private UdpClientThread mUdpClient;
    private Thread mUdpClientThread = null;
    private Thread mConfigThread;
    private final ExHandler mHandler = new ExHandler(this);
    private ProgressDialog mProgressLoading;
    private UpdateTimerCheckBoxReceiver mMessageReceiver;

    /**
     * Volatile because RecUdpData sets it on the main thread while ConfigThread polls it on its
     * worker thread.
     */
    private volatile boolean mIsConfigSuccess = false;
    /**
     * Refreshed from the database before every send, so it follows the device's current cloud
     * setting, not only the value from the intent.
     */
    private boolean mCloudControlSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timer_master);

        // 设置窗口标题栏
        mTitle = (TitleView) findViewById(R.id.titleView);
        mTitle.setTitle(R.string.timer_master);
        mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                finish();
            }
        });

        // 创建数据库
        mSqldata = new DataBaseHelper(this);
        mAppConfig = AppConfig.getAppConfig(this);

        InitProgressDialog();
        // The UDP client posts received data to mHandler, which passes it to RecUdpData.
        mUdpClient = new UdpClientThread(mHandler);
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();

        // The launching intent must carry a DeviceInfo under "DeviceInfo"; without it the next
        // line throws.
        mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
        mCloudControlSwitch = mDeviceInfo.getIsCloudControl();

        TextView addTimerText = (TextView) findViewById(R.id.textViewAddTimer);
        addTimerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task object is made first because the edit panel reads and writes
                // mTimerTaskInfo.
                AddTimerTaskInfo();
                ShowTimerTaskEditPanel();
            }
        });

        ListView taskList = (ListView) findViewById(R.id.listViewTimerTask);
        mTimerTaskInfoList = DataCommon.GetDeviceTimerTaskList(mSqldata, mDeviceInfo);
        mTimerTaskAdapter = new DeviceTimerTaskAdapter(DeviceTimerTaskActivity.this, mTimerTaskInfoList);
        taskList.setAdapter(mTimerTaskAdapter);

        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                TimerTaskInfo taskInfo = mTimerTaskInfoList.get(position);
                mTimerTaskInfo = taskInfo;
                ShowTimerTaskEditPanel();
            }
        });

        taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TimerTaskInfo taskInfo = (TimerTaskInfo) mTimerTaskInfoList.get(position);
                showTaskItemEditDialog(taskInfo);
                return true;
            }
        });

        TextView queryText = (TextView) findViewById(R.id.textViewQuery);
        queryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCommFlagSet.clear();
                // A query carries an all-zero 60-byte table, the same size the set command sends,
                // with command number 2.
                byte[] queryData = new byte[60];
                String content = ByteDeal.byteTobyteString(queryData, false);
                String queryConfigData = TimerTaskPkgInfo(true, content);

                if (!mProgressLoading.isShowing()) {
                    mProgressLoading.setMessage("正在查询设备定时,请稍候!");
                    mProgressLoading.show();
                }
                StartConfigThread(queryConfigData);
            }
        });

        TextView setText = (TextView) findViewById(R.id.textViewSet);
        setText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike a single-item edit, this sends the whole table, taking each row's enabled
                // flag from the adapter's checkbox states.
                String setContent = GetConfigTimerTaskContent();
                String setConfigData = TimerTaskPkgInfo(false, setContent);
                if (!mProgressLoading.isShowing()) {
                    mProgressLoading.setMessage("正在设置设备定时,请稍候!");
                    mProgressLoading.show();
                }
                StartConfigThread(setConfigData);
            }
        });

        registerMessageReceiver();
    }

    /**
     * Registered through LocalBroadcastManager, so only senders inside this app reach it;
     * onDestroy unregisters it.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new UpdateTimerCheckBoxReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CHECKBOX_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * One dialog is reused for every request; it cannot be dismissed by back, only by its cancel
     * button or by a reply or error handler.
     */
    private void InitProgressDialog() {
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setTitle("配置");
        mProgressLoading.setMessage("正在设置设备,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        mProgressLoading.setCancelable(false);
        mProgressLoading.setButton(DialogInterface.BUTTON2, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Packs the list into the 60-byte task table as a hex string, 6 bytes per slot: operate
     * number, the 4-digit time string written as its bytes, the repeat mask, the action and the
     * enabled flag. Unused slots are zero bytes. For example, 3 tasks give 18 data bytes plus (10
     * - 3) * 6 = 42 zero bytes, 60 in all. The adapter's enable array is indexed by the same
     * positions as mTimerTaskInfoList.
     */
    private String GetConfigTimerTaskContent() {
        String content = "";
        ByteDeal byteDeal = new ByteDeal();
        boolean[] enableStatusArray = mTimerTaskAdapter.mEnableStatusArray;

        for (int i = 0; i < mTimerTaskInfoList.size(); i++) {
            TimerTaskInfo taskInfo = mTimerTaskInfoList.get(i);
            int isEnable = enableStatusArray[i] ? 1 : 0;

            byteDeal.writeByte((byte) taskInfo.getOperateNum());
            byteDeal.writeByteString(taskInfo.getOperateTime());
            byteDeal.writeByte(taskInfo.getWeekDayRepeat());
            byteDeal.writeByte((byte) taskInfo.getTimerAction());
            byteDeal.writeByte((byte) isEnable);
        }

        int needNewCount = 10 - mTimerTaskInfoList.size();
        byte[] zeroBuffer = new byte[needNewCount * 6];
        byteDeal.writeByteString(ByteDeal.byteTobyteString(zeroBuffer, false));

        content = ByteDeal.byteTobyteString(byteDeal.getByte(), false);
        return content;
    }

    /**
     * Sends one task as separate protocol objects; a matching reply with a TimerOperateNum object
     * saves mTimerTaskInfo to the database, so the caller must set mTimerTaskInfo to this task
     * first.
     */
    public void StartConfigSingleItem(TimerTaskInfo taskInfo) {
        mCommFlagSet.clear();
        String timerConfigData = GetTimerTaskPkgInfo(taskInfo);
        if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
        }
        StartConfigThread(timerConfigData);
    }

    /**
     * The OK button checks the task in order: a nonzero repeat mask, a non-empty time, then a
     * nonzero operate number, toasting the first failure; only a task passing all three is sent.
     */
    private void ShowTimerTaskEditPanel() {
        View taskEditView = LayoutInflater.from(DeviceTimerTaskActivity.this).inflate(R.layout.timer_task_edit, null);
        InitTaskEditWidget(taskEditView);

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTimerTaskActivity.this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("定时编辑");
        builder.setView(taskEditView);
        builder.create();
        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (mTimerTaskInfo.getWeekDayRepeat() == 0) {
                    Common.showToast("请选择每周重复", mActivity);
                } else if (mTimerTaskInfo.getOperateTime().length() <= 0) {
                    Common.showToast("请选择定时时间", mActivity);
                } else if (mTimerTaskInfo.getOperateNum() == 0) {
                    Common.showToast("无法创建新定时任务", mActivity);
                } else {
                    StartConfigSingleItem(mTimerTaskInfo);
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Binds the edit view to mTimerTaskInfo: each change made in it is written straight back to
     * that object.
     */
    private void InitTaskEditWidget(View taskEditView) {

        SwitchButton operateSwitch = (SwitchButton) taskEditView.findViewById(R.id.operate_switch);
        // An action of 1 shows as on; any other value shows as off, and toggling writes back only
        // 1 or 0.
        if (mTimerTaskInfo.getTimerAction() == 1) {
            operateSwitch.setChecked(true);
        } else {
            operateSwitch.setChecked(false);
        }

        // Only the switch label depends on the device type; for example, type 6 gets the socket
        // label and unlisted types the generic action label.
        switch (mDeviceInfo.getDeviceType()) {
            case 0:
                operateSwitch.setText("安防开关");
                break;
            case 1:
                operateSwitch.setText("小夜灯开关");
                break;
            case 3:
                operateSwitch.setText("小夜灯开关");
                break;
            case 6:
                operateSwitch.setText("插座开关");
                break;
            case 7:
                operateSwitch.setText("LED灯开关");
                break;
            default:
                operateSwitch.setText("动作开关");
                break;
        }

        operateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mTimerTaskInfo.setTimerAction(1);
                } else {
                    mTimerTaskInfo.setTimerAction(0);
                }
            }
        });

        TextView weekDayText = (TextView) taskEditView.findViewById(R.id.textViewWeekDayRepeat);
        TextView selectWeekDayText = (TextView) taskEditView.findViewById(R.id.textSelectWeekDay);
        // This array is shared with the week-day dialog, which ticks entries in place, so earlier
        // choices stay ticked when that dialog is reopened.
        final boolean[] arraySelectStatus = Common.GetWeekDayRepeatValue(mTimerTaskInfo.getWeekDayRepeat());

        if (mTimerTaskInfo.getWeekDayRepeat() > 0) {
            selectWeekDayText.setText(Common.GetWeekDayRepeatText(arraySelectStatus));
        }
        weekDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowWeekDayRepeatPanel(taskEditView, arraySelectStatus);
            }
        });

        TextView dateTimeText = (TextView) taskEditView.findViewById(R.id.textViewDateTime);
        TextView selectDateTimeText = (TextView) taskEditView.findViewById(R.id.textSelectDateTime);
        // Operate time is four digits, minutes first then hours; for example "3008" shows as
        // 8时30分.
        if (mTimerTaskInfo.getOperateTime().length() == 4) {
            int minute = Integer.valueOf(mTimerTaskInfo.getOperateTime().substring(0, 2));
            int hour = Integer.valueOf(mTimerTaskInfo.getOperateTime().substring(2, 4));
            selectDateTimeText.setText(String.valueOf(hour) + "时" + String.valueOf(minute) + "分");

        }
        dateTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDateTimePanel(taskEditView);
            }
        });

    }

    /**
     * Builds a blank task for this device with the next operate number the database reports as
     * usable and a name ending in that number; the edit panel's OK check rejects it if that number
     * is 0.
     */
    private void AddTimerTaskInfo() {
        mTimerTaskInfo = new TimerTaskInfo();
        mTimerTaskInfo.setMasterUid(mDeviceInfo.getMasterUid());
        mTimerTaskInfo.setDeviceNum(mDeviceInfo.getDeviceNum());

        int operateNum = DataCommon.GetUsableOperateNum(mSqldata, mDeviceInfo);
        mTimerTaskInfo.setOperateNum(DataCommon.GetUsableOperateNum(mSqldata, mDeviceInfo));
        String taskName = "定时任务" + String.valueOf(operateNum);
        mTimerTaskInfo.setTimerTaskName(taskName);
    }

    private void ShowDateTimePanel(View taskEditView) {
        final TextView selectDateTimeText = (TextView) taskEditView.findViewById(R.id.textSelectDateTime);

        final View dateTimeView = LayoutInflater.from(DeviceTimerTaskActivity.this).inflate(R.layout.date_time_select, null);
        InitDateTimeWidget(dateTimeView);

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTimerTaskActivity.this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("设置时间");
        builder.setView(dateTimeView);
        builder.create();
        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimePicker timePicker = (TimePicker) dateTimeView.findViewById(R.id.timePickerTimer);
                // Stores the picker's value minutes first, as "%02d%02d" of minute then hour; 7:05
                // is stored as "0507".
                mTimerTaskInfo.setOperateTime(String.format(Locale.ENGLISH, "%02d%02d", timePicker.getCurrentMinute(), timePicker.getCurrentHour()));
                selectDateTimeText.setText(mDateTimeStr);
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Starts the picker at the task's stored time, or at the current time if none is stored. It
     * writes that start time into the task right away, so a task that opens this dialog always has
     * a 4-digit time.
     */
    private void InitDateTimeWidget(View dateTimeView) {
        TimePicker timePicker = (TimePicker) dateTimeView.findViewById(R.id.timePickerTimer);
        timePicker.setIs24HourView(true);
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        if (mTimerTaskInfo.getOperateTime().length() == 4) {
            // Splits the stored string the same way it was written: digits 0–1 are minutes, digits
            // 2–3 are hours.
            minute = Integer.valueOf(mTimerTaskInfo.getOperateTime().substring(0, 2));
            hour = Integer.valueOf(mTimerTaskInfo.getOperateTime().substring(2, 4));
        }

        final TextView showNowDateTimeText = (TextView) dateTimeView.findViewById(R.id.textViewNowDateTime);
        mDateTimeStr = new StringBuilder().append(hour).append("时").append(minute).append("分").toString();
        String repeatTime = String.format(Locale.ENGLISH, "%02d%02d", minute, hour);
        mTimerTaskInfo.setOperateTime(repeatTime);
        showNowDateTimeText.setText(mDateTimeStr);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String dateTimeStr = new StringBuilder().append(hourOfDay).append("时").append(minute).append("分").toString();
                mDateTimeStr = dateTimeStr;
                showNowDateTimeText.setText(dateTimeStr);
            }
        });

    }

    /**
     * The seven labels run Monday to Sunday, and the boolean at the same index marks each one.
     * Confirming joins the ticked names with "、" and converts the array to the repeat mask for the
     * task. When nothing is ticked, the task's mask is left as it was and a prompt is shown.
     */
    private void ShowWeekDayRepeatPanel(View taskEditView, final boolean[] arraySelectStatus) {
        final String[] arrayWeekDay = new String[] { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
        final TextView selectWeekDayText = (TextView) taskEditView.findViewById(R.id.textSelectWeekDay);

        Dialog alertDialog = new AlertDialog.Builder(this).setTitle("请选择每周重复").setIcon(R.drawable.rc_study)
            .setMultiChoiceItems(arrayWeekDay, arraySelectStatus, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    arraySelectStatus[which] = isChecked;
                }
            }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < arraySelectStatus.length; i++) {
                        if (arraySelectStatus[i]) {
                            stringBuilder.append(arrayWeekDay[i] + "、");
                        }
                    }
                    if (stringBuilder.length() > 0) {
                        // Drops the trailing "、" added after the last ticked name.
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        Common.showToast(stringBuilder.toString(), mActivity);
                        selectWeekDayText.setText(stringBuilder.toString());
                        mTimerTaskInfo.setWeekDayRepeat(Common.GetWeekDayRepeat(arraySelectStatus));
                    } else {
                        Common.showToast("请选择每周重复", mActivity);
                    }
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();

        alertDialog.show();
    }

    /**
     * Long press offers edit or delete; delete removes the row from the local database only, sends
     * nothing to the device, and then reloads the list.
     */
    private void showTaskItemEditDialog(final TimerTaskInfo taskInfo) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.timer_task_option);
        String[] dataArray = new String[] { "编辑定时任务", "删除定时任务" };

        dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        mTimerTaskInfo = taskInfo;
                        ShowTimerTaskEditPanel();
                        break;

                    case 1:

                        DataCommon.DeleteTimerTaskData(mSqldata, taskInfo);
                        mTimerTaskInfoList = DataCommon.GetDeviceTimerTaskList(mSqldata, mDeviceInfo);
                        mTimerTaskAdapter.setDeviceTimerTaskList(mTimerTaskInfoList);
                        mTimerTaskAdapter.notifyDataSetChanged();
                        break;
                }
            }

        }).show();
    }

    /*
     * 定时任务数据包
     */
    private String TimerTaskPkgInfo(boolean isQuery, String content) {
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = mDeviceInfo.getMasterUid();
        // The master UID is reversed by ByteDeal.byteStringInvert before it goes into the header.
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());

        if (isQuery) {
            headInfo.setCommandNum((byte) 2);
        } else {
            headInfo.setCommandNum((byte) 3);
        }

        int commFlag = mAppConfig.getProtocolCommFlag();
        // Each packet takes the comm flag the app config gives now and records it so RecUdpData
        // can match the reply.
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) 0xFF);

        int bodyLen = 3 + 60;
        headInfo.setbodyLength((short) bodyLen);

        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        ProtocolBodyInfo timerTaskListBodyInfo = new ProtocolBodyInfo();
        int objectLength = 6 * 10;
        timerTaskListBodyInfo.setObjectLength(objectLength + 3);
        timerTaskListBodyInfo.setObjectId(ParamObject.TimerTask);
        timerTaskListBodyInfo.setObjectContent(content);
        ojbectList.add(timerTaskListBodyInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    /*
     * 获取定时任务数据包
     */
    private String GetTimerTaskPkgInfo(TimerTaskInfo timerTask) {
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = mDeviceInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        headInfo.setCommandNum((byte) 3);

        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) 0xFF);

        int bodyLen = 4 + 5 + 4 + 4 + 4;
        headInfo.setbodyLength((short) bodyLen);
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        ProtocolBodyInfo operateNumBodyInfo = new ProtocolBodyInfo();
        operateNumBodyInfo.setObjectLength(4);
        operateNumBodyInfo.setObjectId(ParamObject.TimerOperateNum);
        // Operate number is written as two hex digits, for example 10 becomes "0A".
        operateNumBodyInfo.setObjectContent(String.format("%02X", timerTask.getOperateNum()));
        ojbectList.add(operateNumBodyInfo);

        ProtocolBodyInfo operateTimerBodyInfo = new ProtocolBodyInfo();
        operateTimerBodyInfo.setObjectLength(5);
        operateTimerBodyInfo.setObjectId(ParamObject.TimerTime);
        operateTimerBodyInfo.setObjectContent(timerTask.getOperateTime());
        ojbectList.add(operateTimerBodyInfo);

        ProtocolBodyInfo dayRepeatBodyInfo = new ProtocolBodyInfo();
        dayRepeatBodyInfo.setObjectLength(4);
        dayRepeatBodyInfo.setObjectId(ParamObject.TimerWeekDayRepeat);
        dayRepeatBodyInfo.setObjectContent(String.format("%02x", timerTask.getWeekDayRepeat()));
        ojbectList.add(dayRepeatBodyInfo);

        ProtocolBodyInfo actionBodyInfo = new ProtocolBodyInfo();
        actionBodyInfo.setObjectLength(4);
        actionBodyInfo.setObjectId(ParamObject.TimerAction);
        // Action and enabled flag are written as two decimal digits, so 1 becomes "01".
        actionBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", timerTask.getTimerAction()));
        ojbectList.add(actionBodyInfo);

        ProtocolBodyInfo enableBodyInfo = new ProtocolBodyInfo();
        enableBodyInfo.setObjectLength(4);
        enableBodyInfo.setObjectId(ParamObject.TimerEnable);
        enableBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", timerTask.getIsEnable()));
        ojbectList.add(enableBodyInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    /**
     * Sets the dialog title from the current cloud setting, then replaces any running config
     * thread with one that sends this packet.
     */
    private void StartConfigThread(String sendUdpData) {
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());

        if (mCloudControlSwitch) {
            mProgressLoading.setTitle("云服务控制");
        } else {
            mProgressLoading.setTitle("局域网控制");
        }

        // The old worker checks its interrupt flag only after each timeout window, so it may still
        // be waiting briefly after this.
        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }

        mConfigThread = new Thread(new ConfigThread(sendUdpData));
        mConfigThread.start();

        mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Sends one packet and, on LAN, waits for the reply flag. Results go back to the main thread
     * as messages: 1003 for success and 1004 for failure.
     */
    private class ConfigThread implements Runnable {
        private String mSendUdpData = "";

        public ConfigThread(String sendUdpData) {
            mSendUdpData = sendUdpData;
        }

        @Override
        public void run() {
            try {
                mIsConfigSuccess = false;
                // An IP address of 5 characters or fewer is treated as missing, and nothing is
                // sent.
                if (mDeviceInfo.getIpAddress().length() > 5) {
                    if (!mCloudControlSwitch) // 非云服务
                    {
                        SendUdpMsg(mDeviceInfo.getIpAddress(), mSendUdpData);
                    } else // 云服务控制
                    {
                        // The cloud call runs on this worker thread; status 200 feeds the returned
                        // data into the same reply path as a LAN packet, and status 0 reports the
                        // cloud as unavailable.
                        CloudRes res = Common.CloudSendControlData(mSendUdpData);
                        if (mProgressLoading != null) {
                            mProgressLoading.dismiss();
                        }

                        if (res.getStatusCode() == 200) {
                            SendUIUdpData(res.getReciveData());
                        } else if (res.getStatusCode() == 0) {
                            SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
                        } else {
                            SendUIMsg(1004, res.getStatusReason() + " " + String.valueOf(res.getStatusCode()));
                        }
                    }

                    // The retry loop runs only for LAN sends; the cloud path gets its answer from
                    // the call above.
                    if (!mCloudControlSwitch) {
                        // Up to 3 waits of Macro.COMM_TIMEOUT each, with a resend after the first
                        // and second; after the third a timeout message is posted.
                        int tryCount = 3;
                        while (tryCount > 0) {
                            long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
                            long startTimeTickCount = Calendar.getInstance().getTimeInMillis();
                            // Spins on the clock and checks the success flag only when the elapsed
                            // milliseconds are a multiple of 100.
                            while ((startTimeTickCount - initTimeTickCount) < Macro.COMM_TIMEOUT) {
                                startTimeTickCount = Calendar.getInstance().getTimeInMillis();
                                if ((startTimeTickCount - initTimeTickCount) % 100 == 0) {
                                    if (mIsConfigSuccess) {
                                        break;
                                    }
                                }
                            }
                            // A reply or an interrupt ends the waiting at once.
                            if (mIsConfigSuccess || Thread.currentThread().isInterrupted()) {
                                break;
                            } else {
                                tryCount--;
                                if (tryCount == 0) {
                                    if (!mIsConfigSuccess) {
                                        SendUIMsg(1004, "通信超时");
                                    }
                                    break;
                                } else if (!mCloudControlSwitch) {
                                    SendUdpMsg(mDeviceInfo.getIpAddress(), mSendUdpData);
                                }
                            }
                        }
                    }
                } else {
                    SendUIMsg(1004, "主机设备IP不存在");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a result message to mHandler so it is handled on the main thread; ExHandler sends 1003
     * to DealConfigResultOK and 1004 to DealConfigResultNG.
     */
    public void SendUIMsg(int flag, String content) {
        Message myMessage = new Message();
        myMessage.what = flag;
        myMessage.obj = content;
        mHandler.sendMessage(myMessage);
    }

    /**
     * Hands the target IP and the packet hex string to the UDP client thread through its own
     * handler under the keys "IpAddress" and "Content".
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

    /**
     * Wraps cloud reply data as a 291 message with an empty sender, so it is handled by RecUdpData
     * just like a UDP reply.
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

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep a
     * destroyed activity alive; messages that arrive after it is collected are dropped.
     */
    private static class ExHandler extends Handler {
        private final WeakReference<DeviceTimerTaskActivity> mActivity;

        public ExHandler(DeviceTimerTaskActivity activity) {
            mActivity = new WeakReference<DeviceTimerTaskActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceTimerTaskActivity activity = mActivity.get();

            if (activity != null) {
                if (msg.what == 291) {
                    String recData = msg.getData().getString("RecData");
                    String senderIp = msg.getData().getString("SenderIp");
                    activity.RecUdpData(senderIp, recData);
                } else if (msg.what == 1003) {
                    activity.DealConfigResultOK(msg.obj.toString());
                } else if (msg.what == 1004) {
                    activity.DealConfigResultNG(msg.obj.toString());
                }
            }
        }
    }

    /**
     * Reads a reply only if it is legal protocol data, has reply flag 0, 4 or 5, and carries a
     * comm flag this screen sent. A match sets mIsConfigSuccess, which stops ConfigThread's
     * waiting. Flags 4 and 5 report device fault and busy; flag 0 is handled per object, and the
     * first unknown object id ends processing of the rest.
     */
    private void RecUdpData(String senderIp, String recData) {
        boolean isLegalData = Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData));

        try {
            if (isLegalData) {
                ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
                int recReplyFlag = dataParse.getReplyFlag();
                if (recReplyFlag == 0 || recReplyFlag == 4 || recReplyFlag == 5)// 表示是回馈数据
                {
                    int commFlag = dataParse.getCommFlag();// 在发送集合中可以找到
                    if (mCommFlagSet.contains(commFlag)) {
                        byte commandFlag = (byte) dataParse.getCommandFlag();// 指令

                        mIsConfigSuccess = true;
                        int replyFlag = dataParse.getReplyFlag();
                        if (replyFlag == 4) // 0x04,设备故障
                        {
                            SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
                        } else if (replyFlag == 5) // 0x05,设备忙
                        {
                            SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
                        } else {
                            ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);

                            for (int i = 0; i < ojbectList.size(); i++) {
                                ProtocolBodyInfo bodyInfo = ojbectList.get(i);

                                if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.TimerOperateNum)) {
                                    SendUIMsg(1003, "定时任务更新成功");
                                    // A single-item reply saves the task that was sent, from
                                    // mTimerTaskInfo, then reloads the list from the database.
                                    DataCommon.UpdateTimerTaskInfo(mSqldata, mTimerTaskInfo);
                                    RefreshListView();
                                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.TimerTask)) {
                                    // Command 2 means the reply answers a query, so its table
                                    // replaces the stored tasks; for a set reply only success is
                                    // reported.
                                    if (commandFlag == 2) {
                                        SendUIMsg(1003, "定时策略表查询成功");
                                        String content = bodyInfo.getObjectContent();
                                        UpdateQueryTimerTaskList(content);
                                    } else {
                                        SendUIMsg(1003, "定时策略表设置成功");
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void DealConfigResultOK(String str) {
        Common.showToast(str, mActivity);

        if (mProgressLoading != null) {
            mProgressLoading.dismiss();
        }
    }

    /**
     * On failure the list is reloaded from the database, so the displayed rows match what was last
     * stored.
     */
    private void DealConfigResultNG(String str) {
        Common.showToast(str, mActivity);
        if (mProgressLoading != null) {
            mProgressLoading.dismiss();
        }

        RefreshListView();
    }

    /**
     * Replaces every stored task of this device with the queried table. Only a 60-byte table is
     * read: 10 slots of 6 bytes (12 hex characters), and a slot counts if its first byte, the
     * operate number, is above 0. Java bytes are signed, so only 1 to 127 pass. Any other length
     * leaves the device with no tasks. The list is reloaded in all cases.
     */
    private void UpdateQueryTimerTaskList(String content) {
        try {
            DeleteDeviceTimerTaskInfo();
            List<String> timerTaskList = new ArrayList<String>();
            byte[] contentBytes = ByteDeal.byteStringTobyte(content);

            if (contentBytes.length == 60) {
                for (int i = 0; i < 10; i++) {
                    if (contentBytes[i * 6] > 0) {
                        String perTimerTaskContent = content.substring(i * 12, (i + 1) * 12);
                        timerTaskList.add(perTimerTaskContent);
                    }
                }
            }

            for (String perTask : timerTaskList) {
                byte[] perTaskData = ByteDeal.byteStringTobyte(perTask);

                if (perTaskData.length == 6) {
                    TimerTaskInfo timerTaskInfo = new TimerTaskInfo();
                    timerTaskInfo.setMasterUid(mDeviceInfo.getMasterUid());
                    timerTaskInfo.setDeviceNum(mDeviceInfo.getDeviceNum());

                    ByteDeal byteDeal = new ByteDeal(perTaskData);
                    int taskIndex = byteDeal.readByte();
                    // Reads the two time bytes back as a 4-character string, the same
                    // minute-then-hour form the edit dialogs use.
                    String operTime = byteDeal.readByteString(2, false);
                    byte weekRepeatValue = (byte) byteDeal.readByte();
                    int action = byteDeal.readByte();
                    int isEnable = byteDeal.readByte();

                    timerTaskInfo.setOperateNum(taskIndex);
                    timerTaskInfo.setTimerTaskName("定时任务" + String.valueOf(taskIndex));
                    timerTaskInfo.setOperateTime(operTime);
                    timerTaskInfo.setWeekDayRepeat(weekRepeatValue);
                    timerTaskInfo.setTimerAction(action);
                    timerTaskInfo.setIsEnable(isEnable);

                    DataCommon.UpdateTimerTaskInfo(mSqldata, timerTaskInfo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RefreshListView();
        }
    }

    private void RefreshListView() {
        mTimerTaskInfoList = DataCommon.GetDeviceTimerTaskList(mSqldata, mDeviceInfo);
        mTimerTaskAdapter.setDeviceTimerTaskList(mTimerTaskInfoList);
        mTimerTaskAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes every DeviceTimerTaskInfo row for this master UID and device number; the database is
     * closed in finally even when the delete fails.
     */
    private void DeleteDeviceTimerTaskInfo() {
        SQLiteDatabase db = mSqldata.getWritableDatabase();
        try {
            String masterUid = mDeviceInfo.getMasterUid();
            String deviceNumStr = String.valueOf(mDeviceInfo.getDeviceNum());
            String sqlDeleteLedColor = "masterUid=? and deviceNum=?";
            String[] value = new String[] { masterUid, deviceNumStr };

            db.delete("DeviceTimerTaskInfo", sqlDeleteLedColor, value);

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Any sender of UPDATE_CHECKBOX_ACTION with a TimerTaskInfo extra makes that task current and
     * sends it as a single-item update; intents without such a task are ignored.
     */
    public class UpdateTimerCheckBoxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (UPDATE_CHECKBOX_ACTION.equals(intent.getAction()) && intent != null) {
                TimerTaskInfo taskInfo = (TimerTaskInfo) intent.getExtras().getSerializable("TimerTaskInfo");

                if (taskInfo != null) {
                    mTimerTaskInfo = taskInfo;
                    StartConfigSingleItem(taskInfo);
                }
            }
        }
    }

    /**
     * Stops both worker threads and unregisters the local receiver before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }

        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }
}
