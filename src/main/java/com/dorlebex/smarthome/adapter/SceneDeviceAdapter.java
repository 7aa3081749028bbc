/*
 * Lets the user pick devices for a scene. The constructor takes the candidate list and starts
 * every entry unselected in mSelectStatusArray. setUsedSceneDeviceList marks candidates that the
 * scene already uses, and getView binds each row's checkbox to its array slot. A toggle only
 * updates the array; the caller reads mSelectStatusArray afterwards to learn which rows are
 * chosen.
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
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;

import java.util.ArrayList;

/**
 * 情景设备选择列表。每行一个选择复选框，mSelectStatusArray 与列表同序；
 * 情景已用的设备（主机 UID 与设备号相同）预先选中。
 */
public class SceneDeviceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<SceneDeviceActionInfo> mSceneDeviceList;
	private Context mContext;

	/**
	 * One selection flag per candidate, indexed like mSceneDeviceList; its size is fixed at
	 * construction, so the candidate list must not change size afterwards.
	 */
	public boolean[] mSelectStatusArray;

	public SceneDeviceAdapter(Context context, ArrayList<SceneDeviceActionInfo> sceneDeviceList) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		mSceneDeviceList = sceneDeviceList;
		mSelectStatusArray = new boolean[sceneDeviceList.size()];
	}

	/**
	 * Compares every candidate with every used device; the master UID match ignores case and the
	 * device number must be equal. Example: a candidate with UID "ab12", number 3 matches a used
	 * entry "AB12", 3 and becomes selected. It only sets flags, never clears them, and does not
	 * refresh the view, so call it before the list is shown or call notifyDataSetChanged after.
	 */
	public void setUsedSceneDeviceList(ArrayList<SceneDeviceActionInfo> usedDeviceList) {
		for (int i = 0; i < mSceneDeviceList.size(); i++) {
			DeviceInfo deviceInfo = mSceneDeviceList.get(i).getDeviceInfo();
			for (SceneDeviceActionInfo usedDevice : usedDeviceList) {
				DeviceInfo usedDeviceInfo = usedDevice.getDeviceInfo();
				if (deviceInfo.getMasterUid().equalsIgnoreCase(usedDeviceInfo.getMasterUid())
						&& deviceInfo.getDeviceNum() == usedDeviceInfo.getDeviceNum()) {
					mSelectStatusArray[i] = true;
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mSceneDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSceneDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView deviceImage;
		TextView deviceNameText;
		CheckBox selectCheckBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_scene_device, null);
			holder = new ViewHolder();
			holder.deviceImage = (ImageView) convertView.findViewById(R.id.deviceImageView);
			holder.deviceNameText = (TextView) convertView.findViewById(R.id.deviceNameTextView);
			holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeviceInfo deviceInfo = mSceneDeviceList.get(position).getDeviceInfo();
		holder.deviceNameText.setText(deviceInfo.getDeviceName());

		int iconId;
		// Types 0, 3, 6 and 7 have their own icons; type 1 and any other value share the
		// extension-device icon.
		switch (deviceInfo.getDeviceType()) {
			case 0:
				iconId = R.drawable.device_master_48;
				break;
			case 3:
				iconId = R.drawable.device_beixi_48;
				break;
			case 6:
				iconId = R.drawable.device_socket_48;
				break;
			case 7:
				iconId = R.drawable.device_led_48;
				break;
			default:
				iconId = R.drawable.ext_device_48;
				break;
		}
		holder.deviceImage.setImageDrawable(mContext.getResources().getDrawable(iconId));

		final int pos = position;
		// Detaching the old listener first keeps setChecked on a recycled row from writing into
		// another row's slot.
		holder.selectCheckBox.setOnCheckedChangeListener(null);
		holder.selectCheckBox.setChecked(mSelectStatusArray[position]);
		holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the local array changes; unlike the timer and linkage lists, nothing is
				// broadcast.
				mSelectStatusArray[pos] = isChecked;
			}
		});

		return convertView;
	}
}
