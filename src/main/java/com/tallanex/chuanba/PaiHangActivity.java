/*
 * Builds a ranking board with seven categories, each shown as a clickable label, a row of user
 * icons and a surrounding container. showPaiHangBang posts one asynchronous request, and its
 * callback walks the returned categories. Each user in a category is passed to addPaiHangBang,
 * which adds an icon and tags the category label with its type string; a category with no users
 * has its container hidden. Label clicks read that tag and open the matching single ranking
 * through Common.goPaiHang. Server errors reach baseHandler as code 1 with the server's msg; parse
 * or network failures reach it as code 2.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaiHangActivity extends BaseActivity {
	/**** 主体控件 ****/
	// 标题区
	private ImageView iv_return;
	private TextView textview_title;

	// 文本区
	private TextView tv_fensi, tv_qinhe, tv_meizong, tv_yuedu, tv_meizhou,
			tv_dengji, tv_huoyue;

	// 排行条目区
	private LinearLayout ll_fensi, ll_qinhe, ll_meizong, ll_yuedu, ll_meizhou,
			ll_dengji, ll_huoyue;

	// 排行条目区 容器
	private LinearLayout ll_fensi_container, ll_qinhe_container,
			ll_meizong_container, ll_yuedu_container, ll_meizhou_container,
			ll_dengji_container, ll_huoyue_container;

	/**** 主体控件 ****/

	/**** 页面生命周期函数 ****/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_paihang);
		// Any exception is swallowed; if one is thrown before super.onCreate, that call is
		// skipped.
		try {
			initControls();
			initEvents();
			super.onCreate(savedInstanceState);
		} catch (Exception ex) {
		}
	}

	/****** 私有函数 ******/
	// 初始化页面控件
	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		textview_title.setText("排行榜");
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.icon_back);

		tv_fensi = (TextView) findViewById(R.id.paihang_tv_fengsi);
		tv_qinhe = (TextView) findViewById(R.id.paihang_tv_qinhe);
		tv_meizong = (TextView) findViewById(R.id.paihang_tv_meizong);
		tv_yuedu = (TextView) findViewById(R.id.paihang_tv_yuedu);
		tv_meizhou = (TextView) findViewById(R.id.paihang_tv_meizhou);
		tv_dengji = (TextView) findViewById(R.id.paihang_tv_dengji);
		tv_huoyue = (TextView) findViewById(R.id.paihang_tv_huoyue);

		ll_fensi = (LinearLayout) findViewById(R.id.paihang_linelayout_fengsi);
		ll_qinhe = (LinearLayout) findViewById(R.id.paihang_linelayout_qinhe);
		ll_meizong = (LinearLayout) findViewById(R.id.paihang_linelayout_meizong);
		ll_yuedu = (LinearLayout) findViewById(R.id.paihang_linelayout_yuedu);
		ll_meizhou = (LinearLayout) findViewById(R.id.paihang_linelayout_meizhou);
		ll_dengji = (LinearLayout) findViewById(R.id.paihang_linelayout_dengji);
		ll_huoyue = (LinearLayout) findViewById(R.id.paihang_linelayout_huoyue);

		ll_fensi_container = (LinearLayout) findViewById(R.id.paihang_linelayout_fengsi_container);
		ll_qinhe_container = (LinearLayout) findViewById(R.id.paihang_linelayout_qinhe_container);
		ll_meizong_container = (LinearLayout) findViewById(R.id.paihang_linelayout_meizong_container);
		ll_yuedu_container = (LinearLayout) findViewById(R.id.paihang_linelayout_yuedu_container);
		ll_meizhou_container = (LinearLayout) findViewById(R.id.paihang_linelayout_meizhou_container);
		ll_dengji_container = (LinearLayout) findViewById(R.id.paihang_linelayout_dengji_container);
		ll_huoyue_container = (LinearLayout) findViewById(R.id.paihang_linelayout_huoyue_container);
	}

	// 初始化事件
	private void initEvents() {
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A label stays inert until addPaiHangBang tags it: getTag() is null, toString throws, and
		// the empty catch ignores the click.
		tv_fensi.setOnClickListener(clickGoPaiHang());
		tv_qinhe.setOnClickListener(clickGoPaiHang());
		tv_meizong.setOnClickListener(clickGoPaiHang());
		tv_yuedu.setOnClickListener(clickGoPaiHang());
		tv_meizhou.setOnClickListener(clickGoPaiHang());
		tv_dengji.setOnClickListener(clickGoPaiHang());
		tv_huoyue.setOnClickListener(clickGoPaiHang());

		// The request starts only after every view is bound and every listener is set, so the
		// callback can use all the fields.
		showPaiHangBang();
	}

	// 获得所有文字点击去看排行榜的方法
	private View.OnClickListener clickGoPaiHang() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A tag of "3" becomes Integer.valueOf("3"), so goPaiHang receives 3.
					if (TextUtils.isEmpty(v.getTag().toString()))
						return;
					new Common(PaiHangActivity.this)
							.goPaiHang(Integer.valueOf(String.valueOf(v
									.getTag())));
				} catch (Exception ex) {
				}
			}
		};
	}

	// 显示排行榜
	private void showPaiHangBang() {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getpaihangbangcategoryinfo");
		params.put("v", "2.0");
		// The image view model comes from a static field on Location and is sent with the request.
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					// msg is read before code is checked, so if it is missing the error path is
					// what = 2 even when code is not "0". paihangbanglist is read only on success.
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					// On success, an empty or missing list leaves the board unchanged and sends no
					// handler message.
					if (code.equals("0")) {
						JSONArray arrayList = jsonResponse
								.getJSONArray("paihangbanglist");
						// 有排行榜列表信息
						if (arrayList.length() > 0) {
							for (int i = 0; i < arrayList.length(); i++) {
								JSONObject userList = (JSONObject) arrayList
										.opt(i);
								// phtype selects the category row; the number-to-row mapping
								// matches addPaiHangBang: 1 meizong, 2 yuedu, 3 meizhou, 4 huoyue,
								// 5 fensi, 6 qinhe, 7 dengji.
								String _strType = userList.getString("phtype");
								JSONArray arrayBang = userList
										.getJSONArray("userlist");
								// 排行榜中有人 显示
								String _strUserId;
								String _strIcon;
								// Each user produces one icon in that category's row, in server
								// order.
								if (arrayBang.length() > 0) {
									for (int j = 0; j < arrayBang.length(); j++) {
										JSONObject user = (JSONObject) arrayBang
												.opt(j);
										_strUserId = user.getString("userid");
										_strIcon = user.getString("iconpic");
										addPaiHangBang(_strType, _strUserId,
												_strIcon);
									}
								} else {
									// 排行榜中无人 隐藏
									switch (Integer.parseInt(_strType)) {
									case 1:
										ll_meizong_container
												.setVisibility(View.GONE);
										break;
									case 2:
										ll_yuedu_container
												.setVisibility(View.GONE);
										break;
									case 3:
										ll_meizhou_container
												.setVisibility(View.GONE);
										break;
									case 4:
										ll_huoyue_container
												.setVisibility(View.GONE);
										break;
									case 5:
										ll_fensi_container
												.setVisibility(View.GONE);
										break;
									case 6:
										ll_qinhe_container
												.setVisibility(View.GONE);
										break;
									case 7:
										ll_dengji_container
												.setVisibility(View.GONE);
										break;
									}
								}
							}
						} else {
							// 无项
							return;
						}
						// The success path returns without sending anything to baseHandler.
						return;
					} else {
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = strMsg;
						baseHandler.sendMessage(msg);
					}
				} catch (JSONException ex) {
					// Any missing or mistyped key, such as a user without "iconpic", ends the loop
					// and reports code 2; icons added before that point stay on screen.
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A transport failure is reported with the same code 2 as a parse failure.
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
		});
	}

	// 增加一个排行榜条目方法
	private void addPaiHangBang(String strType, String strUserId, String strIcon) {
		// Each icon gets a fixed 66 by 66 size in pixels, with a 5-pixel right margin between
		// neighbours.
		UserIconImageView iv_pic = new UserIconImageView(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(66, 66);
		lp.setMargins(0, 0, 5, 0);
		iv_pic.setLayoutParams(lp);
		iv_pic.setIconUserId(strUserId);
		// The same tag is set once for every user in a category, which has no further effect. An
		// unknown type builds the icon but attaches it nowhere, although its image is still
		// requested below.
		if (strType.equals("1")) {
			tv_meizong.setTag(strType);
			this.ll_meizong.addView(iv_pic);
		} else if (strType.equals("2")) {
			tv_yuedu.setTag(strType);
			this.ll_yuedu.addView(iv_pic);
		} else if (strType.equals("3")) {
			tv_meizhou.setTag(strType);
			this.ll_meizhou.addView(iv_pic);
		} else if (strType.equals("4")) {
			tv_huoyue.setTag(strType);
			this.ll_huoyue.addView(iv_pic);
		} else if (strType.equals("5")) {
			tv_fensi.setTag(strType);
			this.ll_fensi.addView(iv_pic);
		} else if (strType.equals("6")) {
			tv_qinhe.setTag(strType);
			this.ll_qinhe.addView(iv_pic);
		} else if (strType.equals("7")) {
			tv_dengji.setTag(strType);
			this.ll_dengji.addView(iv_pic);
		}
		// The icon path is passed through Location's formatImgUrl before being loaded with the
		// user-icon display options.
		imageLoader.displayImage(Location.getInstance()
				.formatImgUrl(strIcon), iv_pic, CBUIL.optionsUserIcon,
				imageLoaderListener);
	}
}
