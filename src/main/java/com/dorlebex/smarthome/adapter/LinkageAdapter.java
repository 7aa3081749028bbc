/*
 * Shows linkage rules with an enable checkbox per row. setLinkageInfoList stores the list and
 * copies each rule's enable flag into mEnableStatusArray; the constructor goes through it too.
 * getView turns the trigger factor type, value and action type into one "condition → action" line
 * using the two label tables, and binds the checkbox to the array slot. A user toggle updates
 * array and rule, then sends the rule in a local broadcast for LinkageActivity. Replacing the list
 * does not refresh the view; the caller must call notifyDataSetChanged.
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
import com.dorlebex.smarthome.activity.LinkageActivity;
import com.dorlebex.smarthome.bean.LinkageInfo;

import java.util.List;

/**
 * 联动信息列表。每行一个使能复选框，mEnableStatusArray 与列表同序；
 * 用户勾选时发送 UPDATE_LINK_CHECKBOX_ACTION 广播，附带 "LinkageInfo"。
 */
public class LinkageAdapter extends BaseAdapter {

	/**
	 * Labels for trigger factor types 1 to 7, stored at index type-1; the last entry takes no
	 * threshold value.
	 */
	private static final String[] FACTOR_ARRAY = {"温度大于", "温度小于", "湿度大于", "湿度小于", "亮度大于",
			"亮度小于", "安防报警"};
	/**
	 * Labels for trigger action types 1 to 10, stored at index type-1.
	 */
	private static final String[] ACTION_ARRAY = {"遥控命令", "LED 灯警示快闪", "插座打开", "插座关闭",
			"LED灯打开", "LED灯关闭", "LED灯调亮", "LED灯调暗", "LED灯色温++", "LED灯色温--"};

	private LayoutInflater inflater;
	private List<LinkageInfo> mLinkageInfoList;
	private Context mContext;

	/**
	 * One flag per rule, indexed like mLinkageInfoList; it must be rebuilt through
	 * setLinkageInfoList whenever the list changes size.
	 */
	public boolean[] mEnableStatusArray;

	public LinkageAdapter(Context context, List<LinkageInfo> linkageInfoList) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		setLinkageInfoList(linkageInfoList);
	}

	public void setLinkageInfoList(List<LinkageInfo> linkageInfoList) {
		mLinkageInfoList = linkageInfoList;
		mEnableStatusArray = new boolean[linkageInfoList.size()];
		for (int i = 0; i < linkageInfoList.size(); i++) {
			mEnableStatusArray[i] = linkageInfoList.get(i).getIsEnable();
		}
	}

	@Override
	public int getCount() {
		return mLinkageInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLinkageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView nameText;
		TextView detailText;
		CheckBox enableCheckBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_linkage_list, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.textViewLinkageName);
			holder.detailText = (TextView) convertView.findViewById(R.id.textViewLinkageDetail);
			holder.enableCheckBox = (CheckBox) convertView.findViewById(R.id.checkBoxLinkageEnable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final LinkageInfo linkageInfo = mLinkageInfoList.get(position);
		holder.nameText.setText(linkageInfo.getLinkageName());

		// 触发条件 -> 动作
		String factor = "";
		int factorType = linkageInfo.getTriggerFactorType();
		// Example: type 1 with value 30 gives "温度大于30"; type 7 gives "安防报警" with no value; 0 or 8
		// leaves the condition empty.
		if (factorType >= 1 && factorType <= FACTOR_ARRAY.length) {
			factor = FACTOR_ARRAY[factorType - 1];
			if (factorType < FACTOR_ARRAY.length) {
				factor += linkageInfo.getTriggerFactorValue();
			}
		}
		String action = "";
		int actionType = linkageInfo.getTriggerAction();
		// Action types outside 1 to 10 leave the action text empty.
		if (actionType >= 1 && actionType <= ACTION_ARRAY.length) {
			action = ACTION_ARRAY[actionType - 1];
		}
		// Example: factor type 1, value 30 and action 3 give "温度大于30 → 插座打开".
		holder.detailText.setText(factor + " → " + action);

		// 先去掉旧监听再设状态，重绘时不会发广播
		final int pos = position;
		holder.enableCheckBox.setOnCheckedChangeListener(null);
		holder.enableCheckBox.setChecked(mEnableStatusArray[position]);
		holder.enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes back to both the array and the rule, so a redraw keeps the state and the
				// broadcast carries the new flag.
				mEnableStatusArray[pos] = isChecked;
				linkageInfo.setIsEnable(isChecked);
				Intent intent = new Intent(LinkageActivity.UPDATE_LINK_CHECKBOX_ACTION);
				intent.putExtra("LinkageInfo", linkageInfo);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		});

		return convertView;
	}
}
