/*
 * Feeds a list of alarm messages to an Android list, one row per message showing its name, time,
 * info text and master device name, plus an icon that differs for read and unread messages. The
 * adapter keeps the caller's list object itself, so both update methods change that shared list in
 * place. Neither update method notifies the adapter, so the caller has to do that before the list
 * redraws.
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
import com.dorlebex.smarthome.bean.AlarmMsgInfo;

import java.util.List;

public class AlarmMsgInfoAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Same list object that was passed to the constructor; getCount and getView read it directly.
     */
    private List<AlarmMsgInfo> mAlarmMsgInfoList;

    private Context mContext;
    public AlarmMsgInfoAdapter(Context context, List<AlarmMsgInfo> alarmMsgList) {
        inflater = LayoutInflater.from(context);
        mAlarmMsgInfoList = alarmMsgList;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAlarmMsgInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than the AlarmMsgInfo at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so a new row is inflated on every call.
        View view = inflater.inflate(R.layout.item_alarm_list, null);
        AlarmMsgInfo alarmMsgInfo = mAlarmMsgInfoList.get(position);

        ImageView statusImageView = (ImageView)view.findViewById(R.id.alarmImageView);

        TextView alarmName = (TextView) view.findViewById(R.id.textViewAlarmName);
        TextView alarmTime = (TextView) view.findViewById(R.id.textViewAlarmTime);
        TextView alarmInfo = (TextView) view.findViewById(R.id.textViewAlarmInfo);
        TextView masterDeviceName = (TextView) view.findViewById(R.id.textViewMasterDeviceName);

        alarmName.setText(alarmMsgInfo.getAlarmName());
        alarmTime.setText(alarmMsgInfo.getAlarmTime());
        alarmInfo.setText(alarmMsgInfo.getAlarmInfo());
        masterDeviceName.setText(alarmMsgInfo.getMasterDeviceName());

        // Unread messages get the alarm_msg icon and read ones get alarm_msg_read.
        boolean isReaded = alarmMsgInfo.getAlarmMsgReaded();
        if(!isReaded) {
            //未读
            statusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.alarm_msg));
        }
        else {
            statusImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.alarm_msg_read));
        }

        return view;
    }

    //更新数据
    public void UpdateAlarmMsgInfoList(int position, AlarmMsgInfo alarmMsgInfo)
    {
        // Replaces the entry in the shared list, so position must be in 0..size-1 or List.set
        // throws.
        mAlarmMsgInfoList.set(position, alarmMsgInfo);
    }

    public void setAlarmMsgInfoList(List<AlarmMsgInfo> alarmMsgInfoList) {
        // Clears and then copies, so the list object from the constructor keeps its identity. If
        // the argument is that same list, clear empties it first and nothing is added back.
        mAlarmMsgInfoList.clear();
        mAlarmMsgInfoList.addAll(alarmMsgInfoList);
    }
}
