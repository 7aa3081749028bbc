/*
 * Feeds a list view with one row per scene item, showing an icon picked from the item's scene type
 * and the item's name. The adapter reads straight from the list handed to its constructor, so
 * getCount, getItem and getView all see that same shared list, and setSceneInfoItemList refills it
 * in place.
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
import com.dorlebex.smarthome.bean.SceneInfoItem;

import java.util.List;

public class SceneInfoAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;  
	private Context mContext;
	private List<SceneInfoItem> mSceneInfoList;
	
	public SceneInfoAdapter(Context context,List<SceneInfoItem> sceneInfoList){
		this.inflater=LayoutInflater.from(context); 
		
		mContext=context;
		mSceneInfoList=sceneInfoList;
	}
	
	@Override
	public int getCount() {
		return mSceneInfoList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mSceneInfoList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		// A new row is inflated on every call and the recycled view in arg1 is not used, so
		// nothing set on an earlier row can carry into this one.
		View view = inflater.inflate(R.layout.item_scene_list, null); 
		
		SceneInfoItem sceneInfo=mSceneInfoList.get(arg0);
		
		ImageView sceneImageView=(ImageView) view.findViewById(R.id.sceneImageView);
		int sceneType=sceneInfo.getSceneType();
		
		// Types 1 to 6 each map to their own icon; any other value, such as 0 or 7, falls to the
		// generic scene icon.
		switch(sceneType){
		case 1: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_home_in_72)); break;
		case 2: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_home_out_72)); break;
		case 3: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_timer_72)); break;
		case 4: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_user_72)); break;
		case 5: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_rest_72)); break;
		case 6: sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_study_72)); break;
		default:  sceneImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.scene_72)); break;
		}
		
		TextView textView=(TextView) view.findViewById(R.id.sceneNameTextView);
		textView.setText(sceneInfo.getSceneItemName());
		
		return view;
	}

	/**
	 * Replaces the contents of the constructor's list rather than the reference, so the caller's
	 * list changes too, and the list view only redraws after notifyDataSetChanged is called. The
	 * argument must be a different list object from the one held here, since clear runs before
	 * addAll.
	 */
	public void setSceneInfoItemList(List<SceneInfoItem> sceneInfoList) {
		mSceneInfoList.clear();
		mSceneInfoList.addAll(sceneInfoList);
	}

	
}
