package com.dorlebex.smarthome.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送自定义消息接收.
 * The push service delivers a custom message (the gateway's report packet as hex, sent on by the
 * cloud server) as the broadcast ACTION_MESSAGE_RECEIVED; it is handed to MsgTimerService, which
 * handles it like a report received on the LAN.
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			MsgTimerService.DealJPushMsg(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		}
	}
}
