/*
 * Shows the same pull-to-refresh message list and menu as AlarmMsgInfoActivity, but every
 * DataCommon call here passes the value 4. The list, adapter and helper are static, and each
 * onCreate replaces them. The receiver, listening for UPDATE_BEIXI_MSG_ACTION, calls an instance
 * DealUpdateMsg that reloads and redraws. onDestroy releases only the receiver, so the static
 * fields keep their last values.
 */
package com.dorlebex.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.AlarmMsgInfoAdapter;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.PopMenu;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class BeiXiMsgActivity extends FragmentActivity {
	public static final String UPDATE_BEIXI_MSG_ACTION = "com.dorlebex.smarthome.UPDATE_BEIXI_MSG_ACTION";
	private TitleView mTitle;
	private PopMenu mPopMenu;
	private UpdateNewKanHuMsgReceiver mMessageReceiver;
	private PullToRefreshListView mListViewBeiXiMsg;
	
	private static DataBaseHelper mSqldata;
	private static List<AlarmMsgInfo> mAlarmMsgList = new ArrayList<AlarmMsgInfo>();
	private static AlarmMsgInfoAdapter mAlarmMsgAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_msg);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) findViewById(R.id.titleViewAlarmMsgInfo);
		mTitle.setTitle(R.string.beixi);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		mPopMenu = new PopMenu(BeiXiMsgActivity.this);
		mPopMenu.addItems(new String[] {
				"清除消息","批量确认"
		});
		// Position 0 deletes the messages and empties the list in place. Position 1 marks all of
		// them read and reloads so the rows show it.
		mPopMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				switch (position) {
				case 0:
					DataCommon.ClearMessageInfo(mSqldata,4);
					mAlarmMsgList.clear();
					mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
					mAlarmMsgAdapter.notifyDataSetChanged();
					break;
				case 1:
					DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 4);
					mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 4);
					mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
					mAlarmMsgAdapter.notifyDataSetChanged();
					break;
				}
				mPopMenu.dismiss();
			}
		});
		mTitle.setRightButton(R.string.function_option, new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				mPopMenu.showAsDropDown(button);
			}
		});
		mSqldata = new DataBaseHelper(BeiXiMsgActivity.this);
		mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata,4);
		mListViewBeiXiMsg = (PullToRefreshListView)findViewById(R.id.listViewAlarmMsgInfo);
		mListViewBeiXiMsg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});		
		mAlarmMsgAdapter = new AlarmMsgInfoAdapter(this, mAlarmMsgList);
		ListView actualListView = mListViewBeiXiMsg.getRefreshableView();
		actualListView.setAdapter(mAlarmMsgAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Subtracting 1 skips the header row PullToRefreshListView adds. A tap at position
				// 2 reads element 1.
				int posIndex = position-1;
				AlarmMsgInfo msgObj = mAlarmMsgList.get(posIndex);
				// Already-read messages are left alone, so repeat taps cause no database write.
				if(!msgObj.getAlarmMsgReaded()){
					msgObj.setAlarmMsgReaded(true);
					mAlarmMsgList.set(posIndex, msgObj);
					mAlarmMsgAdapter.UpdateAlarmMsgInfoList(posIndex, msgObj);
					mAlarmMsgAdapter.notifyDataSetChanged();
					DataCommon.UpdateAlarmMsgReadStatus(mSqldata,msgObj.getAlarmMsgId(), true);
				}
			}
		});
		registerMessageReceiver();
	}
	@Override
	public void onDestroy() {
		// The static helper, list and adapter are left pointing at this instance's objects after
		// it is destroyed.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	//注册广播通知消息接收
	public void registerMessageReceiver() {		
		mMessageReceiver = new UpdateNewKanHuMsgReceiver();		
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);		
		filter.addAction(UPDATE_BEIXI_MSG_ACTION);	
		registerReceiver(mMessageReceiver, filter);		
	}
	/**
	 * Reached only through this activity's receiver. Reloads the list and redraws while mSqldata
	 * is set, and prints any exception.
	 */
	private void DealUpdateMsg() {
			try {
				if(mSqldata!=null){
					mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 4);
					mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
					mAlarmMsgAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	/**
	 * Reads the static mSqldata when doInBackground runs, not when the task is created.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<AlarmMsgInfo>> {
		@Override
		protected List<AlarmMsgInfo> doInBackground(Void... params) {
			// Falls back to the current list if the 2000 ms sleep is interrupted, so the refresh
			// still completes with the old rows.
			List<AlarmMsgInfo> list = mAlarmMsgList;
			try {
				Thread.sleep(2000);
				list = DataCommon.GetAlarmMsgInfoList(mSqldata, 4);
			} catch (InterruptedException e) {
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<AlarmMsgInfo> result) {
			if (result != null) {
				mAlarmMsgList = result;
				mAlarmMsgAdapter.setAlarmMsgInfoList(result);
				mAlarmMsgAdapter.notifyDataSetChanged();
			}
			// Called whether or not a result arrived, so the refresh indicator always stops.
			mListViewBeiXiMsg.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	public class UpdateNewKanHuMsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UPDATE_BEIXI_MSG_ACTION.equals(intent.getAction())) {
				DealUpdateMsg();
			}
		}
	}
}
