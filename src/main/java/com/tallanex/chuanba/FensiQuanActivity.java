/*
 * Shows one user's fan circle: the owner's profile header, a strip of the owner's photos, notices
 * with their replies, and a paged list of guest messages with replies. All content is fetched
 * through CBNet.post and turned into views inside the JSON callbacks. onCreate reads the owner id
 * from the intent and calls goFensiQuanValid, which either loads at once or first asks the server
 * and may offer a follow before loadFensiQuanData runs initControls and the four fetches. Taps on
 * a notice, message or reply store the pending action, its target id and its row view in
 * mCurrentAction, mCurrentActionObjectId and mCurrentActionView; sendClick reads these to choose
 * the request, and the success handlers read them to insert the new line. Create, reply and delete
 * requests share the isSending flag so only one runs at a time, while paging uses its own
 * isLoadingLiuYan flag.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.AsyncImageLoader;
import com.tallanex.chuanba.app.InputBaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterUtil;
import com.tallanex.chuanba.waterfall.LazyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * "粉丝圈"Activity
 * 
 */
public class FensiQuanActivity extends InputBaseActivity {

	/**
	 * Set in initControls and used to inflate every notice and message row, so no row can be built
	 * before initControls has run.
	 */
	private LayoutInflater inflater;
	/**
	 * Built in onCreate and used for navigation, level icons and showContent, which turns raw text
	 * into the SpannableString shown in rows and reply lines.
	 */
	private Common commonUtils;
	/**
	 * Supplies the current user's nickname and icon URL for the rows this screen inserts locally
	 * after a successful post, before any reload from the server.
	 */
	private Users userUtils;

	/***************** 顶部 **********************/
	private ImageView img_topleft;
	private TextView tv_title;
	/**
	 * Shows the owner's home background from the server, or the bundled userhome_bg when the
	 * response gives an empty path.
	 */
	private ImageView head_bg;
	private TextView tv_fensi;
	private TextView tv_meili;
	/**
	 * Receives both the viewer id and the owner id once user info arrives, the same pairing later
	 * given to each message avatar.
	 */
	private UserIconImageView img_usericon;
	private ImageView img_usesex;
	private ImageView img_userlevel;
	private ImageView img_userlevel_name;
	private TextView tv_userheight;
	private TextView tv_userinfo_signature;
	/***************** 顶部 **********************/

	/***************** 主要内容 **********************/
	private LazyScrollView scrollView;
	/**
	 * Measured against scrollView in onBottom, so a bottom event fetches the next page only when
	 * this content is taller than the scroll view.
	 */
	private RelativeLayout layout_scrollview_content;
	/**
	 * Shown in onStart and hidden in onFinish of each message page request, so it stays up for one
	 * request at a time.
	 */
	private LinearLayout layout_progressbar;
	private RelativeLayout pic_title_layout;
	private TextView tv_pic_title;
	private TextView tv_upload_pic;
	/**
	 * Made visible for visitors by initControls, then hidden again by showTopPic when the returned
	 * photo list has fewer than 15 entries.
	 */
	private TextView tv_more_pic;
	/**
	 * Holds one ImageView per photo, each tagged "pic" plus its id so the async image callback can
	 * find its target with findViewWithTag.
	 */
	private LinearLayout pic_list_layout;
	private TextView tv_nopic_tip;
	private TextView tv_upload_notice;
	/**
	 * Receives every notice row built by updateUI_Notice; deleted notices are only hidden, so they
	 * stay children of this layout.
	 */
	private LinearLayout notice_list_layout;
	/**
	 * Shown when the server reports zero notices and hidden again as soon as any notice row is
	 * added, whether from the server or created locally.
	 */
	private LinearLayout nonotice_tip_layout;
	private TextView tv_upload_liuyan;
	private TextView tv_noliuyan_tip;
	/**
	 * Message rows go here; rows whose time is "刚刚" (made on this screen) are put at index 0, rows
	 * from server pages are appended.
	 */
	private LinearLayout liuyan_list_layout;

	// 当前圈主ID
	private String mQuanZhuUserId;
	/**
	 * The owner fields below are filled by ShowQuanZhuUserInfo from the userinfo object; until
	 * that response arrives the strings are null and the ints 0, so the photo title link passes a
	 * null nickname if tapped before then.
	 */
	private String mQuanZhuNickName;
	private String mQuanZhuIcon;
	private String mQuanZhuHomeBg;
	private int mQuanZhuFenSi;
	private int mQuanZhuMeili;
	/**
	 * Height and weight count as unknown when not above 0 and are then left out of the
	 * tv_userheight text.
	 */
	private int mQuanZhuHeight;
	private int mQuanZhuWeight;
	/**
	 * Compared with "男" ignoring case; any other non-empty value selects the female icon, and an
	 * empty value selects none.
	 */
	private String mQuanZhuSex;
	private int mQuanZhuLevel;
	private String mQuanZhuSignature;

	/***************** 主要内容 **********************/

	// 当前操作
	private int mCurrentAction = ACTION_LIUYAN_CREATE;
	// 操作的对象的id
	private int mCurrentActionObjectId = 0;

	// 公告相关动作
	private final static int ACTION_NOTICE_CREATE = -1001;
	/**
	 * Reply to a notice itself; mCurrentActionObjectId then holds the notice id and
	 * mCurrentActionView the notice row whose count and reply list get updated.
	 */
	private final static int ACTION_NOTICE_REPLY = -1002;
	/**
	 * Reply to an existing notice reply; the object id is that reply's id, while
	 * mCurrentActionView is still the enclosing notice row.
	 */
	private final static int ACTION_NOTICE_REPLY_REPLY = -1003;

	// 留言相关动作
	private final static int ACTION_LIUYAN_CREATE = -2001;
	/**
	 * Reply to a guest message; the object id is the message id and mCurrentActionView the message
	 * row that receives the new reply line.
	 */
	private final static int ACTION_LIUYAN_REPLY = -2002;
	/**
	 * Reply to a message reply; the object id is the reply's id and mCurrentActionView the message
	 * row holding it.
	 */
	private final static int ACTION_LIUYAN_REPLY_REPLY = -2003;

	// 粉丝圈是公告最大限制
	private static int NOTICE_MAX_NUM = 2;

	// 粉丝圈公告数量
	private int intNoticeCount = 0;

	// 最后留言的ID编号
	private int mLastLiuYanId = 0;
	// 是否正在请求留言列表
	private boolean isLoadingLiuYan = false;

	// 当前操作时候的视图对象
	private View mCurrentActionView;

	/**
	 * Reads the owner id from the intent extras and starts the access check, which decides whether
	 * the page content loads at all.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate, so the layout is already in place when
		// InputBaseActivity's onCreate runs.
		setContentView(R.layout.activity_fensi_quan);
		super.onCreate(savedInstanceState);

		// Both helpers are created before goFensiQuanValid, because the load path reached from it
		// uses commonUtils for icons, text and navigation and userUtils for locally inserted rows.
		commonUtils = new Common(mContext);
		userUtils = new Users(mContext);

		// 初始化起始变量
		try {
			// With no extras bundle this line throws; the catch below then shows the invalid-id
			// toast because mQuanZhuUserId is still null.
			Bundle mBundle = this.getIntent().getExtras();
			mQuanZhuUserId = mBundle.getString("quanzhuuserid");

			// 加载粉丝圈
			goFensiQuanValid();
		} catch (Exception e) {
			// Only a missing or empty owner id produces a toast; any other exception from the load
			// path, such as a non-numeric id failing Integer.parseInt in goFensiQuanValid, ends
			// here without a message.
			if (TextUtils.isEmpty(mQuanZhuUserId)) {
				Toast.makeText(mContext, "圈主ID无效", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * 初始化控件并加载粉丝圈数据
	 */
	private void loadFensiQuanData() {

		// initControls must run first because it finds the views and sets inflater, which the
		// response handlers of the four requests below write into. The requests are sent one after
		// another without waiting, so their responses may fill their sections in any order.
		initControls();

		// 加载用户信息
		ShowQuanZhuUserInfo();

		// 展示精彩图文
		showTopPic();

		// 加载公告
		getNoticeList();

		// 挂载第一页留言数据
		getLiuYanList();

	}

