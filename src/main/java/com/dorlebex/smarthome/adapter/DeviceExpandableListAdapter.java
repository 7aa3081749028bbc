/*
 * Turns a list of DeviceExpandInfo entries into a two-level expandable list. Each entry is a group
 * whose header shows its master DeviceInfo, and whose children are the entry's child DeviceInfo
 * list. Group and child rows are both inflated fresh on each call. Each row is tagged with its
 * group and child positions under two resource ids, with -1 as the child position for a header, so
 * a handler reading the tags can tell which row it is and whether it is a header. Ids are the
 * plain positions.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.DeviceExpandInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;

import java.util.List;

public class DeviceExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Held by reference: group i in the list is entry i here.
     */
    private List<DeviceExpandInfo> mDeviceExpandInfoList;
    private Context mContext;

    public DeviceExpandableListAdapter(Context context, List<DeviceExpandInfo> deviceInfoExpandList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mDeviceExpandInfoList = deviceInfoExpandList;
    }



    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-level lookup, so both groupPosition and childPosition must be in range or get
        // throws.
        return mDeviceExpandInfoList.get(groupPosition).getChildDeviceInfoList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; child 0 of every group has id 0.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDeviceExpandInfoList.get(groupPosition).getChildDeviceInfoList().size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Each call inflates a new child row and ignores convertView.
        View view = inflater.inflate(R.layout.item_device_group_child, null);

        DeviceInfo deviceInfo = (DeviceInfo)getChild(groupPosition, childPosition);
        String childName = deviceInfo.getDeviceName();

        TextView textView = (TextView) view.findViewById(R.id.deviceNameTextView);
        textView.setText(childName);

        ImageView deviceImageView = (ImageView) view.findViewById(R.id.deviceImageView);
        ImageView cloudImageView = (ImageView) view.findViewById(R.id.imageViewCloud);

        // Type 0 is the only case that makes the cloud image visible; other types leave it as the
        // layout sets it. Example: type 0 with cloud control shows cloud_32, without it wifi_32.
        // Types 1 to 7 each have an icon, and type 8 or higher gets unknown_device_64.
        switch(deviceInfo.getDeviceType())
        {
            case 0:
                //主控设备
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_master_64));
                cloudImageView.setVisibility(View.VISIBLE);
                if(deviceInfo.getIsCloudControl()) {
                    cloudImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cloud_32));
                }
                else {
                    cloudImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wifi_32));
                }
                break;

            case 1:
                //“扩展设备”
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ext_device_64));
                break;

            case 2:
                //"智能门铃";
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_doorbell_64));
                break;

            case 3:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_beixi_64));
                break;

            case 4:
                //门磁报警
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.door_alarm_64));
                break;

            case 5:
                //红外感应;
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sensor_device_64));
                break;

            case 6:
                //智能插座
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_socket_64));
                break;

            case 7:
                //LED情景灯
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_led_64));
                break;

            default:
                deviceImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unknown_device_64));
                break;
        }

        // The two resource ids serve only as keys for view tags: the group position goes under one
        // and the child position under the other.
        view.setTag(R.id.expandableListViewDeviceGroup, groupPosition);
        view.setTag(R.id.textViewAddDeviceGroup, childPosition);

        return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the master DeviceInfo, not the DeviceExpandInfo entry.
        return mDeviceExpandInfoList.get(groupPosition).getMasterDeviceInfo();
    }

    @Override
    public int getGroupCount() {
        return mDeviceExpandInfoList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_device_first, null);

        DeviceInfo masterDeviceInfo = (DeviceInfo)getGroup(groupPosition);
        // The header title is this fixed text for every group; the master device's own name goes
        // in a separate text view below.
        String masterDeviceName = "智能设备";

        TextView textView = (TextView) view.findViewById(R.id.deviceGroupNameTextView);
        textView.setText(masterDeviceName);

        ImageView imageView = (ImageView) view.findViewById(R.id.deviceImageView);
        // Uses the group_on icon when the master device is available and group_off otherwise.
        if(masterDeviceInfo.getIsAvailable()) {
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_group_on_72));
        }
        else {
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.device_group_off_72));
        }

        TextView msterDeviceTextView = (TextView) view.findViewById(R.id.textViewMasterDeviceName);
        msterDeviceTextView.setText(masterDeviceInfo.getDeviceName());

        view.setTag(R.id.expandableListViewDeviceGroup, groupPosition);
        // -1 in the child-position tag marks this row as a group header rather than a child.
        view.setTag(R.id.textViewAddDeviceGroup, -1);

        return view;
    }

    //返回true使子项可以点击
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        // Reports ids as stable; the ids come from getGroupId and getChildId, which return
        // positions.
        return true;
    }
}
