/*
 * Shows another user's profile page: the header, the follow button, private messaging and a
 * waterfall of that user's photos. onCreate reads the profiled user's id from the intent extra
 * "userid", then getUserInfo posts an asynchronous request and fills the header views from the
 * "userinfo" object. jsonUserInfo, strFollowState and isFollow are filled by that callback and
 * read by the follow toggle and by sendMsg. The base class drives photo paging through the
 * getWaterfall* hooks. Errors go to baseHandler as what 1 (carrying the server's msg text) or what
 * 2 (no payload).
 */
package com.tallanex.chuanba;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.WaterfallBaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * userId, lastId, totalCount, jsonArray, imageLoader, imageLoaderListener, baseHandler and
 * mContext are inherited from WaterfallBaseActivity; this class writes userId in onCreate and
 * lastId, totalCount and jsonArray in getWaterfallImageList.
 */
public class UserPicActivity extends WaterfallBaseActivity {
	private ImageView iv_return;
	private ImageView iv_fensiquan;

	private TextView tv_gift;
	private TextView tv_follow;
	private TextView tv_sixin;
	private TextView textview_title;
	private ImageView iv_bg;
	private ImageView iv_usericon;

	private ImageView iv_usersex;
	private ImageView iv_userlevel;
	private ImageView iv_userlevelname;
	private TextView tv_userheight;
	private ImageView iv_line1;
	private TextView tv_usersign;
	private TextView tv_fx_count;
	private TextView tv_pic_count;
	private TextView tv_ml_count;
	private LinearLayout ll_bottom;

	/**
	 * Stays "" when the intent has no extras; it is sent as "userid", "suserid" and "picuserid" in
	 * this class's requests and compared against the viewer's userId.
	 */
	private String strIconUserId = "";// 头像所属的userid
	/**
	 * Null until a successful getUserInfo response with code "0"; if sendMsg's direct-message
	 * branch runs before then, the resulting exception is swallowed by its catch and the tap does
	 * nothing.
	 */
	private JSONObject jsonUserInfo = null;
	/**
	 * Chooses chuanba_guanzhudelete when true and chuanba_guanzhuadd when false; it is set true on
	 * load only for follow states "1" and "3".
	 */
	private Boolean isFollow = false;
	/**
	 * Follow-state code from the server: "0" neither follows, "1" the viewer follows only, "2" the
	 * other user follows only, "3" mutual, as shown by the transitions in followOrUnfolowUser.
	 */
	private String strFollowState = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout, the viewer's id and the profiled id are all in place before super.onCreate
		// runs; any exception skips the rest, including the super call.
		try {
			setContentView(R.layout.activity_user_pic);

			Users user = new Users(this);
			this.userId = user.getUserId();

			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				strIconUserId = bundle.getString("userid");
			}

			initControls();
			initEvents();