	/**
	 * 控件初始化和绑定事件
	 */
	private void initControls() {

		// Every row inflation in updateUI_Notice and updateUI_LiuYan uses this inflater, so it is
		// created before any request is sent.
		inflater = LayoutInflater.from(mContext);

		scrollView = (LazyScrollView) findViewById(R.id.scrollView);
		layout_scrollview_content = (RelativeLayout) findViewById(R.id.layout_scrollview_content);
		layout_progressbar = (LinearLayout) findViewById(R.id.layout_progressbar);

		// 顶部
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		head_bg = (ImageView) findViewById(R.id.head_bg);
		tv_fensi = (TextView) findViewById(R.id.tv_fensi);
		tv_meili = (TextView) findViewById(R.id.tv_meili);
		img_usericon = (UserIconImageView) findViewById(R.id.img_usericon);
		img_usesex = (ImageView) findViewById(R.id.img_usesex);
		img_userlevel = (ImageView) findViewById(R.id.img_userlevel);
		img_userlevel_name = (ImageView) findViewById(R.id.img_userlevel_name);
		tv_userheight = (TextView) findViewById(R.id.tv_userheight);
		tv_userinfo_signature = (TextView) findViewById(R.id.tv_userinfo_signature);

		// 精彩图文
		pic_title_layout = (RelativeLayout) findViewById(R.id.pic_title_layout);
		tv_pic_title = (TextView) findViewById(R.id.tv_pic_title);
		tv_upload_pic = (TextView) findViewById(R.id.tv_upload_pic);
		tv_more_pic = (TextView) findViewById(R.id.tv_more_pic);
		pic_list_layout = (LinearLayout) findViewById(R.id.pic_list_layout);
		tv_nopic_tip = (TextView) findViewById(R.id.tv_nopic_tip);

		// 公告
		tv_upload_notice = (TextView) findViewById(R.id.tv_upload_notice);
		notice_list_layout = (LinearLayout) findViewById(R.id.notice_list_layout);
		nonotice_tip_layout = (LinearLayout) findViewById(R.id.nonotice_tip_layout);

		// 留言
		tv_upload_liuyan = (TextView) findViewById(R.id.tv_upload_liuyan);
		liuyan_list_layout = (LinearLayout) findViewById(R.id.liuyan_list_layout);
		tv_noliuyan_tip = (TextView) findViewById(R.id.tv_noliuyan_tip);

		// 发图、发公告按钮仅圈主可用
		if (mQuanZhuUserId.equalsIgnoreCase(userId)) {
			// Ids are compared as strings ignoring case; the owner gets the photo and notice
			// upload buttons and no link to more photos, while visitors get the reverse.
			tv_upload_pic.setVisibility(View.VISIBLE);
			tv_upload_notice.setVisibility(View.VISIBLE);
			tv_more_pic.setVisibility(View.GONE);
		} else {
			tv_upload_pic.setVisibility(View.GONE);
			tv_upload_notice.setVisibility(View.GONE);
			tv_more_pic.setVisibility(View.VISIBLE);
		}
		// 给圈主留言按钮仅圈主不显示
		if (mQuanZhuUserId.equalsIgnoreCase(userId)) {
			// The owner cannot leave a guest message in their own circle, so both the button and
			// the input bar are hidden; resumeDefaultAction hides the bar again after each
			// successful post.
			tv_upload_liuyan.setVisibility(View.GONE);
			hideInputLayout();
		}

		// 顶部返回按钮
		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回按钮
				Location.getInstance().finishActivity(
						(Activity) FensiQuanActivity.this.mContext);
			}
		});

		// 精彩图文-标题
		pic_title_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入粉丝圈精彩图文页面
				commonUtils.goFenSiQuanPic(mQuanZhuUserId, mQuanZhuNickName);
			}
		});

		// 上传精彩图文
		tv_upload_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonUtils.uploadFensiQuanPic();
			}
		});

		// 上传公告
		tv_upload_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// intNoticeCount comes from the list's totalcount and moves with each create and
				// delete; NOTICE_MAX_NUM starts at 2 but is replaced by the server's noticemaxnum
				// when the list is non-empty. Example: count 2 with limit 2 refuses and shows the
				// toast, while count 1 opens the input.
				if (intNoticeCount < NOTICE_MAX_NUM) {
					mCurrentAction = ACTION_NOTICE_CREATE;
					// 显示输入法
					showIMM();
					setEditTextHint("");
				} else {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"公告数量已达最大限制，请先删除现有公告后在发布！", Toast.LENGTH_LONG).show();
				}
			}
		});

		// 给圈主留言
		tv_upload_liuyan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the action code changes here; a stale object id from an earlier tap is left
				// in place but the create branch of sendClick never reads it.
				mCurrentAction = ACTION_LIUYAN_CREATE;
				// 显示输入法
				showIMM();
				setEditTextHint("给圈主留言...");
			}
		});

		// 监控ScrollView滚动
		scrollView.setTouchListener(new View.OnTouchListener() {
			// Returns false so LazyScrollView still receives the event and scrolls; a touch down
			// hides the keyboard and a touch up calls sendHandler on the scroll view.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 隐藏输入法
					hideSoftInput();
					break;
				case MotionEvent.ACTION_UP:
					scrollView.sendHandler();
					break;
				}
				return false;
			}
		});

		// 滚动到底部加载更多
		scrollView.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
				Log.d("LazyScroll", "Scroll to bottom");

				// 判断内容大小是否大于ScrollView
				int m = layout_scrollview_content.getMeasuredHeight();
				int n = scrollView.getMeasuredHeight();
				if (m > n) {
					// 挂载下一页数据
					getLiuYanList();
				}
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}
		});

		scrollView.getView();
	}

	/**
	 * 加载圈主基本信息
	 */
	private void ShowQuanZhuUserInfo() {

		// 参数对象
		RequestParams params = new RequestParams();
		// method selects the server action and userid is the owner, not the viewer; the same
		// method, v and imgviewmodel pattern is used by every read request here.
		params.put("method", "chuanba_getuserinfo_fensiquan");
		params.put("v", "2.0");
		params.put("userid", mQuanZhuUserId);
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

		// On code "0" the whole header is filled in one pass; a missing key throws JSONException,
		// the toast below shows its message, and header views not yet reached keep their layout
		// defaults.
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponset = jsonObject
							.getJSONObject("response");
					String code = jsonResponset.getString("code");
					String strMsg = jsonResponset.getString("msg");

					if (code.equals("0")) {
						JSONObject jsonUserInfo = jsonResponset
								.getJSONObject("userinfo");

						mQuanZhuNickName = jsonUserInfo.getString("nickname");
						mQuanZhuSex = jsonUserInfo.getString("sex");
						mQuanZhuSignature = jsonUserInfo
								.getString("signature");
						mQuanZhuIcon = jsonUserInfo.getString("iconpicbig");
						mQuanZhuHomeBg = jsonUserInfo.getString("userhomebg");
						mQuanZhuFenSi = jsonUserInfo.getInt("fensinum");
						mQuanZhuMeili = jsonUserInfo.getInt("meilinum");
						mQuanZhuHeight = jsonUserInfo.getInt("height");
						mQuanZhuWeight = jsonUserInfo.getInt("weight");
						mQuanZhuLevel = jsonUserInfo.getInt("userlevel");

						// The title and the two counters are plain text, e.g. 128 fans give "128"
						// on one line and "粉丝" on the next.
						tv_title.setText("粉丝圈-" + mQuanZhuNickName);
						tv_fensi.setText(String.valueOf(mQuanZhuFenSi)
								+ "\n粉丝");
						tv_meili.setText(String.valueOf(mQuanZhuMeili)
								+ "\n魅力值");

						// 用户等级图标
						img_userlevel
								.setImageResource(commonUtils
										.getUserLevelDrawableId(mQuanZhuLevel));

						// 判断用户性别和等级是否存在
						if (!TextUtils.isEmpty(mQuanZhuSex)) {
							// 等级名称图标
							int intDrawableId = commonUtils
									.getUserLevelNameDrawableId(mQuanZhuLevel,
											mQuanZhuSex);
							// getUserLevelNameDrawableId returns -1 when it has no icon for this
							// level and sex, and the level-name icon is then hidden.
							if (intDrawableId != -1) {
								img_userlevel_name
										.setImageResource(intDrawableId);
								img_userlevel_name
										.setVisibility(View.VISIBLE);
							} else {
								img_userlevel_name.setVisibility(View.GONE);
							}

							// 性别
							if (mQuanZhuSex.equalsIgnoreCase("男")) {
								img_usesex
										.setImageResource(R.drawable.sex_man);
							} else {
								img_usesex
										.setImageResource(R.drawable.sex_female);
							}
						} else {
							// Without a sex value the level-name icon is hidden and the sex icon
							// is left as the layout set it.
							img_userlevel_name.setVisibility(View.GONE);
						}

						// 身高体重
						String strHeightWeightInfo = "";
						// Example: height 170 and weight 0 give "170cm"; 170 and 60 give
						// "170cm/60kg"; 0 and 60 give "60kg"; both 0 leave the text empty, because
						// the slash is added only when height text already exists.
						if (mQuanZhuHeight > 0) {
							strHeightWeightInfo += String
									.valueOf(mQuanZhuHeight) + "cm";
						}
						if (mQuanZhuWeight > 0) {
							if (!TextUtils.isEmpty(strHeightWeightInfo)) {
								strHeightWeightInfo += "/";
							}
							strHeightWeightInfo += String
									.valueOf(mQuanZhuWeight) + "kg";
						}
						tv_userheight.setText(strHeightWeightInfo);

						// 签名
						if (!TextUtils.isEmpty(mQuanZhuSignature)) {
							// An empty signature leaves the text the layout provides instead of
							// blanking it.
							tv_userinfo_signature.setText(mQuanZhuSignature);
						}

						// 选择背景
						if (!TextUtils.isEmpty(mQuanZhuHomeBg)) {
							// Server image paths go through formatImgUrl before the loader
							// receives them, the same as for the avatar and message icons.
							imageLoader.displayImage(Location.getInstance()
									.formatImgUrl(mQuanZhuHomeBg), head_bg,
									CBUIL.optionsUesrCenterBg,
									imageLoaderListener);
						} else {
							head_bg.setImageResource(R.drawable.userhome_bg);
						}

						// 设置头像
						img_usericon.setVIewUserId(userId);
						img_usericon.setIconUserId(mQuanZhuUserId);
						if (!TextUtils.isEmpty(mQuanZhuIcon)) {
							imageLoader.displayImage(Location.getInstance()
									.formatImgUrl(mQuanZhuIcon), img_usericon,
									CBUIL.optionsUserIcon, imageLoaderListener);
						}

					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"加载用户信息失败，" + strMsg, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"加载用户信息失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			// A network failure posts what 2 with a text to baseHandler rather than showing a
			// toast directly as the JSON failure path above does.
			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				msg.obj = "加载用户信息失败";
				baseHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 展示粉丝圈内顶部精彩图文
	 */
	private void showTopPic() {

		// 参数对象
		RequestParams params = new RequestParams();
		// Fetches the owner's top photos; only the list in this one response is shown, and further
		// photos are reached through goFenSiQuanPic.
		params.put("method", "chuanba_getimagetopforfensiquan");
		params.put("v", "2.0");
		params.put("userid", mQuanZhuUserId);
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					// A null response and a JSONException both post what 2 with no text, while a
					// non-zero code posts what 1 with the server's msg.
					if (jsonResponse == null) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 2;
						baseHandler.sendMessage(msg);
					} else {
						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");

						if (code.equals("0")) {
							JSONObject jsonImageInfo = jsonResponse
									.getJSONObject("imageinfo");
							// With totalcount 0 only the no-photo tip is shown; otherwise the
							// title carries the count, e.g. 23 gives "圈内专享照片(23)".
							if (jsonImageInfo.getInt("totalcount") > 0) {

								int totalCount = jsonImageInfo
										.getInt("totalcount");
								// 设置顶部标题
								tv_pic_title.setText("圈内专享照片("
										+ String.valueOf(totalCount) + ")");

								// 图片列表
								final JSONArray jsonPicList = jsonImageInfo
										.getJSONArray("imagelist");

								// 少于15张时不显示更多
								if (jsonPicList.length() < 15) {
									// Fewer than 15 returned items hides the more link; with 15 or
									// more, the visibility set in initControls stays, so the owner
									// still does not see it.
									tv_more_pic.setVisibility(View.GONE);
								}

								for (int i = 0; i < jsonPicList.length(); i++) {
									JSONObject jsonPic = (JSONObject) jsonPicList
											.opt(i);
									final String strPicId = jsonPic
											.getString("picid");
									final String strSmallPic = jsonPic
											.getString("smallpic");

									ImageView iv_pic = new ImageView(
											FensiQuanActivity.this.mContext);
									// Each thumbnail is built in code with wrap_content size, a
									// frame background and a 5px right margin, and is added to the
									// strip before its image has loaded.
									iv_pic.setBackgroundResource(R.drawable.pic_frame);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									lp.setMargins(0, 0, 5, 0);
									iv_pic.setLayoutParams(lp);
									pic_list_layout.addView(iv_pic);

									iv_pic.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Opens the photo detail only for a non-empty id; the
											// id is captured per loop pass through the final
											// local.
											if (!TextUtils.isEmpty(strPicId)) {
												commonUtils
														.goPicDetail(strPicId);
											}
										}
									});

									// 判断图片是否已经在缓存中，由异步线程处理
									Drawable drawable = null;
									// The tag set here is how the async callback finds this
									// ImageView again later, since the callback receives only the
									// tag, not the view.
									String picTag = "pic" + strPicId;
									iv_pic.setTag(picTag);
									if (!TextUtils.isEmpty(strSmallPic)) {
										// loadDrawable may hand back a drawable at once, which is
										// set just below; otherwise the callback sets it when
										// loading ends, provided a view with the tag is still
										// found and the drawable is non-null. An empty path skips
										// loading and leaves only the frame.
										drawable = Location.asyncImageLoader
												.loadDrawable(
														Location.getInstance()
																.formatImgUrl(
																		strSmallPic),
														picTag,
														new AsyncImageLoader.ImageCallback() {
															@Override
															public void imageLoaded(
																	Drawable imageDrawable,
																	String imageUrl,
																	String tag) {
																// 找到tag对应的ImageView
																ImageView imageViewByTag = (ImageView) pic_list_layout
																		.findViewWithTag(tag);
																if (imageViewByTag != null
																		&& imageDrawable != null) {
																	imageViewByTag
																			.setImageDrawable(imageDrawable);
																}
															}
														});
									}

									// 设置图片
									if (drawable != null) {
										iv_pic.setImageDrawable(drawable);
									}
								}

							} else {
								tv_nopic_tip.setVisibility(View.VISIBLE);
							}
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = strMsg;
							baseHandler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				msg.obj = "加载圈内专享照片失败";
				baseHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 展示公告列表
	 */
	private void getNoticeList() {

		// 参数对象
		RequestParams params = new RequestParams();
		// Notices are not paged; one request returns all of them, each with its reply list and
		// reply count.
		params.put("method", "chuanba_getfensinoticelist");
		params.put("v", "2.0");
		params.put("userid", mQuanZhuUserId);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponset = jsonObject
							.getJSONObject("response");
					if (jsonResponset == null) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 2;
						baseHandler.sendMessage(msg);
					} else {
						String code = jsonResponset.getString("code");
						String strMsg = jsonResponset.getString("msg");

						if (code.equals("0")) {
							JSONObject jsonNoticeInfo = jsonResponset
									.getJSONObject("noticeinfo");
							if (jsonNoticeInfo.getInt("totalcount") > 0) {

								// The count and the limit are only updated when the list is
								// non-empty, so with no notices intNoticeCount stays 0 and the
								// limit keeps its current value.
								intNoticeCount = jsonNoticeInfo
										.getInt("totalcount");
								NOTICE_MAX_NUM = jsonNoticeInfo
										.getInt("noticemaxnum");

								// 公告列表
								final JSONArray jsonNoticeList = jsonNoticeInfo
										.getJSONArray("noticelist");

								for (int i = 0; i < jsonNoticeList.length(); i++) {
									JSONObject jsonNotice = (JSONObject) jsonNoticeList
											.opt(i);

									// A missing key in any notice throws out of the loop to the
									// catch below, which posts what 2; notices already drawn stay
									// and later ones are not shown.
									final int intNoticId = jsonNotice
											.getInt("id");
									final String strContent = jsonNotice
											.getString("content");
									final String strMkTime = jsonNotice
											.getString("mktime");
									final int intReplyNum = jsonNotice
											.getInt("replynum");
									final JSONArray jsonNoticeReplyList = jsonNotice
											.getJSONArray("replylist");

									// 显示公告
									updateUI_Notice(intNoticId, strContent,
											strMkTime, intReplyNum,
											jsonNoticeReplyList);
								}
							} else {
								nonotice_tip_layout.setVisibility(View.VISIBLE);
							}
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = strMsg;
							baseHandler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				msg.obj = "加载圈内公告失败";
				baseHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 更新界面UI 公告列表
	 * 
	 * @int intNoticeId 公告编号
	 * @String strNoticeContent 公告内容
	 * @String strMkTime 创建时间
	 * @int intReplyNum 回复数量
	 * @JSONArray jsonNoticeReplyList 回复列表
	 */
	private void updateUI_Notice(final int intNoticeId,
			final String strNoticeContent, final String strMkTime,
			final int intReplyNum, JSONArray jsonNoticeReplyList) {

		// Inflated with no parent and added to notice_list_layout only after its texts, listeners,
		// replies and delete button state are set up.
		final View viewItem = inflater.inflate(
				R.layout.activity_fensi_quan_noticeitem, null);
		TextView tv_notice = (TextView) viewItem.findViewById(R.id.tv_notice);
		TextView tv_notice_reply = (TextView) viewItem
				.findViewById(R.id.tv_notice_reply);
		TextView tv_notice_delete = (TextView) viewItem
				.findViewById(R.id.tv_notice_delete);
		TextView tv_notice_time = (TextView) viewItem
				.findViewById(R.id.tv_notice_time);
		TextView tv_notice_replynum = (TextView) viewItem
				.findViewById(R.id.tv_notice_replynum);
		final LinearLayout notice_replylist_content = (LinearLayout) viewItem
				.findViewById(R.id.notice_replylist_content);
		TextView tv_notice_reply_shouqi = (TextView) viewItem
				.findViewById(R.id.tv_notice_reply_shouqi);

		tv_notice.setText(commonUtils.showContent(strNoticeContent));
		tv_notice_time.setText(strMkTime);
		// The reply count exists only as this text, e.g. "3回复"; the reply and delete handlers
		// parse the number back out of it, so the "回复" suffix format must stay identical in all
		// four places.
		tv_notice_replynum.setText(String.valueOf(intReplyNum) + "回复");

		// 回复公告
		tv_notice_reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row view is kept so the reply's success handler can update this row's count
				// and append the new line into this row.
				mCurrentAction = ACTION_NOTICE_REPLY;
				mCurrentActionObjectId = intNoticeId;
				mCurrentActionView = viewItem;
				// 显示输入法
				showIMM();
				setEditTextHint("回复公告：");
			}
		});

		// 删除公告
		tv_notice_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						FensiQuanActivity.this.mContext);
				// The notice is deleted only from the positive button; the negative button only
				// dismisses and changes nothing.
				alert.setTitle("").setMessage("确定要删除公告？")
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 删除公告
								deleteNotice(intNoticeId, viewItem);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alert.create().show();

			}
		});

		// 展开回复列表
		tv_notice_replynum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the count toggles the reply list between shown and gone, and the
				// collapse button below only hides it.
				if (notice_replylist_content.getVisibility() == View.VISIBLE) {
					notice_replylist_content.setVisibility(View.GONE);
				} else {
					notice_replylist_content.setVisibility(View.VISIBLE);
				}
			}
		});

		// 收起回复列表
		tv_notice_reply_shouqi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				notice_replylist_content.setVisibility(View.GONE);
			}
		});

		// Only server notices carry replies; a notice created on this screen passes null and
		// starts empty. A reply with a missing key is skipped with a stack trace and the remaining
		// replies still show.
		if (jsonNoticeReplyList != null && jsonNoticeReplyList.length() > 0) {
			// 添加回复列表
			for (int i = 0; i < jsonNoticeReplyList.length(); i++) {
				try {
					JSONObject jsonReply = (JSONObject) jsonNoticeReplyList
							.opt(i);
					int intReplyId = jsonReply.getInt("id");
					String strReplyContent = jsonReply.getString("content");
					String strParentUserId = jsonReply
							.getString("parentuserid");
					String strParentNickName = jsonReply
							.getString("parentnickname");
					String strMkUserId = jsonReply.getString("mkuserid");
					String strMkUserNickName = jsonReply
							.getString("mkusernickname");
					String strReplyTime = jsonReply.getString("mktime");

					updateUI_NoticeReply(intReplyId, strReplyContent,
							strParentUserId, strParentNickName, strMkUserId,
							strMkUserNickName, strReplyTime, viewItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// 判断公告删除按钮权限
		if (!mQuanZhuUserId.equalsIgnoreCase(userId)
				&& Integer.parseInt(userId) > 15) {
			// The delete button is hidden only when the viewer is not the owner and the viewer's
			// numeric id is above 15; e.g. viewer 12 sees it on every circle, viewer 40 only on
			// their own. A non-numeric viewer id makes parseInt throw here.
			tv_notice_delete.setVisibility(View.GONE);
		} else {
			tv_notice_delete.setVisibility(View.VISIBLE);
		}

		// Adding any row also hides the no-notice tip, which covers both the first server notice
		// and a first notice created locally.
		notice_list_layout.addView(viewItem);
		nonotice_tip_layout.setVisibility(View.GONE);

	}

	/**
	 * 更新界面UI 公告回复列表
	 * 
	 * @int intReplyId 回复编号
	 * @String strContent 回复内容
	 * @String strParentUserId 被回复用户ID
	 * @String strParentNickName 被回复用户昵称
	 * @String strMkUserId 回复用户ID
	 * @String strMkUserNickName 回复用户昵称
	 * @String strMkTime 回复时间
	 * @View viewItem 所属公告视图
	 */
	private void updateUI_NoticeReply(final int intReplyId,
			final String strContent, final String strParentUserId,
			final String strParentNickName, final String strMkUserId,
			final String strMkUserNickName, final String strMkTime,
			final View viewItem) {

		// Builds one line of the form creator, "回复", parent, then "：content  [time]", with each
		// name a ClickableSpan to that user's page and the content span a tap target for answering
		// this reply.
		final SpannableStringBuilder spanable = new SpannableStringBuilder();

		// 创建用户
		if (!TextUtils.isEmpty(strMkUserNickName)) {
			spanable.append(strMkUserNickName);
			// The creator span covers 0 to the nickname length, e.g. "Amy" gives 0 to 3; with an
			// empty nickname no name and no span are added.
			int intBegin = 0;
			int intEnd = strMkUserNickName.length();
			spanable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					commonUtils.goUserIndex(strMkUserId);
				}

				public void updateDrawState(android.text.TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(mContext.getResources().getColor(
							R.color.darkblue));
					ds.setUnderlineText(false);
				}
			}, intBegin, intEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 回复用户
		if (!TextUtils.isEmpty(strParentUserId)) {
			// "回复" is appended whenever a parent user id exists, even if the parent nickname is
			// empty; the parent span starts after it, e.g. after "Amy回复" the parent "Bo" covers 5
			// to 7.
			spanable.append("回复");
			if (!TextUtils.isEmpty(strParentNickName)) {
				int intBegin = spanable.length();
				int intEnd = intBegin + strParentNickName.length();
				spanable.append(strParentNickName);
				spanable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						commonUtils.goUserIndex(strParentUserId);
					}

					public void updateDrawState(android.text.TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(mContext.getResources().getColor(
								R.color.darkblue));
						ds.setUnderlineText(false);
					}
				}, intBegin, intEnd,
						android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// 回复内容，点击可回复该条回复
		if (!TextUtils.isEmpty(strContent)) {

			// The content, two spaces and the bracketed time are formatted together, so the time
			// is part of the tap target; the span end uses spanContent's length after showContent,
			// not the raw string's length.
			String strFormatted = "：" + strContent + "  [" + strMkTime + "]";
			SpannableString spanContent = commonUtils
					.showContent(strFormatted);

			int intBegin = spanable.length();
			int intEnd = intBegin + spanContent.length();
			spanable.append(spanContent);

			spanable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					mCurrentAction = ACTION_NOTICE_REPLY_REPLY;
					mCurrentActionObjectId = intReplyId;
					mCurrentActionView = viewItem;
					// 显示输入法
					showIMM();
					setEditTextHint("回复" + strMkUserNickName + "：");
				}

				// The empty updateDrawState keeps the content in the TextView's light gray with no
				// link color or underline, while still being clickable.
				public void updateDrawState(android.text.TextPaint ds) {
				}
			}, intBegin, intEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		// Each reply is a TextView built in code, matching the parent width, with 5px top padding,
		// 12sp text and the reply background.
		final TextView tvReplyContent = new TextView(mContext);
		tvReplyContent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvReplyContent.setPadding(0, 5, 0, 0);
		tvReplyContent.setTextSize(12);
		tvReplyContent.setTextColor(mContext.getResources().getColor(
				R.color.lightgray));
		tvReplyContent
				.setBackgroundResource(R.drawable.fensi_reply_item_bg);
		tvReplyContent.setText(spanable);
		// LinkMovementMethod is what lets the ClickableSpans in the text receive taps; without it
		// the names and content would not respond.
		tvReplyContent.setMovementMethod(LinkMovementMethod.getInstance());
		tvReplyContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 圈主、管理员可删除
				if (mQuanZhuUserId.equalsIgnoreCase(userId)
						|| Integer.parseInt(userId) <= 15) {
					// Deletion is offered to the owner and to viewers whose numeric id is 15 or
					// less; for anyone else the long press is still consumed by returning true and
					// nothing happens.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							FensiQuanActivity.this.mContext);
					alert.setTitle("")
							.setMessage(
									"确定要删除[" + strMkUserNickName + "]的此条回复吗？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 删除回复
									// The line is hidden only after the server reports success.
									deleteNoticeReply(intReplyId, viewItem, tvReplyContent);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.create().show();
				}
				return true;
			}
		});

		final LinearLayout notice_replylist_layout = (LinearLayout) viewItem
				.findViewById(R.id.notice_replylist_layout);
		// A reply made just now ("刚刚") goes to the top of the reply list; server replies are
		// appended in the order they arrive.
		if (strMkTime.equalsIgnoreCase("刚刚")) {
			notice_replylist_layout.addView(tvReplyContent, 0);
		} else {
			notice_replylist_layout.addView(tvReplyContent);
		}

	}

	/**
	 * 发送按钮点击事件，提交创建公告、回复公告、回复回复、留言及留言回复
	 */
	@Override
	protected void sendClick() {

		// Any exception while choosing or starting a request is caught below and ends without a
		// message, leaving the input text in place.
		try {

			String strContent = getEditTextContent();
			if (!TextUtils.isEmpty(strContent)) {

				// Text containing a word found by WordFilterUtil is not sent, and the input keeps
				// its text and action so it can be edited.
				String strFilterWord = new WordFilterUtil(mContext)
						.findWord(strContent);
				if (strFilterWord != null) {
					Toast.makeText(mContext, getString(R.string.filterword_tip),
							Toast.LENGTH_LONG).show();
					return;
				}

				// 创建公告
				if (mCurrentAction == ACTION_NOTICE_CREATE) {
					// The six action codes are distinct, so only the check that matches
					// mCurrentAction sends; the text goes as typed and is cleared only on success
					// through resumeDefaultAction.
					crateNotice(strContent);
				}

				// 回复公告
				if (mCurrentAction == ACTION_NOTICE_REPLY) {
					// The target id is whatever the last tapped row stored in
					// mCurrentActionObjectId.
					replyNotice(mCurrentActionObjectId, strContent);
				}

				// 回复回复
				if (mCurrentAction == ACTION_NOTICE_REPLY_REPLY) {
					replyNoticeReply(mCurrentActionObjectId, strContent);
				}

				// 创建留言
				if (mCurrentAction == ACTION_LIUYAN_CREATE) {
					crateLiuYan(strContent);
				}

				// 回复留言
				if (mCurrentAction == ACTION_LIUYAN_REPLY) {
					replyLiuYan(mCurrentActionObjectId, strContent);
				}

				// 回复留言回复
				if (mCurrentAction == ACTION_LIUYAN_REPLY_REPLY) {
					replyLiuYanReply(mCurrentActionObjectId, strContent);
				}

			} else {
				Toast.makeText(mContext, "不打算写点什么？", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (Exception e) {
		}

	}

	/*************************** 公告请求接口 ********************************************************/

	// 是否正在提交请求
	private boolean isSending = false;

	/**
	 * 请求接口-发布公告
	 * 
	 * @param String strNoticeContent 公告内容
	 * 
	 */
	private void crateNotice(final String strNoticeContent) {

		// isSending is shared by every create, reply and delete request on this page, so a second
		// write is dropped while one is in flight; onFinish clears it after success and failure
		// alike.
		if (isSending) {
			return;
		}

		// The flag and the progress dialog are set before posting, and onStart sets them again
		// when the request begins.
		isSending = true;
		showProgressDialog();

		// 参数对象
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_createfensinotice");
		params.put("v", "2.0");
		// userid is the circle owner and mkuserid the author, signed with the viewer's userSign.
		params.put("userid", mQuanZhuUserId);
		params.put("mkuserid", userId);
		params.put("content", strNoticeContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// Only a returned noticeid lets the row be drawn; if reading it or
							// drawing fails, the notice is reported as posted with a plain toast
							// and the count is left as before if the id read failed.
							int intNoticeId = jsonResponse
									.getInt("noticeid");
							// 发布公告成功，在找到公告列表中加一行
							intNoticeCount++;
							// 更新UI界面
							updateUI_Notice(intNoticeId, strNoticeContent,
									"刚刚", 0, null);

						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发布成功", Toast.LENGTH_SHORT).show();
						} finally {
							// resumeDefaultAction runs for every code "0", whether or not the row
							// could be drawn, so the input is cleared and reset to a new message.
							resumeDefaultAction();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发布失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发布失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发布失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				// On a network failure the input text and action stay as they were, so the same
				// content can be sent again.
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-删除公告
	 * 
	 * @param int intNoticeId 公告编号
	 * 
	 */
	private void deleteNotice(final int intNoticeId, final View viewItem) {
		// Shares isSending with all other writes; here the progress dialog appears only through
		// onStart.
		if (isSending) {
			return;
		}
		isSending = true;
		// 参数对象
		RequestParams params = new RequestParams();
		// The request changes the notice's show level on the server; userid here is the viewer,
		// not the owner.
		params.put("method", "chuanba_updatefensinoticeshowlevel");
		params.put("v", "2.0");
		params.put("noticeid", String.valueOf(intNoticeId));
		params.put("userid", userId);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// The row is hidden rather than removed, and the count drops by one so
							// the upload button may accept another notice.
							intNoticeCount--;
							viewItem.setVisibility(View.GONE);
						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"删除成功", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"删除失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-回复公告
	 * 
	 * @param int intNoticeId 公告编号
	 * @param String 回复内容
	 * 
	 */
	private void replyNotice(final int intNoticeId,
			final String strReplyContent) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// noticeid identifies the notice being answered and userid is the author of the reply.
		params.put("method", "chuanba_createnoticereply");
		params.put("v", "2.0");
		params.put("noticeid", String.valueOf(intNoticeId));
		params.put("userid", userId);
		params.put("content", strReplyContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							int intReplyId = jsonResponse.getInt("replyid");

							// 回复成功
							// 公告回复数量+1
							TextView tv_ReplyNu = (TextView) mCurrentActionView
									.findViewById(R.id.tv_notice_replynum);
							// Example: "3回复" loses its suffix, parses as 3 and is written back as
							// "4回复".
							int mReplyNum = Integer.parseInt(tv_ReplyNu
									.getText().toString().replace("回复", ""));
							mReplyNum++;
							// mCurrentActionView is read when the response arrives, so it is the
							// row tapped most recently; empty parent fields make the new line show
							// only the author and content, placed at the top because its time is
							// "刚刚".
							tv_ReplyNu.setText(String.valueOf(mReplyNum) + "回复");
							// 插入一条到回复列表
							updateUI_NoticeReply(intReplyId, strReplyContent,
									"", "", userId,
									userUtils.getUserNickName(), "刚刚",
									mCurrentActionView);

						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						} finally {
							resumeDefaultAction();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-回复公告回复(1级回复)
	 * 
	 * @param int intReplyId 回复编号
	 * @param String 回复内容
	 * 
	 */
	private void replyNoticeReply(final int intReplyId,
			final String strReplyContent) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// replyid names the reply being answered; the response returns the new reply id together
		// with the parent user's id and nickname for the "回复" part of the line.
		params.put("method", "chuanba_replynoticereply");
		params.put("v", "2.0");
		params.put("replyid", String.valueOf(intReplyId));
		params.put("userid", userId);
		params.put("content", strReplyContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// This local intReplyId shadows the parameter and holds the id of the
							// newly created reply.
							int intReplyId = jsonResponse.getInt("replyid");
							String parentUserId = jsonResponse
									.getString("parentuserid");
							String parentUserNickName = jsonResponse
									.getString("parentnickname");

							// 公告回复数量+1
							TextView tv_ReplyNu = (TextView) mCurrentActionView
									.findViewById(R.id.tv_notice_replynum);
							// The notice's count rises by one exactly as for a direct reply, since
							// both kinds of reply appear in the same list.
							int mReplyNum = Integer.parseInt(tv_ReplyNu
									.getText().toString().replace("回复", ""));
							mReplyNum++;
							tv_ReplyNu.setText(String.valueOf(mReplyNum) + "回复");

							// 插入一条到回复列表
							updateUI_NoticeReply(intReplyId, strReplyContent,
									parentUserId, parentUserNickName, userId,
									userUtils.getUserNickName(), "刚刚",
									mCurrentActionView);
						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						} finally {
							resumeDefaultAction();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-删除公告回复
	 * 
	 * @param int intReplyId 回复编号
	 * 
	 */
	private void deleteNoticeReply(final int intReplyId, final View viewItem, final View replyView) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// Hides the reply on the server by changing its show level, with the viewer as userid.
		params.put("method", "chuanba_updatefensinoticereplyshowlevel");
		params.put("v", "2.0");
		params.put("replyid", String.valueOf(intReplyId));
		params.put("userid", userId);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						// The reply line is hidden before the count is touched, so it disappears
						// even if the count text cannot be parsed.
						replyView.setVisibility(View.GONE);
						try {
							// 将回复数量-1
							TextView tv_ReplyNu = (TextView) viewItem
									.findViewById(R.id.tv_notice_replynum);
							// Example: "4回复" is parsed as 4 and written back as "3回复".
							int mReplyNum = Integer.parseInt(tv_ReplyNu
									.getText().toString().replace("回复", ""));
							mReplyNum--;
							tv_ReplyNu.setText(String.valueOf(mReplyNum) + "回复");
						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/*************************** 公告请求接口 ********************************************************/

	/*************************** 留言请求接口 ********************************************************/

	/**
	 * 请求留言列表
	 */
	private void getLiuYanList() {

		// One page at a time: a bottom event while a page is pending would send the same lastid.
		if (isLoadingLiuYan) {
			return;
		}
		// The flag is cleared only in onFinish, after success or failure alike, so a failed page
		// does not block later bottom events.
		isLoadingLiuYan = true;

		// 参数对象
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getfensiliuyanlist");
		params.put("v", "2.0");
		params.put("userid", mQuanZhuUserId);
		// lastid 0 asks for the first page; later calls send the lastid returned by the previous
		// page.
		params.put("lastid", String.valueOf(mLastLiuYanId));
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponset = jsonObject
							.getJSONObject("response");
					String code = jsonResponset.getString("code");
					String strMsg = jsonResponset.getString("msg");

					if (code.equals("0")) {
						JSONObject jsonLiuYanInfo = jsonResponset
								.getJSONObject("liuyaninfo");
						if (jsonLiuYanInfo.getInt("totalcount") > 0) {

							// Example: the first page returns lastid 120, so the next bottom event
							// sends lastid=120; the value is stored before the rows are built.
							mLastLiuYanId = jsonLiuYanInfo.getInt("lastid");

							// 留言列表
							final JSONArray jsonLiuYanList = jsonLiuYanInfo
									.getJSONArray("liuyanlist");

							for (int i = 0; i < jsonLiuYanList.length(); i++) {
								JSONObject jsonLiuYan = (JSONObject) jsonLiuYanList
										.opt(i);

								// A missing key in one message aborts the rest of this page
								// through the catch below, while mLastLiuYanId has already moved
								// to this page's lastid.
								final int intLiuYanId = jsonLiuYan
										.getInt("id");

								final String strContent = jsonLiuYan
										.getString("content");
								final String strMkUserId = jsonLiuYan
										.getString("mkuserid");
								final String strMkUserNickName = jsonLiuYan
										.getString("mkusernickname");

								final String strMkUserIcon = jsonLiuYan
										.getString("mkusericon");

								final String strMkTime = jsonLiuYan
										.getString("mktime");
								final JSONArray jsonReplyList = jsonLiuYan
										.getJSONArray("replylist");

								// 显示留言
								updateUI_LiuYan(intLiuYanId, strContent,
										strMkUserId, strMkUserNickName,
										strMkUserIcon, strMkTime,
										jsonReplyList);
							}
						} else {
							// An empty page after at least one page reports that everything is
							// loaded; an empty first page shows the no-message tip.
							if (mLastLiuYanId > 0) {
								Toast.makeText(FensiQuanActivity.this.mContext,
										"已全部加载", Toast.LENGTH_SHORT).show();
							} else {
								tv_noliuyan_tip.setVisibility(View.VISIBLE);
							}
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"加载留言失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"加载留言失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			@Override
			public void onStart() {
				// The spinner is shown when the request actually starts and hidden in onFinish
				// together with clearing isLoadingLiuYan.
				layout_progressbar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				isLoadingLiuYan = false;
				layout_progressbar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 更新界面UI 留言列表
	 * 
	 * @int intLiuYanId 留言编号
	 * @String strLiuYanContent 留言内容
	 * @String strMkUserId 用户ID
	 * @String strMkUserNickName 昵称
	 * @String strMkUserIcon 图标
	 * @String strMkTime 留言时间
	 * @String jsonReplyList 回复简略列表
	 */
	private void updateUI_LiuYan(final int intLiuYanId,
			final String strLiuYanContent, final String strMkUserId,
			final String strMkUserNickName, final String strMkUserIcon,
			final String strMkTime, final JSONArray jsonReplyList) {

		final View viewItem = inflater.inflate(
				R.layout.activity_fensi_quan_liuyanitem, null);
		// The row is placed before it is filled: index 0 for a message made just now ("刚刚"), the
		// end for server pages, which keeps the newest local message above the paged ones.
		if (strMkTime.equalsIgnoreCase("刚刚")) {
			liuyan_list_layout.addView(viewItem, 0);
		} else {
			liuyan_list_layout.addView(viewItem);
		}

		// Any added row hides the no-message tip, including the first message created on this
		// screen.
		tv_noliuyan_tip.setVisibility(View.GONE);

		UserIconImageView img_liuyan_icon = (UserIconImageView) viewItem
				.findViewById(R.id.img_liuyan_icon);
		TextView tv_liuyan_nickname = (TextView) viewItem
				.findViewById(R.id.tv_liuyan_nickname);
		TextView tv_liuyan_time = (TextView) viewItem
				.findViewById(R.id.tv_liuyan_time);
		TextView tv_liuyan_content = (TextView) viewItem
				.findViewById(R.id.tv_liuyan_content);

		// 给用户头像赋值用户ID
		img_liuyan_icon.setIconUserId(strMkUserId);
		img_liuyan_icon.setVIewUserId(userId);

		// 设置头像
		imageLoader.displayImage(
				Location.getInstance().formatImgUrl(strMkUserIcon),
				img_liuyan_icon, CBUIL.optionsUserIcon, imageLoaderListener);
		// 设置昵称
		tv_liuyan_nickname.setText(strMkUserNickName);
		// 设置留言内容
		tv_liuyan_content.setText(commonUtils.showContent(strLiuYanContent));
		// 设置时间
		tv_liuyan_time.setText(strMkTime);

		// 回复留言
		tv_liuyan_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the content, not the whole row, starts a reply to this message, with the
				// hint naming its author.
				mCurrentAction = ACTION_LIUYAN_REPLY;
				mCurrentActionObjectId = intLiuYanId;
				mCurrentActionView = viewItem;
				// 显示输入法
				showIMM();
				setEditTextHint("回复" + strMkUserNickName + "：");
			}
		});

		// 删除留言
		tv_liuyan_content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 只有圈主或管理员才能删除
				if (mQuanZhuUserId.equalsIgnoreCase(userId)
						|| Integer.parseInt(userId) <= 15) {
					// Deletion is offered to the owner and to viewers whose numeric id is 15 or
					// less; any other long press is consumed without effect.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							FensiQuanActivity.this.mContext);
					alert.setTitle("").setMessage("确定要删除留言？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 删除留言
									deleteLiuYan(intLiuYanId, viewItem);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.create().show();
				}
				return true;
			}
		});

		// A message created on this screen passes null and starts without replies; a bad reply
		// entry is skipped with a stack trace and the rest still show.
		if (jsonReplyList != null && jsonReplyList.length() > 0) {
			// 显示回复列表
			for (int i = 0; i < jsonReplyList.length(); i++) {
				try {
					JSONObject jsonReply = (JSONObject) jsonReplyList
							.opt(i);

					int intReplyId = jsonReply.getInt("id");
					String strReplyContent = jsonReply
							.getString("content");
					String strParentUserId = jsonReply
							.getString("parentuserid");
					String strParentNickName = jsonReply
							.getString("parentnickname");
					String strReplyMkUserId = jsonReply
							.getString("mkuserid");
					String strReplyMkUserNickName = jsonReply
							.getString("mkusernickname");
					String strReplyMkTime = jsonReply
							.getString("mktime");

					updateUI_LiuYanReply(intReplyId, strReplyContent,
							strParentUserId, strParentNickName,
							strReplyMkUserId, strReplyMkUserNickName,
							strReplyMkTime, viewItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 更新界面UI 留言回复列表
	 * 
	 * @int intReplyId 回复编号
	 * @String strContent 回复内容
	 * @String strParentUserId 被回复用户ID
	 * @String strParentNickName 被回复用户昵称
	 * @String strMkUserId 回复用户ID
	 * @String strMkUserNickName 回复用户昵称
	 * @String strMkTime 回复时间
	 * @View viewItem 所属留言视图
	 */
	private void updateUI_LiuYanReply(final int intReplyId,
			final String strContent, final String strParentUserId,
			final String strParentNickName, final String strMkUserId,
			final String strMkUserNickName, final String strMkTime,
			final View viewItem) {

		// Built the same way as a notice reply line; only the action code, the delete request and
		// the placement differ.
		final SpannableStringBuilder spanable = new SpannableStringBuilder();

		// 创建用户
		if (!TextUtils.isEmpty(strMkUserNickName)) {
			spanable.append(strMkUserNickName);
			int intBegin = 0;
			int intEnd = strMkUserNickName.length();
			spanable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					commonUtils.goUserIndex(strMkUserId);
				}

				public void updateDrawState(android.text.TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(mContext.getResources().getColor(
							R.color.darkblue));
					ds.setUnderlineText(false);
				}
			}, intBegin, intEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// 回复用户
		if (!TextUtils.isEmpty(strParentUserId)) {
			// Same span arithmetic as for notices, e.g. creator "Amy" then "回复" puts parent "Bo"
			// at 5 to 7.
			spanable.append("回复");
			if (!TextUtils.isEmpty(strParentNickName)) {
				int intBegin = spanable.length();
				int intEnd = intBegin + strParentNickName.length();
				spanable.append(strParentNickName);
				spanable.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						commonUtils.goUserIndex(strParentUserId);
					}

					public void updateDrawState(android.text.TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(mContext.getResources().getColor(
								R.color.darkblue));
						ds.setUnderlineText(false);
					}
				}, intBegin, intEnd,
						android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// 回复内容，点击可回复该条回复
		if (!TextUtils.isEmpty(strContent)) {

			String strFormatted = "：" + strContent + "  [" + strMkTime + "]";
			SpannableString spanContent = commonUtils
					.showContent(strFormatted);

			int intBegin = spanable.length();
			int intEnd = intBegin + spanContent.length();
			spanable.append(spanContent);

			// Tapping the content or time sets the reply-to-reply action with this reply's id and
			// the enclosing message row, then opens the input.
			spanable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					mCurrentAction = ACTION_LIUYAN_REPLY_REPLY;
					mCurrentActionObjectId = intReplyId;
					mCurrentActionView = viewItem;
					// 显示输入法
					showIMM();
					setEditTextHint("回复" + strMkUserNickName + "：");
				}

				// The empty updateDrawState keeps the content in the TextView's own gray without
				// link styling.
				public void updateDrawState(android.text.TextPaint ds) {
				}
			}, intBegin, intEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		final TextView tvReplyContent = new TextView(mContext);
		tvReplyContent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tvReplyContent.setPadding(0, 5, 0, 0);
		tvReplyContent.setTextSize(12);
		tvReplyContent.setTextColor(mContext.getResources().getColor(
				R.color.lightgray));
		tvReplyContent
				.setBackgroundResource(R.drawable.fensi_reply_item_bg);
		tvReplyContent.setText(spanable);
		tvReplyContent.setMovementMethod(LinkMovementMethod.getInstance());
		tvReplyContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// 圈主、管理员可删除
				if (mQuanZhuUserId.equalsIgnoreCase(userId)
						|| Integer.parseInt(userId) <= 15) {
					// Owner or viewer id of 15 or less may delete; the delete request receives
					// this line's TextView so it can hide exactly this reply.
					AlertDialog.Builder alert = new AlertDialog.Builder(
							FensiQuanActivity.this.mContext);
					alert.setTitle("")
							.setMessage(
									"确定要删除[" + strMkUserNickName + "]的此条回复吗？")
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 删除回复回复
									deleteLiuYanReply(intReplyId,
											tvReplyContent);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.create().show();
				}
				return true;
			}
		});

		final LinearLayout liuyan_replylist_layout = (LinearLayout) viewItem
				.findViewById(R.id.liuyan_replylist_layout);
		// Message replies are always appended, so one made here shows at the end of the list
		// rather than the top.
		liuyan_replylist_layout.addView(tvReplyContent);
	}

	/**
	 * 请求接口-发布留言
	 * 
	 * @param String strLiuYanContent 留言内容
	 * 
	 */
	private void crateLiuYan(final String strLiuYanContent) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_createfensiliuyan");
		params.put("v", "2.0");
		// userid is the owner whose circle receives the message and mkuserid the viewer writing
		// it.
		params.put("userid", mQuanZhuUserId);
		params.put("mkuserid", userId);
		params.put("content", strLiuYanContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// The new row uses the viewer's own nickname and icon, time "刚刚" and
							// no replies, so updateUI_LiuYan puts it at the top of the list.
							int intLiuYanId = jsonResponse.getInt("liuyanid");

							// 更新UI界面
							updateUI_LiuYan(intLiuYanId, strLiuYanContent,
									userId, userUtils.getUserNickName(),
									userUtils.getUserIconUrl(), "刚刚", null);

						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						} finally {
							// 恢复到默认状态
							resumeDefaultAction();
							// 滚动到该元素
							int x = liuyan_list_layout.getLeft();
							// Example: a list whose top is at 900px scrolls to y 700, leaving
							// 200px above it; this runs in finally, even when the new row could
							// not be drawn.
							int y = liuyan_list_layout.getTop() - 200;
							scrollView.smoothScrollTo(x, y);
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-回复留言
	 * 
	 * @param int intLiuYanId 留言编号
	 * @param String 回复内容
	 * 
	 */
	private void replyLiuYan(final int intLiuYanId, final String strReplyContent) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// liuyanid names the message answered and userid the author of the reply.
		params.put("method", "chuanba_createliuyanreply");
		params.put("v", "2.0");
		params.put("liuyanid", String.valueOf(intLiuYanId));
		params.put("userid", userId);
		params.put("content", strReplyContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// The new line has empty parent fields, so it shows only the author
							// and content, and goes into the row tapped most recently.
							int intReplyId = jsonResponse.getInt("replyid");

							// 回复成功
							// 插入一条到回复列表
							updateUI_LiuYanReply(intReplyId, strReplyContent,
									"", "", userId,
									userUtils.getUserNickName(), "刚刚",
									mCurrentActionView);

						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						} finally {
							// 恢复到默认状态
							resumeDefaultAction();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-回复回复(只能回复1级回复)
	 * 
	 * @param int intReplyId 回复编号
	 * @param String 回复内容
	 * 
	 */
	private void replyLiuYanReply(final int intReplyId,
			final String strReplyContent) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// replyid names the message reply being answered; the response carries the new id plus the
		// parent's id and nickname.
		params.put("method", "chuanba_replyliuyanreply");
		params.put("v", "2.0");
		params.put("replyid", String.valueOf(intReplyId));
		params.put("userid", userId);
		params.put("content", strReplyContent);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// This local intReplyId shadows the parameter and holds the new
							// reply's id, used for later reply or delete taps on the new line.
							int intReplyId = jsonResponse.getInt("replyid");
							String parentUserId = jsonResponse
									.getString("parentuserid");
							String parentUserNickName = jsonResponse
									.getString("parentnickname");

							// 插入一条到回复列表
							updateUI_LiuYanReply(intReplyId, strReplyContent,
									parentUserId, parentUserNickName, userId,
									userUtils.getUserNickName(), "刚刚",
									mCurrentActionView);
						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"发送成功", Toast.LENGTH_SHORT).show();
						} finally {
							// 恢复到默认状态
							resumeDefaultAction();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"发送失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"发送失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-删除留言
	 * 
	 * @param int intLiuYanId 留言编号
	 * 
	 */
	private void deleteLiuYan(final int intLiuYanId, final View viewItem) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// Hides the message on the server by changing its show level, with the viewer as userid.
		params.put("method", "chuanba_updatefensiliuyanshowlevel");
		params.put("v", "2.0");
		params.put("liuyanid", String.valueOf(intLiuYanId));
		params.put("userid", userId);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						try {
							// The row is hidden, not removed, so it stays a child of
							// liuyan_list_layout.
							viewItem.setVisibility(View.GONE);
						} catch (Exception e) {
							Toast.makeText(FensiQuanActivity.this.mContext,
									"删除成功", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"删除失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 请求接口-删除留言回复
	 * 
	 * @param int intReplyId 留言回复编号
	 * 
	 */
	private void deleteLiuYanReply(final int intReplyId, final View viewItem) {

		if (isSending) {
			return;
		}
		isSending = true;

		// 参数对象
		RequestParams params = new RequestParams();
		// Hides one message reply on the server by changing its show level.
		params.put("method", "chuanba_updatefensiliuyanreplyshowlevel");
		params.put("v", "2.0");
		params.put("replyid", String.valueOf(intReplyId));
		params.put("userid", userId);
		params.put("sign", userSign);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						// Here viewItem is the reply's own TextView, not the message row, and the
						// success toast is shown before the line is hidden.
						Toast.makeText(FensiQuanActivity.this.mContext,
								"删除成功", Toast.LENGTH_SHORT).show();
						viewItem.setVisibility(View.GONE);
					} else {
						Toast.makeText(FensiQuanActivity.this.mContext,
								"删除失败，" + strMsg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					Toast.makeText(FensiQuanActivity.this.mContext,
							"删除失败，" + e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// 回调失败
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			public void onStart() {
				isSending = true;
				showProgressDialog();
			}

			public void onFinish() {
				isSending = false;
				dismissProgressDialog();
			}
		});
	}

	/*************************** 留言请求接口 ********************************************************/

	/**
	 * 恢复默认操作
	 */
	private void resumeDefaultAction() {
		// 恢复到默认状态
		mCurrentAction = ACTION_LIUYAN_CREATE;
		// mCurrentActionObjectId and mCurrentActionView are left as they are; only the action code
		// decides which request sendClick makes next.
		setEditTextContent("");
		setEditTextHint("给圈主留言...");
		hideSoftInput();
		// 圈主不显示输入框
		if (userId.equalsIgnoreCase(mQuanZhuUserId)) {
			// For the owner the input bar is hidden again after each post, matching initControls,
			// since the owner has no message button.
			hideInputLayout();
		}
	}

	/**
	 * Paging is driven by the LazyScrollView onBottom listener set in initControls, so this hook
	 * from the base class does nothing here.
	 */
	@Override
	protected void scrollViewBottom() {
	}

	/**
	 * 权限验证
	 * 圈主和管理员以外的用户需先通过服务端验证才能进入，未通过时提示先关注对方
	 */
	private void goFensiQuanValid() {

		// 圈主或管理员直接进入
		if (mQuanZhuUserId.equalsIgnoreCase(userId)
				|| Integer.parseInt(mQuanZhuUserId) <= 15
				|| Integer.parseInt(userId) <= 15) {
			// Direct entry when the viewer is the owner, or when the owner's or the viewer's
			// numeric id is 15 or less; e.g. viewer 40 on owner 7 enters without asking the
			// server. When the ids differ both must parse as integers, otherwise the exception
			// reaches onCreate's catch.
			loadFensiQuanData();
		} else {

			// 参数对象
			RequestParams params = new RequestParams();
			// userid is the viewer and targetuserid the owner whose circle is being opened.
			params.put("method", "chuanba_joinfensiquanvalidate");
			params.put("v", "2.0");
			params.put("userid", userId);
			params.put("targetuserid", mQuanZhuUserId);
			params.put("sign", userSign);

			CBNet.post(params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");

						if (code.equals("0")) {

							boolean blnValidate = jsonResponse
									.getBoolean("validate");
							// validate true loads the page; false opens a follow prompt that stays
							// until a button is pressed, because touches outside it do not cancel
							// it.
							if (blnValidate) {
								loadFensiQuanData();
							} else {
								LayoutInflater inflater = LayoutInflater
										.from(mContext);
								View viewAlert = inflater.inflate(
										R.layout.alert_dialog_sendmsg, null);
								final Dialog alert = new Dialog(mContext,
										R.style.alertDialog);
								alert.setContentView(viewAlert);
								alert.setCanceledOnTouchOutside(false);
								alert.show();
								Window dialogWindow = alert.getWindow();
								WindowManager.LayoutParams lp = dialogWindow
										.getAttributes();
								// The dialog window is widened to full width and wrapped in height
								// after show, when its window attributes can be changed.
								lp.width = WindowManager.LayoutParams.MATCH_PARENT;
								lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
								dialogWindow.setAttributes(lp);
								dialogWindow.setGravity(Gravity.CENTER);

								TextView tv_title = (TextView) viewAlert
										.findViewById(R.id.sendmsg_tv_title);
								TextView tv_conten = (TextView) viewAlert
										.findViewById(R.id.sendmsg_tv_content);
								Button btn_follow = (Button) viewAlert
										.findViewById(R.id.sendmsg_btn_follow);
								Button btn_unfollow = (Button) viewAlert
										.findViewById(R.id.sendmsg_btn_unfollow);
								Button btn_ok = (Button) viewAlert
										.findViewById(R.id.sendmsg_btn_ok);

								String strTitle = "请先关注对方";
								String strContent = "需要关注对方才能进入粉丝圈，\n是否立即关注对方？";

								// The shared alert layout has three buttons; this prompt shows
								// follow and decline and hides the ok button.
								btn_follow.setVisibility(View.VISIBLE);
								btn_unfollow.setVisibility(View.VISIBLE);
								btn_ok.setVisibility(View.GONE);

								tv_title.setText(strTitle);
								tv_conten.setText(strContent);

								btn_follow
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												// Following loads the page only after the server
												// accepts it, through addGuanZhu; the prompt closes
												// at once either way.
												addGuanZhu();
												alert.dismiss();
											}
										});
								btn_unfollow
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View arg0) {
												alert.dismiss();
												// 关闭当前Activity
												Location.getInstance()
														.finishActivity(
																(Activity) mContext);
											}
										});
							}
						} else {
							// A non-zero code posts what 1 with the server message and closes the
							// page; parse errors and network failures below close it as well.
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = "权限验证失败，" + strMsg;
							baseHandler.sendMessage(msg);
							// 关闭当前Activity
							Location.getInstance().finishActivity(
									(Activity) mContext);
						}
					} catch (JSONException e) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = "没有权限进入粉丝圈";
						baseHandler.sendMessage(msg);

						// 关闭当前Activity
						Location.getInstance().finishActivity(
								(Activity) mContext);

					} catch (Exception e) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = "没有权限进入粉丝圈";
						baseHandler.sendMessage(msg);

						// 关闭当前Activity
						Location.getInstance().finishActivity(
								(Activity) mContext);
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// 回调失败
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);

					// 关闭当前Activity
					Location.getInstance().finishActivity((Activity) mContext);
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFinish() {
				}
			});

		}
	}

	/**
	 * 添加关注
	 */
	private void addGuanZhu() {

		try {
			// 参数对象
			RequestParams params = new RequestParams();
			// muserid is the follower, the viewer, and suserid the followed owner.
			params.put("method", "chuanba_guanzhuadd");
			params.put("v", "2.0");
			params.put("muserid", userId);
			params.put("suserid", mQuanZhuUserId);
			params.put("sign", userSign);

			CBNet.post(params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");

						if (code.equals("0")) {
							// On success the circle loads directly, without calling the validation
							// request again.
							loadFensiQuanData();
						} else {
							// Any non-zero code closes the page after posting what 1 with the
							// failure text, so a refused follow never shows the circle.
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = "添加关注失败";
							baseHandler.sendMessage(msg);

							// 关闭当前Activity
							Location.getInstance().finishActivity(
									(Activity) mContext);

						}
					} catch (Exception e) {
						Message msg = baseHandler.obtainMessage();
						msg.what = 2;
						baseHandler.sendMessage(msg);

						// 关闭当前Activity
						Location.getInstance().finishActivity(
								(Activity) mContext);
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					// 回调失败
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);

					// 关闭当前Activity
					Location.getInstance().finishActivity((Activity) mContext);
				}
			});
		} catch (Exception e) {

		}

	}
}
