/*
 * Fills a grid of appliance cells, each showing the appliance name and an icon picked from its
 * type number. Any type outside 1 to 10 falls back to icon_custom. Cells are recycled through a
 * ViewHolder kept in the view's tag. The adapter holds the ArrayList given to its constructor, so
 * changes the caller makes to that list appear once the adapter is notified.
 */
package com.dorlebex.smarthome.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;

import java.util.ArrayList;

public class ApplianceAdapter extends BaseAdapter {

	private Activity activity;

	/**
	 * This empty list is replaced by the constructor argument, so a null argument makes getCount
	 * throw.
	 */
	private ArrayList<ApplianceInfo> mApplianceInfoList = new ArrayList<ApplianceInfo>();

	public ApplianceAdapter(Activity activity,
			ArrayList<ApplianceInfo> applianceInfoList) {
		super();
		this.activity = activity;
		mApplianceInfoList = applianceInfoList;
	}

	@Override
	public int getCount() {
		return mApplianceInfoList.size();
	}

	@Override
	public ApplianceInfo getItem(int position) {
		// Covariant return: callers get an ApplianceInfo without a cast.
		return mApplianceInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView txtViewTitle;
	
		public ImageView imgViewFlag;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater comes from the Activity on each call.
		LayoutInflater inflator = activity.getLayoutInflater();
		// Only a new cell is inflated and has its views cached. A recycled cell already carries
		// its holder, so the holder is read from the tag below in both cases.
		if (convertView == null) {
			final ViewHolder viewHolder = new ViewHolder();
			convertView = inflator.inflate(R.layout.gridview_row, null);
			viewHolder.txtViewTitle = (TextView) convertView
					.findViewById(R.id.textViewCurrentStatus);
		
			viewHolder.imgViewFlag = (ImageView) convertView
					.findViewById(R.id.imageView1);
			convertView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		ApplianceInfo applianceInfo = mApplianceInfoList.get(position);
		holder.txtViewTitle.setText(applianceInfo.getApplianceName());
		
		int applianceType = applianceInfo.getApplianceType();
		// Every branch sets an image, so a recycled cell never keeps the previous cell's icon.
		// Example: type 8 gives light, type 10 gives icon_stb_72, and type 0 or 11 gives
		// icon_custom.
		switch (applianceType) {
			case 1:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_tv));
				break;
			case 2:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_ac));
				break;
			case 3:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_alarm));
				break;
			case 4:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_sound));
				break;
				
			case 5:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_outlet));
				break;
				
			case 6:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_sw));
				break;
				
			case 7:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_fan));
				break;
				
			case 8:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.light));
				break;
			case 9:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.curtain_128));
				break;

			case 10:	//机顶盒
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_stb_72));
				break;
			default:
				holder.imgViewFlag.setImageDrawable(activity.getResources().getDrawable(
						R.drawable.icon_custom));
				break;

		}
		return convertView;
	}

}