			super.onCreate(savedInstanceState);
		} catch (Exception e) {

		}
	}

	/* *****************************初始化UI控件 **************************** */
	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(clickReturn());
		iv_fensiquan = (ImageView) findViewById(R.id.img_topright);
		iv_fensiquan.setImageResource(R.drawable.icon_fensiquan);
		iv_fensiquan.setOnClickListener(clickGoFenSi());

		iv_bg = (ImageView) findViewById(R.id.userpic_iv_bg);
		iv_usericon = (ImageView) findViewById(R.id.userpic_iv_usericon);
		iv_usersex = (ImageView) findViewById(R.id.userpic_iv_usesex);
		iv_userlevel = (ImageView) findViewById(R.id.userpic_iv_userlevel);
		iv_userlevelname = (ImageView) findViewById(R.id.userpic_iv_userlevel_name);
		tv_userheight = (TextView) findViewById(R.id.userpic_tv_userheight);
		iv_line1 = (ImageView) findViewById(R.id.userpic_iv_line1);
		tv_usersign = (TextView) findViewById(R.id.userpic_tv_usersign);
		tv_fx_count = (TextView) findViewById(R.id.userpic_tv_fx_count);
		tv_pic_count = (TextView) findViewById(R.id.userpic_tv_pic_count);
		tv_ml_count = (TextView) findViewById(R.id.userpic_tv_ml_count);
		tv_follow = (TextView) findViewById(R.id.userpic_tv_follow);
		tv_follow.setOnClickListener(clickFollow());
		tv_sixin = (TextView) findViewById(R.id.userpic_tv_msg);
		tv_sixin.setOnClickListener(clickSendMsg());
		tv_gift = (TextView) findViewById(R.id.userpic_tv_gift);

		ll_bottom = (LinearLayout) findViewById(R.id.userpic_bottom_layout);
	}

	/* *****************************加载UI事件**************************** */
	private void initEvents() {
		// On the viewer's own profile the bottom bar with follow, message and gift is hidden.
		if (strIconUserId.equals(userId)) {
			ll_bottom.setVisibility(View.GONE);
		} else {
			ll_bottom.setVisibility(View.VISIBLE);
		}

		// 获取用户信息
		getUserInfo();
	}

	/**
	 * Asynchronous; the views are filled only in the success callback when the server's
	 * response.code is "0".
	 */
	private void getUserInfo() {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getuserinfo_userhome");
		params.put("v", "2.0");
		params.put("userid", strIconUserId);
		params.put("muserid", userId);
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					JSONObject jResponse = response.getJSONObject("response");
					String code = jResponse.getString("code");
					String strMsg = jResponse.getString("msg");

					if (code.equals("0")) {
						jsonUserInfo = jResponse.getJSONObject("userinfo");

						textview_title.setText(jsonUserInfo
								.getString("nickname"));

						// 加载关注图标
						strFollowState = jsonUserInfo
								.getString("guanzhustate");
						// Only states where the viewer follows switch the button to "取消关注"; for
						// other states the layout's default text and icon remain.
						if (strFollowState.equals("1")
								|| strFollowState.equals("3")) {
							isFollow = true;
							tv_follow.setText("取消关注");
							tv_follow.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.zhuye_unfollow, 0, 0);
						}

						// 加载等级
						Common common = new Common();
						// userlevel arrives as a string; a non-numeric value throws
						// NumberFormatException, which lands in the catch below as what 2.
						iv_userlevel.setImageResource(common
								.getUserLevelDrawableId(Integer
										.valueOf(jsonUserInfo
												.getString("userlevel"))));

						String strSex = jsonUserInfo.getString("sex");// 加载性别和头衔
						if (!TextUtils.isEmpty(strSex)) {
							int intDrawableId = common
									.getUserLevelNameDrawableId(
											Integer.valueOf(jsonUserInfo
													.getString("userlevel")),
											strSex);

							// -1 from getUserLevelNameDrawableId means no title image for this
							// level and sex, so the view is hidden.
							if (intDrawableId != -1) {
								iv_userlevelname.setImageResource(intDrawableId);
								iv_userlevelname.setVisibility(View.VISIBLE);
							} else {
								iv_userlevelname.setVisibility(View.INVISIBLE);
							}

							// Any sex value other than "男" gets the female icon.
							if (strSex.equalsIgnoreCase("男")) {
								iv_usersex.setImageResource(R.drawable.sex_man);
							} else {
								iv_usersex
										.setImageResource(R.drawable.sex_female);
							}
						} else {
							iv_userlevelname.setVisibility(View.INVISIBLE);
						}

						// Zero parts are skipped, and the slash appears only when both are
						// present: height "175" and weight "0" give "175cm"; "175" and "60" give
						// "175cm/60kg"; both "0" leave the text empty.
						String strHeightWeightInfo = "";// 加载身高体重
						if (Integer.valueOf(jsonUserInfo.getString("height")) > 0) {
							strHeightWeightInfo = jsonUserInfo
									.getString("height") + "cm";
						}
						if (Integer.valueOf(jsonUserInfo.getString("weight")) > 0) {
							if (!TextUtils.isEmpty(strHeightWeightInfo)) {
								strHeightWeightInfo += "/";
							}
							strHeightWeightInfo += jsonUserInfo
									.getString("weight") + "kg";
						}
						tv_userheight.setText(strHeightWeightInfo);

						// 加载签名+注册时间
						String strUserHtml = "<font color='#000000'>"
								+ jsonUserInfo.getString("nickname")
								+ "</font>&nbsp;&nbsp;&nbsp;&nbsp;"
								+ "<font color='#8e8e8e'>"
								+ jsonUserInfo.getString("mktime") + "注册"
								+ "</font>";

						// The nickname, registration time and signature are inserted as-is into
						// the markup, so Html.fromHtml parses any tags they contain.
						String strUserSign = jsonUserInfo
								.getString("signature");
						if (!TextUtils.isEmpty(strUserSign)) {
							strUserHtml += "<br /><font color='#8e8e8e'>"
									+ strUserSign + "</font>";
						}

						tv_usersign.setText(Html.fromHtml(strUserHtml));

						// 加载粉丝
						tv_fx_count.setText(jsonUserInfo.getString("fensinum")
								+ "\n粉丝");

						// 加载写真
						tv_pic_count.setText(jsonUserInfo
								.getString("picnum") + "\n照片");

						// 加载魅力值
						tv_ml_count.setText(jsonUserInfo
								.getString("meilinum") + "\n魅力值");

						// 加载背景
						String strBgUrl = jsonUserInfo
								.getString("userhomebg");
						// An empty background URL falls back to the bundled drawable; an empty
						// icon URL below leaves the layout's image in place.
						if (!TextUtils.isEmpty(strBgUrl)) {
							imageLoader.displayImage(
									Location.getInstance().formatImgUrl(
											strBgUrl), iv_bg,
									CBUIL.optionsUesrCenterBg,
									imageLoaderListener);
						} else {
							iv_bg.setImageResource(R.drawable.userhome_bg);
						}

						// 加载头像
						String strIconUrl = jsonUserInfo
								.getString("iconpic");
						if (!TextUtils.isEmpty(strIconUrl)) {
							imageLoader.displayImage(Location.getInstance()
									.formatImgUrl(strIconUrl), iv_usericon,
									CBUIL.optionsUserIcon, imageLoaderListener);
						}
					} else {
						// A non-zero code passes the server's msg as what 1; a parse error or
						// network failure sends what 2 with no text.
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = strMsg;
						baseHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
		});
	}

	/* *****************************加关注事件**************************** */
	private View.OnClickListener clickFollow() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followOrUnfolowUser();
			}
		};
	}

	// 加关注和取消关注
	private void followOrUnfolowUser() {
		try {
			RequestParams params = new RequestParams();
			// 判断加关注还是取消关注
			if (isFollow) {
				params.put("method", "chuanba_guanzhudelete");
			} else {
				params.put("method", "chuanba_guanzhuadd");
			}

			params.put("v", "2.0");
			params.put("muserid", userId);
			params.put("suserid", strIconUserId);
			params.put("sign", new Users(this).getEcryptSign());

			CBNet.post(params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						JSONObject jResponse = response
								.getJSONObject("response");
						String code = jResponse.getString("code");
						String strMsg = jResponse.getString("msg");

						// Unfollowing moves 1→0 and 3→2; following moves 0→1 and 2→3. For example,
						// following from "2" reaches "3", which unlocks direct messaging in
						// sendMsg.
						if (code.equals("0")) {
							if (isFollow) {
								tv_follow.setText("加关注");
								tv_follow
										.setCompoundDrawablesWithIntrinsicBounds(
												0, R.drawable.zhuye_follow, 0,
												0);
								isFollow = false;
								if (strFollowState.equals("1")) {// 如果是单向关注，则取消后变为陌生人
									strFollowState = "0";
								} else if (strFollowState.equals("3")) {
									strFollowState = "2";
								}
							} else {
								tv_follow.setText("取消关注");
								tv_follow
										.setCompoundDrawablesWithIntrinsicBounds(
												0, R.drawable.zhuye_unfollow, 0,
												0);
								isFollow = true;
								if (strFollowState.equals("0")) {// 如果是陌生人，则变为关注
									strFollowState = "1";
								} else if (strFollowState.equals("2")) {
									strFollowState = "3";
								}
							}
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = strMsg;
							baseHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 2;
						baseHandler.sendMessage(msg);
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {}
	}

	/* *****************************发私信**************************** */
	private View.OnClickListener clickSendMsg() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		};
	}

	/**
	 * Messaging is allowed outright when the state is "3", or when either id parsed as an integer
	 * is at most 15. For example, profiled id "12" opens the chat whatever the follow state. The
	 * "||" short-circuits, so state "3" skips the parsing; a non-numeric id otherwise throws and
	 * is swallowed.
	 */
	private void sendMsg() {
		try {
			// 互相关注或任一方userid不大于15时可直接发私信，否则提示先关注
			if (strFollowState.equals("3") || Integer.valueOf(strIconUserId) <= 15
					|| Integer.valueOf(userId) <= 15) {
				new Common(this).sendSiXin(strIconUserId,
						jsonUserInfo.getString("nickname"),
						jsonUserInfo.getString("iconpic"));
			} else {
				String strTitle = "", strContent = "";
				View viewAlert = LayoutInflater.from(mContext).inflate(
						R.layout.alert_dialog_sendmsg, null);
				// Not cancelable by an outside touch, so one of the buttons must close it.
				final Dialog alert = new Dialog(mContext, R.style.alertDialog);
				alert.setContentView(viewAlert);
				alert.setCanceledOnTouchOutside(false);

				// The width and gravity are applied to the window after show().
				alert.show();

				// 设置弹出框的宽
				Window dialogWindow = alert.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialogWindow.setAttributes(lp);

				// 设置弹出框的居中
				dialogWindow.setGravity(Gravity.CENTER);

				final TextView tv_title = (TextView) viewAlert
						.findViewById(R.id.sendmsg_tv_title);
				TextView tv_conten = (TextView) viewAlert
						.findViewById(R.id.sendmsg_tv_content);
				Button btn_follow = (Button) viewAlert
						.findViewById(R.id.sendmsg_btn_follow);
				final Button btn_ok = (Button) viewAlert
						.findViewById(R.id.sendmsg_btn_ok);
				final Button btn_unfollow = (Button) viewAlert
						.findViewById(R.id.sendmsg_btn_unfollow);

				// States "0" and "2" offer to follow now; state "1" asks the viewer to invite the
				// other user. Any other state (e.g. "" before the profile loads) leaves the title
				// and content empty with the layout's default button visibility.
				if (strFollowState.equals("0") || strFollowState.equals("2")) {
					strTitle = "请先关注对方";
					strContent = "需要相互关注才能发私信，\n是否立即关注对方？";
					btn_follow.setVisibility(View.VISIBLE);
					btn_unfollow.setVisibility(View.VISIBLE);
					btn_ok.setVisibility(View.GONE);
				} else if (strFollowState.equals("1")) {
					strTitle = "邀请TA关注";
					strContent = "需要相互关注才能发私信，\n邀请TA关注你吧～";
					btn_follow.setVisibility(View.GONE);
					btn_unfollow.setVisibility(View.GONE);
					btn_ok.setVisibility(View.VISIBLE);
				}
				tv_title.setText(strTitle);
				tv_conten.setText(strContent);
				
				btn_follow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The state here is "0" or "2", so isFollow is false and this sends a
						// follow-add. The dialog closes immediately, without waiting for the
						// reply.
						followOrUnfolowUser();
						alert.dismiss();
					}
				});
				
				btn_unfollow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alert.dismiss();
					}
				});
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						alert.dismiss();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/* *****************************返回**************************** */
	private View.OnClickListener clickReturn() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	/* *****************************加载粉丝圈**************************** */
	private View.OnClickListener clickGoFenSi() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(UserPicActivity.this)
						.goFenSiQuan(strIconUserId);
			}
		};
	}

	/* *****************************加载瀑布流**************************** */
	@Override
	protected int getWaterfallScrollViewId() {
		return R.id.userpic_scrollView;
	}

	@Override
	protected int getWaterfallContainerId() {
		return R.id.userpic_waterfall_container;
	}

	@Override
	protected int getWaterfallLoadMoreProgressId() {
		return R.id.userpic_waterfall_loadmore_progress;
	}

	@Override
	protected void getWaterfallImageList() {
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method",
					"chuanba_getimagelistforuser"));
			params.add(new BasicNameValuePair("v", "2.0"));
			params.add(new BasicNameValuePair("picuserid", strIconUserId));
			params.add(new BasicNameValuePair("userid", userId));
			params.add(new BasicNameValuePair("lastid", String.valueOf(lastId)));
			params.add(new BasicNameValuePair("imgviewmodel",
					Location.mMobileTypeImageViewModel));

			JSONObject jObj = new CBNet(this).postData(params);

			// A null result from postData is reported as what 2 without closing the activity.
			if (jObj == null) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			} else {
				// optJSONObject can return null; with code "0" the following getInt then throws
				// and reaches the catch, which closes the activity.
				JSONObject jsonPicInfo = jObj.optJSONObject("imageinfo");
				String code = jObj.getString("code");
				jObj.getString("msg");

				if (code.equals("0")) {
					if (jsonPicInfo.getInt("totalcount") > 0) {
						this.totalCount = jsonPicInfo.getInt("totalcount");
					}

					if (jsonPicInfo.getInt("lastid") > 0) {
						this.lastId = jsonPicInfo.getInt("lastid");
					}

					this.jsonArray = jsonPicInfo.getJSONArray("imagelist");
				} else {
					// The failure text comes from a resource string, not from the server's msg.
					Message msgs = baseHandler.obtainMessage();
					msgs.what = 1;
					msgs.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msgs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
			// Any exception while fetching or parsing the list also finishes the activity after
			// the what 2 message.
			finish();
		}
	}

	/* *******************无写真提示语************* */
	@Override
	protected String getNoPicMsg() {
		return this.getString(R.string.no_pic_msg);
	}

}
