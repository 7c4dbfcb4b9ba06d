/*
 * Shows one of several user leaderboards as a list that loads more pages as the user scrolls. The
 * integer extra "phtype" picks the server method, the title and the score text in init. onCreate
 * builds the views and starts getData for the first page. A scroll listener fetches each later
 * page when the last row comes into view. Both paths call getDataFromServer, which advances the
 * shared lastid and dataTotalCount cursor. The adapter draws rows from the shared userList, which
 * the first page replaces and later pages extend.
 */
package com.tallanex.chuanba.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leaderboard screen; its layout, API method and score wording all follow from intPHType.
 */
public class PaiHangBangBaseActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView textview_title;
	private ImageView iv_return;
	private ListView listView;
	private LinearLayout ll_loading;
	
	private TextView tv_back;
	private TextView tv_title;
	
	/**
	 * Rows backing the adapter. The first page replaces this list and later pages append to it.
	 * The adapter and the idle-scroll rebind both index into it by list position.
	 */
	private List<PaiHangBangUser> userList;
	private PaiHangBangBaseAdapter adapter;
	
	/**
	 * Read from the "phtype" extra. It defaults to 0 when there are no extras, and 0 matches no
	 * case in init, so the title, method and score template stay null.
	 */
	private int intPHType = 0;
	
	private String strTitle;
	private String strScoreTip;
	private String strApiMethod;
	
	/**
	 * True while the list is being touched or flung, and false once it goes idle.
	 */
	private boolean isScrolling = false;
	/**
	 * Keeps the scroll listener from starting a second page request while one is running.
	 * onPreExecute sets it and onPostExecute clears it.
	 */
	private boolean isLoading = false;
	
	/**
	 * Paging cursor sent to the server. A value of 0 means the first page. It moves only when the
	 * server returns a positive lastid.
	 */
	private int lastid = 0;
	/**
	 * Total row count reported by the server, read only on the first page. Paging stops once the
	 * list holds this many rows.
	 */
	private int dataTotalCount = 0;
	
	protected String getTitleText(){
		return strTitle;
	}
	
	/**
	 * Puts the score into the HTML template at every "<**>". For example, score "120" yields
	 * "...<font color=#e75033>120</font>...", which the adapter renders with Html.fromHtml.
	 */
	protected String getScoreTip(String strScore){
		return strScoreTip.replace("<**>", strScore);
	}
	
	protected String getApiMethod(){
		return strApiMethod;
	}
	
	protected int getContentView(){
		return R.layout.activity_pai_hang_bang;
	}
	
	/**
	 * Must run after setContentView because it looks up views. Type 7 gets an empty template
	 * because the adapter draws level images instead of score text.
	 */
	private void init(){
		
		switch(intPHType){
		case 1:
			strApiMethod = "chuanba_getmeiliuserbang";
			strTitle = getString(R.string.paihangbang_meli_total_title);
			strScoreTip = "魅力值<font color=#e75033><**></font>";
			break;
		case 2:
			strTitle = getString(R.string.paihangbang_month_newuser_title);
			strApiMethod = "chuanba_getmonthnewuserbang";
			strScoreTip = "30天内新人魅力值<font color=#e75033><**></font>";
			break;
		case 3:
			strTitle = getString(R.string.paihangbang_meli_week_title);
			strApiMethod = "chuanba_getmeiliweekuserbang";
			strScoreTip = "7天内新照片魅力值<font color=#e75033><**></font>";
			break;
		case 4:
			strTitle = getString(R.string.paihangbang_active_title);
			strApiMethod = "chuanba_getactiveuserbang";
			strScoreTip = "最近7天活跃<font color=#e75033><**></font>次";
			break;
		case 5:
			strTitle = getString(R.string.paihangbang_fensi_title);
			strApiMethod = "chuanba_getfensiuserbang";
			strScoreTip = "粉丝<font color=#e75033><**></font>人";
			break;
		case 6:
			strTitle = getString(R.string.paihangbang_qiheli_title);
			strApiMethod = "chuanba_getqinheliuserbang";
			strScoreTip = "回复了<font color=#e75033><**></font>条本人照片的评论";
			break;
		case 7:
			strTitle = getString(R.string.paihangbang_level_title);
			strApiMethod = "chuanba_getleveluserbang";
			strScoreTip = "";
			break;
		}
		
		textview_title = (TextView)findViewById(R.id.tv_title);
		textview_title.setText(getTitleText());
		
		iv_return = (ImageView)findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(clickReturn());
		
		listView = (ListView)findViewById(R.id.lv_listview);
		ll_loading = (LinearLayout)findViewById(R.id.ll_progress);
	}
	
	private View.OnClickListener clickReturn() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				intPHType = bundle.getInt("phtype");
			}
			
			setContentView(getContentView());
			
			this.init();
			
			userList = new ArrayList<PaiHangBangUser>();
			
			adapter = new PaiHangBangBaseAdapter();
			
			getData();
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					try{
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							isScrolling = true;
							break;
						// Once scrolling stops, rebind the rank and avatar of every visible row.
						// Child i maps to list position firstVisible + i.
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							isScrolling = false;
							//重新加载可见区域的图片
							int startindex = listView.getFirstVisiblePosition();
							int count = listView.getChildCount();
							
							for(int i=0;i<count;i++){
								int currentpostion = startindex+i;
								final PaiHangBangUser user = userList.get(currentpostion);
								View viewchildren = listView.getChildAt(i);
								
								//重置序号为顺序数字
								TextView tv_no = (TextView)viewchildren.findViewById(R.id.tv_no);
								// Ranks 1 to 3 show badge images with no text. Ranks above 99
								// break the line, so position 99 shows "No.\n100" and position 9
								// shows "No.10".
								if(currentpostion+1 == 1){
									tv_no.setText("");
					            	tv_no.setBackgroundResource(R.drawable.no_1);
					            }
					            else if(currentpostion+1 == 2){
					            	tv_no.setText("");
					            	tv_no.setBackgroundResource(R.drawable.no_2);
					            }
					            else if(currentpostion+1 == 3){
					            	tv_no.setText("");
					            	tv_no.setBackgroundResource(R.drawable.no_3);
					            }
					            else{
					            	if(currentpostion+1>99){
					            		tv_no.setText("No.\n" + String.valueOf(currentpostion+1));
					            	}
					            	else{
					            		tv_no.setText("No." + String.valueOf(currentpostion+1));
					            	}
					            }
								
								final ImageView imgIcon = (ImageView)viewchildren.findViewById(R.id.img_icon);
								String imgIconUrl = user.iconpic;
				        		
								//加载新图片之前，先把原图片置为默认
								imgIcon.setImageResource(R.drawable.sns_face_small);
				        		
								imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),
								imgIcon, CBUIL.optionsUserIcon, imageLoaderListener);
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							isScrolling = true;
							break;
						}
					}catch(Exception e){
						
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					try{
						// Example: dataTotalCount 50, 20 rows loaded, first visible 12, 8 visible.
						// Then lastItem is 20, which equals the total, so the next page is fetched
						// if no load is running.
						if(totalItemCount > 0){
							
							if(totalItemCount < dataTotalCount){
								int lastItem = firstVisibleItem + visibleItemCount;
								if(lastItem == totalItemCount && !isLoading){
									
									// Next-page task. Unlike getData, it appends the result to
									// userList and notifies the adapter instead of replacing the
									// list.
									new AsyncTask<Void, String, List<PaiHangBangUser>>() {
										@Override
										protected List<PaiHangBangUser> doInBackground(Void... params) {
											List<PaiHangBangUser> listUser = null;
												try {
													listUser = getDataFromServer();
												} catch (Exception e) {
													// doInBackground cannot touch the UI, so the failure
													// toast goes through publishProgress to
													// onProgressUpdate on the main thread.
													publishProgress("获取数据失败,请检查网络...");
													e.printStackTrace();
												}
											
											return listUser;
										}
										@Override
										protected void onPreExecute() {
											ll_loading.setVisibility(View.VISIBLE);
											isLoading = true;
											super.onPreExecute();
										}
										@Override
										protected void onPostExecute(List<PaiHangBangUser> result) {
											ll_loading.setVisibility(View.GONE);
											isLoading = false;
											// A null result means the request failed or the server
											// returned an error code. The list is left unchanged,
											// and isLoading is already cleared so scrolling can
											// retry.
											if (result != null) {
												userList.addAll(result);
												Log.i("更新adapter = ","更新adapter");
												adapter.notifyDataSetChanged();
												Log.i("数据总数 = ",String.valueOf(userList.size()));
												super.onPostExecute(result);
											}
										}

										@Override
										protected void onProgressUpdate(String... values) {
											Toast.makeText(mContext,values[0], Toast.LENGTH_SHORT).show();
											super.onProgressUpdate(values);
										}
									}.execute();
								}
							}
						}
					}catch(Exception e){
						
					}
				}
			});
		}catch(Exception e){
			
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Loads the first page. The adapter is attached only when at least one row came back. An empty
	 * result shows a no-data toast and leaves the list without an adapter.
	 */
	private void getData(){
		new AsyncTask<Void, String, List<PaiHangBangUser>>() {				
			
			@Override
			protected List<PaiHangBangUser> doInBackground(Void... params) {
				List<PaiHangBangUser> listUser = null;
					try {
						listUser = getDataFromServer();
					} catch (Exception e) {
						publishProgress("获取数据失败,请检查网络...");
						e.printStackTrace();
						
					}
				
				return listUser;
			}
			@Override
			protected void onPreExecute() {
				ll_loading.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(List<PaiHangBangUser> result) {
				try{
					ll_loading.setVisibility(View.GONE);
					if (result != null) {
						// Replacing the field is enough, because the adapter reads userList
						// through the outer instance every time.
						userList = result;
						Log.i("数据总数 = ",String.valueOf(userList.size()));
						if(userList.size()==0)
						{
							Toast.makeText(mContext,getString(R.string.relationme_nodata_text), Toast.LENGTH_SHORT).show();
						}
						else{
							listView.setAdapter(adapter);
							super.onPostExecute(result);
						}
					}
				}catch(Exception e)
				{
					
				}
				
			}

			@Override
			protected void onProgressUpdate(String... values) {
				Toast.makeText(mContext,values[0], Toast.LENGTH_SHORT).show();
				super.onProgressUpdate(values);
			}
		}.execute();
	}
	
	/**
	 * Runs on the background thread and POSTs the method, version, image model and cursor. It
	 * returns null after posting baseHandler message 2 when there is no response. It also returns
	 * null after posting message 1, carrying the server's "msg", when the code is not "0". A
	 * missing JSON key throws, and the caller catches it and shows a toast.
	 */
	private List<PaiHangBangUser> getDataFromServer() throws Exception{
		List<PaiHangBangUser> newList = null;
		CBNet net = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", getApiMethod()));// API方法
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("imgviewmodel",Location.mMobileTypeImageViewModel));// 图片样式
		params.add(new BasicNameValuePair("lastid", String.valueOf(lastid)));
		
		net = new CBNet(mContext);
		JSONObject jsonObject = net.postData(params);
		if (jsonObject == null) {
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
		} else {
			if(jsonObject.getString("code").equals("0"))
			{
				JSONObject jsonUserInfo = jsonObject.getJSONObject("userinfo");
				
				// The total is taken only from the first-page response, when the cursor is still
				// 0.
				if(lastid == 0)
				{
					dataTotalCount = Integer.parseInt(jsonUserInfo.getString("totalcount"));
				}
				
				// The cursor advances only on a positive lastid. A response with 0 leaves it
				// unchanged, so the next request repeats the same cursor.
				if(Integer.parseInt(jsonUserInfo.getString("lastid"))>0)
				{
					lastid = Integer.parseInt(jsonUserInfo.getString("lastid"));
				}
				
				Log.i("dataTotalCount = ",String.valueOf(dataTotalCount));
				Log.i("lastid = ",String.valueOf(lastid));
				
				newList = new ArrayList<PaiHangBangUser>();
				
				JSONArray phbUserList = jsonUserInfo.getJSONArray("userlist");
				
				for (int i = 0; i < phbUserList.length(); i++) {
					// Each array entry is cast to a JSONObject. Every field below is required and
					// throws if it is missing.
					JSONObject jsonUser = (JSONObject) phbUserList.opt(i);
					PaiHangBangUser user = new PaiHangBangUser();
					
					user.id = jsonUser.getInt("id");
					user.userid = jsonUser.getString("userid");
					user.nickname = jsonUser.getString("nickname");
					user.sex = jsonUser.getString("sex");
					user.signature = jsonUser.getString("signature");
					user.iconpic = jsonUser.getString("iconpic");
					user.phtype = jsonUser.getString("phtype");
					user.score = jsonUser.getString("score");
					
					newList.add(user);
				}
				Log.i("fensiList size = ",String.valueOf(userList.size()));
			}
			else
			{
				Log.i("json err msg = ",jsonObject.getString("msg"));
				Message msg = baseHandler.obtainMessage();
				msg.what = 1;
				msg.obj = jsonObject.getString("msg");
				baseHandler.sendMessage(msg);
			}
		}
		return newList;
	}
	
	/**
	 * Binds userList rows to the list. Row identity is just the position.
	 */
	private class PaiHangBangBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				ViewHolder viewHolder;
				// New rows are inflated once and their child views cached in a ViewHolder. The
				// holder is stored under the keyed tag R.id.tag_viewholder and read back when the
				// row is recycled.
				if (convertView == null){ 
					try{
						viewHolder = new ViewHolder();
						
						view = View.inflate(mContext,
								R.layout.activity_pai_hang_bang_listview, null);
						viewHolder.tv_no = (TextView) view.findViewById(R.id.tv_no);
						viewHolder.img_icon = (ImageView) view.findViewById(R.id.img_icon);
						viewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
						viewHolder.img_sex = (ImageView) view.findViewById(R.id.img_sex);
						viewHolder.tv_signature = (TextView) view.findViewById(R.id.tv_signature);
						viewHolder.tv_score = (TextView) view.findViewById(R.id.tv_score);
						viewHolder.tv_userlevel_name = (TextView) view.findViewById(R.id.tv_userlevel_name);
						
						view.setTag(R.id.tag_viewholder, viewHolder);
					}
					catch(Exception e){
						e.printStackTrace();
						// If inflation fails, this returns null as the row view.
						return view;
					}
					
				}else{
					view = convertView;
					viewHolder = (ViewHolder) view.getTag(R.id.tag_viewholder);
				}
				
				final PaiHangBangUser user = userList.get(position);
				viewHolder.tv_nickname.setText(user.nickname);
				viewHolder.tv_nickname.getPaint().setFakeBoldText(true);
				
				// An empty sex hides the icon. "男" shows the male icon, and any other non-empty
				// value shows the female icon.
				if(!TextUtils.isEmpty(user.sex))
				{
					if(user.sex.equals("男"))
					{
						viewHolder.img_sex.setImageResource(R.drawable.sex_man);
					}
					else
					{
						viewHolder.img_sex.setImageResource(R.drawable.sex_female);
					}
					viewHolder.img_sex.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.img_sex.setVisibility(View.GONE);
				}
				
				String strSignature = user.signature;
				// Signatures longer than 13 characters are cut to their first 13.
				if(strSignature.length()>13){
					strSignature = strSignature.substring(0,13);
				}
				viewHolder.tv_signature.setText(strSignature);
				
				// Board type 7 treats the score as an integer level and maps it through Common to
				// a background and a level-name image. A name id of -1 hides the name view. A
				// non-numeric score throws and is caught below.
				if(!user.phtype.equalsIgnoreCase("7"))
				{
					viewHolder.tv_score.setText(Html.fromHtml(getScoreTip(user.score)));
				}
				else
				{
					Common common = new Common(mContext);
					
					viewHolder.tv_score.setBackgroundResource(common.getUserLevelDrawableId(Integer.parseInt(user.score)));
					
					int intDrawableId = common.getUserLevelNameDrawableId(Integer.parseInt(user.score),user.sex);
					if(intDrawableId!=-1){
						viewHolder.tv_userlevel_name.setBackgroundResource(intDrawableId);
						viewHolder.tv_userlevel_name.setVisibility(View.VISIBLE);
					}
					else{
						viewHolder.tv_userlevel_name.setVisibility(View.GONE);
					}
				}
				
				// Same numbering as the idle rebind. Here, ranks above 3 clear the background, so
				// a recycled row does not keep a badge image.
				if(position+1 == 1){
					viewHolder.tv_no.setText("");
	            	viewHolder.tv_no.setBackgroundResource(R.drawable.no_1);
	            }
	            else if(position+1 == 2){
	            	viewHolder.tv_no.setText("");
	            	viewHolder.tv_no.setBackgroundResource(R.drawable.no_2);
	            }
	            else if(position+1 == 3){
	            	viewHolder.tv_no.setText("");
	            	viewHolder.tv_no.setBackgroundResource(R.drawable.no_3);
	            }
	            else{
	            	if(position+1>99){
	            		viewHolder.tv_no.setText("No.\n" + String.valueOf(position+1));
	            	}
	            	else{
	            		viewHolder.tv_no.setText("No." + String.valueOf(position+1));
	            	}
	            	viewHolder.tv_no.setBackgroundResource(0);
	            }
				
				//头像
				String imgIconUrl = user.iconpic;
        		// For example, user id 42 gives the tag "icon42".
        		String iconTag = "icon" + String.valueOf(user.id);
				
        		final ImageView imgIcon = viewHolder.img_icon;
				imgIcon.setTag(iconTag);
				imgIcon.setImageResource(R.drawable.sns_face_small);
        		
       			imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),
        		imgIcon, CBUIL.optionsUserIcon, imageLoaderListener);
        		
        		//点击列表跳转到用户的主页
        		imgIcon.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View arg0) {
		    			new Common(mContext).goUserIndex(user.userid);
		    		}
		    	});
        		view.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			new Common(mContext).goUserIndex(user.userid);
		    		}
		    	});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}
	
	/**
	 * One leaderboard entry parsed from the server's userlist. The score is kept as text, and
	 * phtype decides how the adapter draws it.
	 */
	private class PaiHangBangUser{
		public int id;
		public String userid;
		public String nickname;
		public String iconpic;
		public String sex;
		public String signature;
		public String phtype;
		public String score;
	}
	
	/**
	 * Cached child views of one list row, so getView skips repeated lookups when a row is
	 * recycled.
	 */
	private class ViewHolder {
		public TextView tv_no;
		public ImageView img_icon;
		public TextView tv_nickname;
		public ImageView img_sex;
		public TextView tv_signature;
		
		public TextView tv_score;
		public TextView tv_userlevel_name;
	}
}
