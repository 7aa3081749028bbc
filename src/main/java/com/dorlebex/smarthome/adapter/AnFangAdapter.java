/*
 * Binds a list of DeviceInfo entries to rows showing the device name, a communication-type label,
 * and an icon and label for the device type. Rows are recycled through a ViewHolder stored in the
 * row's tag. Because of that, every field getView touches is set on each call, and both switches
 * have a default branch that resets the text. The list is the caller's own object:
 * setOOKDeviceInfoList replaces its contents in place and leaves the view refresh to the caller.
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

public class AnFangAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;

    private List<DeviceInfo> mAnFangDeviceInfoList;
    public AnFangAdapter(Context context, List<DeviceInfo> anFangInfoList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mAnFangDeviceInfoList = anFangInfoList;
    }


    /**
     * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public static class ViewHolder
    {
        public TextView txtViewTitle;
        public TextView textViewDevName;
        public TextView textViewDevType;
        public TextView textViewCommType;
        public ImageView deviceImageView;
    }
    @Override
    public int getCount() {
        return mAnFangDeviceInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getItemId, this returns the DeviceInfo itself.
        return (Object)mAnFangDeviceInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        // On first use a row is inflated and its text views are cached in a new holder. Later
        // calls on a recycled row take the holder back from the tag.
        if(convertView == null)
        {
            view = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_device_anfang, null);
            view.textViewDevName = (TextView) convertView.findViewById(R.id.deviceNameTextView);
            view.textViewDevType = (TextView) convertView.findViewById(R.id.textViewDevType);
            view.textViewCommType = (TextView) convertView.findViewById(R.id.textViewCommType);
            convertView.setTag(view);
        }
        else {
            view = (ViewHolder)convertView.getTag();
        }

        // Example: a device with type 9 and comm type 2 shows the smoke icon, the smoke alarm
        // label and the text 315MHz. A device with type 3 and comm type 0 gets the unknown icon
        // and two empty labels.
        DeviceInfo deviceInfoItem = mAnFangDeviceInfoList.get(position);
        view.textViewDevName.setText(deviceInfoItem.getDeviceName());

        // Only comm types 1, 2 and 3 set a label. Any other value clears the text.
        switch(deviceInfoItem.getCommType())
        {
            case 1:
                view.textViewCommType.setText("红外");
                break;
            case 2:
                view.textViewCommType.setText("315MHz");
                break;

            case 3:
                view.textViewCommType.setText("433MHz");
                break;
            default:
                view.textViewCommType.setText("");
                break;
        }

        // The icon view is not cached in the holder, so it is looked up again on every call.
        ImageView deviceImageView = (ImageView) convertView.findViewById(R.id.deviceImageView);
        // Each known device type sets both the icon and the type label. The default branch sets
        // the unknown icon and clears the type label.
        switch(deviceInfoItem.getDeviceType())
        {
            case 2:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_doorbell_64));
                view.textViewDevType.setText("智能门铃");
                break;

            case 4:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.door_alarm_64));
                view.textViewDevType.setText("门磁报警");
                break;

            case 5:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sensor_device_64));
                view.textViewDevType.setText("红外感应");
                break;

            case 10:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gas_type_64));
                view.textViewDevType.setText("气感报警");
                break;

            case 9:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smoke_64));
                view.textViewDevType.setText("烟感报警");
                break;
            case 8:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.call_64));
                view.textViewDevType.setText("紧急呼叫");
                break;

            // Negative type -1 has its own case and gets the protect_switch icon.
            case -1:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.protect_switch_64));
                view.textViewDevType.setText("遥控切换");
                break;

            default:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unknown_device_64));
                view.textViewDevType.setText("");
                break;

        }

        // Returns the recycled or newly inflated row so the list can pass it back as convertView
        // later.
        return convertView;
    }

    public void setOOKDeviceInfoList(List<DeviceInfo> ookDeviceInfoList) {
        // Refills the caller's list in place. Passing that same list clears it and leaves it
        // empty.
        mAnFangDeviceInfoList.clear();
        mAnFangDeviceInfoList.addAll(ookDeviceInfoList);
    }
}
