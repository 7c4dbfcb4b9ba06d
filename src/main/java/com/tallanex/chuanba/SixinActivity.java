/*
 * Shows a one-to-one private message conversation with one other user and keeps a local
 * ActiveAndroid copy of it in step with the server. On create it loads the other user's icon. It
 * then pulls new messages from the server page by page into DB_MyPrivateMessage. Only after that
 * sync settles does it read the local table in pages of 20 on a background thread and draw them.
 * updateUIView is the single drawing path: type "1" prepends history at the top of the list and
 * type "2" appends new messages at the bottom. Sending first writes an unsent local row and a
 * bubble, then patches both when the server answers; the local send time, formatted to the second,
 * ties the row, the bubble's tag and the patch together.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.InputBaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.model.DB_MyPrivateMessage;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.DateTimeFormat;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterUtil;
import com.tallanex.chuanba.waterfall.LazyScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mMinNoReadSmsId and lastMkTime are shared with the background thread started by
 * getLatestPrivateMessage, which also reads userId and strToUserId; the other fields are used from
 * UI callbacks.
 */
public class SixinActivity extends InputBaseActivity {
	private String							strToUserId;
	private String							strToUserNickName;
	private String							strToUserIconPic;
	private LinearLayout					layout_sixin_list;
	private LazyScrollView					scrollview_sixin;
	private LinearLayout					layout_progressbar_top;
	private LinearLayout					layout_progressbar_bottom;
	private TextView						tv_title;
	private ImageView						img_topleft;
	private ImageView						img_topright;
	private Common							commonUtils;
	private Users							userUtils;
	private LayoutInflater					inflater;
	/**
	 * Server-side id of the last synced message for this contact. It is persisted through Users,
	 * so each visit asks only for newer rows; it is sent as lastid and advanced to each saved
	 * message's id.
	 */
	private int								mSynLastId;
	/**
	 * True from onResume until onStop, because onPause leaves it set; it is exposed through
	 * getActivityIsVisible.
	 */
	private boolean							blnActivityIsVisible	= false;
	/**
	 * The other user's icon as delivered by the image loader. It stays null if loading fails, and
	 * received bubbles then keep their layout's own image.
	 */
	private Bitmap							bitmapToUserIcon		= null;
	/**
	 * Own icon with its corners rounded by CBNet.toRoundCorner with radius 6; it stays null if
	 * that throws.
	 */
	private Bitmap							bitmapFromUserIcon		= null;
	/**
	 * MsgId of the unread message found on the first local load: -1 means it has not been looked
	 * up yet and 0 means there was none. updateUIView compares history ids against it to place the
	 * read line.
	 */
	private int								mMinNoReadSmsId			= -1;
	/**
	 * Set once the read line has been inserted, so at most one read line appears per screen.
	 */
	private boolean							blnInsertIsReadLine		= false;
	private View							mPopWindowLayout;
	LinearLayout							layout_sendfail;
	TextView								tv_resend;
	TextView								tv_delete;
	TextView								tv_copy;
	TextView								tv_split;
	private PopupWindow						mPopWindow;
	/**
	 * Oldest MkTime drawn so far. The next history page asks for rows strictly older than it, and
	 * an empty value means the first page.
	 */
	private String							lastMkTime;
	/**
	 * Time of the newest time header for appended messages, used to decide when a new header is
	 * due.
	 */
	private String							lastNextMsgTime;
	/**
	 * Time of the newest message in the group being built while history is prepended; it is
	 * cleared at the end of each page.
	 */
	private String							lastPrevMsgTime;
	/**
	 * Set in a send's onStart and cleared in its onFinish; postPrivateMessage ignores new sends
	 * while it is set.
	 */
	private boolean							isSending	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_sixin);
		super.onCreate(savedInstanceState);
		commonUtils = new Common(mContext);
		userUtils = new Users(mContext);
		try {
			Intent intent = getIntent();
			strToUserId = intent.getStringExtra("touserid");
			strToUserNickName = intent.getStringExtra("tousernickname");
			strToUserIconPic = intent.getStringExtra("tousericon");
			// Restores this contact's sync cursor, so only messages after it are fetched.
			mSynLastId = userUtils.getSynSixinDetailLastId(strToUserId);
			initControls();

			// 把自己的头像作为圆角矩形
			if (bitmapFromUserIcon == null) {
				// If rounding fails, bitmapFromUserIcon stays null and own bubbles show the
				// layout's default image.
				try {
					bitmapFromUserIcon = new CBNet(mContext).toRoundCorner(new Users(mContext).getUserIcon(), 6);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// 加载对方的头像，再开始同步消息
			if (!TextUtils.isEmpty(strToUserIconPic) && bitmapToUserIcon == null) {
				try {
					// The bottom bar is shown during the icon load as well, so onTop cannot start
					// a history load before the first one.
					layout_progressbar_bottom.setVisibility(View.VISIBLE);
					String iconPath = Location.getInstance().formatImgUrl(
							strToUserIconPic);
					// Each outcome of the load except onLoadingStarted (failed, complete,
					// cancelled) starts the sync, so the conversation loads even without the other
					// user's icon; only a completed load sets bitmapToUserIcon.
					imageLoader.loadImage(iconPath, CBUIL.optionsUserIcon,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									SyncSixinDetail();
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									bitmapToUserIcon = loadedImage;
									SyncSixinDetail();
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									SyncSixinDetail();
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
					// If the loader throws before any callback fires, the sync still starts here.
					SyncSixinDetail();
				}
			} else {
				SyncSixinDetail();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initControls() {
		setEditTextHint("");
		// Sets an empty hint and a maximum length of 480 on the input box inherited from
		// InputBaseActivity.
		setEditTextMaxLength(480);
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		img_topright = (ImageView) findViewById(R.id.img_topright);
		inflater = LayoutInflater.from(mContext);
		layout_sixin_list = (LinearLayout) findViewById(R.id.layout_sixin_list);
		scrollview_sixin = (LazyScrollView) findViewById(R.id.scrollview_sixin);
		layout_progressbar_top = (LinearLayout) findViewById(R.id.layout_progressbar_top);
		layout_progressbar_bottom = (LinearLayout) findViewById(R.id.layout_progressbar_bottom);

		tv_title.setText(strToUserNickName);
		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Location.getInstance().finishActivity((Activity) mContext);
			}
		});
		img_topright.setImageResource(R.drawable.icon_fensiquan);
		img_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				commonUtils.goFenSiQuan(strToUserId);
			}
		});
		// A press hides the soft keyboard, and a release hands over to the scroll view's own
		// sendHandler.
		scrollview_sixin.setTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Returning false leaves the touch to the scroll view.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					hideSoftInput();
					break;

				case MotionEvent.ACTION_UP:
					scrollview_sixin.sendHandler();
					break;
				}
				return false;
			}
		});
		scrollview_sixin.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			@Override
			public void onTop() {
				// Reaching the top loads the next older page without jumping to the bottom, once the
				// sync and the previous load have drawn theirs.
				if (layout_progressbar_bottom.getVisibility() != View.VISIBLE
						&& layout_progressbar_top.getVisibility() != View.VISIBLE)
					getLatestPrivateMessage("2");
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}
		});
		scrollview_sixin.getView();
	}

	/**
	 * Pulls messages newer than mSynLastId from the server into the local table, one page per
	 * request, and calls itself again while pages come back full. Each error branch and the final
	 * short page end by hiding the bottom bar and calling getLatestPrivateMessage("1"), so the
	 * screen is drawn from the local table, not from the response.
	 */
	private void SyncSixinDetail() {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getsynnotificationdetailprivate");
		params.put("v", "2.0");
		params.put("userid", userId);
		params.put("touserid", strToUserId);
		params.put("lastid", String.valueOf(mSynLastId));
		params.put("sign", userSign);
		CBNet.post(params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				layout_progressbar_bottom.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onFailure(Throwable e, String s) {
				// A network failure still shows whatever is already stored locally.
				layout_progressbar_bottom.setVisibility(View.GONE);
				getLatestPrivateMessage("1");
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					// Any code other than "0" is treated like a failure: syncing stops and the
					// local rows are shown.
					if (jsonResponse.getString("code").equals("0")) {
						try {
							JSONObject jsonMsmInfo = jsonResponse
									.getJSONObject("smsinfo");
							JSONArray jsonSmsList = jsonMsmInfo
									.getJSONArray("smslist");
							// pagesize is the server's page size; the check below uses it to
							// decide whether another request is needed.
							int _intPageSize = jsonMsmInfo.getInt("pagesize");
							if (jsonSmsList.length() > 0) {
								// All rows of a page are written in one transaction.
								ActiveAndroid.beginTransaction();
								for (int i = 0; i < jsonSmsList.length(); i++) {
									DB_MyPrivateMessage privateMessage = new DB_MyPrivateMessage();
									JSONObject jsonMessage = jsonSmsList
											.optJSONObject(i);
									privateMessage.MsgId = jsonMessage
											.getInt("msgid");
									privateMessage.MsgType = jsonMessage
											.getString("msgtype");
									privateMessage.MsgContent = jsonMessage
											.getString("msgcontent");
									privateMessage.MkTime = jsonMessage
											.getString("mktime");
									privateMessage.IsRead = jsonMessage
											.getBoolean("isread");
									privateMessage.MkUserId = jsonMessage
											.getString("mkuserid");
									privateMessage.ReceiveUserId = jsonMessage
											.getString("receiveuserid");
									// Rows from the server were already delivered, so they never
									// show the failed-send label.
									privateMessage.IsSendOk = true;
									// 私信先删除本地旧记录再保存
									new Delete()
											.from(DB_MyPrivateMessage.class)
											.where("MsgId = ?",
													privateMessage.MsgId)
											.execute();
									privateMessage.save();
									// The cursor follows the row's id field, which is separate
									// from msgid. After the loop it holds the id of the last row
									// in the page, which is both saved and reported as read.
									mSynLastId = jsonMessage.getInt("id");
								}
								ActiveAndroid.setTransactionSuccessful();
								ActiveAndroid.endTransaction();

								userUtils.saveSynSixinDetailLastId(strToUserId,
										mSynLastId);
								// Tells the server that everything up to this id is read; see
								// UpdateSixinIsread.
								UpdateSixinIsread(mSynLastId);
							}
							// 一页已满时继续同步下一页
							if (_intPageSize <= jsonSmsList.length()) {
								// For example, with pagesize 20 a page of 20 rows triggers another
								// request from the new cursor, while a page of 7 ends the sync.
								SyncSixinDetail();
							} else {
								layout_progressbar_bottom
										.setVisibility(View.GONE);
								getLatestPrivateMessage("1");
							}
						} catch (Exception ex) {
							// A page that fails part way is rolled back, so the load below can read.
							if (ActiveAndroid.getDatabase().inTransaction())
								ActiveAndroid.endTransaction();
							layout_progressbar_bottom.setVisibility(View.GONE);
							getLatestPrivateMessage("1");
						}
					} else {
						layout_progressbar_bottom.setVisibility(View.GONE);
						getLatestPrivateMessage("1");
					}
				} catch (Exception ex) {
					layout_progressbar_bottom.setVisibility(View.GONE);
					getLatestPrivateMessage("1");
				}
			}
		});
	}

	/**
	 * Marks messages up to intLastSmsId as read on the server. When the server answers code "0",
	 * it zeroes NewMsgCount and IsRead on the local DB_MyContacts row for this contact whose
	 * MsgType is '5'.
	 */
	private void UpdateSixinIsread(final int intLastSmsId) {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_updatesynnotificationdetailprivateread");
		params.put("v", "2.0");
		params.put("userid", userId);
		params.put("touserid", strToUserId);
		params.put("lastid", String.valueOf(intLastSmsId));
		params.put("sign", userSign);
		CBNet.post(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					if (jsonResponse.getString("code").equals("0")) {
						new Update(DB_MyContacts.class)
								.set("NewMsgCount = 0,IsRead = 0 ")
								.where("UserId = ? and MuserId = ? and MsgType='5' ",
										strToUserId, userId).execute();
					}
				} catch (Exception ex) {
					// Only failures while handling the reply show this toast.
					Toast.makeText(mContext, "数据处理异常，请再试一次~", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Draws the next page of up to 20 local messages above what is shown. strLoadType "1", used
	 * after the sync, scrolls to the bottom when done; "2", used from onTop, leaves the scroll
	 * position. The database work runs on a new thread and all view changes are posted to
	 * baseHandler.
	 */
	private void getLatestPrivateMessage(final String strLoadType) {
		layout_progressbar_top.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {
					// 判断是否已显示 ------ 以上为已读消息 ------
					if (mMinNoReadSmsId < 0) {
						// executeSingle takes one unread row of this conversation in either
						// direction; its MsgId becomes the boundary for the read line.
						DB_MyPrivateMessage privateMessage = new Select()
								.from(DB_MyPrivateMessage.class)
								.where("IsRead = 0 and ((MkUserId = ? and ReceiveUserId = ?) or MkUserId = ? and ReceiveUserId = ?)",
										userId, strToUserId, strToUserId,
										userId).executeSingle();
						if (privateMessage != null) {
							mMinNoReadSmsId = privateMessage.MsgId;
						} else {
							mMinNoReadSmsId = 0;
						}
					}
					// Every unread row of the conversation is then marked read locally, whether or
					// not it is on this page.
					new Update(DB_MyPrivateMessage.class).set("IsRead = 1")
							.where("IsRead = 0 and ((MkUserId = ? and ReceiveUserId = ?) or MkUserId = ? and ReceiveUserId = ?)",
									userId, strToUserId, strToUserId, userId)
							.execute();
					String strWhere = "";
					Object[] sqlArgs;
					// MkTime is stored as "yyyy-MM-dd HH:mm:ss", a fixed-width form whose text
					// order is time order, so this string comparison and the ORDER BY both work
					// chronologically.
					if (!TextUtils.isEmpty(lastMkTime)) {
						strWhere = " and MkTime < ?";
						sqlArgs = new Object[] { userId, strToUserId,
								strToUserId, userId, lastMkTime };
					} else {
						sqlArgs = new Object[] { userId, strToUserId,
								strToUserId, userId };
					}
					String strSql = "((MkUserId = ? and ReceiveUserId = ?)  or (MkUserId = ? and ReceiveUserId = ?)) "
							+ strWhere;
					// The limit is appended to ORDER BY, giving at most 20 rows, newest first.
					final List<DB_MyPrivateMessage> listPrivateMessage = new Select()
							.from(DB_MyPrivateMessage.class)
							.where(strSql, sqlArgs)
							.orderBy("MkTime DESC limit 0,20")
							.execute();
					baseHandler.post(new Runnable() {

						@Override
						public void run() {
							// An empty page is announced only when an earlier page exists, so an
							// empty conversation shows no toast.
							if (listPrivateMessage.size() == 0) {
								if (!TextUtils.isEmpty(lastMkTime)) {
									Toast.makeText(mContext, "已全部加载！",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// Rows arrive newest first and updateUIView type "1" inserts each
								// one at the top, so after the loop the page reads oldest to
								// newest from top to bottom.
								for (int i = 0; i < listPrivateMessage.size(); i++) {
									try {
										DB_MyPrivateMessage privateMessage = listPrivateMessage
												.get(i);
										// lastNextMsgTime is seeded from the newest row of the
										// first page, so messages appended later are compared
										// against it for their time header.
										if (TextUtils
												.isEmpty(lastNextMsgTime)) {
											lastNextMsgTime = privateMessage.MkTime;
										}
										// After the loop this holds the oldest MkTime of the page,
										// which is the cursor for the next load.
										lastMkTime = privateMessage.MkTime;
										int _intMsgId = privateMessage.MsgId;
										String _strFromUserId = privateMessage.MkUserId;
										String _strMsgType = privateMessage.MsgType;
										String _strMsgContent = privateMessage.MsgContent;
										String _strMkTime = privateMessage.MkTime;
										Boolean _blnIsSendOk = privateMessage.IsSendOk;
										// A row whose MkTime does not parse is skipped with a
										// toast; the rest of the page still draws.
										SimpleDateFormat dateParse = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss",
												Locale.CHINA);
										Date mkDate = dateParse
												.parse(_strMkTime);
										boolean blnShowMkTime = false;
										// Only the oldest row of the page gets its own time header
										// at the top.
										if (i == listPrivateMessage.size() - 1) {
											blnShowMkTime = true;
										}
										// The status is "1" when IsSendOk is set and "0"
										// otherwise, so own rows that never reached the server
										// show the failed label.
										updateUIView(_strFromUserId, _intMsgId,
												_strMsgType, _strMsgContent,
												mkDate, "1", blnShowMkTime,
												_blnIsSendOk ? "1" : "0");
									} catch (Exception ex) {
										Toast.makeText(mContext,
												"加载私信内容没有成功，再试一次吧！",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The finally block hides the top bar even when the query throws, which also
					// lets onTop trigger again.
					baseHandler.post(new Runnable() {

						@Override
						public void run() {
							if (strLoadType.equalsIgnoreCase("1")) {
								layout_progressbar_top
										.setVisibility(View.GONE);
								// Only the load after the sync jumps to the bottom; paging with
								// "2" does not scroll.
								scrollViewBottom();
							} else if (strLoadType.equalsIgnoreCase("2")) {
								layout_progressbar_top
										.setVisibility(View.GONE);
							}
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Empty input gets a toast, text containing a word found by WordFilterUtil is refused with
	 * filterword_tip, and anything else is sent as message type "1". The text box is cleared only
	 * in the send's onFinish.
	 */
	@Override
	protected void sendClick() {
		try {
			String strContent = getEditTextContent();
			if (!TextUtils.isEmpty(strContent)) {
				// 判断是否有屏蔽词
				WordFilterUtil wordFilterUtil = new WordFilterUtil(mContext);
				String result = wordFilterUtil.findWord(strContent);
				if (result != null) {
					Toast.makeText(mContext,
							getString(R.string.filterword_tip),
							Toast.LENGTH_LONG).show();
				} else {
					postPrivateMessage("1", strContent);
				}
			} else {
				Toast.makeText(mContext, "不打算写点什么？", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends one message. The local row and the bubble are created in onStart and keyed by the
	 * local send time formatted to the second. That string is the view tag that onFinish looks up
	 * and the MkTime that the success handler uses to find the row.
	 */
	private void postPrivateMessage(final String strMsgType,
			final String strMsgContent) {
		// While a send is in flight, further calls return without doing anything.
		if (!isSending) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			final Date now = new Date();
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_addprivatemessage");
			params.put("v", "2.0");
			params.put("fromuserid", userId);
			params.put("touserid", strToUserId);
			params.put("msgtype", strMsgType);
			params.put("msgcontent", strMsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {
					isSending = true;
					DB_MyPrivateMessage privateMessage = new DB_MyPrivateMessage();
					// MsgId 0 and IsSendOk false mark a row the server has not accepted yet; if it
					// is never patched, a later load draws it with the failed label.
					privateMessage.MsgId = 0;
					privateMessage.MsgType = strMsgType;
					privateMessage.MsgContent = strMsgContent;
					privateMessage.MkTime = dateFormat.format(now);
					privateMessage.IsRead = true;
					privateMessage.MkUserId = userId;
					privateMessage.ReceiveUserId = strToUserId;
					privateMessage.IsSendOk = false;
					privateMessage.save();
					// Type "2" appends the bubble at the bottom, and status "2" shows the progress
					// spinner.
					updateUIView(userId, 0, "1", strMsgContent, now, "2",
							false, "2");
					scrollViewBottom();
				}

				@Override
				public void onFinish() {
					isSending = false;
					setEditTextContent("");
					scrollViewBottom();
					// Finds the bubble by the tag set in updateUIView, which is the same formatted
					// time.
					View viewItem = layout_sixin_list.findViewWithTag(dateFormat
							.format(now));
					ProgressBar progressbar_send = (ProgressBar) viewItem
							.findViewById(R.id.progressbar_send);
					progressbar_send.setVisibility(View.GONE);
					// blnIsSendOk starts true and is cleared by onFailure, by a non-zero code or
					// by a reply that cannot be read; onFinish runs after those, so the label
					// reflects the outcome.
					if (!blnIsSendOk) {
						TextView tv_sendfail = (TextView) viewItem
								.findViewById(R.id.tv_sendfail);
						tv_sendfail.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					blnIsSendOk = false;
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						if (jsonResponse.getString("code").equals("0")) {
							int intMsgId = jsonResponse.getInt("msgid");
							String strMkTime = jsonResponse.getString("mktime");
							try {
								// Replaces the local id and time with the server's and sets
								// IsSendOk. The row is matched by sender, receiver and local send
								// time; the bubble keeps the local time as its tag.
								new Update(DB_MyPrivateMessage.class)
										.set("MsgId = " + intMsgId
												+ ", MkTime = ?, IsSendOk = 1",
												strMkTime)
										.where("MkUserId = ? and ReceiveUserId = ? and MkTime = ?",
												userId, strToUserId,
												dateFormat.format(now))
										.execute();
							} catch (Exception ex) {
							}
							
						} else {
							blnIsSendOk = false;
						}
					} catch (JSONException e) {
						blnIsSendOk = false;
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}
			});
		}
	}

	/**
	 * Single rendering path. strType "2" appends at the bottom of the list for new and live
	 * messages, and strType "1" inserts at the top for history, which callers pass newest first.
	 * Only msgType "1" produces a bubble; other types can still add time headers. On own bubbles,
	 * strSendStatus "2" shows the spinner and "0" shows the failed label.
	 */
	private void updateUIView(String strFromUserId, int intMsgId,
			String strMsgType, String strMsgContent, Date mkDate,
			String strType, boolean blnShowMkTime, String strSendStatus) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

		if (strType.equalsIgnoreCase("2")) {
			boolean blnLastDateChange = false;
			// 判断是否相差5分钟以上，显示时间
			try {
				if (TextUtils.isEmpty(lastNextMsgTime)) {
					lastNextMsgTime = dateFormat.format(mkDate);
					blnLastDateChange = true;
				} else {
					Date lastDate = dateFormat.parse(lastNextMsgTime);
					// Minutes are truncated to whole numbers, so a header appears only when the
					// gap reaches six full minutes: 5 min 59 s gives 5, which is not above 5,
					// while 6 min gives 6.
					if (Math.abs((mkDate.getTime() - lastDate.getTime())
							/ (60 * 1000)) > 5) {
						lastNextMsgTime = dateFormat.format(mkDate);
						blnLastDateChange = true;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The header shows the new message's own time, and the message is appended under it.
			if (blnLastDateChange) {
				// 显示时间
				View viewTime = inflater.inflate(
						R.layout.activity_sixin_view_time, null);
				TextView tv_time = (TextView) viewTime
						.findViewById(R.id.tv_time);
				String strDate = DateTimeFormat.FormatFull(dateFormat
						.format(mkDate));
				tv_time.setText(strDate);
				layout_sixin_list.addView(viewTime);
			}

			if (strFromUserId.equalsIgnoreCase(userId)
					&& strMsgType.equalsIgnoreCase("1")) {
				// 自己说
				final View viewItem = inflater.inflate(
						R.layout.activity_sixin_view_to, null);
				// The tag is the formatted time, which postPrivateMessage uses to find this bubble
				// again.
				viewItem.setTag(dateFormat.format(mkDate));
				layout_sixin_list.addView(viewItem);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				tv_MsgContent.setText(new Common(mContext)
						.showContent(strMsgContent));
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(strFromUserId);
				if (bitmapFromUserIcon != null) {
					iv_UserIcon.setImageBitmap(bitmapFromUserIcon);
				}

				tv_MsgContent.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						// Own bubbles open the menu with isSendout true, which offers resend when
						// the failed label is visible.
						alertActionDialog(viewItem, strMsgType, strMsgContent,
								mkDate, true);
						return false;
					}
				});

				// 发送失败
				TextView tv_sendfail = (TextView) viewItem
						.findViewById(R.id.tv_sendfail);
				ProgressBar progressbar_send = (ProgressBar) viewItem
						.findViewById(R.id.progressbar_send);
				// Status "2" (sending) shows the spinner, "0" (failed) shows the label, and "1"
				// leaves both as the layout has them.
				if (strSendStatus == "2") {
					progressbar_send.setVisibility(View.VISIBLE);
				} else if (strSendStatus == "0") {
					tv_sendfail.setVisibility(View.VISIBLE);
				}
			}
			if (!strFromUserId.equalsIgnoreCase(userId)
					&& strMsgType.equalsIgnoreCase("1")) {
				// 对方说
				View viewItem = inflater.inflate(
						R.layout.activity_sixin_view_from, null);
				layout_sixin_list.addView(viewItem);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				tv_MsgContent.setText(new Common(mContext)
						.showContent(strMsgContent));
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(strFromUserId);
				if (bitmapToUserIcon != null) {
					iv_UserIcon.setImageBitmap(bitmapToUserIcon);
				}
			}
		}
		if (strType.equalsIgnoreCase("1")) {
			// The read line goes in front of the first history message whose MsgId is below the
			// first unread id, or in front of the very first message when there were no unread
			// rows (0). Because the message itself is then inserted above the line, read messages
			// end up above it and unread ones below it.
			if (!blnInsertIsReadLine
					&& (intMsgId < mMinNoReadSmsId || mMinNoReadSmsId == 0)) {
				// 显示 ------ 以上为已读消息 ------
				if (layout_sixin_list.getChildCount() > 0
						&& !TextUtils.isEmpty(lastPrevMsgTime)) {
					// 显示时间
					View viewTime = inflater.inflate(
							R.layout.activity_sixin_view_time, null);
					TextView tv_time = (TextView) viewTime
							.findViewById(R.id.tv_time);
					String strDate = DateTimeFormat
							.FormatFull(lastPrevMsgTime);
					tv_time.setText(strDate);
					// This header is inserted at the top before the line, so it ends up below the
					// line and labels the newer group; grouping then restarts at this message.
					layout_sixin_list.addView(viewTime, 0);
					lastPrevMsgTime = dateFormat.format(mkDate);
				}
				TextView tvIsReadLine = new TextView(mContext);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tvIsReadLine.setLayoutParams(lp);
				tvIsReadLine.setPadding(0, 0, 0, 10);
				tvIsReadLine.setGravity(Gravity.CENTER_HORIZONTAL);
				tvIsReadLine.setTextColor(getResources().getColor(
						R.color.lightgray));
				tvIsReadLine.setTextSize(14);
				tvIsReadLine.setText("------ 以上为已读消息 ------");

				// Example: with mMinNoReadSmsId 40 and history ids 42, 41, 39, nothing happens for
				// 42 and 41, and when 39 arrives the line lands between 39 and 41.
				layout_sixin_list.addView(tvIsReadLine, 0);
				blnInsertIsReadLine = true;
			} else {
				// 判断是否相差5分钟以上，显示时间
				try {
					// History runs backwards in time, so lastPrevMsgTime holds the time of the
					// newest message in the current group. Once a message is more than five whole
					// minutes older, a header with that time is inserted above the group and the
					// group restarts here.
					if (TextUtils.isEmpty(lastPrevMsgTime)) {
						lastPrevMsgTime = dateFormat.format(mkDate);
					} else {
						Date lastDate = dateFormat.parse(lastPrevMsgTime);
						if (Math.abs((mkDate.getTime() - lastDate.getTime())
								/ (60 * 1000)) > 5) {
							// 显示时间
							View viewTime = inflater.inflate(
									R.layout.activity_sixin_view_time, null);
							TextView tv_time = (TextView) viewTime
									.findViewById(R.id.tv_time);
							String strDate = DateTimeFormat
									.FormatFull(lastPrevMsgTime);
							tv_time.setText(strDate);
							// For a page at 10:20, 10:18, 10:05: 10:20 starts the group and 10:18,
							// 2 minutes away, joins it. 10:05 is 15 minutes away, so a 10:20
							// header goes above the 10:18 and 10:20 bubbles and 10:05 starts a new
							// group.
							layout_sixin_list.addView(viewTime, 0);

							lastPrevMsgTime = dateFormat.format(mkDate);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (strFromUserId.equalsIgnoreCase(userId)
					&& strMsgType.equalsIgnoreCase("1")) {
				// 自己说
				final View viewItem = inflater.inflate(
						R.layout.activity_sixin_view_to, null);
				viewItem.setTag(dateFormat.format(mkDate));
				layout_sixin_list.addView(viewItem, 0);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				tv_MsgContent.setText(new Common(mContext)
						.showContent(strMsgContent));
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(strFromUserId);
				if (bitmapFromUserIcon != null) {
					iv_UserIcon.setImageBitmap(bitmapFromUserIcon);
				}

				tv_MsgContent.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						alertActionDialog(viewItem, strMsgType, strMsgContent,
								mkDate, true);
						return false;
					}
				});

				// 发送失败
				TextView tv_sendfail = (TextView) viewItem
						.findViewById(R.id.tv_sendfail);
				ProgressBar progressbar_send = (ProgressBar) viewItem
						.findViewById(R.id.progressbar_send);
				if (strSendStatus == "2") {
					progressbar_send.setVisibility(View.VISIBLE);
				} else if (strSendStatus == "0") {
					tv_sendfail.setVisibility(View.VISIBLE);
				}
			}
			if (!strFromUserId.equalsIgnoreCase(userId)
					&& strMsgType.equalsIgnoreCase("1")) {
				// 对方说
				final View viewItem = inflater.inflate(
						R.layout.activity_sixin_view_from, null);
				layout_sixin_list.addView(viewItem, 0);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				tv_MsgContent.setText(new Common(mContext)
						.showContent(strMsgContent));
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(strFromUserId);
				if (bitmapToUserIcon != null) {
					iv_UserIcon.setImageBitmap(bitmapToUserIcon);
				}
				
				// The other user's bubbles open the menu with isSendout false, so the resend
				// section is hidden and the popup is anchored near the left edge.
				tv_MsgContent.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View arg0) {
						alertActionDialog(viewItem, strMsgType, strMsgContent,
								mkDate, false);
						return false;
					}
				});
			}

			// The oldest message of a page gets a header with its own time at the very top, and
			// lastPrevMsgTime is cleared so the next page starts its own grouping.
			if (blnShowMkTime) {
				// 显示时间
				View viewTime = inflater.inflate(
						R.layout.activity_sixin_view_time, null);
				TextView tv_time = (TextView) viewTime
						.findViewById(R.id.tv_time);
				String strDate = DateTimeFormat.FormatFull(dateFormat
						.format(mkDate));
				tv_time.setText(strDate);
				layout_sixin_list.addView(viewTime, 0);
				lastPrevMsgTime = "";
			}
		}

	}

	/**
	 * Public entry for a message that arrived by push. It draws the message with status "1" and
	 * tells the server that msgid is read; the reply is not inspected.
	 */
	public void updateUIViewFromJPushReceiver(String strFromUserId,
			int intMsgId, String strMsgType, String strMsgContent, Date mkDate,
			String strType, boolean blnShowMkTime) {
		updateUIView(strFromUserId, intMsgId, strMsgType, strMsgContent,
				mkDate, strType, blnShowMkTime, "1");
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_updateprivatemessageisread");
		params.put("v", "2.0");
		params.put("msgid", String.valueOf(intMsgId));
		CBNet.post(params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject arg0) {
			}
		});
	}
	
	/**
	 * Shows the copy, resend and delete popup anchored on a bubble. The PopupWindow and its layout
	 * are built once and reused, and an open popup is dismissed first. The click listeners are set
	 * again on every call, so they act on the message that was just pressed.
	 */
	private void alertActionDialog(final View viewItem, final String strMsgType,
			final String strMsgContent, final Date mkDate, Boolean isSendout) {
		try {
			if (mPopWindow == null) {
				if (mPopWindowLayout == null) {
					mPopWindowLayout = inflater.inflate(
							R.layout.activity_xiaoxi_popwindow, null);
				}
				mPopWindow = new PopupWindow(mPopWindowLayout,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			} else {
				dismissPopWindow();
			}
	
			layout_sendfail = (LinearLayout) mPopWindowLayout
					.findViewById(R.id.layout_sendfail);
			tv_resend = (TextView) mPopWindowLayout
					.findViewById(R.id.tv_resend);
			tv_delete = (TextView) mPopWindowLayout
					.findViewById(R.id.tv_delete);
			tv_copy = (TextView) mPopWindowLayout
					.findViewById(R.id.tv_copy);
			tv_split = (TextView) mPopWindowLayout
					.findViewById(R.id.tv_split);
	
			// For own messages, x is subtracted from the bubble's width to place the popup: 250
			// when the resend section is visible and 110 otherwise.
			int x = 110;
			tv_copy.setVisibility(View.VISIBLE);
			if (isSendout) {
				TextView tv_sendfail = (TextView) viewItem
						.findViewById(R.id.tv_sendfail);
				// Resend is offered only when the bubble's failed label is showing.
				if (tv_sendfail.getVisibility() == View.VISIBLE) {
					layout_sendfail.setVisibility(View.VISIBLE);
					tv_split.setVisibility(View.VISIBLE);
					x = 250;
				} else {
					layout_sendfail.setVisibility(View.GONE);
					tv_split.setVisibility(View.GONE);
				}
			} else {
				layout_sendfail.setVisibility(View.GONE);
				tv_split.setVisibility(View.GONE);
				x = 180;
			}

			TextView tvMsgContent = (TextView) viewItem
					.findViewById(R.id.tv_MsgContent);
			if (isSendout) {
				mPopWindowLayout
						.setBackgroundResource(R.drawable.xiaoxi_popwindow_right_bg);
				// The popup is lifted above the bubble by the bubble's height plus 65 pixels.
				mPopWindow.showAsDropDown(tvMsgContent,
						tvMsgContent.getWidth() - x, -tvMsgContent.getHeight()
								- 65);
			} else {
				mPopWindowLayout
						.setBackgroundResource(R.drawable.xiaoxi_popwindow_left_bg);
				mPopWindow.showAsDropDown(tvMsgContent, 25,
						-tvMsgContent.getHeight() - 65);
			}
			tv_copy.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dismissPopWindow();
					ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cbm.setText(strMsgContent);
				}
			});

			tv_resend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissPopWindow();
					repostPrivateMessage(viewItem, strMsgType, strMsgContent,
							mkDate);
				}
			});
			
			tv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissPopWindow();
					final SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					// The local row is found by sender userId, receiver, text and formatted time,
					// and the bubble is hidden rather than removed from the list.
					new Delete()
							.from(DB_MyPrivateMessage.class)
							.where("MkUserId = ? and ReceiveUserId = ? and MsgContent = ? and MkTime = ?",
									userId,
									strToUserId,
									strMsgContent,
									dateFormat.format(mkDate))
							.execute();
					viewItem.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
			
		}
	}

	private void dismissPopWindow() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}
	
	/**
	 * Resends a failed message through the same server call as postPrivateMessage and reuses the
	 * existing bubble. onStart swaps the failed label for the spinner, onFinish hides the spinner
	 * and restores the label if the send failed, and success updates the row whose MkTime equals
	 * the bubble's time. It neither checks nor sets isSending.
	 */
	private void repostPrivateMessage(final View viewItem, final String strMsgType,
			final String strMsgContent, final Date mkDate) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_addprivatemessage");
		params.put("v", "2.0");
		params.put("fromuserid", userId);
		params.put("touserid", strToUserId);
		params.put("msgtype", strMsgType);
		params.put("msgcontent", strMsgContent);
		params.put("sign", userSign);
		CBNet.post(params, new JsonHttpResponseHandler() {
			boolean blnIsSendOk = true;
			
			@Override
			public void onStart() {
				ProgressBar progressbar_send = (ProgressBar) viewItem
						.findViewById(R.id.progressbar_send);
				progressbar_send.setVisibility(View.VISIBLE);
				TextView tv_sendfail = (TextView) viewItem
						.findViewById(R.id.tv_sendfail);
				tv_sendfail.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				ProgressBar progressbar_send = (ProgressBar) viewItem
						.findViewById(R.id.progressbar_send);
				progressbar_send.setVisibility(View.GONE);
				if (!blnIsSendOk) {
					TextView tv_sendfail = (TextView) viewItem
							.findViewById(R.id.tv_sendfail);
					tv_sendfail.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				blnIsSendOk = false;
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					if (jsonResponse.getString("code").equals("0")) {
						int intMsgId = jsonResponse.getInt("msgid");
						String strMkTime = jsonResponse.getString("mktime");
						try {
							new Update(DB_MyPrivateMessage.class)
									.set("MsgId = " + intMsgId
											+ ", MkTime = ?, IsSendOk = 1",
											strMkTime)
									.where("MkUserId = ? and ReceiveUserId = ? and MkTime = ?",
											userId, strToUserId,
											dateFormat.format(mkDate))
									.execute();
						} catch (Exception ex) {
						}

					} else {
						blnIsSendOk = false;
					}
				} catch (JSONException e) {
					blnIsSendOk = false;
				} catch (Exception e) {
					blnIsSendOk = false;
				}
			}
		});
	}
	
	/**
	 * Public together with getToUserId, so code outside can check whether this screen is showing
	 * and which contact it is for.
	 */
	public boolean getActivityIsVisible() {
		return blnActivityIsVisible;
	}

	public String getToUserId() {
		return strToUserId;
	}

	@Override
	public void scrollViewBottom() {
		// Delayed by 200 ms so that the scroll happens after views added in the same pass have
		// been laid out.
		scrollview_sixin.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollview_sixin.fullScroll(View.FOCUS_DOWN);
			}
		}, 200);
	}

	@Override
	public void onResume() {
		blnActivityIsVisible = true;
		// Scrolls to the newest message each time the screen comes back.
		scrollViewBottom();
		super.onResume();
	}

	@Override
	public void onPause() {
		blnActivityIsVisible = true;
		super.onPause();
	}

	@Override
	public void onStop() {
		blnActivityIsVisible = false;
		super.onStop();
	}

}
