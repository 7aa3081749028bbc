/*
 * Lists device parameters, one row each with the parameter name, value and update time. The list
 * passed to the constructor is held and refilled in place by setDeviceParamInfoList, which leaves
 * the redraw to the caller.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceParamInfo;

import java.util.List;

public class DeviceParamInfoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DeviceParamInfo> mDeviceParamList;

    public DeviceParamInfoAdapter(Context context, List<DeviceParamInfo> deviceList) {
        inflater = LayoutInflater.from(context);
        mDeviceParamList = deviceList;
    }

    @Override
    public int getCount() {
        return mDeviceParamList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position as an Integer, not the DeviceParamInfo.
        return (Object)position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated each time and convertView is ignored.
        View view = inflater.inflate(R.layout.item_device_info, null);
        // With an empty list getCount returns 0, so this guard only matters if getView is called
        // anyway; the row is then returned with its text views unfilled.
        if(mDeviceParamList.size() > 0)
        {
            final DeviceParamInfo deviceParamInfo = mDeviceParamList.get(position);
            final TextView textViewParmName = (TextView) view.findViewById(R.id.deviceParmNameTextView);
            textViewParmName.setText(deviceParamInfo.getParamName());

            final TextView textViewParmValue = (TextView) view.findViewById(R.id.deviceParamValueTextView);
            textViewParmValue.setText(deviceParamInfo.getParamValue());

            final TextView textViewUpdateTime = (TextView) view.findViewById(R.id.textViewUpdateTime);
            textViewUpdateTime.setText(deviceParamInfo.getUpdateTime());
        }
        return view;
    }

    public void setDeviceParamInfoList(List<DeviceParamInfo> paramInfoList) {
        // Clears and then copies into the held list. If the argument is that same list, it ends up
        // empty.
        mDeviceParamList.clear();
        mDeviceParamList.addAll(paramInfoList);
    }
}
