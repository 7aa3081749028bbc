/*
 * Backs the expandable device-group list. Each group row is one DeviceGroupInfo, showing its name,
 * master device name and a summary of its type and member count. Each child row is one DeviceInfo
 * from that group's getDeviceInfoList, with name and an icon picked by device type. Every row is
 * inflated fresh, ignoring convertView, and tagged with its positions so click handlers elsewhere
 * can find the group and device behind a view. Each group's device list must be non-null, as child
 * counts and lookups call size() and get() on it directly.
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
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;

import java.util.List;

/**
 * 设备分组列表：每组一个 DeviceGroupInfo，子项为组内设备 getDeviceInfoList。
 * 每行以 expandableListViewDeviceGroup / textViewAddDeviceGroup 为键存放组位置 / 子位置（组行为 -1）。
 */
public class GroupDeviceExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<DeviceGroupInfo> mDeviceGroupInfoList;
    private Context mContext;

    public GroupDeviceExpandableListAdapter(Context context, List<DeviceGroupInfo> deviceGroupInfoList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mDeviceGroupInfoList = deviceGroupInfoList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group first, then index into that group's own device list.
        return mDeviceGroupInfoList.get(groupPosition).getDeviceInfoList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, so children in different groups share ids.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDeviceGroupInfoList.get(groupPosition).getDeviceInfoList().size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // A new view for every child; convertView is not reused.
        View view = inflater.inflate(R.layout.item_group_device_child, null);

        DeviceInfo deviceInfo = (DeviceInfo) getChild(groupPosition, childPosition);

        TextView textView = (TextView) view.findViewById(R.id.deviceNameTextView);
        textView.setText(deviceInfo.getDeviceName());

        ImageView deviceImageView = (ImageView) view.findViewById(R.id.deviceImageView);
        int iconId;
        // Type 0, 1, 3, 6 and 7 each have their own icon; any other value falls back to the
        // unknown-device icon.
        switch (deviceInfo.getDeviceType()) {
            case 0:
                iconId = R.drawable.device_master_64;
                break;
            case 1:
                iconId = R.drawable.ext_device_64;
                break;
            case 3:
                iconId = R.drawable.device_beixi_64;
                break;
            case 6:
                iconId = R.drawable.device_socket_64;
                break;
            case 7:
                iconId = R.drawable.device_led_64;
                break;
            default:
                iconId = R.drawable.unknown_device_64;
                break;
        }
        deviceImageView.setImageDrawable(mContext.getResources().getDrawable(iconId));

        // The two tags hold the group position and the child position; a click handler reads them
        // back to locate the device.
        view.setTag(R.id.expandableListViewDeviceGroup, groupPosition);
        view.setTag(R.id.textViewAddDeviceGroup, childPosition);

        return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDeviceGroupInfoList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mDeviceGroupInfoList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflated fresh every time, like the child rows.
        View view = inflater.inflate(R.layout.item_device_group_first, null);

        DeviceGroupInfo groupInfo = (DeviceGroupInfo) getGroup(groupPosition);

        TextView groupNameText = (TextView) view.findViewById(R.id.deviceGroupNameTextView);
        groupNameText.setText(groupInfo.getGroupName());

        TextView masterNameText = (TextView) view.findViewById(R.id.textViewMasterDeviceName);
        masterNameText.setText(groupInfo.getMasterDeviceName());

        TextView groupInfoText = (TextView) view.findViewById(R.id.textViewGroupDeviceInfo);
        // Example: a group of type 6 holding three devices reads "智能插座 3个".
        groupInfoText.setText(GetDeviceTypeName(groupInfo.getDeviceType()) + " "
                + groupInfo.getDeviceInfoList().size() + "个");

        view.setTag(R.id.expandableListViewDeviceGroup, groupPosition);
        // -1 in the child-position tag marks this view as a group row, not a device.
        view.setTag(R.id.textViewAddDeviceGroup, -1);

        return view;
    }

    /**
     * Name of a group's device type for the summary line; types 1, 3, 6 and 7 have names, any
     * other value reads "未知设备".
     */
    private String GetDeviceTypeName(int deviceType) {
        switch (deviceType) {
            case 1:
                return "无线转发";
            case 3:
                return "智能看护";
            case 6:
                return "智能插座";
            case 7:
                return "智能LED灯";
            default:
                return "未知设备";
        }
    }

    //返回true使子项可以点击
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
