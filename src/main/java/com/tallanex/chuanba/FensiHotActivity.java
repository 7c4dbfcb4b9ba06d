/*
 * Shows a paged list of popular fan-circle users that the server returns. getData posts an
 * asynchronous request carrying lastid. It appends the parsed users to userList, then either
 * attaches the adapter (first page) or refreshes it. The scroll listener calls getData again when
 * the last row comes into view while fewer rows are loaded than the server's total. isLoading is
 * set before a request and cleared in onFinish, so only one request runs at a time. isScrolling is
 * shared with the adapter: rows show a placeholder icon during scrolling, and real icons load once
 * scrolling stops.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FensiHotActivity extends BaseActivity {	
	private LinearLayout ll_loading;
	private ListView listView;
	private FensiHotAdapter adapter;
	
	private List<FensiHotUser> userList;			//热门粉丝圈用户列表集合
	/**
	 * Set by the scroll listener and read in getView; while it is true, rows get the default icon
	 * instead of a network image load.
	 */
	private boolean isScrolling = false;			//是否正在滚动
	/**
	 * Guards getData: it is true from the moment a request is sent until onFinish, so scroll
	 * events during a request do not start another one.
	 */
	private boolean isLoading = false;  			//是否正在加载列表
	/**
	 * Paging cursor sent as lastid; 0 means the first page, and after each non-empty page it takes
	 * the server's userinfo.lastid if that is positive.
	 */
	private int lastid = 0;							//列表最后一条id
	/**
	 * Read from totalcount only on the first page; onScroll stops asking for more once the list
	 * holds this many rows, and while it stays 0 no further page is requested.
	 */
	private int dataTotalCount = 0;					//列表总个数
	
	//头部相关控件
	private TextView textview_title;				//标题文本
	private ImageView iv_return;					//返回按钮	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.activity_fensi_hot);
			super.onCreate(savedInstanceState);
			userList = new ArrayList<FensiHotUser>();
			adapter = new FensiHotAdapter();
						
			// initControls must run first: initEvents uses iv_return and listView, and getData
			// touches ll_loading.
			initControls();
			initEvents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * 绑定控件
	 */
	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		textview_title.setText("热门粉丝圈");
		
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		
		listView = (ListView) findViewById(R.id.lv_listview);
		ll_loading = (LinearLayout) findViewById(R.id.ll_progress);
	}

	/**
	 * 绑定事件
	 */
	private void initEvents() {
		iv_return.setOnClickListener(clickReturn());
		// Starts the first page request with lastid 0; onScroll cannot request more until this
		// reply sets dataTotalCount.
		getData();
		listViewScroll();
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// A call made while a request is in flight is dropped, not queued.
		if(!isLoading) {
			ll_loading.setVisibility(View.VISIBLE);
			isLoading = true;
			RequestParams params = new RequestParams();
			params.put("method","chuanba_gethotfensiquanlistbyzannum");
			params.put("v","2.0");
			params.put("userid",userId);
			params.put("lastid", String.valueOf(lastid));
			params.put("imgviewmodel",Location.mMobileTypeImageViewModel);
			// CBNet.post returns at once; the handler's callbacks update state later, and onFinish
			// runs after either onSuccess or onFailure.
			CBNet.post(params, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
				}
				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {									
						JSONObject jsonResponse = jsonObject.getJSONObject("response");//得到响应节点
						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");							
						// A code of "0" is success. Any other code shows the server's msg through
						// baseHandler with what=1. The user array is read only on success, so an
						// error reply without userinfo.userlist still shows its msg.
						if(code.equals("0")) {
							JSONArray array = jsonResponse.getJSONObject("userinfo").getJSONArray("userlist");
							// An empty user list with a success code is treated like an error: the
							// server msg is shown and nothing is added.
							if (array.length() > 0) {
								List<FensiHotUser> newList = new ArrayList<FensiHotUser>();
								for(int i=0;i<array.length();i++) {
									JSONObject jsonUser = (JSONObject)array.opt(i);
									FensiHotUser user = new FensiHotUser();
									user.userid = jsonUser.getString("userid");
									user.nickname = jsonUser.getString("nickname");
									user.sex = jsonUser.getString("sex");
									user.signature = jsonUser.getString("signature");
									user.iconpic = jsonUser.getString("iconpic");
									user.zannum = jsonUser.getString("zannum");
									newList.add(user);
								}
								
								// Users are appended in server order, so adapter position i is
								// index i in userList, which the idle-scroll loop relies on.
								userList.addAll(newList);
								// lastid still 0 marks the first page, so the adapter is attached
								// and totalcount read only here; later pages just redraw through
								// notifyDataSetChanged.
								if (lastid == 0){
									dataTotalCount = jsonResponse.getJSONObject("userinfo").getInt("totalcount");
									listView.setAdapter(adapter);
								}
								else
									adapter.notifyDataSetChanged();
								
								// The cursor moves only for a positive lastid; a reply of 0 leaves
								// it unchanged, so the next request repeats the same cursor.
								if (jsonResponse.getJSONObject("userinfo").getInt("lastid") > 0)
									lastid = jsonResponse.getJSONObject("userinfo").getInt("lastid");
							}
							else
							{
								Message msg=baseHandler.obtainMessage();
								msg.what=1;
								msg.obj = strMsg;
								baseHandler.sendMessage(msg);
							}
						}
						else {
							Message msg=baseHandler.obtainMessage();
							msg.what=1;
							msg.obj = strMsg;
							baseHandler.sendMessage(msg);
						}
					} catch (Exception e) {							
						// Any parse error, such as a missing key, is reported as what=2 with no
						// message text.
						Message msg=baseHandler.obtainMessage();
						msg.what=2;
						baseHandler.sendMessage(msg);
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					// A network failure sends the same what=2 message as a parse error.
					Message msg=baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
				@Override  
	            public void onFinish() {
					// Runs after both success and failure, hiding the spinner and letting the next
					// getData through.
					ll_loading.setVisibility(View.GONE);
					isLoading = false;
	            }
			});		
		}			
	}
	
	/**
	 * 列表滚动
	 */
	private void listViewScroll() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING://用户在手指快速抚动屏幕
							isScrolling = true;
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://用户在手指抚动屏幕
							isScrolling = true;
							break;
						// When scrolling stops, icons are loaded for every row on screen, because
						// getView only set the placeholder while isScrolling was true.
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://滚动状态已经停止
							isScrolling = false;
							int startindex = listView.getFirstVisiblePosition();
					        int count = listView.getChildCount();
					        for(int i = 0; i < count; ++i)
					        {
					        	// Child i of the ListView is adapter position firstVisible + i;
					        	// with first visible 10 and 6 children, users 10 to 15 get their
					        	// icons.
					        	int currentpostion = startindex + i ;
					        	FensiHotUser user = userList.get(currentpostion);
					        	View viewchildren = listView.getChildAt(i);
					        	String imgIconUrl = user.iconpic;
					        	ImageView imgIcon = (ImageView) viewchildren.findViewById(R.id.img_icon);
					        	imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),imgIcon, CBUIL.optionsUserIcon, imageLoaderListener);
					        }
							break;
					}
				} catch (Exception e) {
				}
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				try {
					// Loads more when the last loaded row is visible and the list is shorter than
					// totalcount: with 20 of 50 rows, first visible 12 and 8 visible gives 12 + 8
					// = 20, so getData runs. With all 50 loaded, or totalcount 0, nothing is
					// requested.
					if ((totalItemCount > 0) && (totalItemCount < dataTotalCount) && ((firstVisibleItem + visibleItemCount) == totalItemCount))
					{
						if (!isLoading) {
							getData();
						}
					}
				} catch (Exception e) {
				}			
			}
		});
	}

	/**
	 * 监听返回按钮
	 */
	private View.OnClickListener clickReturn() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen without passing anything back.
				FensiHotActivity.this.finish();
			}
		};
	}

	/**
	 * 粉丝圈用户类
	 */
	private class FensiHotUser
	{
		public int id;
		public String nickname;
		public String userid;
		public String sex;
		public String signature;
		public String iconpic;
		public String zannum;
	}
	
	/**
	 * 热门粉丝圈列表适配器
	 */
	private class FensiHotAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Backed directly by userList, so the count follows each append in getData.
			return userList.size();
		}
		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so rows have no stable ids.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				ViewHolder viewHolder;
				// Recycled rows reuse the ViewHolder stored under tag_viewholder, so findViewById
				// runs only when a row is first inflated.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					view = View.inflate(mContext, R.layout.fensi_hot_listview, null);
					viewHolder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
					viewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
					viewHolder.img_sex = (ImageView) view.findViewById(R.id.img_sex);
					viewHolder.tv_signature = (TextView) view.findViewById(R.id.tv_signature);
					viewHolder.tv_userlevel_name = (TextView) view.findViewById(R.id.tv_userlevel_name);
					view.setTag(R.id.tag_viewholder,viewHolder);
				}else{
					view = convertView;
					viewHolder = (ViewHolder) view.getTag(R.id.tag_viewholder);
				}
				final FensiHotUser user = userList.get(position);
				
				viewHolder.tv_nickname.setText(user.nickname);//昵称
				viewHolder.tv_nickname.getPaint().setFakeBoldText(true); //加粗
				
				//性别
				if (!TextUtils.isEmpty(user.sex)) {
					// Only the exact male literal picks sex_man, and any other non-empty value
					// shows sex_female. An empty value hides the icon, which matters because a
					// recycled row may still show the previous user's icon.
					if(user.sex.equals("男"))
						viewHolder.img_sex.setImageResource(R.drawable.sex_man);
					else
						viewHolder.img_sex.setImageResource(R.drawable.sex_female);
					
					viewHolder.img_sex.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.img_sex.setVisibility(View.GONE);
				}
				
				String strSignature = user.signature; //个性签名
				// Signatures longer than 13 characters are cut to their first 13 with no ellipsis;
				// a 20-character signature shows characters 0 to 12.
				if(strSignature.length() > 13) {
					strSignature = strSignature.substring(0, 13);
				}
				viewHolder.tv_signature.setText(strSignature);
				viewHolder.tv_userlevel_name.setText("圈内照片共获得" + user.zannum + "个赞");//获赞数
											
				String imgIconUrl = user.iconpic;
				ImageView imgIcon = viewHolder.img_icon;
				//如果正在滚动，则只显示默认的头像
				if(isScrolling) {
					viewHolder.img_icon.setImageResource(R.drawable.sns_face_small);
				}
				else {
					imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),imgIcon, CBUIL.optionsUserIcon, imageLoaderListener);
				}

				//监听头像点击
				imgIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//进入粉丝圈
						new Common(mContext).goFenSiQuan(user.userid);
					}
				});
				
				//列表点击
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//进入粉丝圈
						new Common(mContext).goFenSiQuan(user.userid);
					}
				});
						
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Returning from finally hands back whatever view was built even if binding failed
				// partway; it stays null only if inflation itself threw.
				return view;
			}
		}

	}
	
	/**
	 * @说明 绑定lisitview中的控件到实体类，便于复用
	 */
	private class ViewHolder
	{
		public ImageView img_icon;
		public TextView tv_nickname;
		public ImageView img_sex;
		public TextView tv_signature;
		public TextView tv_userlevel_name;	
		public TextView tv_no;
	}
}
