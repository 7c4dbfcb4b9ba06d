/*
 * Lets the user edit a text and share it, with a picture, to social platforms through ShareSDK.
 * onCreate fills the editor from the intent extras. showBindedInfo then preselects every
 * authorized platform and dims the rest. Tapping a platform icon toggles its name in
 * selectedNames, and the publish button shows the progress dialog and calls share(), which posts
 * to each selected, valid, non-Wechat platform. The Wechat icons share at once through wx_share
 * with a WeChatListener. Platform callbacks become handler messages, and for codes 1 to 3
 * handleMessage dismisses the dialog, shows a toast and finishes.
 */
package com.tallanex.chuanba;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.WeChatListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PicShareActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener, WeiboActionListener {
	
	private TextView textview_title;
	private ImageView iv_return;
	private ImageView iv_publish;
	private EditText et_shareContent;
	private TextView tv_maxLenth;

	private ImageView iv_sinaWeiBo;
	private ImageView iv_wx_friend;
	private ImageView iv_wx_moment;
	private ImageView iv_txWeiBo;
	private ImageView iv_txZone;

	/**
	 * Names as returned by AbstractWeibo.getName(); share() posts to them in insertion order, and
	 * alpha 255 on an icon marks membership while 100 marks absence.
	 */
	private ArrayList<String> selectedNames = new ArrayList<String>();

	private Handler handler;
	/**
	 * Filled from the "picurl" extra; only the QZone parameters use it, as imageUrl.
	 */
	private String strPicUrl = "";
	private ProgressDialog pd;

	/**
	 * The same file doShare builds as imagePath; Wechat uses it as image, thumbnail and app path,
	 * and nothing in this class writes it.
	 */
	private String wx_imagePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/ChuanBa/" + "temp.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_pic_share);
		super.onCreate(savedInstanceState);
		// If the "content" extra is missing, strContent is null and length() throws after the
		// controls are set up; the catch swallows it and leaves the editor blank.
		try {
			Intent intent = getIntent();
			String strContent = intent.getStringExtra("content");
			strPicUrl = intent.getStringExtra("picurl");

			handler = new Handler(this);

			initControls();
			showBindedInfo();

			// A 150-character text keeps its first 100 characters plus "...", giving 103.
			if (strContent.length() > 100) {
				strContent = TextUtils.substring(strContent, 0, 100) + "...";
			}

			et_shareContent.setText(new Common(this).showContent(strContent));
		} catch (Exception ex) {

		}
	}

	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);

		textview_title.setText("分享");

		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(this);

		iv_publish = (ImageView) findViewById(R.id.img_topright);
		iv_publish.setImageResource(R.drawable.btn_submit);
		iv_publish.setOnClickListener(this);

		et_shareContent = (EditText) findViewById(R.id.share_et_content);
		// The watcher is attached before onCreate sets the text, so the remaining-length counter
		// is already correct when the screen opens.
		et_shareContent.addTextChangedListener(onTextChanged());

		tv_maxLenth = (TextView) findViewById(R.id.share_maxlength);

		iv_sinaWeiBo = (ImageView) findViewById(R.id.share_iv_sinaWeiBo);
		iv_sinaWeiBo.setTag("sina");
		iv_sinaWeiBo.setOnClickListener(this);

		/** 微信分享 **/
		iv_wx_friend = (ImageView) findViewById(R.id.share_iv_wx_friend);
		iv_wx_friend.setTag("wx_friend");
		iv_wx_friend.setOnClickListener(this);

		iv_wx_moment = (ImageView) findViewById(R.id.share_iv_wx_moment);
		iv_wx_moment.setTag("wx_moment");
		iv_wx_moment.setOnClickListener(this);

		iv_txWeiBo = (ImageView) findViewById(R.id.share_iv_txWeiBo);
		iv_txWeiBo.setTag("txwb");
		iv_txWeiBo.setOnClickListener(this);

		iv_txZone = (ImageView) findViewById(R.id.share_iv_txZone);
		iv_txZone.setTag("txzon");
		iv_txZone.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog(0) calls this only the first time id 0 is shown and reuses the dialog
		// afterwards; pd is what handleMessage dismisses.
		pd = new ProgressDialog(this);
		pd.setMessage("正在分享……");
		pd.setIndeterminate(true);
		pd.setCancelable(true);

		return pd;
	}

	/**
	 * Called from onCreate and onRestart, so returning from the binding screen reflects newly
	 * authorized or revoked accounts.
	 */
	private void showBindedInfo() {
		AbstractWeibo[] weibos = AbstractWeibo.getWeiboList(mContext);
		for (AbstractWeibo weibo : weibos) {
			String strWerboName = weibo.getName();
			if (!weibo.isValid()) {
				selectedNames.remove(strWerboName);
				if (strWerboName.equals("SinaWeibo")) {
					iv_sinaWeiBo.setAlpha(100);
				} else if (strWerboName.equals("TencentWeibo")) {
					iv_txWeiBo.setAlpha(100);
				} else if (strWerboName.equals("QZone")) {
					iv_txZone.setAlpha(100);
				}
			} else {
				if (strWerboName.equals("SinaWeibo")) {
					iv_sinaWeiBo.setAlpha(255);
				} else if (strWerboName.equals("TencentWeibo")) {
					iv_txWeiBo.setAlpha(255);
				} else if (strWerboName.equals("QZone")) {
					iv_txZone.setAlpha(255);
				}
				// On restart, a valid platform the user had deselected is selected again and shown
				// at full alpha.
				if (!selectedNames.contains(strWerboName)) {
					selectedNames.add(strWerboName);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_iv_wx_friend:
			wx_share(v);
			break;
		case R.id.share_iv_wx_moment:
			wx_share(v);
			break;
		case R.id.share_iv_sinaWeiBo:
			AbstractWeibo weibo_sina = AbstractWeibo
					.getWeibo(this, "SinaWeibo");
			// An unbound platform opens binding through Common.goBind instead of toggling;
			// returning here runs onRestart, which selects it if it is now valid.
			if (!weibo_sina.isValid()) {
				new Common(this).goBind();
			} else {
				// Toggling keeps the same pairing as showBindedInfo: removed means alpha 100,
				// added means alpha 255.
				if (selectedNames.contains("SinaWeibo")) {
					selectedNames.remove("SinaWeibo");
					iv_sinaWeiBo.setAlpha(100);
				} else {
					selectedNames.add("SinaWeibo");
					iv_sinaWeiBo.setAlpha(255);
				}
			}

			break;
		case R.id.share_iv_txWeiBo:
			AbstractWeibo weibo_qwb = AbstractWeibo.getWeibo(this,
					"TencentWeibo");
			if (!weibo_qwb.isValid()) {
				new Common(this).goBind();
			} else {
				if (selectedNames.contains("TencentWeibo")) {
					selectedNames.remove("TencentWeibo");
					iv_txWeiBo.setAlpha(100);
				} else {
					selectedNames.add("TencentWeibo");
					iv_txWeiBo.setAlpha(255);
				}
			}

			break;
		case R.id.share_iv_txZone:
			AbstractWeibo weibo_qzone = AbstractWeibo.getWeibo(this, "QZone");
			if (!weibo_qzone.isValid()) {
				new Common(this).goBind();
			} else {
				if (selectedNames.contains("QZone")) {
					selectedNames.remove("QZone");
					iv_txZone.setAlpha(100);
				} else {
					selectedNames.add("QZone");
					iv_txZone.setAlpha(255);
				}
			}

			break;
		case R.id.img_topleft:
			finish();
			break;
		case R.id.img_topright:
			// When the only selected entries are Wechat names, or none, share() would skip them all,
			// so the user is asked to pick a platform instead. Wechat is shared by tapping its own
			// icon.
			if (selectedNames.size() == (selectedNames.contains("Wechat") ? 1 : 0)
					+ (selectedNames.contains("WechatMoments") ? 1 : 0)) {
				Toast.makeText(this, "请选择分享平台！", Toast.LENGTH_LONG).show();
			} else {
				// With [Wechat, SinaWeibo], the size 2 exceeds the Wechat count 1, so this branch
				// runs; the dialog is shown before share() so pd exists when a callback arrives.
				showDialog(0);
				share();
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void share() {
		// Each platform gets this activity as its listener; the first callback that reaches
		// handleMessage finishes the screen, whatever the other platforms later report.
		for (int i = 0; i < selectedNames.size(); i++) {
			AbstractWeibo weibo = AbstractWeibo.getWeibo(this, selectedNames.get(i));
			weibo.setWeiboActionListener(this);
			// Wechat entries can be in selectedNames from showBindedInfo, but they go through wx_share
			// with their own listener, so they are skipped here.
			if(!weibo.getName().equals("Wechat") && !weibo.getName().equals("WechatMoments")){
				if (weibo.isValid()) {
					doShare(weibo);
				} 
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void doShare(AbstractWeibo weibo) {
		// Sina and Tencent receive the edited text with a site suffix appended, while QZone
		// receives it unchanged with its link carried in the title and URL fields.
		String text = et_shareContent.getText().toString();
		String name = weibo.getName();
		if (name.equals("SinaWeibo")) {
			text += "（来自 http://www.sharesite.example @示例日记）";
		} else if (name.equals("TencentWeibo")) {
			text += "（来自 http://www.sharesite.example @example_diary）";
		} else if (name.equals("QZone")) {
		}
		String imagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ChuanBa/" + "temp.jpg";
		String imageUrl = strPicUrl;
		String title = "穿吧";
		String titleUrl = "http://www.sharesite.example/";
		String comment = "";
		String site = "穿吧";
		String siteUrl = "http://www.sharesite.example";

		AbstractWeibo.ShareParams shareParams = null;
		if ("QZone".equals(name)) {
			QZone.ShareParams sp = new QZone.ShareParams();
			sp.title = title;
			sp.text = text;
			sp.titleUrl = titleUrl;
			sp.comment = comment;
			sp.imageUrl = imageUrl;
			sp.imagePath = imagePath;
			sp.site = site;
			sp.siteUrl = siteUrl;
			shareParams = sp;
		} else {
			// Non-QZone platforms get only the text and the local image path, not strPicUrl.
			shareParams = new AbstractWeibo.ShareParams();
			shareParams.text = text;
			shareParams.imagePath = imagePath;
		}
		if (shareParams != null) {
			weibo.share(shareParams);
		}
	}

	@Override
	public void onComplete(AbstractWeibo weibo, int action,
			HashMap<String, Object> res) {
		// Codes 1, 2 and 3 (complete, error, cancel) are sent through the handler so the toast,
		// dismiss and finish run on the thread that created it in onCreate.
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

	@Override
	public boolean handleMessage(Message msg) {
		AbstractWeibo obj = (AbstractWeibo) msg.obj;
		String text = "";

		// Codes 4 to 6 are not sent from this class; wx_share hands the same handler to
		// WeChatListener.
		switch (msg.arg1) {
		case 1: {
			text = "分享成功";
			pd.dismiss();
		}
			break;
		case 2: {
			text = "分享失败";
			pd.dismiss();
		}
			break;
		case 3: {
			text = "取消分享";
			pd.dismiss();
		}
			break;
		case 4: {
			text = "微信分享成功";
		}
			break;
		case 5: {
			text = "微信分享失败";
		}
			break;
		case 6: {
			text = "微信取消分享";
		}
			break;
		}

		// Wechat codes neither toast nor finish, and leave the dialog alone, since wx_share never
		// shows it.
		if (msg.arg1 <= 3) {
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			finish();
		}

		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	private TextWatcher onTextChanged() {
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {// 输入文本中的状态
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {// 输入文本之前的状态

			}

			@Override
			public void afterTextChanged(Editable s) {// 输入文本之后的状态
				// With a limit of 140 and 30 characters typed, "$$" becomes 110; there is no
				// clamp, so going over the limit shows a negative number.
				int intCurrLen = et_shareContent.getText().length();
				// Integer.parseInt throws NumberFormatException if this string resource is not an
				// integer.
				int intMaxLength = Integer.parseInt(getString(R.string.share_tv_maxlength));
				tv_maxLenth.setText(getString(R.string.publish_tv_maxlength_prompt).replace("$$", String.valueOf(intMaxLength - intCurrLen)));
			}
		};// TextWatcher

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes selection and alpha after any other screen, such as the one goBind opens.
		showBindedInfo();
	}

	private void wx_share(View v) {
		String name;
		AbstractWeibo.ShareParams sp;
		// onClick only passes the two Wechat ids, so both paths set type 2 and the default branch
		// with type 1 is not reached from here.
		int type = 1;

		switch (v.getId()) {
		case R.id.share_iv_wx_friend:
			name = "Wechat";
			type = 2;
			sp = getWechatSP(type);
			break;
		case R.id.share_iv_wx_moment:
			name = "WechatMoments";
			type = 2;
			sp = getMomentSP(type);
			break;
		default:
			name = "Wechat";
			sp = getWechatSP(type);
			break;
		}

		// A new listener is made per tap; it reports through the shared handler rather than
		// through this activity's own callbacks.
		WeiboActionListener wechatListener = new WeChatListener(handler);
		AbstractWeibo weibo = AbstractWeibo.getWeibo(this, name);
		weibo.setWeiboActionListener(wechatListener);
		weibo.share(sp);
	}

	private AbstractWeibo.ShareParams getWechatSP(int shareType) {
		// getWechatSP and getMomentSP fill the same fields and differ only in the ShareParams
		// class each one creates.
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.shareType = shareType;
		sp.title = "穿吧";
		sp.text = et_shareContent.getText().toString();
		sp.imagePath = wx_imagePath;
		sp.thumbPath = wx_imagePath;
		sp.appPath = wx_imagePath;
		return sp;
	}

	private AbstractWeibo.ShareParams getMomentSP(int shareType) {
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		sp.shareType = shareType;
		sp.title = "穿吧";
		sp.text = et_shareContent.getText().toString();
		sp.imagePath = wx_imagePath;
		sp.thumbPath = wx_imagePath;
		sp.appPath = wx_imagePath;
		return sp;
	}
}
