/*
 * Lists cameras found by a search, one row per CamerInfo. Each row shows the name with its
 * address, the camera id, and an icon telling whether the camera is already added. Rows read from
 * the list given to the constructor, which setCamerInfoList refills in place.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CamerInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;  
	private Context mContext;
	private List<CamerInfo> mCamerInfoList=new ArrayList<CamerInfo>();
	
	public SearchListAdapter(Context context,List<CamerInfo> sceneTypeList){
		this.mContext=context;
		inflater=LayoutInflater.from(context);
		mCamerInfoList=sceneTypeList;
	}
	
	@Override
	public int getCount() {
		
		return mCamerInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mCamerInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each call inflates a fresh row instead of reusing convertView, so every field below is
		// set from scratch.
		View view=inflater.inflate(R.layout.item_camer_search, null);
		CamerInfo camerInfo=mCamerInfoList.get(position);
		
		TextView camerTextView=(TextView) view.findViewById(R.id.deviceIdTextView);
		// The name and IP address are joined by an underscore into one label.
		camerTextView.setText(camerInfo.getCamerName()+"_"+camerInfo.getCamerIpAddr());
		
		ImageView addImageView=(ImageView) view.findViewById(R.id.imageViewAdd);
		// Cameras not yet added show the add icon; added ones show a tick.
		if(!camerInfo.getIsAdded()){
			addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.camera_add_32));
		}else{
			addImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tick));
		}
		
		TextView camerIdTextView=(TextView) view.findViewById(R.id.textViewDeviceId);
		camerIdTextView.setText(camerInfo.getCamerId());
		return view;
	}

	/**
	 * Clears and refills the held list, which is the caller's constructor list, so the argument
	 * must be a different list object. The view redraws only after notifyDataSetChanged is called.
	 */
	public void setCamerInfoList(List<CamerInfo> camerInfoList) {
		mCamerInfoList.clear();
		mCamerInfoList.addAll(camerInfoList);
	}
}
