/*
 * Forwards each ShareSDK share callback to the given Handler as a Message whose arg1 is 4 on
 * completion, 5 on error and 6 on cancel, with the platform object in obj; the action code, result
 * map and throwable are not passed on.
 */
package com.tallanex.chuanba.util;

import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import java.util.HashMap;

/**
 * 分享操作的回调监听器，将分享结果通过Handler发送出去
 */

public class WeChatListener implements WeiboActionListener {
	private Handler mHandler;

	public WeChatListener(Handler h) {
		mHandler = h;
	}

	public void onComplete(AbstractWeibo weibo, int action,
			HashMap<String, Object> res) {
			Message msg = new Message();
			msg.arg1 = 4; //分享成功
			msg.obj = weibo;
			mHandler.sendMessage(msg);

	}

	public void onError(AbstractWeibo weibo, int action, Throwable t) {
		Message msg = new Message();
		msg.arg1 = 5; //分享失败
		msg.obj = weibo;
		mHandler.sendMessage(msg);
	}

	public void onCancel(AbstractWeibo weibo, int action) {
		Message msg = new Message();
		msg.arg1 = 6; // 取消分享
		msg.obj = weibo;
		mHandler.sendMessage(msg);
	}

}
