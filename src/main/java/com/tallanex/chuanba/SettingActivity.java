/*
 * Shows the settings screen and sends each tapped row either to a Common navigation helper or to a
 * small dialog that changes one preference. initControls runs once from onCreate: it binds every
 * row to onClick and fills each state label from the values Users holds. The dialogs for image
 * quality, message alerts and photo address write the new choice, then update the matching label
 * so the screen reflects it without a reload. The version check and the address update talk back
 * through handlers: handler for the progress box, baseHandler on a failed post.
 */
package com.tallanex.chuanba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.CheckVersionTask;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import org.json.JSONObject;

//设置

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_return;

	private TextView tv_userinf;
	private TextView tv_points;
	private TextView tv_bind;
	private TextView tv_shenhe;
	private TextView tv_xiaoxi;
	private TextView tv_xiaoxi_tip;
	private TextView tv_liuliang;
	private TextView tv_liuliang_tip;
	private TextView tv_address;
	private TextView tv_address_tip;
	private TextView tv_share;
	private TextView tv_fankui;
	private TextView tv_clear;
	private TextView tv_update;
	private TextView tv_rule;
	private TextView tv_help;
	private TextView tv_about;

	private TextView tv_title;
	
	//管理
	private LinearLayout ll_guanli;

	/**
	 * The layout is set before initControls so findViewById can resolve the rows; an exception
	 * thrown while wiring stops wiring at that row and is ignored, so later rows get no listener.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting);
		super.onCreate(savedInstanceState);
		try {
			initControls();

		} catch (Exception e) {
		}
	}

	/**
	 * Each clickable row uses this activity as its listener, so onClick tells rows apart by view
	 * id alone.
	 */
	private void initControls() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("设置");

		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(this);

		tv_userinf = (TextView) findViewById(R.id.setting_tv_userinfo);
		tv_userinf.setOnClickListener(this);

		tv_points = (TextView) findViewById(R.id.setting_tv_points);
		tv_points.setOnClickListener(this);

		tv_bind = (TextView) findViewById(R.id.setting_tv_bind);
		tv_bind.setOnClickListener(this);

		tv_shenhe = (TextView) findViewById(R.id.setting_tv_shenhe);
		tv_shenhe.setOnClickListener(this);

		tv_xiaoxi = (TextView) findViewById(R.id.setting_tv_xiaoxi);
		tv_xiaoxi.setOnClickListener(this);
		tv_xiaoxi_tip = (TextView) findViewById(R.id.setting_tv_xiaoxi_tip);
		// The alert label is read once here; setXiaoxiModel only changes the label, so on a new
		// screen this stored status is what is shown.
		Boolean sendJpush = new Users(this).getJPushStatus();
		if (sendJpush) {
			tv_xiaoxi_tip.setText("开");
		} else {
			tv_xiaoxi_tip.setText("关");
		}

		tv_liuliang = (TextView) findViewById(R.id.setting_tv_liuliang);
		tv_liuliang.setOnClickListener(this);
		tv_liuliang_tip = (TextView) findViewById(R.id.setting_tv_liuliang_tip);
		String strImageViewModel = new Users(this).getMobileTypeImageViewModel();
		// An empty stored mode leaves the label at its layout text; "0" reads as on and any other
		// value as off, the same "0"/"1" that setImageViewModel saves.
		if (!strImageViewModel.equals("")) {
			if (strImageViewModel.equals("0")) {
				tv_liuliang_tip.setText("开");
			} else {
				tv_liuliang_tip.setText("关");
			}

		}

		tv_address = (TextView) findViewById(R.id.setting_tv_address);
		tv_address.setOnClickListener(this);
		tv_address_tip = (TextView) findViewById(R.id.setting_tv_address_tip);
		boolean blnShowAddress = new Users(mContext).getIsShowAddress();
		if (blnShowAddress) {
			tv_address_tip.setText("显示");
		} else {
			tv_address_tip.setText("隐藏");
		}

		tv_share = (TextView) findViewById(R.id.setting_tv_share);
		tv_share.setOnClickListener(this);

		tv_fankui = (TextView) findViewById(R.id.setting_tv_fankui);
		tv_fankui.setOnClickListener(this);

		tv_clear = (TextView) findViewById(R.id.setting_tv_clear);
		tv_clear.setOnClickListener(this);

		tv_update = (TextView) findViewById(R.id.setting_tv_update);
		tv_update.setOnClickListener(this);

		tv_rule = (TextView) findViewById(R.id.setting_tv_rule);
		tv_rule.setOnClickListener(this);

		tv_help = (TextView) findViewById(R.id.setting_tv_help);
		tv_help.setOnClickListener(this);

		tv_about = (TextView) findViewById(R.id.setting_tv_about);
		tv_about.setOnClickListener(this);
		
		//管理权限
		ll_guanli = (LinearLayout) findViewById(R.id.setting_layout_guanli);
		Users objUsers = new Users(getApplicationContext());
		// Example: stored ids "12,34" become ",12,34,"; userId "34" matches ",34," and shows the
		// section, while userId "3" looks for ",3," and finds nothing, so a prefix of an id never
		// matches.
		String strAdminUserIds = objUsers.getCmsAdminUserId();
		// The management section shows when userId is one of the comma-separated ids in the stored
		// admin-id text.
		if (("," + strAdminUserIds + ",").indexOf("," + userId + ",") >= 0) {
			ll_guanli.setVisibility(View.VISIBLE);
		} else {
			ll_guanli.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// A new Common is built for each click; most cases only use it to open another screen.
		Common common = new Common(this);
		switch (v.getId()) {
		// 个人信息
		case R.id.setting_tv_userinfo:
			common.goUserInfo();
			break;

		// 我的积分
		case R.id.setting_tv_points:
			common.goMyPoint();
			break;

		// 绑定账号
		case R.id.setting_tv_bind:
			common.goBind();
			break;

		// 审核图片
		case R.id.setting_tv_shenhe:
			common.goShenHePic();
			break;

		// 通知
		case R.id.setting_tv_xiaoxi:
			setXiaoxiModel();
			break;

		// 流量模式
		case R.id.setting_tv_liuliang:
			setImageViewModel();
			break;

		case R.id.setting_tv_address:
			setPicAddressShowState();
			break;

		// 分享
		case R.id.setting_tv_share:

			// The chooser lets the user pick any app that accepts plain text, with the share text
			// taken from a string resource.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享穿吧");
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_chuanba));
			startActivity(Intent.createChooser(intent, "分享穿吧"));
			break;

		// 意见反馈
		case R.id.setting_tv_fankui:
			common.goSuggestion();
			break;

		// 清除缓存
		case R.id.setting_tv_clear:
			// Each of the three folders under external storage ends in "/", and all three are
			// joined by commas into the single string clearAppCache receives.
			String path_camera = Environment.getExternalStorageDirectory().toString() + "/" + "ChuanBa/camera" + "/";
			String path_image = Environment.getExternalStorageDirectory().toString() + "/" + "ChuanBa/Images" + "/";
			String path_uil_cache = Environment.getExternalStorageDirectory().toString() + "/" + "ChuanBa/uil_cache"
					+ "/";
			try {
				common.clearAppCache(path_camera + "," + path_image + "," + path_uil_cache);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		// 检查更新
		case R.id.setting_tv_update:
			// The true flag and this activity's handler are passed to the task, which can post
			// codes 1 and 2 to show and close the progress box.
			new CheckVersionTask(this, true, handler).execute();
			break;

		// 穿吧使用规则
		case R.id.setting_tv_rule:
			common.goRule();
			break;

		// 穿吧帮助指引
		case R.id.setting_tv_help:
			common.goHelp();
			break;

		// 关于我们
		case R.id.setting_tv_about:
			common.goAbout();
			break;

		// 左上角返回
		case R.id.img_topleft:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Assigned only when message 1 arrives, so message 2 relies on message 1 having come first.
	 */
	private ProgressDialog pd;
	// 1：显示检查版本进度框 2：关闭进度框
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pd = ProgressDialog.show(mContext, getString(R.string.setting_version_check_title),
						getString(R.string.setting_version_check_content));
				break;

			case 2:
				pd.dismiss();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Index 0 is the on choice and index 1 the off choice; setImageViewModel turns the tapped
	 * index into "0" or "1".
	 */
	private String[] listImageViewModel = { "开：使用手机流量上网时，自动浏览低分辨率图片", "关：始终浏览高分辨率图片" };

	/**
	 * Same order as listImageViewModel: index 0 turns alerts on, index 1 turns them off.
	 */
	private String[] listXiaoxiModel = { "开：有新消息时提醒我(8:00-24:00)", "关：主动打开穿吧看新消息" };

	/**
	 * The choice is saved through Users and also copied into Location.mMobileTypeImageViewModel,
	 * so the stored value and the static field hold the same "0" or "1".
	 */
	private void setImageViewModel() {
		final AlertDialog.Builder aldb = new AlertDialog.Builder(this);
		aldb.setTitle("是否打开自动节省流量模式：").setItems(listImageViewModel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					new Users(mContext).saveMobileTypeImageViewModel("0");
					Location.mMobileTypeImageViewModel = "0";
					tv_liuliang_tip.setText("开");
				} else {
					new Users(mContext).saveMobileTypeImageViewModel("1");
					Location.mMobileTypeImageViewModel = "1";
					tv_liuliang_tip.setText("关");
				}
				dialog.dismiss();
				return;
			}
		});
		aldb.show();
	}

	/**
	 * Index 0 calls resumeJPush and any other index calls stopJPush; this dialog saves nothing
	 * itself, so the next screen's label depends on what those calls store.
	 */
	private void setXiaoxiModel() {
		final AlertDialog.Builder aldb = new AlertDialog.Builder(this);
		aldb.setTitle("是否打开消息提醒：").setItems(listXiaoxiModel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					new Common(SettingActivity.this).resumeJPush();
					tv_xiaoxi_tip.setText("开");
				} else {
					new Common(SettingActivity.this).stopJPush();
					tv_xiaoxi_tip.setText("关");
				}
				dialog.dismiss();
				return;
			}
		});
		aldb.show();
	}

	/**
	 * Builds a custom dialog whose radio choice sets the address flag for new photos and whose
	 * checkbox also applies that choice to all past photos on the server.
	 */
	private void setPicAddressShowState() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View viewAlert = inflater.inflate(R.layout.alert_dialog_showaddress, null);

		final Dialog alert = new Dialog(mContext, R.style.alertDialog);
		alert.setContentView(viewAlert);
		alert.setCanceledOnTouchOutside(false);
		alert.show(); // 此语句必须位于 alert.getWindow() 之前，而不能置于配置之后，否则设定的宽度和高度无效

		// 配置该Dialog的大小及位置，但不能放在show()方法之前。初始化该Dialog时已经创建了窗口。
		Window dialogWindow = alert.getWindow();
		// Width fills the screen and height wraps the layout; these attributes are set only after
		// show(), as the comment above requires.
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置长度为填充父容器
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度为包裹内容
		dialogWindow.setAttributes(lp);
		dialogWindow.setGravity(Gravity.CENTER);// 控制位置

		final RadioGroup radioGroup = (RadioGroup) viewAlert.findViewById(R.id.radioGroup);
		final CheckBox chk_allpic = (CheckBox) viewAlert.findViewById(R.id.chk_allpic);
		Button btn_save = (Button) viewAlert.findViewById(R.id.btn_save);
		Button btn_quxiao = (Button) viewAlert.findViewById(R.id.btn_quxiao);

		final Users user = new Users(mContext);
		boolean blnShowAddress = user.getIsShowAddress();
		// The radio button and checkbox label start from the saved flag, so opening and saving
		// without changes writes the same value back.
		if (blnShowAddress) {
			radioGroup.check(R.id.rdb_show);
			chk_allpic.setText("同时显示所有历史照片地址");
		} else {
			radioGroup.check(R.id.rdb_hide);
			chk_allpic.setText("同时隐藏所有历史照片地址");
		}

		// Only the checkbox label follows the radio choice; whether it is ticked is kept.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// 判断选择的是哪个RadioButton
				if (checkedId == R.id.rdb_show) {
					chk_allpic.setText("同时显示所有历史照片地址");
				} else {
					chk_allpic.setText("同时隐藏所有历史照片地址");
				}
			}
		});

		// The label and local flag are updated at once, while the server update runs only when the
		// checkbox is ticked; the dialog closes even if an exception is thrown.
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (radioGroup.getCheckedRadioButtonId() == R.id.rdb_show) {
						tv_address_tip.setText("显示");
						user.saveIsShowAddress(true);
						if (chk_allpic.isChecked()) {
							setPicAddressIsShow(userId, true);
						}
					} else {
						tv_address_tip.setText("隐藏");
						user.saveIsShowAddress(false);
						if (chk_allpic.isChecked()) {
							setPicAddressIsShow(userId, false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				alert.dismiss();
			}
		});
		// Cancel closes the dialog without writing anything.
		btn_quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.dismiss();
			}
		});
	}

	/**
	 * Posts one request through CBNet. Example: blnIsShow true sends isshow "1", false sends "0";
	 * the id sent is the userId field from BaseActivity, along with userSign.
	 */
	private void setPicAddressIsShow(String strUserId, final Boolean blnIsShow) {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_updateuserpicshowaddressstate");
		params.put("v", "2.0");
		params.put("userid", userId);
		params.put("isshow", blnIsShow ? "1" : "0");// 是否显示 1：是 0：否
		params.put("sign", userSign);

		// Only a parsed response.code other than "0" shows the failure toast; a code of "0" or a
		// body that cannot be parsed shows nothing.
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONObject json;
				try {
					json = jsonObject.getJSONObject("response");
					String strResCode = json.getString("code");
					if (!strResCode.equals("0")) {
						Toast.makeText(mContext, "更新历史照片地址" + (blnIsShow ? "显示" : "隐藏") + "失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A transport failure sends code 2 to baseHandler from BaseActivity instead of
				// showing this method's toast.
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
		});
	}
}
