/*
 * Lists cameras with their name, id and a status text. The status text comes from
 * Common.GetCameraWiFiResult, called with the context and the raw status. Status 2 is coloured
 * green and any other status gray. The caller's list is kept and refilled in place by
 * setCamerInfoList.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.util.Common;

import java.util.ArrayList;
import java.util.List;

public class CameraInfoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The empty list created here is replaced by the constructor argument.
     */
    private List<CamerInfo> mCamerInfoList = new ArrayList<CamerInfo>();
    private Context mContext;

    public CameraInfoAdapter(Context context, List<CamerInfo> sceneTypeList) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mCamerInfoList = sceneTypeList;
    }

    @Override
    public int getCount() {
        return mCamerInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return (Object)mCamerInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call inflates a fresh row.
        View view = inflater.inflate(R.layout.item_camer_list, null);
        CamerInfo camerInfo = mCamerInfoList.get(position);

        TextView camerTextView = (TextView) view.findViewById(R.id.deviceIdTextView);
        camerTextView.setText(camerInfo.getCamerName());

        TextView deviceIdTextView = (TextView) view.findViewById(R.id.textViewDeviceId);
        deviceIdTextView.setText(camerInfo.getCamerId());

        TextView statusTextView = (TextView) view.findViewById(R.id.textViewStatus);
        String statusStr = Common.GetCameraWiFiResult(mContext, camerInfo.getStatus());

        statusTextView.setText(statusStr);
        // Both colours are set explicitly. Only status 2 is green; for example status 0 or 3 is
        // gray.
        if(camerInfo.getStatus() == 2)
            statusTextView.setTextColor(Color.rgb(0,255,0));
        else
            statusTextView.setTextColor(Color.GRAY);
        return view;
    }

    public void setCamerInfoList(List<CamerInfo> camerInfoList) {
        // Clears and then copies into the held list. If the argument is that same list, it ends up
        // empty.
        mCamerInfoList.clear();
        mCamerInfoList.addAll(camerInfoList);
    }
}
