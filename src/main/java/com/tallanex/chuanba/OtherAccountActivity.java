/*
 * Lets the user bind and unbind three ShareSDK weibo platforms. Each row's label depends on
 * whether AbstractWeibo reports that platform's stored account as valid. A tap either removes the
 * account at once or starts authorization, and the result of authorization arrives through the
 * WeiboActionListener callbacks. Those callbacks only post a Message whose arg1 codes the outcome.
 * handleMessage then runs on the main thread, redraws the rows and shows a toast.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import com.tallanex.chuanba.app.BaseActivity;

import java.util.HashMap;

/**
 * 绑定账号: one row each for Sina Weibo, Tencent Weibo and QZone. A row shows whether that account
 * is bound, and a tap binds or unbinds it.
 */
public class OtherAccountActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener, WeiboActionListener {

	private TextView textview_title;
	private ImageView iv_return;
	private TextView tv_sina;
	private TextView tv_txwb;
	private TextView tv_txzone;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_other_account);
		super.onCreate(savedInstanceState);
		try {
			// The Handler is created on the main thread, so messages posted from the ShareSDK
			// callbacks are handled there, where views may be touched.
			handler = new Handler(this);

			initControls();
			showBindedInfo();
		} catch (Exception ex) {

		}
	}

	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		textview_title.setText("绑定账号");

		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(this);

		findViewById(R.id.other_ll_sina).setOnClickListener(this);
		findViewById(R.id.other_ll_txwb).setOnClickListener(this);
		findViewById(R.id.other_ll_txzone).setOnClickListener(this);

		tv_sina = (TextView) findViewById(R.id.other_tv_sina);
		tv_txwb = (TextView) findViewById(R.id.other_tv_txwb);
		tv_txzone = (TextView) findViewById(R.id.other_tv_txzone);
	}

	private void showBindedInfo() {
		showBindState(tv_sina, "SinaWeibo");
		showBindState(tv_txwb, "TencentWeibo");
		showBindState(tv_txzone, "QZone");
	}

	/**
	 * A bound account offers 解除绑定 and an unbound one 绑定.
	 */
	private void showBindState(TextView tv, String strWeiboName) {
		// The label is read from the platform's current state on every call, so a redraw always
		// reflects the latest bind or unbind.
		if (AbstractWeibo.getWeibo(this, strWeiboName).isValid()) {
			tv.setText("解除绑定");
			tv.setBackgroundResource(R.drawable.btn_unbind);
		} else {
			tv.setText("绑定");
			tv.setBackgroundResource(R.drawable.btn_bind);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.other_ll_sina:
			bind("SinaWeibo");
			break;
		case R.id.other_ll_txwb:
			bind("TencentWeibo");
			break;
		case R.id.other_ll_txzone:
			bind("QZone");
			break;
		case R.id.img_topleft:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Unbinds a bound account at once; an unbound one is authorized, and the result comes back
	 * through the callbacks below.
	 */
	private void bind(String strWeiboName) {
		AbstractWeibo weibo = AbstractWeibo.getWeibo(this, strWeiboName);
		if (weibo.isValid()) {
			// This branch sets no listener and waits for no callback, so the rows are redrawn
			// right after the account is removed.
			weibo.removeAccount();
			showBindedInfo();
			Toast.makeText(mContext, "已解除绑定", Toast.LENGTH_SHORT).show();
		} else {
			// The listener is set before authorize so that the outcome reaches this activity's
			// three callbacks.
			weibo.setWeiboActionListener(this);
			weibo.authorize();
		}
	}

	@Override
	public void onComplete(AbstractWeibo weibo, int action,
			HashMap<String, Object> res) {
		// The callback may not run on the main thread, so it only hands the outcome to the
		// handler. An arg1 of 1 marks success, and msg.obj carries the platform, which
		// handleMessage does not read.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.obj = weibo;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(AbstractWeibo weibo, int action, Throwable t) {
		Message msg = new Message();
		msg.arg1 = 2;
		msg.obj = weibo;
		handler.sendMessage(msg);
	}

	@Override
	public void onCancel(AbstractWeibo weibo, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.obj = weibo;
		handler.sendMessage(msg);
	}

	/**
	 * 1 bound, 2 failed, 3 cancelled: the rows are shown again and the result is toasted.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// An arg1 other than 1, 2 or 3 leaves text empty, and an empty toast is still shown.
		String text = "";
		switch (msg.arg1) {
		case 1:
			text = "绑定成功";
			break;
		case 2:
			text = "绑定失败";
			break;
		case 3:
			text = "已取消绑定";
			break;
		}
		// All three rows are redrawn, not only the platform carried in msg.obj.
		showBindedInfo();
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}
}
