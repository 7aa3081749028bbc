/*
 * Shows devices as rows with a name, a type icon and a checkbox, and records which rows are
 * checked in mSelectStatusArray, indexed by list position. Checks come from two places: from the
 * user, through each row's checkbox listener, and from the group set, where every device whose
 * number is in that set is marked checked by applyGroupSelection. setDeviceList swaps in a new
 * list with a fresh all-unchecked array and then reapplies the group set. The array length
 * therefore follows the list size as long as the list changes only through this adapter.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectDeviceAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;  
	private List<DeviceInfo> mDeviceList;
	private Context mContext;
	
	/**
	 * Public so that callers can read which positions are checked. Its length must equal the
	 * device list size, since getView indexes it by position.
	 */
	public boolean[] mSelectStatusArray;
	/**
	 * Starts empty so that applyGroupSelection can run from setDeviceList before any group set is
	 * given.
	 */
	private Set<Integer> mHasGroupDeviceNumSet=new HashSet<Integer>();
	
	public SelectDeviceAdapter(Context context,List<DeviceInfo> deviceList){
		this.inflater=LayoutInflater.from(context); 
		
		mDeviceList=deviceList;
		mContext=context;
		mSelectStatusArray=new boolean[deviceList.size()];
		for(int i=0;i<deviceList.size();i++){
			mSelectStatusArray[i]=false;
		}
	}
	
	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_device_select, null); 
		
		DeviceInfo deviceInfo=mDeviceList.get(position);
		
		TextView textView=(TextView) view.findViewById(R.id.deviceNameTextView);
		textView.setText(deviceInfo.getDeviceName());
		
		ImageView deviceImageView=(ImageView) view.findViewById(R.id.deviceImageView);
		// Type codes 0, 2, 3, 6 and 7 get their own icons; any other code, for example 5, gets the
		// generic device icon.
		if(deviceInfo.getDeviceType()==0){
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_master_72));
		}else if(deviceInfo.getDeviceType()==3){
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_beixi_72));
		}else if(deviceInfo.getDeviceType()==6){
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_socket_72));
		}else if(deviceInfo.getDeviceType()==7){
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_led_72));
		}else if(deviceInfo.getDeviceType()==2){
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_doorbell_72));
		}else{
			deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ext_device_72));
		}
		
		CheckBox selectValue=(CheckBox) view.findViewById(R.id.checkBoxSelect);
		final int pos=position;
		// The listener is attached before setChecked, so the call below also goes through it and
		// writes back the same stored value. After that, user taps update the array at this row's
		// position.
		selectValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				mSelectStatusArray[pos]=isChecked;
			}
		});
		
		selectValue.setChecked(mSelectStatusArray[position]);
		
		return view;
	}

	/**
	 * Marking is additive: devices already checked stay checked even when their numbers are not in
	 * the new set.
	 */
	public void setGroupDeviceNumSet(Set<Integer> groupDeviceNumSet) {
		mHasGroupDeviceNumSet=groupDeviceNumSet;
		applyGroupSelection();
	}

	private void applyGroupSelection(){
		for(int i=0;i<mDeviceList.size();i++){
			// The cast makes the device number box to Integer, the set's element type, so that
			// contains can match it.
			if(mHasGroupDeviceNumSet.contains((int)mDeviceList.get(i).getDeviceNum())){
				mSelectStatusArray[i]=true;
			}
		}
	}

	/**
	 * The new array is built before applyGroupSelection runs, since that loop indexes the array by
	 * positions in the new list. User checks made on the old list are dropped.
	 */
	public void setDeviceList(List<DeviceInfo> deviceInfoList) {
		mSelectStatusArray=new boolean[deviceInfoList.size()];
		for(int i=0;i<deviceInfoList.size();i++){
			mSelectStatusArray[i]=false;
		}
		
		mDeviceList.clear();
		mDeviceList.addAll(deviceInfoList);
		applyGroupSelection();
	}

	
	
}
