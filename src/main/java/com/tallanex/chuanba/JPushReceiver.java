/*
 * Turns JPush broadcasts into app actions. A custom message is parsed as JSON and, if it is a
 * private message, handed to every open SixinActivity that is visible and chatting with the
 * sender. A tapped notification opens MsgActivity in a new task. The receiver keeps no state of
 * its own and finds the chat screens through the activity list held by the Location singleton.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.tallanex.chuanba.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives JPush's broadcasts. The push is addressed to the receiving user's id (the alias).
 *
 * A custom message (ACTION_MESSAGE_RECEIVED) carries in EXTRA_MESSAGE a JSON object. One with
 * "type" "5" (a private chat, as in the message list) is a private message:
 * {"type":"5","msgid":12,"mkuserid":"21","msgtype":"1","msgcontent":"你好","mktime":"yyyy-MM-dd HH:mm:ss"}
 * msgid is the message's id on the server, mkuserid the sender, msgtype "1" a text. It is shown
 * in the visible chat with the sender, which reports it read; other chats are left alone.
 *
 * Opening a notification (ACTION_NOTIFICATION_OPENED) starts MsgActivity with "from" "jpush".
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 自定义消息
			try {
				JSONObject json = new JSONObject(
						bundle.getString(JPushInterface.EXTRA_MESSAGE));
				// Any other type is ignored. A missing key or unparsable text throws into the
				// catch below, so that message is only logged.
				if (json.getString("type").equals("5")) {
					showSixin(json);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// 用户点击打开了通知
			Intent i = new Intent(context, MsgActivity.class);
			i.putExtra("from", "jpush");
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	/**
	 * 私信：显示在正在和发送者聊天的界面上
	 */
	private void showSixin(JSONObject json) throws Exception {
		String strFromUserId = json.getString("mkuserid");
		// Every open activity is checked, so if the same chat is open and visible more than once,
		// each copy gets the message.
		for (Activity activity : Location.getInstance().getActivityList()) {
			if (activity instanceof SixinActivity) {
				SixinActivity sixin = (SixinActivity) activity;
				if (sixin.getActivityIsVisible()
						&& strFromUserId.equals(sixin.getToUserId())) {
					// mktime must match yyyy-MM-dd HH:mm:ss. Text in any other form throws
					// ParseException, which onReceive catches, and the message is then not shown
					// in that chat.
					Date mkDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
							Locale.CHINA).parse(json.getString("mktime"));
					sixin.updateUIViewFromJPushReceiver(strFromUserId,
							json.getInt("msgid"), json.getString("msgtype"),
							json.getString("msgcontent"), mkDate, "2", false);
					sixin.scrollViewBottom();
				}
			}
		}
	}
}
