/*
 * Shows the messages exchanged between the current user and one peer as a chat list, with reply,
 * resend, block and delete actions. onCreate loads the peer icon, then SyncXiaoxiDetail pulls
 * server pages into the DB_MyPublicMessage table until a short page arrives.
 * getLatestPublicMessage then reads up to 20 rows on a worker thread and hands each to
 * updateUIView, which inserts it at the list top. Tapping a received message stores a reply target
 * that sendClick reads to pick one of four reply methods. Each reply draws and stores an unsent
 * row keyed by its send time, posts it, and patches that row from the response.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.tallanex.chuanba.UIL.CBImageLoadingListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.InputBaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.model.DB_MyPublicMessage;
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
import org.json.JSONObject;

/**
 * Relies on mContext, userId, userSign, baseHandler and imageLoader inherited through
 * InputBaseActivity; the network callbacks and handler posts below all touch views, so the view
 * fields set in initControls must exist before SyncXiaoxiDetail starts.
 */
public class XiaoxiActivity extends InputBaseActivity {
	/**
	 * The four action codes are compared only with mCurrentAction in sendClick; none equals its
	 * starting value 0, so a send before any reply target is picked matches no branch and does
	 * nothing.
	 */
	private static final int ACTION_COMMENT_REPLY = -3001; //回复评论
	private static final int ACTION_NOTICE_REPLY_REPLY = -1003; //回复粉丝圈评论的回复
	private static final int ACTION_LIUYAN_REPLY = -2002; //回复留言
	private static final int ACTION_LIUYAN_REPLY_REPLY = -2003; //回复留言的回复
	/**
	 * Set by showReplySoftInput and read by sendClick; nothing here resets it after a send, so the
	 * next send goes to the same kind of target until another message is tapped.
	 */
	private int mCurrentAction = 0; // 当前操作类型
	/**
	 * Together with the two fields below, identifies the tapped row by SmsId, MsgId and MsgType;
	 * each reply method copies all three into finals at its start and uses them to look that row
	 * up again.
	 */
	private int mCurrentActionSmsId = 0; // 当前操作消息标识
	private int mCurrentActionMsgId = 0; // 当前操作消息标识
	private String mCurrentActionMsgType = ""; // 当前操作消息标识
	/**
	 * Server id of the last synced row for this peer, restored from and saved back to Users; it is
	 * sent as lastid so the server returns only newer rows, and 0 marks a first sync, which skips
	 * the per-row delete in SyncXiaoxiDetail.
	 */
	private int mSynLastId;
	/**
	 * -1 means not yet computed; getLatestPublicMessage sets it once, to the SmsId of an unread
	 * row or to 0 when none exist, and updateUIView uses it to place the read divider.
	 */
	private int mMinNoReadSmsId=-1;// 首条未读消息id
	private Common commonUtils;
	private Users userUtils;
	private LayoutInflater inflater;
	private LinearLayout layout_progressbar_top;
	private LinearLayout layout_progressbar_bottom;
	private ImageView img_topleft;
	private TextView tv_title;
	private ImageView img_topright;
	private LazyScrollView scrollview_xiaoxi;
	private LinearLayout layout_xiaoxi_list; // 私信内容展示
	private String strToUserId;
	private String strToUserNickName;
	private String strToUserIconPic;
	/**
	 * Round-cornered icons reused for every item; while one is null, the items on that side keep
	 * the icon their layout defines.
	 */
	private Bitmap bitmapToUserIcon=null;
	private Bitmap bitmapFromUserIcon=null;
	/**
	 * SmsId of the oldest row drawn so far; 0 means nothing is loaded yet, so the next query has
	 * no upper bound, and each loaded page lowers it so the following page starts below it.
	 */
	private int intLastPrevSmsId=0;
	/**
	 * Makes updateUIView insert the read divider at most once in the activity's life.
	 */
	private boolean blnInsertIsReadLine=false;
	/**
	 * Time anchor of the group at the top of the list, used when older rows are inserted above it;
	 * it must hold the yyyy-MM-dd HH:mm:ss form that updateUIView parses.
	 */
	private String lastPrevMsgTime;//上一条消息时间
	/**
	 * The matching anchor for rows appended at the bottom by the reply methods.
	 */
	private String lastNextMsgTime;
	/**
	 * Created on the first long press and reused, together with its layout, for every later one.
	 */
	private PopupWindow mPopWindow; // 消息动作
	private View mPopWindowLayout; // 消息动作

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// All setup runs inside one try, so an exception in any step ends with a toast instead of
		// a crash, and the steps after it are skipped.
		try {
			setContentView(R.layout.activity_xiaoxi);
			super.onCreate(savedInstanceState);
			commonUtils = new Common(mContext);
			userUtils = new Users(mContext);
			Intent intent = getIntent();
			strToUserId = intent.getStringExtra("touserid");
			strToUserNickName = intent.getStringExtra("tousernickname");
			strToUserIconPic = intent.getStringExtra("tousericon");
			// Resumes syncing from the last id saved for this peer rather than from the start.
			mSynLastId = userUtils.getSynXiaoxiDetailLastId(strToUserId);

			// 初始化当前界面视图
			initControls();

			// A failure here is only logged; the user's own rows then keep their layout's default
			// icon.
			if (bitmapFromUserIcon == null) {
				try {
					bitmapFromUserIcon = new CBNet(mContext).toRoundCorner(
							new Users(mContext).getUserIcon(), 6);
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}

			// The sync starts only once the peer icon load completes, fails or is cancelled, so
			// the received rows drawn after the sync already have bitmapToUserIcon. Each of those
			// three callbacks starts it exactly once, onLoadingStarted starts nothing, and with no
			// icon URL the sync starts at once.
			if (!TextUtils.isEmpty(strToUserIconPic)&&bitmapToUserIcon == null) {
				try {
					// Showing the bottom bar here also stops onTop from loading older pages while
					// the icon and the sync are still pending.
					layout_progressbar_bottom.setVisibility(View.VISIBLE);					String iconPath=Location.getInstance().formatImgUrl(strToUserIconPic);
					imageLoader.loadImage(iconPath,
							CBUIL.optionsUserIcon,
							new ImageLoadingListener() {

								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
									SyncXiaoxiDetail();
								}

								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap arg2) {
									// Rounds the corners with the same radius as the user's own
									// icon above.
									bitmapToUserIcon = new CBNet(mContext)
											.toRoundCorner(arg2,
													6);
									SyncXiaoxiDetail();
								}

								@Override
								public void onLoadingFailed(String arg0,
										View arg1, FailReason arg2) {
									SyncXiaoxiDetail();
								}

								@Override
								public void onLoadingStarted(String arg0,
										View arg1) {
								}
							});
				} catch (Exception e) {
					// If the load cannot even be started, the sync still runs, so the list is not
					// left empty.
					e.printStackTrace();
					SyncXiaoxiDetail();
				}
			} else {
				SyncXiaoxiDetail();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "唉，加载数据失败了，请再试一次吧~",
					Toast.LENGTH_SHORT).show();
		}

	}

	// 初始化当前界面视图
	private void initControls() {
		// 隐藏编辑框
		setEditTextHint("");
		// The input bar stays hidden until showReplySoftInput picks a message to reply to.
		hideInputLayout();
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		img_topright = (ImageView) findViewById(R.id.img_topright);
		inflater = LayoutInflater.from(mContext);
		layout_xiaoxi_list = (LinearLayout) findViewById(R.id.layout_xiaoxi_list);
		scrollview_xiaoxi = (LazyScrollView) findViewById(R.id.scrollview_xiaoxi);
		layout_progressbar_top = (LinearLayout) findViewById(R.id.layout_progressbar_top);
		layout_progressbar_bottom = (LinearLayout) findViewById(R.id.layout_progressbar_bottom);
		tv_title.setText(strToUserNickName);

		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Location.getInstance().finishActivity(
						(Activity) XiaoxiActivity.this.mContext);
			}
		});

		img_topright.setImageResource(R.drawable.icon_fensiquan);
		img_topright.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commonUtils.goFenSiQuan(strToUserId);
			}
		});

		// A finger going down hides the keyboard and any open popup; returning false lets the
		// scroll view still handle every event itself.
		scrollview_xiaoxi.setTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					scrollview_xiaoxi.sendHandler();
					break;
				case MotionEvent.ACTION_DOWN:
					hideSoftInput();
					dismissPopWindow();
					break;
				}
				return false;
			}
		});
		scrollview_xiaoxi.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			@Override
			public void onBottom() {
                //底部
			}

			// Type "2" hides the top bar after loading but, unlike type "1", does not scroll to
			// the bottom, so the user stays near the older rows just added.
			@Override
			public void onTop() {
                //顶部
				// Only once the sync and the previous load have drawn their pages.
				if (layout_progressbar_bottom.getVisibility() != View.VISIBLE
						&& layout_progressbar_top.getVisibility() != View.VISIBLE)
					getLatestPublicMessage("2");
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}

		});
		scrollview_xiaoxi.getView();
	}

    //同步消息数据
	private void SyncXiaoxiDetail() {
		// Fetches one page of rows newer than mSynLastId; the handler saves it and then either
		// calls this method again or hands over to getLatestPublicMessage, so every path through
		// the handler ends in exactly one local load.
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getsynnotificationdetailpublic");
		params.put("v", "2.1");
		params.put("userid", userId);
		params.put("touserid", strToUserId);
		params.put("lastid", String.valueOf(mSynLastId));
		params.put("sign", userSign);
		CBNet.post(params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// Runs for every page in the chain, so the bar stays up until the last request is
				// handled.
				layout_progressbar_bottom.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
               
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					// Any code other than "0" skips saving and goes straight to the local load.
					if (code.equals("0")) {
						try {
							JSONObject jsonMsmInfo = jsonResponse
									.getJSONObject("smsinfo");
							JSONArray jsonSmsList = jsonMsmInfo
									.getJSONArray("smslist");
							// Compared below with the number of rows received to decide whether
							// more pages remain.
							int _intPageSize=jsonMsmInfo.getInt("pagesize");
							if (jsonSmsList.length() > 0) {
								// The whole page is written in one transaction, committed only
								// after every row is saved.
								ActiveAndroid.beginTransaction();
								// 处理逻辑
								for (int i = 0; i < jsonSmsList.length(); i++) {
									DB_MyPublicMessage myPublicMessage = new DB_MyPublicMessage();
									JSONObject jsonMessage = jsonSmsList
											.optJSONObject(i);
									// Every field is read with a throwing getter, so one row
									// missing a key sends the whole page to the catch below, which
									// rolls the transaction back.
									myPublicMessage.SmsId = jsonMessage.getInt("id");
									myPublicMessage.MsgId = jsonMessage
											.getInt("msgid");
									myPublicMessage.MsgType = jsonMessage
											.getString("msgtype");
									myPublicMessage.MsgContent = jsonMessage
											.getString("msgcontent");
									myPublicMessage.MkTime = jsonMessage
											.getString("mktime");
									myPublicMessage.IsRead = jsonMessage
											.getBoolean("isread");
									myPublicMessage.MkUserId = jsonMessage
											.getString("mkuserid");
									myPublicMessage.ReceiveUserId = jsonMessage
											.getString("receiveuserid");
									myPublicMessage.PicId = jsonMessage
											.getInt("picid");
									myPublicMessage.PicUrl = jsonMessage
											.getString("picurl");
									// Rows that come from the server are always stored as sent, so
									// they never offer resend.
									myPublicMessage.IsSendOk = true;

									myPublicMessage.RootUserId = jsonMessage
											.getString("rootuserid");
									myPublicMessage.ParentId = jsonMessage
											.getInt("parentid");
									myPublicMessage.ParentUserId = jsonMessage
											.getString("parentuserid");
									myPublicMessage.ParentNickName = jsonMessage
											.getString("parentnickname");
									myPublicMessage.ParentContent = jsonMessage
											.getString("parentcontent");
									// On later syncs a stored row with the same MsgType and MsgId
									// is removed before the new copy is saved, so a row the server
									// sends again replaces it rather than adding a duplicate.
									// Because mSynLastId changes inside this loop, on a first sync
									// only the first row skips the delete when its id is above 0.
									if(mSynLastId>0){
										new Delete().from(DB_MyPublicMessage.class)
										.where("MsgType = ? and MsgId = " + myPublicMessage.MsgId,
												myPublicMessage.MsgType)
										.execute();
									}
									myPublicMessage.save();
									// Ends the loop holding the id of the page's last row, which
									// becomes the lastid of the next request.
									mSynLastId = jsonMessage.getInt("id");
								}
								ActiveAndroid.setTransactionSuccessful();
								ActiveAndroid.endTransaction();
								// Saved only after the commit, so a page that failed part way is
								// fetched again the next time the activity opens.
								userUtils.saveSynXiaoxiDetailLastId(
										strToUserId, mSynLastId);
								
								//更新最近联系人信息
								UpdateXiaoxiIsread(mSynLastId);
							}
							// A full page means more may remain: with pagesize 20, a page of 20
							// rows sends another request starting after its last id, while 7 rows
							// ends the sync. An empty page with a positive pagesize also ends it.
							if(_intPageSize<=jsonSmsList.length()){
								//继续同步
								SyncXiaoxiDetail();
							}else{
								//同步结束
								layout_progressbar_bottom.setVisibility(View.GONE);
								// Type "1" scrolls to the newest row once the page is drawn.
								getLatestPublicMessage("1");
							}
							
						} catch ( Exception e) {
							// A page that fails part way is rolled back, so the load below can read.
							if (ActiveAndroid.getDatabase().inTransaction())
								ActiveAndroid.endTransaction();
							layout_progressbar_bottom.setVisibility(View.GONE);
							getLatestPublicMessage("1");
						}
					} else {
						// A rejected or unreadable response still runs the local load, so rows
						// saved on earlier visits still appear.
						layout_progressbar_bottom.setVisibility(View.GONE);
						getLatestPublicMessage("1");
					}
				} catch (Exception e) {
					layout_progressbar_bottom.setVisibility(View.GONE);
					getLatestPublicMessage("1");
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A network failure takes the same path, so the screen never waits on a sync that
				// did not answer.
				layout_progressbar_bottom.setVisibility(View.GONE);
				getLatestPublicMessage("1");
			}
		});
	}
    //更新最近联系人信息
	private void UpdateXiaoxiIsread(final int intSynLastId) {
		// Tells the server the conversation is read up to intSynLastId; only a response with code
		// "0" changes anything locally, setting NewMsgCount and IsRead to 0 on this peer's
		// DB_MyContacts row with MsgType '1'.
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_updatesynnotificationdetailpublicread");
		params.put("v", "2.0");
		params.put("userid", userId);
		params.put("touserid", strToUserId);
		params.put("lastid", String.valueOf(intSynLastId));
		params.put("sign", userSign);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					if (code.equals("0")) {
							new Update(DB_MyContacts.class)
									.set("NewMsgCount = 0,IsRead = 0 ")
									.where("UserId = ? and MuserId = ? and MsgType='1' ",
											strToUserId, userId).execute();
					}
				} catch (Exception e) {
					// A malformed response shows a toast; onFailure is not overridden here, so a
					// network failure changes nothing locally.
					Toast.makeText(mContext, "数据处理异常，请再试一次~",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

    //item显示新消息，加载更多消息
	private void getLatestPublicMessage(final String strLoadType) {
		// The top bar is shown before the thread starts; the database work runs on a new thread
		// and every view change is posted back through baseHandler.
		layout_progressbar_top.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					
					// Must run before the update below marks rows read, or no unread row would be
					// left to find; it runs only on the first call, because afterwards the field
					// holds 0 or a row id.
					if(mMinNoReadSmsId<0){
						DB_MyPublicMessage msg=new Select().from(DB_MyPublicMessage.class).where("IsRead = 0 and ((MkUserId = ?"
							+ " and ReceiveUserId = ?"
							+ ") or MkUserId = ?"
							+ " and ReceiveUserId = ?)",
							userId, strToUserId, strToUserId, userId)
							.executeSingle();
						if(msg!=null){
							mMinNoReadSmsId=msg.SmsId;	
						}else{
							mMinNoReadSmsId=0;	
						}
					}
					
					// 改变所有的未读私信状态为已读
					new Update(DB_MyPublicMessage.class)
							.set("IsRead = 1")
							.where("IsRead = 0 and ((MkUserId = ?"
									+ " and ReceiveUserId = ?"
									+ ") or MkUserId = ?"
									+ " and ReceiveUserId = ?)",
									userId, strToUserId, strToUserId, userId)
							.execute();

					
					// Pages backwards: if the last page drew SmsIds 120 down to 101,
					// intLastPrevSmsId is 101 and this query adds "SmsId < 101".
					String strWhere="";
					if(intLastPrevSmsId>0){
						strWhere = " and SmsId < " + String.valueOf(intLastPrevSmsId);
					}
					String strSql = "((MkUserId = ?"
							+ " and ReceiveUserId = ?"
							+ ") "
							+ " or (MkUserId = ?"
							+ " and ReceiveUserId = ?"
							+ ")) " + strWhere;
					
					// The limit rides inside the orderBy text, giving the 20 highest SmsIds below
					// the bound, newest first.
					final List<DB_MyPublicMessage> listPublicMessage = new Select()						
							.from(DB_MyPublicMessage.class)
							.where(strSql, userId, strToUserId, strToUserId, userId)
							.orderBy("SmsId DESC limit 0,20")
							.execute();
					
					
					baseHandler.post(new Runnable() {
						@Override
						public void run() {
							// An empty result toasts only when paging back; an empty first load
							// shows nothing at all.
							if (listPublicMessage.size() == 0) {
									if(intLastPrevSmsId>0){
										Toast.makeText(mContext, "已全部加载！", Toast.LENGTH_SHORT).show();
									}
							} else {
								// Rows arrive newest first and each is inserted at index 0, so
								// after the loop the oldest sits at the top and the list reads
								// oldest to newest downward.
								for (int i = 0; i < listPublicMessage.size(); i++) {
									try{
									DB_MyPublicMessage _publicMessage = listPublicMessage
											.get(i);										
									
									// Set on the UI thread for each row, so after the loop it
									// holds the page's smallest SmsId; it is set before
									// updateUIView, so a row whose drawing throws still counts.
									intLastPrevSmsId=_publicMessage.SmsId;
									//保存数据列表的第一条数据标识的ID位置
									boolean _blnShowMkTime=false;
									// The page's oldest row gets a forced time header above it.
									if(i==(listPublicMessage.size()-1)){
										_blnShowMkTime=true;
									}
									// "1" marks a row the server accepted and "0" one it did not;
									// the "2" sending state is passed only by the reply methods.
									String _strSendStatus="0";
									if(_publicMessage.IsSendOk){
										_strSendStatus="1";
									}									
									updateUIView(_publicMessage, _strSendStatus, "1",_blnShowMkTime);
									
								}catch(Exception e){
									e.printStackTrace();
								}
								}
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Runs even when the query threw, so for both load types the top bar is hidden
					// afterwards and onTop can load again.
					baseHandler.post(new Runnable() {
						@Override
						public void run() {
							
							// Only the load that follows a sync scrolls to the bottom; older pages
							// keep the scroll position.
							if (strLoadType.equalsIgnoreCase("1")) {
								layout_progressbar_top.setVisibility(View.GONE);
								scrollViewBottomNew();
							} else if(strLoadType.equalsIgnoreCase("2")){
								layout_progressbar_top.setVisibility(View.GONE);
							}
						}
					});
				}
				
			}
		}.start();
	}

    //动态添加内容视图
	private void updateUIView(final DB_MyPublicMessage _publicMessage, String strSendStatus, String strUpdateType,boolean blnForceShowMkTime) {
        // Parses the stored MkTime strings for the 5-minute grouping and, in the upward branch,
        // writes the anchor back in the same form.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Type "2" appends at the bottom and is used by the reply methods for a new local row;
		// type "1" inserts at the top and is used for pages read from the database.
		if(strUpdateType.equalsIgnoreCase("2")){
			//向下添加
			boolean blnLastDateChange=false;
			try {
				if (TextUtils.isEmpty(lastNextMsgTime)) {					
					lastNextMsgTime = _publicMessage.MkTime;
					blnLastDateChange = true;
				} else {
					 Date lastDate = dateFormat.parse(lastNextMsgTime);
					 Date mkDate = dateFormat.parse(_publicMessage.MkTime);					 
					 long minutes=(mkDate.getTime() - lastDate.getTime()) / (1000 * 60);					 
					if (Math.abs(minutes)> 5) {
						lastNextMsgTime = _publicMessage.MkTime;						
						blnLastDateChange = true;
					}
				}
			} catch (ParseException e) {
				// An unparseable time only skips the header; the row itself is still drawn.
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(blnLastDateChange){
				//显示时间
				View viewTime = inflater.inflate(R.layout.activity_sixin_view_time, null);
				TextView tv_time = (TextView) viewTime.findViewById(R.id.tv_time);
				String strDate = DateTimeFormat.FormatFull(_publicMessage.MkTime);
				tv_time.setText(strDate);
				layout_xiaoxi_list.addView(viewTime);
			}
			
			// 处理显示内容
			
			if (_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
				// 发出的内容
				final View viewItem = inflater.inflate(R.layout.activity_xiaoxi_view_to, null);
				// Own rows are tagged with their MkTime string so the reply callbacks can find
				// this view again with findViewWithTag; received rows get no tag.
				viewItem.setTag(_publicMessage.MkTime);
				layout_xiaoxi_list.addView(viewItem);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				// The TextView is passed in so that an image loaded later by formatMsgContent can
				// replace or extend its text.
				tv_MsgContent.setText(formatMsgContent(tv_MsgContent, _publicMessage));
				tv_MsgContent.setMovementMethod(LinkMovementMethod.getInstance());
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(_publicMessage.MkUserId);
				if(bitmapFromUserIcon!=null){
					iv_UserIcon.setImageBitmap(bitmapFromUserIcon);
				}
				// Status "2" shows the sending spinner and "0" the failure label; "1" leaves both
				// as the layout defines them.
				TextView tv_sendfail = (TextView) viewItem.findViewById(R.id.tv_sendfail);
				final ProgressBar progressbar_send = (ProgressBar) viewItem	.findViewById(R.id.progressbar_send);
				// 判断发送状态
				if (strSendStatus == "2") {
					// 正在发送
					progressbar_send.setVisibility(View.VISIBLE);
				}
				if (strSendStatus == "0") {
					// 发送失败
					tv_sendfail.setVisibility(View.VISIBLE);
				}

				// Own rows offer only the long-press popup; tapping them starts no reply.
				tv_MsgContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showPopWindow(viewItem, _publicMessage);
						return true;
					}
				});
				processXiaoxiType(viewItem, _publicMessage);
			}
			
			if (!_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
				// 接收的内容
				final View viewItem = inflater.inflate(R.layout.activity_xiaoxi_view_from, null);
				layout_xiaoxi_list.addView(viewItem);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);				
				tv_MsgContent.setText(formatMsgContent(tv_MsgContent, _publicMessage));
				tv_MsgContent.setMovementMethod(LinkMovementMethod.getInstance());
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(_publicMessage.MkUserId);
				if(bitmapToUserIcon!=null){
					iv_UserIcon.setImageBitmap(bitmapToUserIcon);
				}

				// Tapping a received row makes it the reply target and opens the keyboard.
				tv_MsgContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						showReplySoftInput(_publicMessage.MsgContent,
								_publicMessage.SmsId, _publicMessage.MsgId,
								_publicMessage.MsgType,
								_publicMessage.RootUserId);
					}
				});
				tv_MsgContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showPopWindow(viewItem, _publicMessage);
						return true;
					}
				});
				processXiaoxiType(viewItem, _publicMessage);
			}
		}
		
		
		// Type "1": each row goes above what is already drawn, so a group's time header can only
		// be added once an older row arrives more than 5 minutes away, and it shows the newer
		// group's anchor time. The read divider goes in once, at the first row whose SmsId is
		// below mMinNoReadSmsId, or at the very first row when that field is 0.
		if(strUpdateType.equalsIgnoreCase("1")){
			//向上添加
			
			
			if (!blnInsertIsReadLine && (_publicMessage.SmsId< mMinNoReadSmsId|| mMinNoReadSmsId==0)) {
				
				// Before the divider, the anchor group already drawn gets its header and the
				// anchor moves to this row; with an empty list or no anchor both steps are
				// skipped.
				if (layout_xiaoxi_list.getChildCount() > 0&&!TextUtils.isEmpty(lastPrevMsgTime)) {
					//显示时间
					View viewTime = inflater.inflate(R.layout.activity_sixin_view_time, null);
					TextView tv_time = (TextView) viewTime.findViewById(R.id.tv_time);
					String strDate = DateTimeFormat.FormatFull(lastPrevMsgTime);
					tv_time.setText(strDate);
					layout_xiaoxi_list.addView(viewTime,0);
					lastPrevMsgTime=_publicMessage.MkTime;
				}
				
				//添加阅读分隔线
				TextView tvIsReadLine = new TextView(mContext);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				tvIsReadLine.setLayoutParams(lp);
				tvIsReadLine.setPadding(0, 0, 0, 10);
				tvIsReadLine.setGravity(Gravity.CENTER_HORIZONTAL);
				tvIsReadLine.setTextColor(getResources().getColor(R.color.lightgray));
				tvIsReadLine.setTextSize(14);
				tvIsReadLine.setText("------ 以上为已读消息 ------");
				// Index 0 puts the divider above everything so far, and the row itself is inserted
				// above it next. Example: with mMinNoReadSmsId 115 and rows 120 down to 101, row
				// 114 triggers it, leaving the divider between 114 and 115. With 0 on the first
				// load, it ends below the newest row, as the last child.
				layout_xiaoxi_list.addView(tvIsReadLine, 0);
				blnInsertIsReadLine = true;
			}else{
				try {
					if (TextUtils.isEmpty(lastPrevMsgTime)) {
						lastPrevMsgTime = _publicMessage.MkTime;						
					} else {
						 Date lastDate = dateFormat.parse(lastPrevMsgTime);
						 Date mkDate = dateFormat.parse(_publicMessage.MkTime);
						 long minutes=(mkDate.getTime() - lastDate.getTime()) / (1000 * 60);						 					 
						if (Math.abs(minutes)> 5) {	
							//显示时间
							View viewTime = inflater.inflate(R.layout.activity_sixin_view_time, null);
							TextView tv_time = (TextView) viewTime.findViewById(R.id.tv_time);
							String strDate = DateTimeFormat.FormatFull(lastPrevMsgTime);
							tv_time.setText(strDate);
							layout_xiaoxi_list.addView(viewTime, 0);
							
							// Stores the parsed time re-formatted with the same pattern, which the
							// next older row is compared against.
							lastPrevMsgTime =dateFormat.format(mkDate);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// 处理显示内容
			if (_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
				// 发出的内容
				final View viewItem = inflater.inflate(R.layout.activity_xiaoxi_view_to, null);
				viewItem.setTag(_publicMessage.MkTime);
				layout_xiaoxi_list.addView(viewItem, 0);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);
				tv_MsgContent.setText(formatMsgContent(tv_MsgContent, _publicMessage));
				tv_MsgContent.setMovementMethod(LinkMovementMethod.getInstance());
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(_publicMessage.MkUserId);
				if(bitmapFromUserIcon!=null){
					iv_UserIcon.setImageBitmap(bitmapFromUserIcon);
				}
				TextView tv_sendfail = (TextView) viewItem.findViewById(R.id.tv_sendfail);
				final ProgressBar progressbar_send = (ProgressBar) viewItem.findViewById(R.id.progressbar_send);
				// 判断发送状态
				if (strSendStatus == "2") {
					// 正在发送
					progressbar_send.setVisibility(View.VISIBLE);
				}
				if (strSendStatus == "0") {
					// 发送失败
					tv_sendfail.setVisibility(View.VISIBLE);
				}

				tv_MsgContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showPopWindow(viewItem, _publicMessage);
						return true;
					}
				});
				processXiaoxiType(viewItem, _publicMessage);
			}
			
			if (!_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
				// 接收的内容
				final View viewItem = inflater.inflate(R.layout.activity_xiaoxi_view_from, null);
				layout_xiaoxi_list.addView(viewItem, 0);
				TextView tv_MsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);
				UserIconImageView iv_UserIcon = (UserIconImageView) viewItem
						.findViewById(R.id.iv_UserIcon);				
				tv_MsgContent.setText(formatMsgContent(tv_MsgContent,_publicMessage));
				tv_MsgContent.setMovementMethod(LinkMovementMethod.getInstance());
				iv_UserIcon.setVIewUserId(userId);
				iv_UserIcon.setIconUserId(_publicMessage.MkUserId);
				if(bitmapToUserIcon!=null){
					iv_UserIcon.setImageBitmap(bitmapToUserIcon);
				}

				tv_MsgContent.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 回复当前点击的内容
						showReplySoftInput(_publicMessage.MsgContent,
								_publicMessage.SmsId, _publicMessage.MsgId,
								_publicMessage.MsgType,
								_publicMessage.RootUserId);
					}
				});
				tv_MsgContent.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showPopWindow(viewItem, _publicMessage);
						return true;
					}
				});
				processXiaoxiType(viewItem, _publicMessage);
			}
			
			// The page's oldest row gets its own header, and the anchor is cleared so the next
			// older page starts a fresh group instead of comparing against this one.
			if(blnForceShowMkTime){
				//显示时间
				View viewTime = inflater.inflate(R.layout.activity_sixin_view_time, null);
				TextView tv_time = (TextView) viewTime.findViewById(R.id.tv_time);
				String strDate = DateTimeFormat.FormatFull(_publicMessage.MkTime);
				tv_time.setText(strDate);
				layout_xiaoxi_list.addView(viewTime,0);
				lastPrevMsgTime="";
			}
		}

	}

	// 处理消息类型图标
	private void processXiaoxiType(final View viewItem,
			final DB_MyPublicMessage _publicMessage) {
		// Any exception, including a MsgType that is not an integer, is swallowed and leaves the
		// icon area as the layout defines it.
		try{
			final RelativeLayout img_msgicon_layout = (RelativeLayout) viewItem.findViewById(R.id.img_msgicon_layout);
			final ImageView img_msgicon = (ImageView) viewItem.findViewById(R.id.img_msgicon);
			final ImageView img_msgicon_biezhen = (ImageView) viewItem.findViewById(R.id.img_msgicon_biezhen);
	
			// Only types 1, 2, 3, 9 and 6, 7, 8 get an icon; any other type leaves the area
			// untouched.
			switch (Integer.parseInt(_publicMessage.MsgType)) {
			case 1:
			case 2:
			case 3:
			case 9:
				// 加载图片内容
				if (_publicMessage.PicId > 0&&!TextUtils.isEmpty(_publicMessage.PicUrl)) {
					// The picture is fetched only when both an id and a URL are present, and the
					// icon area becomes visible only once a bitmap arrives, so a failed load shows
					// nothing.
					imageLoader.displayImage(Location.getInstance().formatImgUrl(_publicMessage.PicUrl),
							 img_msgicon,
							CBUIL.optionsPic,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (loadedImage != null) {
										// The angle passed to commonUtils.Rotation depends on the
										// side: 345 for the user's own rows and 15 for received
										// ones.
										int intRotate=0;
										if(_publicMessage.MkUserId.equalsIgnoreCase(userId)){
											intRotate=345;	
										}else{
											intRotate=15;
										}										
										img_msgicon
												.setImageBitmap(commonUtils
														.Rotation(
																loadedImage,
																intRotate));
										img_msgicon_layout.setVisibility(View.VISIBLE);
									}
								}
							});

					// Set at once, but the picture can only be tapped after the load above makes
					// its area visible.
					img_msgicon.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							commonUtils.goPicDetail(String
									.valueOf(_publicMessage.PicId));
						}
					});
				}
				break;
			// Types 6, 7 and 8 pick the left or right icon to match the bubble side and hide
			// img_msgicon_biezhen.
			case 6:
			case 7:
			case 8:
				// 粉丝圈回复内容
				if (_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
					// 发出的内容
					img_msgicon.setImageResource(R.drawable.icon_fensiquan_right);
				} else {
					// 接收的内容
					img_msgicon.setImageResource(R.drawable.icon_fensiquan_left);
				}
				img_msgicon_biezhen.setVisibility(View.GONE);
				img_msgicon_layout.setVisibility(View.VISIBLE);
				// A tap passes the row's RootUserId to commonUtils.goFenSiQuan only when one is
				// present; otherwise the tap does nothing.
				img_msgicon_layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!TextUtils.isEmpty(_publicMessage.RootUserId)){
							commonUtils.goFenSiQuan(_publicMessage.RootUserId);
						}
											}
				});
				break;
			}
		}catch(Exception e){
			
		}
	}

	// 格式化消息内容，利用SpannableStringBuilde拼接内容
	private SpannableStringBuilder formatMsgContent(final TextView tvMsgContent,
			final DB_MyPublicMessage _publicMessage) {
		// obtain spanable
		SpannableStringBuilder spanable = new SpannableStringBuilder();
		// Type "9" rows store text, then "]][[", then an image URL; only the part before the
		// separator is shown as text, so "hi]][[g.png" shows "hi". A separator at index 0 does not
		// count, since the check is > 0.
		String strMsgContent=_publicMessage.MsgContent;
		if(_publicMessage.MsgType.equalsIgnoreCase("9")){
			//送礼
			if(strMsgContent.indexOf("]][[")>0){
				strMsgContent=strMsgContent.substring(0,strMsgContent.indexOf("]][["));
			}
		}
		SpannableString spanableMsgContent = commonUtils.showContent(strMsgContent);
		spanable.append(spanableMsgContent);
		// 添加分隔线和父内容
		if (!TextUtils.isEmpty(_publicMessage.ParentContent)) {
			// With a parent text the result reads: own text, a dashed line, the reply label, the
			// parent's nickname when known, then "：" and the parent text.
			spanable.append("\n-------------\n");
			spanable.append("回复");
			//处理点击事件
			if (!TextUtils.isEmpty(_publicMessage.ParentUserId) && !TextUtils.isEmpty(_publicMessage.ParentNickName)) {
				// The span range is measured before appending: if the builder holds 12 chars and
				// the nickname 4, the span covers 12 to 16, exactly the nickname; a tap passes
				// ParentUserId to commonUtils.goUserIndex.
				int intBegin = spanable.length();
				int intEnd = intBegin + _publicMessage.ParentNickName.length();
				spanable.append(_publicMessage.ParentNickName);
				spanable.setSpan(new ClickableSpan() {
					@Override
		            public void onClick(View widget) {
						commonUtils.goUserIndex(_publicMessage.ParentUserId);
		            }
		            // Draws the nickname in the darkblue color and without the underline a
		            // ClickableSpan gets by default.
		            @Override
		            public void updateDrawState(TextPaint ds) {
		                //改变文字的颜色
		                super.updateDrawState(ds);
		                ds.setColor(mContext.getResources().getColor(R.color.darkblue));
		                ds.setUnderlineText(false);
		            }
		        }, intBegin, intEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// 添加父内容
			String strParentContent=_publicMessage.ParentContent;
			// The parent text is cut at the same separator, so only its leading part shows here.
			if (strParentContent.indexOf("]][[") > 0) {
				strParentContent=strParentContent.substring(0,strParentContent.indexOf("]][["));
			}						
			spanable.append(commonUtils.showContent("："+strParentContent));
		}
		// When the image arrives, the TextView's text is replaced by a new builder holding the raw
		// MsgContent, with an ImageSpan over the separator and URL so that part draws as a 48 by
		// 48 image; for "hi]][[g.png" the span runs from 2 to 11. The parent section built above
		// is not part of the new text.
		if(_publicMessage.MsgType.equalsIgnoreCase("9")){
			//送礼，设置礼物图标
			String strGiftIconUrl="";
			if (_publicMessage.MsgContent.indexOf("]][[")>0) {
				strGiftIconUrl=_publicMessage.MsgContent.substring(_publicMessage.MsgContent.indexOf("]][[")+4);							
			}						
			if(!TextUtils.isEmpty(strGiftIconUrl)){
				imageLoader.loadImage(
						Location.getInstance().formatImgUrl(strGiftIconUrl), 
						new CBImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								if(loadedImage!=null){
									SpannableStringBuilder _spanable = new SpannableStringBuilder();
									int intBegin = _publicMessage.MsgContent.indexOf("]][[");
									int intEnd = _publicMessage.MsgContent.length();
									_spanable.append(_publicMessage.MsgContent);
									Drawable drawable =new BitmapDrawable(loadedImage);							  
									drawable.setBounds(0, 0, 48, 48);
								    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);         
								    _spanable.setSpan(span, intBegin, intEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
								    tvMsgContent.setText(_spanable);
								}
							}	
						});
			}
		}else{
			// For other types a separator inside the parent text triggers the same kind of load;
			// when the image arrives, the URL is appended to the very builder returned below,
			// covered by a 48 by 48 ImageSpan, and set on the TextView again.
			if (_publicMessage.ParentContent.indexOf("]][[") > 0) {
				final String strGiftIconUrl = _publicMessage.ParentContent.substring(_publicMessage.ParentContent.indexOf("]][[")+4);							
				if(!TextUtils.isEmpty(strGiftIconUrl)){
					final SpannableStringBuilder _spanable = spanable;
					imageLoader.loadImage(
							Location.getInstance().formatImgUrl(strGiftIconUrl), 
							new CBImageLoadingListener(){
								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if(loadedImage!=null){										
										// Example: a builder of 30 chars and a URL of 5 gives a
										// span from 30 to 35, covering just the appended URL.
										int intBegin = _spanable.length();
										int intEnd = intBegin+strGiftIconUrl.length();
										_spanable.append(strGiftIconUrl);
										Drawable drawable =new BitmapDrawable(loadedImage);							  
										drawable.setBounds(0, 0, 48, 48);
									    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);         
									    _spanable.setSpan(span, intBegin, intEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									    tvMsgContent.setText(_spanable);
									}
								}	
							});
				}
			}
		}
		return spanable;
	}

    //滚动条到底
	@Override
	public void scrollViewBottom() {

	}
	/**
	 * Waits 200 ms before scrolling, so the rows added in the same UI pass get laid out before
	 * fullScroll measures the content.
	 */
	public void scrollViewBottomNew() {
		scrollview_xiaoxi.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollview_xiaoxi.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 200L);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also closes the popup but is still passed on, so the default back handling runs as
		// well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissPopWindow();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 发送
	@Override
	protected void sendClick() {
		// Empty input only toasts; input caught by the word filter toasts and returns with the
		// text kept; otherwise the action code picks at most one reply method, since the four
		// codes differ. Any exception is swallowed silently.
		try{
			String strContent=getEditTextContent();
			if(!TextUtils.isEmpty(strContent)){
				
				//检查敏感词汇
				String strFilterWord = new WordFilterUtil(mContext).findWord(strContent);
				if (strFilterWord != null) {
					Toast.makeText(mContext, 
							getString(R.string.filterword_tip),	 Toast.LENGTH_LONG).show();
					return;
				}else{
					// 发送逻辑
					// 回复评论
					if(mCurrentAction == ACTION_COMMENT_REPLY){
						replyComment(strContent);
					}
					// 回复粉丝圈评论的回复
					if(mCurrentAction == ACTION_NOTICE_REPLY_REPLY){
						replyNoticeReply(strContent);
					}
					// 回复留言
					if(mCurrentAction == ACTION_LIUYAN_REPLY){
						replyLiuYan(strContent);
					}
					// 回复留言的回复
					if(mCurrentAction == ACTION_LIUYAN_REPLY_REPLY){
						replyLiuYanReply(strContent);
					}
				}
				
			} else {
				Toast.makeText(mContext,"不打算写点什么？",Toast.LENGTH_SHORT).show();
			}		
		}catch(Exception e){
			
		}		
	}
	
	// 显示回复键盘
	private void showReplySoftInput(String strMsgContent,int intSmsId,int intMsgId,String strMsgType,String strRootUserId) {
		// Types "3" and "4" cannot be replied to, so tapping them changes nothing.
		if(!strMsgType.equalsIgnoreCase("3")&&!strMsgType.equalsIgnoreCase("4")){
			String strHint=strMsgContent;
			// The hint shows at most 10 characters: a 14-character message becomes its first 10
			// plus "...".
			if(strHint.length()>10){
				strHint=strHint.substring(0, 10)+"...";
			}
			setEditTextHint("回复："+strHint);
			showIMM();
			mCurrentActionSmsId=intSmsId;
			mCurrentActionMsgId=intMsgId;
			mCurrentActionMsgType=strMsgType;
			// Types 1, 2 and 9 share one action with a 100-character limit; 6, 7 and 8 each get
			// their own with 140. Any other type updates the hint and ids but leaves
			// mCurrentAction as it was.
			if(strMsgType.equalsIgnoreCase("1")||strMsgType.equalsIgnoreCase("2")||strMsgType.equalsIgnoreCase("9")){
				mCurrentAction = ACTION_COMMENT_REPLY;// 回复评论/赞
				setEditTextMaxLength(100);
			}
			if(strMsgType.equalsIgnoreCase("6")){
				//回复粉丝圈回复
				mCurrentAction = ACTION_NOTICE_REPLY_REPLY;
				setEditTextMaxLength(140);
			}
			if(strMsgType.equalsIgnoreCase("7")){
				mCurrentAction = ACTION_LIUYAN_REPLY;
				setEditTextMaxLength(140);
			}
			if(strMsgType.equalsIgnoreCase("8")){
				setEditTextMaxLength(140);
				mCurrentAction = ACTION_LIUYAN_REPLY_REPLY;
			}
			
			dismissPopWindow();
			
			// 检查是否需要提示屏蔽功能
			pingBiFunTipAlert(strRootUserId);			
		}
	}
	// 回复评论/赞
	private void replyComment(String strMsgContent) {
		// The target is copied into finals first, so a later tap on another message cannot change
		// what this request and its callbacks use.
		final int intSmsId=mCurrentActionSmsId;
		final int intMsgId=mCurrentActionMsgId;
		final String strMsgType=mCurrentActionMsgType;
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// One timestamp drives three things: the row's MkTime, the view tag set by updateUIView,
		// and the key the callbacks use to find both again, so it is always formatted with this
		// same pattern.
		final Date now = new Date();
		boolean blnWriteLocalOk = true;
		try {
			// 标记消息正在发送
			DB_MyPublicMessage publicMessage = new DB_MyPublicMessage();// 准备向服务器发送的数据
			publicMessage.MsgId = 0;
			// The new row always gets type "2", whatever the replied-to type was; the popup's
			// resend branch and the patch query below both match on it.
			publicMessage.MsgType = "2";			
			publicMessage.MsgContent = strMsgContent;
			publicMessage.MkTime = dateFormat.format(now);
			publicMessage.IsRead = true;
			publicMessage.MkUserId = userId;
			publicMessage.ReceiveUserId = strToUserId;
			publicMessage.IsSendOk = false;
			// getMaxSmsId supplies the local SmsId until the server's id replaces it.
			publicMessage.SmsId = publicMessage.getMaxSmsId();

			DB_MyPublicMessage currComment = new Select()
					.from(DB_MyPublicMessage.class)
					.where(" SmsId = " + intSmsId + " and MsgId = " + intMsgId
							+ " and MsgType = ?", strMsgType)
					.executeSingle();
			// With the replied-to row found, its picture, root user and text become this row's
			// parent data; ParentNickName is always the peer's, since only received rows can be
			// tapped. Without a match those fields stay unset.
			if (currComment != null) {
				publicMessage.PicId = currComment.PicId;
				publicMessage.PicUrl = currComment.PicUrl;
				publicMessage.RootUserId = currComment.RootUserId;

				publicMessage.ParentId = currComment.MsgId;
				publicMessage.ParentUserId = currComment.MkUserId;
				publicMessage.ParentNickName = strToUserNickName;
				publicMessage.ParentContent = currComment.MsgContent;
			}

			// Drawn before it is stored, with status "2" so the spinner shows; an exception in
			// drawing or storing skips the request.
			updateUIView(publicMessage, "2","2",false);
			// 写入本地Sqlite
			publicMessage.createMessage();
			setEditTextContent("");
			hideInputLayout();
		} catch (Exception e) {
			blnWriteLocalOk = false;
		}
		// The toast appears before the server answers; the outcome shows later as the spinner
		// hiding and, on failure, the failure label.
		if (blnWriteLocalOk) {
			Toast.makeText(mContext, "回复已发送", Toast.LENGTH_SHORT).show();
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_addcommenreply");
			params.put("v", "2.0");
			params.put("commentid", String.valueOf(intMsgId));
			params.put("userid", userId);
			params.put("content", strMsgContent);
			params.put("sign", userSign);
			// blnIsSendOk belongs to this handler instance; onSuccess and onFailure clear it, and
			// onFinish reads it to decide on the failure label.
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

				}

				// Finds the row by its tag, the formatted send time, then hides its spinner.
				@Override
				public void onFinish() {
					// 隐藏发送中标识，发送失败时显示失败标识
					View viewItem = layout_xiaoxi_list
							.findViewWithTag(dateFormat.format(now));
					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						// Any code other than "0" counts as a failed send and leaves the local row
						// unsent.
						if (code.equals("0")) {
							int intSmsIdToCommentUserId = jsonResponse
									.getInt("smsidtocommentuserid");
							int intCommentId = jsonResponse.getInt("commentid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								// On success the local row is patched: MkTime becomes the server's
								// time, IsSendOk becomes 1, and SmsId and MsgId take the returned
								// ids when they are positive. The row is found by user pair, type
								// "2" and the local send time, so after the patch that key no
								// longer matches it.
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToCommentUserId > 0) {
									strUpdate += ",SmsId = "+ String.valueOf(intSmsIdToCommentUserId);
								}
								if (intCommentId > 0) {
									strUpdate += ",MsgId = " + String.valueOf(intCommentId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = '2' and MkTime = ?",
												userId,
												strToUserId,
												dateFormat.format(now))
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
						blnIsSendOk = false;
				}
			});
		}
	}
		
	//重新发送回复评论/赞
	private void resendReplyComment(final View viewItem,final DB_MyPublicMessage _publicMessage) {	
		// Sends the stored row again, with ParentId, which replyComment filled from the replied-to
		// row's MsgId, as the commentid; the patch finds the row through the fields of the object
		// captured when its view was built.
		try{
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_addcommenreply");
			params.put("v", "2.0");
			params.put("commentid", String.valueOf(_publicMessage.ParentId));
			params.put("userid", userId);
			params.put("content", _publicMessage.MsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				// Unlike a first send, the spinner is shown here and the failure label hidden,
				// because the view passed in already shows the failure state.
				@Override
				public void onStart() {
                    //开始发送
					Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
					TextView tv_sendfail = (TextView) viewItem
							.findViewById(R.id.tv_sendfail);
					final ProgressBar progressbar_send = (ProgressBar) viewItem
							.findViewById(R.id.progressbar_send); 
					progressbar_send.setVisibility(View.VISIBLE);
					tv_sendfail.setVisibility(View.GONE);
				}

				@Override
				public void onFinish() {
				//停止发送，设置发送中标识，和发送失败标识
					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
                            //提交成功，写数据到表SmsId,MsgId
							int intSmsIdToCommentUserId = jsonResponse.getInt("smsidtocommentuserid");
							int intCommentId = jsonResponse.getInt("commentid");
							String strMkTime = jsonResponse.getString("mktime");
							
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToCommentUserId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToCommentUserId);
								}
								if (intCommentId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intCommentId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = ?"
												+ " and MkTime = ?",
												_publicMessage.MkUserId,
												_publicMessage.ReceiveUserId,
												_publicMessage.MsgType,
												_publicMessage.MkTime)
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}catch(Exception e){
			
		}
		
	}
	
	
	// 回复粉丝圈回复
	private void replyNoticeReply(String strMsgContent) {
		// Follows replyComment step for step, but stores type "6", sends the replied-to MsgId as
		// replyid to chuanba_replynoticereply and copies no picture fields.
		final int intSmsId=mCurrentActionSmsId;
		final int intMsgId=mCurrentActionMsgId;
		final String strMsgType=mCurrentActionMsgType;
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		final Date now = new Date();
		boolean blnWriteLocalOk = true;
		try {
			// 标记消息正在发送
			DB_MyPublicMessage publicMessage = new DB_MyPublicMessage();// 准备向服务器发送的数据
			publicMessage.MsgId = 0;
			publicMessage.MsgType = "6";
			publicMessage.MsgContent = strMsgContent;
			publicMessage.MkTime = dateFormat.format(now);
			publicMessage.IsRead = true;
			publicMessage.MkUserId = userId;
			publicMessage.ReceiveUserId = strToUserId;
			publicMessage.IsSendOk = false;
			publicMessage.SmsId = publicMessage.getMaxSmsId();

			DB_MyPublicMessage currMessage = new Select()
					.from(DB_MyPublicMessage.class)
					.where(" SmsId = " + intSmsId + " and MsgId = " + intMsgId
							+ " and MsgType = ?", strMsgType)
					.executeSingle();
			if (currMessage != null) {
				publicMessage.RootUserId = currMessage.RootUserId;
				publicMessage.ParentId = currMessage.MsgId;
				publicMessage.ParentUserId = currMessage.MkUserId;
				publicMessage.ParentNickName = strToUserNickName;
				publicMessage.ParentContent = currMessage.MsgContent;
			}

			updateUIView(publicMessage, "2","2",false);
			// 写入本地Sqlite
			publicMessage.createMessage();
			setEditTextContent("");
			hideInputLayout();
		} catch (Exception e) {
			blnWriteLocalOk = false;
		}
		if (blnWriteLocalOk) {
			Toast.makeText(mContext, "回复已发送", Toast.LENGTH_SHORT).show();
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_replynoticereply");
			params.put("v", "2.0");
			params.put("replyid", String.valueOf(intMsgId));
			params.put("userid", userId);
			params.put("content", strMsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish() {
					// 隐藏发送中标识，发送失败时显示失败标识
					View viewItem = layout_xiaoxi_list
							.findViewWithTag(dateFormat.format(now));
					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							// The new row id comes back under smsidtonoticereplyuserid; the patch
							// then mirrors replyComment's, matching type '6'.
							int intSmsIdToNoticeReplyUserId = jsonResponse
									.getInt("smsidtonoticereplyuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToNoticeReplyUserId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToNoticeReplyUserId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = '6' and MkTime = ?",
												userId,
												strToUserId,
												dateFormat.format(now))
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}
	}
	
	//重新发送回复粉丝圈回复
	private void resendReplyNoticeReply(final View viewItem,final DB_MyPublicMessage _publicMessage) {	
		// Sends ParentId as replyid; otherwise the same flow as resendReplyComment.
		try{
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_replynoticereply");
			params.put("v", "2.0");
			params.put("replyid", String.valueOf(_publicMessage.ParentId));
			params.put("userid", userId);
			params.put("content", _publicMessage.MsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

					Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
					TextView tv_sendfail = (TextView) viewItem
							.findViewById(R.id.tv_sendfail);
					final ProgressBar progressbar_send = (ProgressBar) viewItem
							.findViewById(R.id.progressbar_send); 
					progressbar_send.setVisibility(View.VISIBLE);
					tv_sendfail.setVisibility(View.GONE);
				}

				@Override
				public void onFinish() {

					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							int intSmsIdToNoticeReplyUserId = jsonResponse
									.getInt("smsidtonoticereplyuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToNoticeReplyUserId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToNoticeReplyUserId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = ?"
												+ " and MkTime = ?",
												_publicMessage.MkUserId,
												_publicMessage.ReceiveUserId,
												_publicMessage.MsgType,
												_publicMessage.MkTime)
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}catch(Exception e){
			
		}
		
	}
	
	// 回复留言
	private void replyLiuYan(String strMsgContent) {
		// Same flow as replyComment, storing type "8" and sending the replied-to MsgId as liuyanid
		// to chuanba_createliuyanreply.
		final int intSmsId=mCurrentActionSmsId;
		final int intMsgId=mCurrentActionMsgId;
		final String strMsgType=mCurrentActionMsgType;
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		final Date now = new Date();
		boolean blnWriteLocalOk = true;
		try {
			// 标记消息正在发送
			DB_MyPublicMessage publicMessage = new DB_MyPublicMessage();// 准备向服务器发送的数据
			publicMessage.MsgId = 0;
			publicMessage.MsgType = "8";
			publicMessage.MsgContent = strMsgContent;
			publicMessage.MkTime = dateFormat.format(now);
			publicMessage.IsRead = true;
			publicMessage.MkUserId = userId;
			publicMessage.ReceiveUserId = strToUserId;
			publicMessage.IsSendOk = false;
			publicMessage.SmsId = publicMessage.getMaxSmsId();
			// Only this reply method sets PicId, to the replied-to MsgId; the popup's resend uses
			// PicId > 0 to tell these rows from the type "8" rows of replyLiuYanReply, and
			// resendReplyLiuYan sends it back as liuyanid.
			publicMessage.PicId = intMsgId;// 标记当前回复哪条留言的
		

			DB_MyPublicMessage currMessage = new Select()
					.from(DB_MyPublicMessage.class)
					.where(" SmsId = " + intSmsId + " and MsgId = " + intMsgId
							+ " and MsgType = ?", strMsgType)
					.executeSingle();
			if (currMessage != null) {
				publicMessage.RootUserId = currMessage.RootUserId;
				publicMessage.ParentId = currMessage.MsgId;
				publicMessage.ParentUserId = currMessage.MkUserId;
				publicMessage.ParentNickName = strToUserNickName;
				publicMessage.ParentContent = currMessage.MsgContent;
			}

			updateUIView(publicMessage, "2","2",false);
			// 写入本地Sqlite
			publicMessage.createMessage();
			setEditTextContent("");
			hideInputLayout();
		} catch (Exception e) {
			blnWriteLocalOk = false;
		}
		if (blnWriteLocalOk) {
			Toast.makeText(mContext, "回复已发送", Toast.LENGTH_SHORT).show();
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_createliuyanreply");
			params.put("v", "2.0");
			params.put("liuyanid", String.valueOf(intMsgId));
			params.put("userid", userId);
			params.put("content", strMsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish() {
					// 隐藏发送中标识，发送失败时显示失败标识
					View viewItem = layout_xiaoxi_list
							.findViewWithTag(dateFormat.format(now));
					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							int intSmsIdToLiuYanUserId = jsonResponse
									.getInt("smsidtoliuyanuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToLiuYanUserId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToLiuYanUserId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = '8' and MkTime = ?",
												userId,
												strToUserId,
												dateFormat.format(now))
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}
	}

	//重新发送回复留言
	private void resendReplyLiuYan(final View viewItem,final DB_MyPublicMessage _publicMessage) {	
		// Sends PicId, not ParentId, as liuyanid; otherwise like the other resend methods.
		try{
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_createliuyanreply");
			params.put("v", "2.0");
			params.put("liuyanid", String.valueOf(_publicMessage.PicId));
			params.put("userid", userId);
			params.put("content", _publicMessage.MsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

					Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
					TextView tv_sendfail = (TextView) viewItem
							.findViewById(R.id.tv_sendfail);
					final ProgressBar progressbar_send = (ProgressBar) viewItem
							.findViewById(R.id.progressbar_send); 
					progressbar_send.setVisibility(View.VISIBLE);
					tv_sendfail.setVisibility(View.GONE);
				}

				@Override
				public void onFinish() {

					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							int intSmsIdToLiuYanUserId = jsonResponse
									.getInt("smsidtoliuyanuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToLiuYanUserId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToLiuYanUserId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = ?"
												+ " and MkTime = ?",
												_publicMessage.MkUserId,
												_publicMessage.ReceiveUserId,
												_publicMessage.MsgType,
												_publicMessage.MkTime)
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}catch(Exception e){
			
		}
		
	}
	
	// 回复留言的回复
	private void replyLiuYanReply(String strMsgContent) {
		// Same flow again, storing type "8" without setting PicId and sending the replied-to MsgId
		// as replyid to chuanba_replyliuyanreply.
		final int intSmsId=mCurrentActionSmsId;
		final int intMsgId=mCurrentActionMsgId;
		final String strMsgType=mCurrentActionMsgType;
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		final Date now = new Date();
		boolean blnWriteLocalOk = true;
		try {
			// 标记消息正在发送
			DB_MyPublicMessage publicMessage = new DB_MyPublicMessage();// 准备向服务器发送的数据
			publicMessage.MsgId = 0;
			publicMessage.MsgType = "8";
			publicMessage.MsgContent = strMsgContent;
			publicMessage.MkTime = dateFormat.format(now);
			publicMessage.IsRead = true;
			publicMessage.MkUserId = userId;
			publicMessage.ReceiveUserId = strToUserId;
			publicMessage.IsSendOk = false;
			publicMessage.SmsId = publicMessage.getMaxSmsId();

			DB_MyPublicMessage currMessage = new Select()
					.from(DB_MyPublicMessage.class)
					.where(" SmsId = " + intSmsId + " and MsgId = " + intMsgId
							+ " and MsgType = ?", strMsgType)
					.executeSingle();
			if (currMessage != null) {
				publicMessage.RootUserId = currMessage.RootUserId;
				publicMessage.ParentId = currMessage.MsgId;
				publicMessage.ParentUserId = currMessage.MkUserId;
				publicMessage.ParentNickName = strToUserNickName;
				publicMessage.ParentContent = currMessage.MsgContent;
			}
			updateUIView(publicMessage, "2","2",false);
			// 写入本地Sqlite
			publicMessage.createMessage();
			setEditTextContent("");
			hideInputLayout();
		} catch (Exception e) {
			blnWriteLocalOk = false;
		}
		if (blnWriteLocalOk) {
			Toast.makeText(mContext, "回复已发送", Toast.LENGTH_SHORT).show();
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_replyliuyanreply");
			params.put("v", "2.0");
			params.put("replyid", String.valueOf(intMsgId));
			params.put("userid", userId);
			params.put("content", strMsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

				}

				@Override
				public void onFinish() {
					// 隐藏发送中标识，发送失败时显示失败标识
					View viewItem = layout_xiaoxi_list
							.findViewWithTag(dateFormat.format(now));
					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							// The new row id comes back under smsidtoreplyuserid for this
							// endpoint.
							int intSmsIdToReplyUseId = jsonResponse
									.getInt("smsidtoreplyuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								if (intSmsIdToReplyUseId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToReplyUseId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = '8' and MkTime = ?",
												userId,
												strToUserId,
												dateFormat.format(now))
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}
	}

	/**
	 * Chosen from the popup for type "8" rows with PicId 0; sends ParentId as replyid.
	 */
	private void resendReplyLiuYanReply(final View viewItem,final DB_MyPublicMessage _publicMessage) {	
		try{
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_replyliuyanreply");
			params.put("v", "2.0");
			params.put("replyid", String.valueOf(_publicMessage.ParentId));
			params.put("userid", userId);
			params.put("content", _publicMessage.MsgContent);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {
				// 发送状态判断
				boolean blnIsSendOk = true;

				@Override
				public void onStart() {

					Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
					TextView tv_sendfail = (TextView) viewItem
							.findViewById(R.id.tv_sendfail);
					final ProgressBar progressbar_send = (ProgressBar) viewItem
							.findViewById(R.id.progressbar_send); 
					progressbar_send.setVisibility(View.VISIBLE);
					tv_sendfail.setVisibility(View.GONE);
				}

				@Override
				public void onFinish() {

					((ProgressBar) viewItem.findViewById(R.id.progressbar_send))
							.setVisibility(View.GONE);
					if (blnIsSendOk == false) {
						((TextView) viewItem.findViewById(R.id.tv_sendfail))
								.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						if (code.equals("0")) {
							int intSmsIdToReplyUseId = jsonResponse
									.getInt("smsidtoreplyuserid");
							int intReplyId = jsonResponse.getInt("replyid");
							String strMkTime = jsonResponse.getString("mktime");
							// 更新本地未发送成功的数据
							try {
								String strUpdate = "MkTime=?,IsSendOk=1";
								
								if (intSmsIdToReplyUseId > 0) {
									strUpdate += ",SmsId = "
											+ String.valueOf(intSmsIdToReplyUseId);
								}
								if (intReplyId > 0) {
									strUpdate += ",MsgId = "
											+ String.valueOf(intReplyId);
								}
								new Update(DB_MyPublicMessage.class)
										.set(strUpdate, strMkTime)
										.where("MkUserId = ?"
												+ " and ReceiveUserId = ?"
												+ " and MsgType = ?"
												+ " and MkTime = ?",
												_publicMessage.MkUserId,
												_publicMessage.ReceiveUserId,
												_publicMessage.MsgType,
												_publicMessage.MkTime)
										.execute();
							} catch (Exception e) {
							}
						} else {
							blnIsSendOk = false;
						}
					} catch (Exception e) {
						blnIsSendOk = false;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					blnIsSendOk = false;
				}
			});
		}catch(Exception e){
			
		}
		
	}

	/**
	 * These popup views are looked up again on every showPopWindow call, since one popup layout
	 * serves all rows.
	 */
	LinearLayout layout_sendfail; // 发送失败

	TextView tv_copy; // 复制
	TextView tv_resend; // 重新发送
	TextView tv_delete; // 删除
	TextView tv_pingbi; // 屏蔽
	TextView tv_split;

	/**
	 * Shows one shared popup above a long-pressed row, choosing the visible buttons from the row's
	 * send state and owner, and rebinding every button to this row.
	 */
	private void showPopWindow(final View viewItem,final DB_MyPublicMessage _publicMessage) {
		
		try{
			// Types "3" and "4" get no popup at all.
			if(!_publicMessage.MsgType.equalsIgnoreCase("3")&&!_publicMessage.MsgType.equalsIgnoreCase("4")){
				// The popup and its layout are built once; a later long press first dismisses the
				// one showing.
				if (mPopWindow == null) {
					if (mPopWindowLayout == null) {
						mPopWindowLayout = inflater.inflate(R.layout.activity_xiaoxi_popwindow, null);
					}
					mPopWindow = new PopupWindow(mPopWindowLayout,
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					dismissPopWindow();
				}

				// x is how far the popup sits back from the text's right edge for own rows, and
				// grows with the buttons shown: 110 with copy only, 180 with block, 250 with
				// resend and delete. A text 400 wide with x 250 gives an x offset of 150.
				int x = 110;

				layout_sendfail = (LinearLayout) mPopWindowLayout.findViewById(R.id.layout_sendfail);
				tv_pingbi = (TextView) mPopWindowLayout.findViewById(R.id.tv_pingbi);
				tv_resend = (TextView) mPopWindowLayout.findViewById(R.id.tv_resend);
				tv_delete = (TextView) mPopWindowLayout.findViewById(R.id.tv_delete);
				tv_copy = (TextView) mPopWindowLayout.findViewById(R.id.tv_copy);
				tv_split = (TextView) mPopWindowLayout.findViewById(R.id.tv_split);

				tv_copy.setVisibility(View.VISIBLE);
				tv_split.setVisibility(View.GONE);
				

				// For an unsent row, resend and delete appear only on own rows whose failure label
				// is visible; a row still showing the spinner offers only copy.
				if (_publicMessage.IsSendOk == false) {
					tv_pingbi.setVisibility(View.GONE);
					layout_sendfail.setVisibility(View.GONE);
					// 自己发送失败的消息显示重新发送和删除
					if (_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
						TextView tv_sendfail = (TextView) viewItem
								.findViewById(R.id.tv_sendfail);
						if (tv_sendfail.getVisibility() == View.VISIBLE) {
							layout_sendfail.setVisibility(View.VISIBLE);
							tv_split.setVisibility(View.VISIBLE);
							x = 250;
						}
					}
				} else {
					// For a sent row, block appears only when the current user is the row's
					// RootUserId.
					layout_sendfail.setVisibility(View.GONE);
					tv_pingbi.setVisibility(View.GONE);
					if (_publicMessage.RootUserId.equalsIgnoreCase(userId)) {
						// 显示屏蔽功能
						tv_pingbi.setVisibility(View.VISIBLE);
						tv_split.setVisibility(View.VISIBLE);
						x = 180;
					}
				}

				// Own rows align the popup toward the right edge with the right background;
				// received rows sit 25 px from the left. Both are lifted by the text's height plus
				// 65 px, so the popup shows above the text.
				TextView tvMsgContent = (TextView) viewItem
						.findViewById(R.id.tv_MsgContent);

				if (_publicMessage.MkUserId.equalsIgnoreCase(userId)) {
					mPopWindowLayout
							.setBackgroundResource(R.drawable.xiaoxi_popwindow_right_bg);
					mPopWindow.showAsDropDown(tvMsgContent, tvMsgContent
							.getWidth() - x, -tvMsgContent.getHeight() - 65);
				} else {
					mPopWindowLayout
							.setBackgroundResource(R.drawable.xiaoxi_popwindow_left_bg);
					mPopWindow.showAsDropDown(tvMsgContent, 25, -tvMsgContent
							.getHeight() - 65);
				}

				// Listeners are set again on every call so the shared buttons act on the row just
				// pressed.
				tv_copy.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissPopWindow();
						// Copies the stored MsgContent, so for a type "9" row the separator and
						// URL are copied too.
						ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						cbm.setText(_publicMessage.MsgContent);
					}
				});

				tv_pingbi.setOnClickListener(new OnClickListener() {
					// The cause list is read when the listener is made; selectCause and showLevel
					// live on the listener and are reset to the first cause and "7" on each click
					// for types 1 and 2.
					String[] showLevelCause = getResources().getStringArray(
							R.array.comment_showlevel_cause);// 屏蔽原因列表
					String selectCause = "";
					// 默认给楼层设置屏蔽类型为楼层屏蔽
					String showLevel = "";

					@Override
					public void onClick(View v) {
						dismissPopWindow();
						
						// Types "1" and "2" first ask for a cause in a single-choice dialog with
						// the first one preselected; types "6", "7" and "8" call their endpoints
						// at once, without asking.
						if(_publicMessage.MsgType.equalsIgnoreCase("1")||_publicMessage.MsgType.equalsIgnoreCase("2")){							
							String strTitle = _publicMessage.MsgContent;
							if (strTitle.length() > 10) {
								strTitle = strTitle.substring(0, 10);
							}
							selectCause = showLevelCause[0];
							showLevel = "7";//7=屏蔽楼层
							strTitle = "屏蔽“" + strTitle + "”为：";

							new AlertDialog.Builder(mContext).setTitle(strTitle)
									.setSingleChoiceItems(
											R.array.comment_showlevel_cause, 0,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													// Only records the choice; nothing is sent until the
													// positive button.
													selectCause = showLevelCause[whichButton];
												}
											})
									.setPositiveButton("确 定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {

													updateCommentShowLevel(viewItem,
															showLevel,
															selectCause,
															_publicMessage.SmsId,
													        _publicMessage.MsgType,
															_publicMessage.MsgId);
													
												}
											})
									.setNegativeButton("取 消",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
													dialog.cancel();
												}
											}).create().show();
						}
						
						if(_publicMessage.MsgType.equalsIgnoreCase("6")){
							//删除粉丝圈回复
							deleteNoticeReply(viewItem,_publicMessage.SmsId,_publicMessage.MsgType,_publicMessage.MsgId);
						}
						if(_publicMessage.MsgType.equalsIgnoreCase("7")){
							//删除留言
							deleteLiuYan(viewItem,_publicMessage.SmsId,_publicMessage.MsgType,_publicMessage.MsgId);
						}
						if(_publicMessage.MsgType.equalsIgnoreCase("8")){
							//删除留言回复
							deleteLiuYanReply(viewItem,_publicMessage.SmsId,_publicMessage.MsgType,_publicMessage.MsgId);
						}
					}
				});

				// Resend is picked by type: "2" and "6" have one method each, and "8" is split by
				// PicId as set by replyLiuYan.
				tv_resend.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopWindow();
						//重新发送失败的回复评论动作
						if(_publicMessage.MsgType.equalsIgnoreCase("2")){
							resendReplyComment(viewItem, _publicMessage);
						}
						//重新发送失败的回复粉丝圈回复动作
						if(_publicMessage.MsgType.equalsIgnoreCase("6")){
							resendReplyNoticeReply(viewItem, _publicMessage);
						}
						//重新发送失败的回复留言动作
						if(_publicMessage.MsgType.equalsIgnoreCase("8")&&_publicMessage.PicId>0){
							resendReplyLiuYan(viewItem, _publicMessage);
						}
						//重新发送失败的回复留言回复动作
						if(_publicMessage.MsgType.equalsIgnoreCase("8")&&_publicMessage.PicId==0){
							resendReplyLiuYanReply(viewItem, _publicMessage);
						}
					}
				});

				// Removes the row only from the local table and hides its view; the server is not
				// told.
				tv_delete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPopWindow();						
						//删除本地数据
						deleteLocalData(_publicMessage.SmsId,_publicMessage.MsgType,_publicMessage.MsgId);
						//隐藏视图
						viewItem.setVisibility(View.GONE);
						
					}
				});
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Does nothing when no popup was built yet or it is already closed.
	 */
	private void dismissPopWindow() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}

	// 屏蔽评论
	private void updateCommentShowLevel(final View viewItem,String showLevel,String cause,final int intSmsId,final String strMsgType,final int intMsgId) {
		// On code "0" a what-0 message with the success text goes to baseHandler and the row is
		// removed locally and hidden; another code sends what 1 with the server's msg; a network
		// failure sends what 2 with no text.
		try {			
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_updatecommentshowlevel");
			params.put("v", "2.0");
			params.put("commentid", String.valueOf(intMsgId));
			params.put("showlevel", showLevel);// 屏蔽级别
			params.put("cause", cause);// 屏蔽原因
			params.put("userid", userId);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObject) {

					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						// msg is read before the code is checked, so a response without it falls
						// into the catch and shows nothing, even when the code is "0".
						String strMsg = jsonResponse.getString("msg");
						if (code.equals("0")) {
							Message msg = baseHandler.obtainMessage();
							msg.what = 0;
							msg.obj = "屏蔽成功";
							baseHandler.sendMessage(msg);
							deleteLocalData(intSmsId,strMsgType,intMsgId);
							viewItem.setVisibility(View.GONE);
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = "屏蔽失败，" + strMsg;
							baseHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			Toast.makeText(mContext, "屏蔽失败", Toast.LENGTH_SHORT).show();
		}

	}
	//删除粉丝圈回复
	private void deleteNoticeReply(final View viewItem,final int intSmsId,final String strMsgType,final int intMsgId) {
		// Same outcome handling as updateCommentShowLevel, against
		// chuanba_updatefensinoticereplyshowlevel with the MsgId sent as replyid.
		try {						
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_updatefensinoticereplyshowlevel");
			params.put("v", "2.0");
			params.put("replyid", String.valueOf(intMsgId));
			params.put("userid", userId);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObject) {

					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");
						if (code.equals("0")) {
							Message msg = baseHandler.obtainMessage();
							msg.what = 0;
							msg.obj = "屏蔽成功";
							baseHandler.sendMessage(msg);
							deleteLocalData(intSmsId,strMsgType,intMsgId);
							viewItem.setVisibility(View.GONE);
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = "屏蔽失败，" + strMsg;
							baseHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			Toast.makeText(mContext, "屏蔽失败", Toast.LENGTH_SHORT).show();
		}

	}
	//删除留言
	private void deleteLiuYan(final View viewItem,final int intSmsId,final String strMsgType,final int intMsgId) {
				// Same outcome handling again, against chuanba_updatefensiliuyanshowlevel with the
				// MsgId sent as liuyanid.
				try {						
					RequestParams params = new RequestParams();
					params.put("method", "chuanba_updatefensiliuyanshowlevel");
					params.put("v", "2.0");
					params.put("liuyanid", String.valueOf(intMsgId));
					params.put("userid", userId);
					params.put("sign", userSign);
					CBNet.post(params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject jsonObject) {

							try {
								JSONObject jsonResponse = jsonObject
										.getJSONObject("response");
								String code = jsonResponse.getString("code");
								String strMsg = jsonResponse.getString("msg");
								if (code.equals("0")) {
									Message msg = baseHandler.obtainMessage();
									msg.what = 0;
									msg.obj = "屏蔽成功";
									baseHandler.sendMessage(msg);
									deleteLocalData(intSmsId,strMsgType,intMsgId);
									viewItem.setVisibility(View.GONE);
								} else {
									Message msg = baseHandler.obtainMessage();
									msg.what = 1;
									msg.obj = "屏蔽失败，" + strMsg;
									baseHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Message msg = baseHandler.obtainMessage();
							msg.what = 2;
							baseHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					Toast.makeText(mContext, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

	}
	//删除留言回复
	private void deleteLiuYanReply(final View viewItem,final int intSmsId,final String strMsgType,final int intMsgId) {
				// Same outcome handling again, against chuanba_updatefensiliuyanreplyshowlevel
				// with the MsgId sent as replyid.
				try {						
					RequestParams params = new RequestParams();
					params.put("method", "chuanba_updatefensiliuyanreplyshowlevel");
					params.put("v", "2.0");
					params.put("replyid", String.valueOf(intMsgId));
					params.put("userid", userId);
					params.put("sign", userSign);
					CBNet.post(params, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject jsonObject) {

							try {
								JSONObject jsonResponse = jsonObject
										.getJSONObject("response");
								String code = jsonResponse.getString("code");
								String strMsg = jsonResponse.getString("msg");
								if (code.equals("0")) {
									Message msg = baseHandler.obtainMessage();
									msg.what = 0;
									msg.obj = "屏蔽成功";
									baseHandler.sendMessage(msg);
									deleteLocalData(intSmsId,strMsgType,intMsgId);
									viewItem.setVisibility(View.GONE);
								} else {
									Message msg = baseHandler.obtainMessage();
									msg.what = 1;
									msg.obj = "屏蔽失败，" + strMsg;
									baseHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							Message msg = baseHandler.obtainMessage();
							msg.what = 2;
							baseHandler.sendMessage(msg);
						}
					});
				} catch (Exception e) {
					Toast.makeText(mContext, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

	}

	/**
	 * Matches on SmsId, MsgType and MsgId together, so a row sharing only some of them stays; any
	 * failure is ignored.
	 */
	private void deleteLocalData(final int intSmsId,final String strMsgType,final int intMsgId) {	
		try{
			new Delete()
			.from(DB_MyPublicMessage.class)
			.where("SmsId = " + intSmsId + " and MsgType = ? and MsgId = " + intMsgId, strMsgType)
			.execute();
		}catch(Exception e){
			
		}
	}
	/**
	 * Shown only until the user acknowledges it, and only when the replied-to row's RootUserId is
	 * the current user, the same owner check that makes the popup offer block.
	 */
	private void pingBiFunTipAlert(String strRootUserId) {
		
		if (!userUtils.getKnowPingbiFun(userId)
				&& strRootUserId.equalsIgnoreCase(userId)) {
			View viewAlert = LayoutInflater.from(mContext).inflate(
					R.layout.alert_dialog_sendmsg, null);
			final Dialog alert = new Dialog(mContext, R.style.alertDialog);
			alert.setContentView(viewAlert);
			// Touches outside do not close it, and the acknowledgement flag is saved only by the
			// OK button.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			Window dialogWindow = alert.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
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
			Button btn_ok = (Button) viewAlert.findViewById(R.id.sendmsg_btn_ok);
			String strTitle = "温馨提示";
			String strContent = "对于不文明评论，长时间按住，即会出现屏蔽功能";
			// The follow buttons share this layout and are hidden, leaving OK as the only button.
			btn_follow.setVisibility(View.GONE);
			btn_unfollow.setVisibility(View.GONE);
			btn_ok.setVisibility(View.VISIBLE);
			tv_title.setText(strTitle);
			tv_conten.setText(strContent);

			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
						
						userUtils.saveKnowPingbiFun(userId,true);
					alert.dismiss();
					// The keyboard is reopened 200 ms after dismissing, since showReplySoftInput
					// opened it just before this tip appeared.
					baseHandler.postDelayed(new Runnable(){
					    @Override
					    public void run() {
					    	showIMM();
					    }
					}, 200);
				}
			});

		}
	}
}
