/*
 * Shows timer tasks with an enable checkbox per row. setDeviceTimerTaskList stores the list and
 * rebuilds mEnableStatusArray from each task's isEnable flag; the constructor goes through it too.
 * getView formats name, time, weekday repeat and action, and binds the checkbox to the array slot
 * for that position. A user toggle updates the array and the task object, then broadcasts the task
 * locally so DeviceTimerTaskActivity can act on it. Replacing the list here does not refresh the
 * view; the caller must call notifyDataSetChanged.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.DeviceTimerTaskActivity;
import com.dorlebex.smarthome.bean.TimerTaskInfo;
import com.dorlebex.smarthome.util.Common;

import java.util.List;

/**
 * 定时任务列表。每行一个使能复选框，mEnableStatusArray 与列表同序；
 * 用户勾选时发送 UPDATE_CHECKBOX_ACTION 广播，附带 "TimerTaskInfo"。
 */
public class DeviceTimerTaskAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TimerTaskInfo> mTimerTaskList;
	private Context mContext;

	/**
	 * One flag per task, indexed like mTimerTaskList; if the list changes size without
	 * setDeviceTimerTaskList, getView can index past the end.
	 */
	public boolean[] mEnableStatusArray;

	public DeviceTimerTaskAdapter(Context context, List<TimerTaskInfo> timerTaskList) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		setDeviceTimerTaskList(timerTaskList);
	}

	public void setDeviceTimerTaskList(List<TimerTaskInfo> timerTaskList) {
		mTimerTaskList = timerTaskList;
		mEnableStatusArray = new boolean[timerTaskList.size()];
		for (int i = 0; i < timerTaskList.size(); i++) {
			// Only the value 1 counts as enabled; 0 or any other value starts unchecked.
			mEnableStatusArray[i] = timerTaskList.get(i).getIsEnable() == 1;
		}
	}

	@Override
	public int getCount() {
		return mTimerTaskList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTimerTaskList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView nameText;
		TextView timeText;
		TextView weekDayText;
		TextView actionText;
		CheckBox enableCheckBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled; the ViewHolder in the tag saves repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_timer_list, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.textViewTimerTaskName);
			holder.timeText = (TextView) convertView.findViewById(R.id.textViewTimerTime);
			holder.weekDayText = (TextView) convertView.findViewById(R.id.textViewTimerWeekDay);
			holder.actionText = (TextView) convertView.findViewById(R.id.textViewTimerAction);
			holder.enableCheckBox = (CheckBox) convertView.findViewById(R.id.checkBoxTimerEnable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TimerTaskInfo taskInfo = mTimerTaskList.get(position);
		holder.nameText.setText(taskInfo.getTimerTaskName());

		// 操作时间存为 "mmhh"：分在前，时在后
		String operateTime = taskInfo.getOperateTime();
		// Example: "3008" is 08 hours, 30 minutes and shows as "08:30"; any string not of length 4
		// shows blank.
		if (operateTime.length() == 4) {
			holder.timeText.setText(operateTime.substring(2, 4) + ":" + operateTime.substring(0, 2));
		} else {
			holder.timeText.setText("");
		}
		holder.weekDayText.setText(Common.GetWeekDayRepeatShow(Common.GetWeekDayRepeatValue(taskInfo.getWeekDayRepeat())));
		// Action 1 shows "打开"; every other value shows "关闭".
		holder.actionText.setText(taskInfo.getTimerAction() == 1 ? "打开" : "关闭");

		// 先去掉旧监听再设状态，重绘时不会发广播
		final int pos = position;
		holder.enableCheckBox.setOnCheckedChangeListener(null);
		holder.enableCheckBox.setChecked(mEnableStatusArray[position]);
		holder.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates both the array and the task, so a redraw keeps the new state and the
				// broadcast carries the changed isEnable.
				mEnableStatusArray[pos] = isChecked;
				taskInfo.setIsEnable(isChecked ? 1 : 0);
				Intent intent = new Intent(DeviceTimerTaskActivity.UPDATE_CHECKBOX_ACTION);
				intent.putExtra("TimerTaskInfo", taskInfo);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		});

		return convertView;
	}
}
