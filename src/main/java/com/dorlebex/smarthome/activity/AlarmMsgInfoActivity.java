/*
 * Shows a pull-to-refresh list of alarm messages, loaded through DataCommon with the value 3, and
 * keeps it in step with the database. onCreate builds the title bar and a drop-down menu, loads
 * the list and adapter, and registers a receiver. A tap on an unread row marks it read in the
 * list, the adapter and the database. The list, adapter and helper are static, so the receiver's
 * call to the static DealUpdateMsg and the background refresh task both reload the same shared
 * state.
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

public class AlarmMsgInfoActivity extends FragmentActivity{
	public static final String UPDATE_ALARM_MSG_ACTION = "com.dorlebex.smarthome.UPDATE_ALARM_MSG_ACTION";
	private TitleView mTitle;
	private PopMenu mPopMenu;
	private PullToRefreshListView mListViewAlarmMsg;
	private static List<AlarmMsgInfo> mAlarmMsgList = new ArrayList<AlarmMsgInfo>();
	private static AlarmMsgInfoAdapter mAlarmMsgAdapter;
	private static DataBaseHelper mSqldata;
	private UpdateNewAlarmMsgReceiver mMessageReceiver;
	/**
	 * Helper this instance created. onDestroy compares it with the static mSqldata to tell whether
	 * a newer instance has taken over the shared fields.
	 */
	private DataBaseHelper mOwnSqldata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_msg);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		mTitle = (TitleView) findViewById(R.id.titleViewAlarmMsgInfo);
		mTitle.setTitle(R.string.anfang);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		mPopMenu = new PopMenu(AlarmMsgInfoActivity.this);
		mPopMenu.addItems(new String[] {"清除消息","批量确认"});
		// Menu positions follow the order of the items added above. Position 0 deletes the
		// messages and empties the list in place. Position 1 marks all of them read and reloads
		// them so the rows show their new status.
		mPopMenu.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				switch (position) {
				case 0:
					DataCommon.ClearMessageInfo(mSqldata,3);
					mAlarmMsgList.clear();
					mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
					mAlarmMsgAdapter.notifyDataSetChanged();
					break;
				case 1:
					DataCommon.UpdateAlarmMsgReadedStatus(mSqldata,3);
					mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 3);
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
		mSqldata = new DataBaseHelper(AlarmMsgInfoActivity.this);
		mOwnSqldata = mSqldata;
		mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 3);
		mListViewAlarmMsg = (PullToRefreshListView)findViewById(R.id.listViewAlarmMsgInfo);		
		mListViewAlarmMsg.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetDataTask().execute();
			}
		});		
		mAlarmMsgAdapter = new AlarmMsgInfoAdapter(this, mAlarmMsgList);
		ListView actualListView = mListViewAlarmMsg.getRefreshableView();
		actualListView.setAdapter(mAlarmMsgAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position counts the header row that PullToRefreshListView adds for its refresh
				// indicator. Tapping the second row (position 2) therefore reads element 1.
				int posIndex = position-1;
				AlarmMsgInfo msgObj = mAlarmMsgList.get(posIndex);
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
		unregisterReceiver(mMessageReceiver);
		// Clears the statics only if no later instance has replaced mSqldata with its own helper,
		// so closing an older screen does not cut off a newer one. Once cleared, DealUpdateMsg
		// skips its reload.
		if (mSqldata == mOwnSqldata) {
			mSqldata = null;
			mAlarmMsgAdapter = null;
		}
		super.onDestroy();
	}
	//注册广播通知消息接收
	public void registerMessageReceiver() {
		mMessageReceiver = new UpdateNewAlarmMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(UPDATE_ALARM_MSG_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	/**
	 * Reloads the list and redraws, but does nothing after onDestroy has nulled mSqldata. Any
	 * exception is printed rather than passed up to the receiver.
	 */
	public static void DealUpdateMsg() {
			try {
				if(mSqldata!=null){
					mAlarmMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 3);
					mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
					mAlarmMsgAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	private class GetDataTask extends AsyncTask<Void, Void, List<AlarmMsgInfo>> {
		/**
		 * Captured when the task is created, so the background query uses this helper even if
		 * mSqldata changes or is cleared before doInBackground runs.
		 */
		private final DataBaseHelper mHelper = mSqldata;
		@Override
		protected List<AlarmMsgInfo> doInBackground(Void... params) {
			// If the 2000 ms sleep is interrupted, the current list is returned, and the refresh
			// finishes showing the old rows.
			List<AlarmMsgInfo> list = mAlarmMsgList;
			try {
				Thread.sleep(2000);
				list = DataCommon.GetAlarmMsgInfoList(mHelper, 3);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<AlarmMsgInfo> result) {
			// The adapter is null once onDestroy has cleared it, and then the result is dropped.
			if (result != null && mAlarmMsgAdapter != null) {
				mAlarmMsgList = result;
				mAlarmMsgAdapter.setAlarmMsgInfoList(result);
				mAlarmMsgAdapter.notifyDataSetChanged();
			}
			// Runs even when the result is dropped, so the refresh indicator always stops.
			mListViewAlarmMsg.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	public class UpdateNewAlarmMsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UPDATE_ALARM_MSG_ACTION.equals(intent.getAction())) {
				DealUpdateMsg();
			}
		}
	}
}
