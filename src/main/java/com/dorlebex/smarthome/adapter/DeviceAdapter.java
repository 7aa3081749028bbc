/*
 * Shows each DeviceInfo as a row with its name and an icon chosen from its device type. Any type
 * not matched gets ext_device_48. The adapter reads the list it was given directly and offers no
 * method to replace it, so changes come from the caller editing that list and notifying the
 * adapter.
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
import com.dorlebex.smarthome.bean.DeviceInfo;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied.
     */
    private List<DeviceInfo> mDeviceList;
    private Context mContext;

    public DeviceAdapter(Context context, List<DeviceInfo> deviceList) {
        inflater = LayoutInflater.from(context);
        mDeviceList = deviceList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return (Object)mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored.
        View view = inflater.inflate(R.layout.item_device_list, null);

        DeviceInfo deviceInfo = mDeviceList.get(position);
        TextView textView = (TextView) view.findViewById(R.id.deviceNameTextView);
        textView.setText(deviceInfo.getDeviceName());

        ImageView deviceImageView = (ImageView) view.findViewById(R.id.deviceImageView);
        // Checks types 0, 3, 6, 7, 2, 9 and 10 in turn, calling getDeviceType again for each test.
        // Example: types 1, 4, 5 and 8 match none and fall through to ext_device_48.
        if(deviceInfo.getDeviceType() == 0)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_master_48));
        else if (deviceInfo.getDeviceType() == 3)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_beixi_48));
        else if(deviceInfo.getDeviceType() == 6)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_socket_48));
        else if(deviceInfo.getDeviceType() == 7)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_led_48));
        else if(deviceInfo.getDeviceType() == 2)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_doorbell_48));
        else if(deviceInfo.getDeviceType() == 9)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smoke_48));
        else if(deviceInfo.getDeviceType() == 10)
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gas_type_48));
        else
            deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ext_device_48));

        // Returns the freshly built row.
        return view;
    }
}
