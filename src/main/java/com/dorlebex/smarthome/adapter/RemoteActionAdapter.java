/*
 * Supplies the appliance list for the linkage editor's remote selector. Each row shows an
 * appliance's name and an icon chosen by its type, reusing recycled views through a ViewHolder.
 * The adapter keeps no selection state, so the caller maps a selected position straight back to an
 * entry of the list it passed in. It does not override getDropDownView, so BaseAdapter draws the
 * drop-down rows with getView as well.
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
import com.dorlebex.smarthome.bean.ApplianceInfo;

import java.util.List;

/**
 * 联动编辑 遥控器选择（Spinner）：每项为家电图标和名称，位置即列表下标。
 */
public class RemoteActionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ApplianceInfo> mApplianceList;
	/**
	 * Kept only to resolve icon drawables in getView.
	 */
	private Context mContext;

	public RemoteActionAdapter(Context context, List<ApplianceInfo> applianceList) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		// The caller's list is kept as passed; its later changes show up once notifyDataSetChanged
		// is called.
		mApplianceList = applianceList;
	}

	@Override
	public int getCount() {
		return mApplianceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mApplianceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView applianceImage;
		TextView actionNameText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when given; the ViewHolder in its tag avoids repeated findViewById
		// calls.
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_linkage_remote, null);
			holder = new ViewHolder();
			holder.applianceImage = (ImageView) convertView.findViewById(R.id.applianceImageView);
			holder.actionNameText = (TextView) convertView.findViewById(R.id.actionNameTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ApplianceInfo applianceInfo = mApplianceList.get(position);
		holder.actionNameText.setText(applianceInfo.getApplianceName());

		int iconId;
		// Types 1 to 10 each have their own icon; 0, negatives and anything above 10 use the
		// custom icon.
		switch (applianceInfo.getApplianceType()) {
			case 1:
				iconId = R.drawable.icon_tv;
				break;
			case 2:
				iconId = R.drawable.icon_ac;
				break;
			case 3:
				iconId = R.drawable.icon_alarm;
				break;
			case 4:
				iconId = R.drawable.icon_sound;
				break;
			case 5:
				iconId = R.drawable.icon_outlet;
				break;
			case 6:
				iconId = R.drawable.icon_sw;
				break;
			case 7:
				iconId = R.drawable.icon_fan;
				break;
			case 8:
				iconId = R.drawable.light;
				break;
			case 9:
				iconId = R.drawable.curtain_128;
				break;
			case 10: //机顶盒
				iconId = R.drawable.icon_stb_72;
				break;
			default:
				iconId = R.drawable.icon_custom;
				break;
		}
		holder.applianceImage.setImageDrawable(mContext.getResources().getDrawable(iconId));

		return convertView;
	}
}
