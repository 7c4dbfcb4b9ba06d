/*
 * Shows a paged list of the user's pictures with their like counts and liker rows, loaded from the
 * server through CBNet. getNewestZanPicList posts a request with the mLastId cursor, parses the
 * reply into CBZanPic objects and appends them to mZanPicList, which PicListBaseAdapter renders
 * directly. The scroll listener asks for the next page at the bottom of the list, and loads images
 * for visible rows once scrolling stops. The isLoading, isScrolling, mLastId and mDataTotalNum
 * fields are shared state between the request callbacks, the scroll listener and the adapter. Each
 * page request ends by calling UpdateZanXiaoxiIsRead.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Update;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZanlistPicActivity extends BaseActivity {

	private ImageView img_topleft;
	private TextView tv_title;
	private ListView lv_listview;
	private LinearLayout ll_loading;
	
	private LayoutInflater mInflater;
	
	/**
	 * Only ever grows, in server order across pages; the adapter indexes it directly, so positions
	 * in the list equal indexes here.
	 */
	private List<CBZanPic> mZanPicList = new ArrayList<CBZanPic>();
	
	private Common commonUtils;
	
	/**
	 * Created up front but attached to the ListView only when the first page returns at least one
	 * item.
	 */
	private PicListBaseAdapter adapter = new PicListBaseAdapter();
	
	private int mLastId = 0;			//分页用的上一批最后一条id
	private int mDataTotalNum = 0;		//服务端返回的总记录数
	
	/**
	 * Written by the scroll listener and read by getView to choose between a placeholder and a
	 * real image load.
	 */
	private boolean isScrolling = false;
	
	/**
	 * Blocks overlapping page requests: set before the post and cleared in onFinish, whether the
	 * request succeeded or failed.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_zanlist_pic);
			
			mInflater = LayoutInflater.from(mContext);
			
			commonUtils = new Common(mContext);
			
			// Views must be looked up before the scroll listener is attached and the first request
			// is sent, since both use lv_listview and ll_loading.
			initControls();
			setOnScrollListener();
			getNewestZanPicList();
		} catch (Exception e) {
		}
	}
	
	private void initControls() {
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_listview = (ListView) findViewById(R.id.lv_listview);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		
		tv_title.setText("赞列表");
		img_topleft.setImageResource(R.drawable.icon_back);
		
		img_topleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen through Location instead of calling finish() directly.
				Location.getInstance().finishActivity((Activity)mContext);
			}
		});
	}
	
	private void getNewestZanPicList() {
		if (isLoading)
			return;
		ll_loading.setVisibility(View.VISIBLE);
		isLoading = true;
		RequestParams params = new RequestParams();
        params.put("method", "chuanba_getnewestzanpiclist");
        params.put("v", "2.0");
        params.put("userid", userId);
        // mLastId 0 asks for the first page; if that reply carries lastid 57, the next call sends
        // "57".
        params.put("lastid", String.valueOf(mLastId));
        params.put("imgviewmodel",Location.mMobileTypeImageViewModel);
        CBNet.post(params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					final String code = jsonResponse.getString("code");
					final String strMsg = jsonResponse.getString("msg");
					// Only code "0" is handled as data; any other code sends what=1 to baseHandler
					// with the server's msg appended.
					if (code.equals("0")) {
						JSONObject jsonPicInfo = jsonResponse.getJSONObject("picinfo");
						
						JSONArray jsonArray = jsonPicInfo.getJSONArray("piclist");
						List<CBZanPic> newlist = new ArrayList<CBZanPic>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonZanPic =  (JSONObject)jsonArray.opt(i);
							CBZanPic zanPic = new CBZanPic();
							// getInt and getString throw on a missing field, which drops the whole
							// page into the catch below with nothing appended.
							zanPic.Id = jsonZanPic.getInt("id");
							zanPic.PicId = jsonZanPic.getInt("picid");
							zanPic.NewZanNum = jsonZanPic.getInt("newzannum");
							zanPic.TotalZanNum = jsonZanPic.getInt("totalzannum");
							zanPic.PicUrl = jsonZanPic.getString("picurl");
							zanPic.ZanList = jsonZanPic.getJSONArray("zanlist");
							newlist.add(zanPic);
						}
						if(newlist.size()>0){
							mZanPicList.addAll(newlist);
							// mLastId is still 0 here on the first page, so this branch attaches
							// the adapter; later pages only notify it.
							if(mLastId == 0){
								lv_listview.setAdapter(adapter);
							}else{
								adapter.notifyDataSetChanged();
							}
						}else{
							if(mLastId == 0){
								Toast.makeText(mContext, "没有获得新赞哦,努力呀~", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, "已全部加载", Toast.LENGTH_SHORT).show();
							}
						}
						// The total is read from the first page only and then drives the onScroll
						// check for whether more pages exist.
						if (mLastId == 0) {
							mDataTotalNum = jsonPicInfo.getInt("totalcount");
                        }
						// A non-positive lastid leaves the cursor unchanged, so the mLastId == 0
						// checks still treat the next reply as a first page.
						if (jsonPicInfo.getInt("lastid") > 0)
                        {
                            mLastId = jsonPicInfo.getInt("lastid");
                        }
					}else{
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = "获取赞列表失败，" + strMsg;
						baseHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				Message msg = baseHandler.obtainMessage();
				// Network failures send what=2 with no message text.
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after success and failure alike, so the mark-read request is sent
				// after every page request.
				ll_loading.setVisibility(View.GONE);
				isLoading = false;
				UpdateZanXiaoxiIsRead();
			}
		
		});
	}
	
	private void setOnScrollListener() {
		final android.widget.AbsListView.OnScrollListener customListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滚动到底部且还有未加载的数据时加载下一页
				if(totalItemCount > 0 && totalItemCount < mDataTotalNum && firstVisibleItem + visibleItemCount == totalItemCount){
					// Example: 20 rows loaded, total 45, first visible 15 plus 5 visible equals
					// 20, so a page loads; once 45 rows exist, or while mDataTotalNum is still 0,
					// nothing loads.
					if (!isLoading) {
						getNewestZanPicList();
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView arg0, int state) {
				try {
					switch (state) {
					// When scrolling stops, real images replace the placeholders that getView set
					// during the scroll; child i is mapped to data position firstVisible + i.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						isScrolling = false;
						int startindex = lv_listview.getFirstVisiblePosition();
						int count = lv_listview.getChildCount();
						for(int i = 0; i < count; i++){
							int currentpostion = startindex + i;
							CBZanPic zanPic = mZanPicList.get(currentpostion);
							ImageView img_pic = (ImageView) lv_listview.getChildAt(i).findViewById(R.id.img_pic);
							if (!TextUtils.isEmpty(zanPic.PicUrl)) {
            					imageLoader.displayImage(Location.getInstance()
                                        .formatImgUrl(zanPic.PicUrl), img_pic,
                                        CBUIL.optionsPic,
                                        imageLoaderListener);
							}else{
								img_pic.setImageResource(R.drawable.pic_frame);
							}
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						isScrolling = true;
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						isScrolling = true;
						break;
					}
				} catch (Exception e) {}
			}
		};
		// The two true flags pause imageLoader during touch scroll and fling; every event is still
		// forwarded to customListener.
		final PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true, customListener);
		lv_listview.setOnScrollListener(listener);
	}
	
	/**
	 * Posts with the user's sign; on code "0" it sets both NewMsgCount and IsRead to 0 on this
	 * user's DB_MyContacts rows with MsgType '3'. Has no onFailure handler, so network errors are
	 * not reported.
	 */
	private void UpdateZanXiaoxiIsRead() {
		RequestParams params = new RequestParams();
        params.put("method", "chuanba_updatezannotificationisread");
        params.put("v", "2.0");
        params.put("userid", userId);
        params.put("sign", userSign);
        CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					final String code = jsonResponse.getString("code");
					if (code.equals("0")) {
						// 清零本地赞消息会话的新消息数
						new Update(DB_MyContacts.class).set("NewMsgCount = 0,IsRead = 0 ")
								.where("MuserId=? and MsgType='3' ", userId).execute();
					}
				} catch (Exception e) {
					// Reached only when the reply cannot be parsed or the local update throws.
					Toast.makeText(mContext, "数据处理异常，请再试一次~", Toast.LENGTH_SHORT).show();
				}	
			}
		});
	}
	
	/**
	 * One list row; ZanList stays raw JSON and is parsed each time getView binds the row.
	 */
	private class CBZanPic {
		public int Id;
		public int PicId;
		public int NewZanNum;
		public int TotalZanNum;
		public String PicUrl;
		public JSONArray ZanList;
	}
	
	private class PicListBaseAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return mZanPicList.size();
		}

		@Override
		public Object getItem(int position) {
			return mZanPicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the position, not the server Id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			try {
				ViewHolder viewHolder;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					view = mInflater.inflate(R.layout.activity_zanlist_pic_item, null);
					
					viewHolder.img_pic = (ImageView) view.findViewById(R.id.img_pic);
					viewHolder.tv_total_zannum = (TextView) view.findViewById(R.id.tv_total_zannum);
					viewHolder.tv_new_zannum = (TextView) view.findViewById(R.id.tv_new_zannum);
					viewHolder.layout_zanuserlist = (LinearLayout) view
							.findViewById(R.id.layout_zanuserlist);
					// The holder is stored under the tag_viewholder key, and recycled views read
					// it back from that same key.
					view.setTag(R.id.tag_viewholder, viewHolder);
				}else{
					view = convertView;
					viewHolder = (ViewHolder) view.getTag(R.id.tag_viewholder);
				}
				final CBZanPic zanPic = mZanPicList.get(position);
				
				// While the list moves, rows get a placeholder; the idle branch of the scroll
				// listener later loads the real image.
				if (isScrolling) {
					viewHolder.img_pic.setImageResource(R.drawable.pic_frame);
				}else {
					if (!TextUtils.isEmpty(zanPic.PicUrl)) {
						imageLoader.displayImage(Location.getInstance().formatImgUrl(zanPic.PicUrl),
								viewHolder.img_pic, CBUIL.optionsPic, imageLoaderListener);
					}else{
						viewHolder.img_pic.setImageResource(R.drawable.pic_frame);
					}
				}
				// Html.fromHtml colours only the number; TotalZanNum 12 shows "12个赞" with 12 in
				// #336699.
				String strTotalZanNum = "<font color=#336699>" + String.valueOf(zanPic.TotalZanNum) + "</font>个赞";
				viewHolder.tv_total_zannum.setText(Html.fromHtml(strTotalZanNum));
				String strNewZanNum = "(<font color=#336699>" + String.valueOf(zanPic.NewZanNum) + "</font>新)";
				viewHolder.tv_new_zannum.setText(Html.fromHtml(strNewZanNum));
				// Recycled rows still hold the liker views of their previous item, so they must be
				// cleared or users would pile up.
				viewHolder.layout_zanuserlist.removeAllViews();
				JSONArray jsonZanList = zanPic.ZanList;
				if(jsonZanList != null){
					for (int i = 0; i < jsonZanList.length(); i++) {
						JSONObject _zanUser = (JSONObject) jsonZanList.opt(i);
						// A fresh liker row is inflated for every user on every bind, with no
						// recycling.
						View layoutZanUser = mInflater.inflate(R.layout.activity_zanlist_pic_item_user, null);
						
						UserIconImageView img_icon = (UserIconImageView) layoutZanUser
								.findViewById(R.id.img_icon);
						TextView tv_nickname = (TextView) layoutZanUser.findViewById(R.id.tv_nickname);
						TextView tv_mktime = (TextView) layoutZanUser.findViewById(R.id.tv_mktime);
						
						// The icon gets both the viewer's id and the liker's id from the JSON.
						img_icon.setVIewUserId(userId);
						img_icon.setIconUserId(_zanUser.getString("userid"));
						
						String strIconPic = _zanUser.getString("usericon");
						imageLoader.displayImage(Location.getInstance().formatImgUrl(strIconPic), img_icon,
								CBUIL.optionsUserIcon, imageLoaderListener);
						
						tv_nickname.setText(_zanUser.getString("nickname"));
						tv_mktime.setText(_zanUser.getString("mktime"));
						viewHolder.layout_zanuserlist.addView(layoutZanUser);
					}
				}
				
				// Listeners are rebound on each bind so they capture this row's zanPic rather than
				// the item the view showed before.
				viewHolder.img_pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonUtils.goPicDetail(String.valueOf(zanPic.PicId));
					}
				});
				viewHolder.tv_total_zannum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						commonUtils.goPicZanUserList(zanPic.PicId, 0);
					}
				});
				viewHolder.tv_new_zannum.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the new-like count does nothing when it is 0.
						if (zanPic.NewZanNum > 0) {
							commonUtils.goPicZanUserList(zanPic.PicId, zanPic.NewZanNum);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If an exception is thrown before view is assigned, null is returned.
			return view;
		}
		
	}
	
	private class ViewHolder{
		public ImageView img_pic;
		public TextView tv_total_zannum;
		public TextView tv_new_zannum;
		public LinearLayout layout_zanuserlist;
	}
	
}
