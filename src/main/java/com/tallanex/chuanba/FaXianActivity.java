/*
 * Builds the discovery screen: a scrollable page of sections filled from the server, and a search
 * for users by nickname that swaps that page for a paged list. onCreate binds the views, hands the
 * location TextViews to the application object and starts the location client, then initEvent
 * sends five independent POSTs whose success handlers add picture tiles, activity banners, ranking
 * icons, hot fan-circle icons and tag labels to their rows. Search, the list adapter and the
 * scroll listener share faxianSearchList, strLastId, datacTotalNum and isLoading, which together
 * carry a lastid page cursor from one request to the next. Each request reports a server error
 * code to baseHandler with what 1 and the server's msg, and a parse or network failure with what
 * 2.
 */
package com.tallanex.chuanba;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.AsyncImageLoader;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.custom.LineBreakLayout;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBFaXianSearchList;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.LocationConfig;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaXianActivity extends BaseActivity{
	
	private LinearLayout layout_pic_list_huodong_container;
	private LinearLayout layout_pic_list_huodong,layout_pic_list_meilizong,layout_pic_list_fensiquan,layout_pic_list_jingcai;
	private LinearLayout ll_loading,layout_content_container;
	private ListView lv_searchlist;

	private boolean isScrolling = false;
	private boolean isLoading = false;
	private TextView textview_nosearch_result,textview_title,textview_search;
	private EditText et_search_keywords;
	private ImageButton ib_search_cancle;
	private ProgressDialog pd ;
	/**
	 * Rows of the current search, first page first; the adapter reads this field on every call, so
	 * when clickSearch puts a new list here the adapter sees it without being rebuilt.
	 */
	private List<CBFaXianSearchList> faxianSearchList = new ArrayList<CBFaXianSearchList>();
	/**
	 * Created once and attached to the ListView when a first page arrives; later pages only call
	 * notifyDataSetChanged on it.
	 */
	private FaxianSearchAdapter adapter = new FaxianSearchAdapter();
	private ScrollView scrollView;
	private LineBreakLayout layout_tag_list;
	private TextView tvLocation,tvPro,tvCity,tvDistrict;
	private TextView tv_jingcai_title,tv_meizong,tv_fensiquan;
	private TextView tv_bottom_picIndex,tv_bottom_msg,tv_bottom_camera,tv_bottom_faxian,tv_bottom_my;
	
	/**
	 * Taken from the application object in initLocation; onDestroy and the nearby-picture click
	 * stop it.
	 */
	private LocationClient mLocClient;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is rethrown unchecked, so a failure here ends the activity
		// instead of leaving a half-built screen.
		try
		{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_faxian);
	        
	        // initControls must run first: initLocation hands tvPro and the other location views
	        // to the application, and ShowJingCaiPic in initEvent reads their text.
	        initControls();
	        initLocation();
	        initEvent();
	        
	        // A caller can open this screen with a "keyword" extra to start a nickname search at
	        // once.
	        Intent it = getIntent();
			Bundle bundle = it.getExtras();
			if(bundle != null) 
			{
				strKeyWord = bundle.getString("keyword");
				if(!TextUtils.isEmpty(strKeyWord))
				{
					// Setting the text fires tw, which shows the clear button.
					et_search_keywords.setText(strKeyWord);
					scrollView.setVisibility(View.GONE);
					// strKeyWord is non-empty here, so Search's onStart leaves the soft keyboard
					// alone; strLastId is still empty, so this request loads the first page.
					Search();
				}
			}
		}
	    catch(Exception ex)
        {
        	throw new RuntimeException(ex);
        }
	}
	
	private void initControls() {
		textview_title = (TextView)findViewById(R.id.tv_title);
		textview_title.setText("发现");
		scrollView = (ScrollView)findViewById(R.id.faxian_scrollview_info);
		tv_jingcai_title = (TextView)findViewById(R.id.faxian_tv_jingcai);
		textview_search = (TextView)findViewById(R.id.faxian_tv_search);
		et_search_keywords = (EditText)findViewById(R.id.faxian_et_search_keywords);
		// tw is a field initializer, so it already exists when initControls runs during onCreate.
		et_search_keywords.addTextChangedListener(tw);
		ib_search_cancle = (ImageButton)findViewById(R.id.faxian_ib_search_cancle);
		textview_nosearch_result = (TextView)findViewById(R.id.faxian_tv_nosearch);
		lv_searchlist = (ListView)findViewById(R.id.faxian_lv_searchlist);
		ll_loading = (LinearLayout)findViewById(R.id.faxian_linearlayout_progress);
		
		layout_content_container = (LinearLayout)findViewById(R.id.faxian_linelayout_content_container);
		layout_pic_list_jingcai = (LinearLayout)findViewById(R.id.faxian_linelayout_jingcai);
		layout_pic_list_huodong_container = (LinearLayout)findViewById(R.id.faxian_linelayout_huodong_container);
		layout_pic_list_huodong = (LinearLayout)findViewById(R.id.faxian_linelayout_huodong);
		tv_meizong = (TextView)findViewById(R.id.faxian_tv_meilizong);
		layout_pic_list_meilizong = (LinearLayout)findViewById(R.id.faxian_linelayout_meilizong);
		tv_fensiquan = (TextView)findViewById(R.id.faxian_tv_fensiquan);
		layout_pic_list_fensiquan = (LinearLayout)findViewById(R.id.faxian_linelayout_fensiquan);
		layout_tag_list = (LineBreakLayout)findViewById(R.id.faxian_linelayout_tags);
		
		tv_bottom_picIndex = (TextView)findViewById(R.id.bottom_tv_pic);
		tv_bottom_msg = (TextView)findViewById(R.id.bottom_tv_msg);
		tv_bottom_camera = (TextView)findViewById(R.id.bottom_tv_camera);
		tv_bottom_faxian = (TextView)findViewById(R.id.bottom_tv_faxian);
		// Marks the discovery tab as the current one in the bottom bar by swapping in its active
		// drawable.
		tv_bottom_faxian.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bottom_faxian_on);
		tv_bottom_my = (TextView)findViewById(R.id.bottom_tv_my);
		
		tvLocation = (TextView) findViewById(R.id.guangchang_tv_location);
		tvPro = (TextView) findViewById(R.id.guangchang_tv_pro);
		tvCity = (TextView) findViewById(R.id.guangchang_tv_city);
		tvDistrict = (TextView) findViewById(R.id.guangchang_tv_district);
		
	}
	
	/**
	 * Starts five independent requests; their replies can arrive in any order, and each one fills
	 * only its own row.
	 */
	private void initEvent() {
		ShowJingCaiPic();
		ShowHuoDong();
		ShowPaiHangBang();
		showHotFenSiQuan();
		ShowTag();
		textview_search.setOnClickListener(clickSearch());
		ib_search_cancle.setOnClickListener(clearSearch());
		// Installs the paging scroll listener on the search list before any search has run.
		searchPage();
		tv_bottom_picIndex.setOnClickListener(clickGoPicIndex());
		tv_bottom_msg.setOnClickListener(clickGoMsg());
		tv_bottom_camera.setOnClickListener(clickGoPublish());
		tv_bottom_my.setOnClickListener(clickGoMy());
		tv_jingcai_title.setOnClickListener(clickGoJingCai());
		tv_meizong.setOnClickListener(clickGoPaiHang());
		tv_fensiquan.setOnClickListener(clickGoFensiHot());
	}

	/**
	 * Each bottom-bar and section-title listener builds a fresh Common bound to this activity and
	 * hands navigation to it.
	 */
	private View.OnClickListener clickGoPaiHang(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goPaiHang();
			}
		};
	}
	
	private View.OnClickListener clickGoPicIndex(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goPicIndex();
			}
		};
	}
	
	private View.OnClickListener clickGoPublish(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goCamera();
			}
		};
	}
	
	private View.OnClickListener clickGoMy(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goMy();
			}
		};
	}
	
	private View.OnClickListener clickGoMsg(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goMsg();
			}
		};
	}
	
	private View.OnClickListener clickGoJingCai(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goJingCai();
			}
		};
	}
	
	private View.OnClickListener clickGoFensiHot(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goFensiHot();
			}
		};
	}
	
	/**
	 * Paging cursor sent as "lastid"; empty means the next request is for a first page, and Search
	 * replaces it with the reply's lastid after each non-empty page.
	 */
	private String strLastId = "";
	/**
	 * Total match count from the first page's "totalcount"; onScroll stops asking for pages once
	 * the list holds this many rows.
	 */
	private int datacTotalNum = 0;
	/**
	 * When scrolling stops, rebinds the sex icon and avatar of the visible rows; onScroll asks for
	 * the next page near the end.
	 */
	private void searchPage(){
		lv_searchlist.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try
				{
					switch (scrollState) {
						case SCROLL_STATE_IDLE:
							isScrolling = false;
							// Adapter positions of the visible rows are the first visible position
							// plus the child index, so child i maps to row startindex + i.
							int startindex = lv_searchlist.getFirstVisiblePosition();
							int count = lv_searchlist.getChildCount();
							
							for (int i = 0; i < count; i++) {
								int currentPosition = startindex + i;
								// Any exception in this loop is swallowed by the catch below,
								// which also skips the remaining visible rows.
								CBFaXianSearchList searchList = faxianSearchList.get(currentPosition);
								View viewchildren = lv_searchlist.getChildAt(i);
								TextView tv_nickname = (TextView) viewchildren.findViewById(R.id.faxian_search_tv_nickname);
								String strSex = searchList.getSex();
								if (strSex.equals("女"))
								{
									tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_female, 0);
									tv_nickname.setCompoundDrawablePadding(10);
								}
								else if (strSex.equals("男")) 
								{
									tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_man, 0);
									tv_nickname.setCompoundDrawablePadding(10);
								}
								
								UserIconImageView imgIcon = (UserIconImageView) viewchildren.findViewById(R.id.faxian_search_iv_icon);
								String imgIconUrl = searchList.getUserIcon();
								imgIcon.setIconUserId(searchList.getUserId());
								// The avatar URL passes through Location.formatImgUrl before
								// loading, the same as in getView.
								imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),imgIcon,CBUIL.optionsUserIcon,imageLoaderListener);
							}
							break;
							case SCROLL_STATE_TOUCH_SCROLL:
							// Both touch scrolling and flinging set isScrolling; only the idle
							// state clears it.
							isScrolling = true;
							break;
							case SCROLL_STATE_FLING:
							isScrolling = true;
							break;
					}
				}
				catch(Exception ex)
				{
					
				}
				
			}
			// Asks for the next page when the last visible row is the last loaded row and fewer
			// rows are loaded than datacTotalNum. Example: 20 loaded of 45, rows 12..19 visible,
			// so lastItem is 20 and Search() runs. isLoading, set here before the request starts,
			// keeps repeated scroll events from sending overlapping requests.
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				int lastItem = firstVisibleItem + visibleItemCount;
				if(totalItemCount>0){
					if(totalItemCount<datacTotalNum){
						if(lastItem == totalItemCount){
							if(!isLoading){
								isLoading = true;
								Search();
							}
						}
					}
				}
			}
		});
	}
	
	private View.OnClickListener clearSearch(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text also fires tw, which would hide the button; it is hidden here
				// directly as well.
				ib_search_cancle.setVisibility(View.GONE);
				et_search_keywords.setText("");
				textview_nosearch_result.setVisibility(View.GONE);
				lv_searchlist.setVisibility(View.GONE);
				// Only the views are reset: faxianSearchList, strLastId and datacTotalNum keep
				// their values until the next search button click.
				scrollView.setVisibility(View.VISIBLE);
			}
		};
	}
	
    /**
     * An empty box gives a toast, so no request is sent without a keyword.
     */
    private View.OnClickListener clickSearch(){
        return new View.OnClickListener() {
        	public void onClick(View v) {
        		if(!TextUtils.isEmpty( et_search_keywords.getText().toString()))
        		{
        			// Resetting the cursor makes Search treat the reply as a first page: it reads
        			// totalcount and attaches the adapter again.
        			strLastId= "";
        			// Clearing strKeyWord makes Search's onStart hide the soft keyboard for
        			// searches started by this button.
        			strKeyWord = "";
        			faxianSearchList = new ArrayList<CBFaXianSearchList>();
        			Search();
        		}
        		else
        		{
        			Toast.makeText(FaXianActivity.this, "不打算写点什么再搜索!", Toast.LENGTH_SHORT).show();
        		}
        	}
        };
    }
    
	/**
	 * Posts the nickname from the search box with the current cursor; on a non-empty reply it
	 * appends rows and moves the cursor to the reply's lastid, so each call fetches the page after
	 * the last one loaded.
	 */
	private void Search(){
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getsearchresultforfind");
		params.put("v", "2.0");
		params.put("nickname",et_search_keywords.getText().toString());
        // An empty lastid asks for the first page.
        params.put("lastid", strLastId);
        CBNet.post(params, new JsonHttpResponseHandler(){
        	
        public void onStart() {
			// strKeyWord is empty for searches from the button and non-empty for a search started
			// by the intent keyword, and only the former hides the keyboard.
			if(TextUtils.isEmpty(strKeyWord)){
				/*
				 * 软键盘关闭
				 */
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(FaXianActivity.this.getCurrentFocus() .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			ll_loading.setVisibility(View.VISIBLE);
			// Set here (and by onScroll before it asks) and cleared in both onSuccess and
			// onFinish. That lets onScroll request again after a success or a failure.
			isLoading = true;
		}
		
		// Outcomes: code "0" with users appends them and shows the list; code "0" with no users on
		// a first page shows the no-result text; code "0" with no users on a later page changes
		// nothing; any other code brings back the section page.
		public void onSuccess(JSONObject jsonObject) {
			try
			{
                JSONObject jsonResponse = jsonObject.getJSONObject("response");
    			String code = jsonResponse.getString("code");
    			String strMsg = jsonResponse.getString("msg");
    			// userinfo and userlist are read after the code check, so an error reply without
    			// them shows its msg.
    			if(code.equals("0")){
    				JSONObject userinfo = jsonResponse.getJSONObject("userinfo");
    				JSONArray array = userinfo.getJSONArray("userlist");
    				// The total is read only on a first page, so later pages cannot change the
    				// paging limit.
    				if(strLastId.equals("")){
    					datacTotalNum = Integer.parseInt(userinfo.getString("totalcount"));
    				}
    				if(array.length()>0){
    					List<CBFaXianSearchList> newlist = new ArrayList<CBFaXianSearchList>();
    					for (int i = 0; i < array.length(); i++) {
    						JSONObject jsonUser = (JSONObject) array.opt(i);
    						CBFaXianSearchList searchList = new CBFaXianSearchList();
    						searchList.setUserId(jsonUser.getString("userid"));
    						searchList.setNickName(jsonUser.getString("nickname"));
    						searchList.setUserIcon(jsonUser.getString("iconpic"));
    						searchList.setSex(jsonUser.getString("sex"));
    						searchList.setSign(jsonUser.getString("signature"));
    						searchList.setFXCoun(jsonUser.getString("fensinum"));
    						searchList.setZanCoun(jsonUser.getString("zannum"));
    						newlist.add(searchList);
    					}
    					if(newlist.size()>0){
    						lv_searchlist.setVisibility(View.VISIBLE);
        					scrollView.setVisibility(View.GONE);
    	    				textview_nosearch_result.setVisibility(View.GONE);
    						/*
    						 * update Adapter
    						 */
        					faxianSearchList.addAll(newlist);
        					 // The adapter is attached only on a first page, which also scrolls
        					 // the list back to its top; later pages only refresh it.
        					 if(strLastId.equals("")){
        						 lv_searchlist.setAdapter(adapter);
    	    				}else{
    	    					adapter.notifyDataSetChanged();
    	    				}
        					// The cursor moves only after the new rows are in the list, so a
        					// request that failed earlier leaves the same page to be fetched
        					// again.
        					strLastId = jsonResponse.getJSONObject("userinfo").getString("lastid");
    					}
    					else
    					{
    						textview_nosearch_result.setVisibility(View.VISIBLE);
    						lv_searchlist.setVisibility(View.GONE);
            				scrollView.setVisibility(View.GONE);
    					}
    				}else if(strLastId.equals("")){
    					textview_nosearch_result.setVisibility(View.VISIBLE);
    					lv_searchlist.setVisibility(View.GONE);
    					scrollView.setVisibility(View.GONE);
    				}
    			}else{
    				// The server's msg goes to baseHandler with what 1, and the search views give
    				// way to the section page.
    				Message msg = baseHandler.obtainMessage();
    				msg.what = 1;
    				msg.obj = strMsg;
    				baseHandler.sendMessage(msg);
    				textview_nosearch_result.setVisibility(View.GONE);
					lv_searchlist.setVisibility(View.GONE);
					scrollView.setVisibility(View.VISIBLE);
    			}
    			// Also done in onFinish; doing it here hides the spinner as soon as the reply is
    			// handled.
    			ll_loading.setVisibility(View.GONE);
    			isLoading = false;
			}
			catch(Exception ex)
			{
				// A missing field or a non-numeric totalcount ends up here: baseHandler gets what
				// 2 and the section page comes back.
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
				textview_nosearch_result.setVisibility(View.GONE);
				lv_searchlist.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
		} 
        
        // Only reports the failure; onFinish then hides the spinner and clears isLoading.
        public void onFailure(Throwable e, String response) {
        	Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
		}
        
        public void onFinish() {
			// hide loading
        	ll_loading.setVisibility(View.GONE);
        	isLoading = false;
        }
        });
	}
	
	/**
	 * Reads faxianSearchList directly, so its count and rows always follow whichever list the
	 * field holds.
	 */
	private class FaxianSearchAdapter extends BaseAdapter
    {
		@Override
		public int getCount() {
			return faxianSearchList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return faxianSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		/**
		 * Reuses convertView when given, keeping the child views in a ViewHolder under a keyed tag
		 * so the plain view tag stays free; any exception leaves this row as it was built up to
		 * that point.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try{
				ViewHolder viewHolder;
				if(convertView == null)
				{
					viewHolder = new ViewHolder();
					view = View.inflate(FaXianActivity.this, R.layout.faxian_search_listview, null);
				
					viewHolder.iv_icon = (UserIconImageView)view.findViewById(R.id.faxian_search_iv_icon);
					viewHolder.tv_nickname = (TextView)view.findViewById(R.id.faxian_search_tv_nickname);
					viewHolder.tv_sign = (TextView)view.findViewById(R.id.faxian_search_tv_sign);
					viewHolder.tv_des = (TextView)view.findViewById(R.id.faxian_search_tv_des);
					
					view.setTag(R.id.tag_viewholder_faxiansearchlist, viewHolder);
				}
				else
				{
					view = convertView;
					viewHolder = (ViewHolder)view.getTag(R.id.tag_viewholder_faxiansearchlist);
				}
				// position indexes faxianSearchList, the same list that getCount reports.
				final CBFaXianSearchList searchList = faxianSearchList.get(position);
				viewHolder.tv_nickname.setText(searchList.getNickName());
				String strSex = searchList.getSex();
				// The sex icon is set only for "女" or "男"; any other value clears it.
				if (strSex.equals("女"))
				{
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_female, 0);
					viewHolder.tv_nickname.setCompoundDrawablePadding(10);
				}
				else if (strSex.equals("男")) 
				{
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_man, 0);
					viewHolder.tv_nickname.setCompoundDrawablePadding(10);
				}
				else
				{
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				// A row with an empty signature hides the signature line, so a recycled view must
				// set it visible again before showing text.
				if(TextUtils.isEmpty(searchList.getSign()))
				{
					viewHolder.tv_sign.setVisibility(View.GONE);
				}
				else
				{
					viewHolder.tv_sign.setVisibility(View.VISIBLE);
					viewHolder.tv_sign.setText(searchList.getSign());
				}
				
				String strFXCount = searchList.getFXCount();
				String strZanCount = searchList.getZanCount();
				// Example: fensinum "12" and zannum "30" give "12个粉丝  30次赞" (12 fans, 30 likes).
				String strDes = strFXCount + "个粉丝" + "  " + strZanCount + "次赞";
				viewHolder.tv_des.setText(strDes);

				String imgIconUrl = searchList.getUserIcon();
				UserIconImageView imgIcon = viewHolder.iv_icon;
				imgIcon.setIconUserId(searchList.getUserId());
				imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl),imgIcon,CBUIL.optionsUserIcon,imageLoaderListener);

				// A new listener is set on each bind, so a recycled view always opens the profile
				// of the user now shown in it.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String strIconUserId = searchList.getUserId();
						new Common(FaXianActivity.this).goUserIndex(strIconUserId);
					}
				});
				
			}catch(Exception ex){
				
			}
			return view;
		}
    }
	
	/**
	 * Every dialog id gets the same cancelable, indeterminate progress dialog, and pd is replaced
	 * each time one is built.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		pd = new ProgressDialog(this);
        pd.setMessage("正在搜索……");
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        return pd;
	}
	
	TextWatcher tw = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		// The clear button is shown only while the box has text, and its visibility changes only
		// when it differs from the wanted state.
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				//隐藏按钮X
				if(ib_search_cancle.isShown()){
					ib_search_cancle.setVisibility(View.GONE);
				}	
			} else {
				//再次显示右侧文本框内的按钮x
				if (!ib_search_cancle.isShown()) 
				{
					ib_search_cancle.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Static, holding no reference to the activity; it only caches the child views of one search
	 * row.
	 */
	private static class ViewHolder {
		public UserIconImageView iv_icon;
		public TextView tv_nickname,tv_sign,tv_des;
	}
	
	/**
	 * Keyword from the starting intent, cleared by each button search; Search's onStart reads it
	 * to decide whether to hide the keyboard.
	 */
	private String strKeyWord = "";
	
	/**
	 * Asks for the picture tiles of the user's region, taking province, city and district from the
	 * location views or, when the province view is empty, from LocationConfig.
	 */
	private void ShowJingCaiPic()
	{
		String strProName = tvPro.getText().toString();
		String strCityName = tvCity.getText().toString();
		String strDisName = tvDistrict.getText().toString();
		// Only the province is tested: if it is empty, all three names come from LocationConfig,
		// even if the city and district views hold text.
		if(strProName.equalsIgnoreCase(""))
		{
			LocationConfig locationConfig = new LocationConfig(mContext);
			strProName = locationConfig.getProvince();
			strCityName = locationConfig.getCity();
			strDisName = locationConfig.getDistrict();
		}
		
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getguangchangimagelistforfind");
		params.put("v", "2.0");
		params.put("provincename", strProName);
		params.put("cityname", strCityName);
		params.put("areaname", strDisName);
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		params.put("clientos", "android");
		CBNet.post(params, new JsonHttpResponseHandler() {
			
			public void onSuccess(JSONObject jsonObject) {
	            try 
	            {
	                JSONObject jsonResponse = jsonObject.getJSONObject("response");
	                String code = jsonResponse.getString("code");
	                String strMsg = jsonResponse.getString("msg");
	                if (code.equals("0")) 
	                {
	                	JSONArray array = jsonResponse.getJSONArray("imagelist");
	                	if(array.length()>0)
	                	{
	                		for (int i = 0; i < array.length(); i++) 
	                		{
	                			JSONObject jsonPic = (JSONObject) array.opt(i);
	                			String _strPicType = jsonPic.getString("pictype");
	                			String _strPicUrl = jsonPic.getString("smallpic");
	                			// smallpic is appended to Location.mImgServerUrl, and the result
	                			// still passes through formatImgUrl in addJingCaiPic.
	                			addJingCaiPic(_strPicType, Location.mImgServerUrl + _strPicUrl);
	                		}
	                	}
	                }else
	                {
	                		Message msg = baseHandler.obtainMessage();
	                		msg.what = 1;
	                		msg.obj = strMsg;
	                		baseHandler.sendMessage(msg);
	                }
	            } catch (JSONException e) {
	            	Message msg = baseHandler.obtainMessage();
	    			msg.what = 2;
	    			baseHandler.sendMessage(msg);
	            }
	        } 
	        
	        public void onFailure(Throwable e, String response) {
	        	Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

		});
	}
	
	//精彩图片
	private View.OnClickListener clickGoPicList(final String strPicType){
		// Picture types "1" to "4" each open a different list; any other type gives a listener
		// that does nothing on click.
		return new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(mContext);
				if(strPicType.equalsIgnoreCase("1"))
				{
					common.goJingCai();
				}
				else if(strPicType.equalsIgnoreCase("2"))
				{
					common.goZuiXin();
				}
				else if(strPicType.equalsIgnoreCase("3"))
				{
					String strProName = tvPro.getText().toString();
					String strCityName = tvCity.getText().toString();
					String strDisName = tvDistrict.getText().toString();
					// Before opening the nearby list, location updates stop and mIsStart is
					// cleared, so a later showLocation call would start them again.
					mLocClient.stop();
					mIsStart = false;
					common.goFuJin(strProName, strCityName, strDisName);
				}
				else if(strPicType.equalsIgnoreCase("4"))
				{
					common.goZiPai();
				}
			}
		};
	}
	
	/**
	 * Adds one tile to the picture row, with a 5 px right margin; the logo and the picture both
	 * use the same type-based click handler.
	 */
	private void addJingCaiPic(String strPicType,final String strPicUrl){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 5, 0);
		View viewPicList = LayoutInflater.from(mContext).inflate(R.layout.faxina_guangchang, null);
		ImageView iv_pic = (ImageView)viewPicList.findViewById(R.id.faxian_guangchang_iv_pic);
		TextView tv_logo = (TextView)viewPicList.findViewById(R.id.faxian_guangchang_tv_logo);
		viewPicList.setLayoutParams(lp);
		
		// The logo drawable follows the same "1" to "4" types as clickGoPicList; any other type
		// leaves the logo without an icon.
		if(strPicType.equalsIgnoreCase("1"))
		{
			tv_logo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.faxian_jc, 0);
		}
		else if(strPicType.equalsIgnoreCase("2"))
		{
			tv_logo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.faxian_zx, 0);
		}
		else if(strPicType.equalsIgnoreCase("3"))
		{
			tv_logo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.faxian_fj, 0);
		}
		else if(strPicType.equalsIgnoreCase("4"))
		{
			tv_logo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.faxian_zp, 0);
		}
		tv_logo.setOnClickListener(clickGoPicList(strPicType));
		iv_pic.setOnClickListener(clickGoPicList(strPicType));
		
		imageLoader.displayImage(Location.getInstance().formatImgUrl(strPicUrl),iv_pic,CBUIL.optionsDefault,imageLoaderListener);
		layout_pic_list_jingcai.addView(viewPicList);
	}
	
	/**
	 * Loads the activity banners; the banner container is shown when the list has entries and
	 * hidden when it comes back empty.
	 */
	private void ShowHuoDong()
	{
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getactivitylistforfind");
		params.put("v", "2.0");
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
	        
			public void onSuccess(JSONObject jsonObject) {
	            try 
	            {
	                JSONObject jsonResponse = jsonObject.getJSONObject("response");
	                String code = jsonResponse.getString("code");
	                String strMsg = jsonResponse.getString("msg");
	                if (code.equals("0")) 
	                {
	                	JSONArray array = jsonResponse.getJSONArray("activitylist");
	                	if(array.length()>0)
	                	{
	                		layout_pic_list_huodong_container.setVisibility(View.VISIBLE);
	                		
	                		for (int i = 0; i < array.length(); i++) 
	                		{
	                			JSONObject jsonPic = (JSONObject) array.opt(i);
	                			String _strId = jsonPic.getString("id");
	                			String _strWebUrl = jsonPic.getString("weburl");
	                			String _strTitle = jsonPic.getString("title");
	                			String _strPicUrl = jsonPic.getString("showpic");
	                			
	                			// A "?" after the start of weburl means a query is already there,
	                			// so userid is joined with "@"; otherwise "?" starts the query.
	                			// Example: weburl "a/b" becomes "a/b?userid=" + userId + "@sign="
	                			// + userSign, while "a/b?x=1" becomes "a/b?x=1@userid=" + userId +
	                			// "@sign=" + userSign.
	                			if(_strWebUrl.lastIndexOf("?")>0)
								{
									_strWebUrl = _strWebUrl + "@userid=" + userId + "@sign=" + userSign;
								} 
	                			else
								{
									_strWebUrl = _strWebUrl + "?userid=" + userId + "@sign=" + userSign;
								}
	                			addHuoDong(_strId,_strWebUrl, _strPicUrl,_strTitle);
	                		}
	                	}
	                	else
	                	{
	                		layout_pic_list_huodong_container.setVisibility(View.GONE);
	                	}
	                }else
	                {
	                		Message msg = baseHandler.obtainMessage();
	                		msg.what = 1;
	                		msg.obj = strMsg;
	                		baseHandler.sendMessage(msg);
	                }
	            } catch (JSONException e) {
	            	Message msg = baseHandler.obtainMessage();
	    			msg.what = 2;
	    			baseHandler.sendMessage(msg);
	            }
	        } 
	        
	        public void onFailure(Throwable e, String response) {
	        	Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

		});
	}
	
	/**
	 * Adds a banner ImageView that opens HuoDongActivity with the title and web URL, and loads its
	 * picture with rounded corners of radius 6.
	 */
	private void addHuoDong(String strId,final String strWebUrl,String strPicUrl,final String strTitle){
		ImageView iv_pic = new ImageView(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 5, 0);
		iv_pic.setLayoutParams(lp);
		layout_pic_list_huodong.addView(iv_pic);
		
		iv_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("title",strTitle); 
				intent.putExtra("weburl",strWebUrl );
				intent.setClass(mContext, HuoDongActivity.class);
				startActivity(intent);
			}
		});
		
		// Built from the activity id; if two banners share an id, the callback below finds only
		// the first of them.
		final String strPicTag = "picActivity" + strId;
		Drawable picDrawable = null;
		// the tag lets the load callback find this ImageView
		iv_pic.setTag(strPicTag);
		if(!TextUtils.isEmpty(strPicUrl)){
			picDrawable = Location.asyncImageLoader.loadDrawable(strPicUrl, strPicTag,new AsyncImageLoader.ImageCallback(){
			@Override
			public void imageLoaded(Drawable imageDrawable,String imageUrl,String tag) {
				ImageView imageViewByTag = (ImageView)layout_pic_list_huodong.findViewWithTag(tag);
				if(imageViewByTag != null && imageDrawable!=null)
				{
					imageViewByTag.setImageBitmap(new CBNet().toRoundCorner(imageDrawable, 6));
				}
				}});
		}
		
		// A drawable returned at once is shown at once; otherwise the picture is set later from
		// the callback.
		if(picDrawable != null){
			iv_pic.setImageBitmap(new CBNet().toRoundCorner(picDrawable,6));
		}
	}
	
	/*
	 * 美丽榜
	 */
	private void ShowPaiHangBang()
	{
		// Every category's users go into the same ranking row, category after category in reply
		// order, and each icon opens the ranking screen.
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getpaihangbangcategoryinfoforfind");
		params.put("v", "2.0");
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
	        
			public void onSuccess(JSONObject jsonObject) {
	            try 
	            {
	                JSONObject jsonResponse = jsonObject.getJSONObject("response");
	                String code = jsonResponse.getString("code");
	                String strMsg = jsonResponse.getString("msg");
	                if (code.equals("0")) 
	                {
	                	JSONArray arrayList = jsonResponse.getJSONArray("paihangbanglist");
	                	if(arrayList.length()>0)
	                	{	
	                		for (int i = 0; i < arrayList.length(); i++) 
	                		{
	                			JSONObject userList = (JSONObject) arrayList.opt(i);
	                			String _strType = userList.getString("phtype");
	                			JSONArray arrayBang = userList.getJSONArray("userlist");
	                			for (int j = 0; j < arrayBang.length(); j++) 
	                    		{
	                    			JSONObject user = (JSONObject) arrayBang.opt(j);
	                    			String _strUserId = user.getString("userid");
	                    			String _strIcon = user.getString("iconpic");
	                    			addPaiHangBang(_strType,_strUserId,_strIcon);
	                    		}
	                		}
	                	}
	                }else
	                {
	                		Message msg = baseHandler.obtainMessage();
	                		msg.what = 1;
	                		msg.obj = strMsg;
	                		baseHandler.sendMessage(msg);
	                }
	            } catch (JSONException e) {
	            	Message msg = baseHandler.obtainMessage();
	    			msg.what = 2;
	    			baseHandler.sendMessage(msg);
	            }
	        } 
	        
	        public void onFailure(Throwable e, String response) {
	        	Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

		});
	}
	
	private void addPaiHangBang(String strType,String strUserId,String strIcon)
	{
		ImageView iv_pic = new ImageView(mContext);
		// Icons are 66 by 66 pixels, not density-independent units, with a 5 px right margin like
		// the other rows.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(66,66);
		lp.setMargins(0, 0, 5, 0);
		iv_pic.setLayoutParams(lp);
		iv_pic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goPaiHang();
			}
		});
		layout_pic_list_meilizong.addView(iv_pic);
		imageLoader.displayImage(Location.getInstance().formatImgUrl(strIcon),iv_pic,CBUIL.optionsUserIcon,imageLoaderListener);
	}
	
	/*
	 * 热门粉丝圈
	 */
	private void showHotFenSiQuan()
	{
		// Fills the hot fan-circle row with 66 by 66 pixel user icons, each of which opens the hot
		// fan-circle screen.
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_gethotfensiquanlistbyzannumtopsize");
		params.put("v", "2.0");
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
	        
			public void onSuccess(JSONObject jsonObject) {
	            try 
	            {
	                JSONObject jsonResponse = jsonObject.getJSONObject("response");
	                String code = jsonResponse.getString("code");
	                String strMsg = jsonResponse.getString("msg");
	                if (code.equals("0")) 
	                {
	                	// Here the users are under userinfo.userlist, unlike the flat lists of the
	                	// other section replies.
	                	JSONObject userinfo = jsonResponse.getJSONObject("userinfo");
	                	JSONArray arrayList = userinfo.getJSONArray("userlist");
	                	if(arrayList.length()>0)
	                	{	
	                		for (int i = 0; i < arrayList.length(); i++) 
	                		{
	                			JSONObject jsonUser = (JSONObject) arrayList.opt(i);
	                			
	                			String _strUserId = jsonUser.getString("userid");
	                			String _strUserIcon = jsonUser.getString("iconpic");
	                			
	                			ImageView iv_pic = new ImageView(mContext);
	                			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(66,66);
	                			lp.setMargins(0, 0, 5, 0);
	                			iv_pic.setLayoutParams(lp);
	                			layout_pic_list_fensiquan.addView(iv_pic);
	                			imageLoader.displayImage(Location.getInstance().formatImgUrl(_strUserIcon),iv_pic,CBUIL.optionsUserIcon,imageLoaderListener);
	                			
	                			iv_pic.setOnClickListener(new View.OnClickListener() {
	                				public void onClick(View v) {
	                					Common common = new Common(FaXianActivity.this);
	                					common.goFensiHot();
	                				}
	                			});
	                		}
	                	}
	                }else
	                {
	                		Message msg = baseHandler.obtainMessage();
	                		msg.what = 1;
	                		msg.obj = strMsg;
	                		baseHandler.sendMessage(msg);
	                }
	            } catch (JSONException e) {
	            	Message msg = baseHandler.obtainMessage();
	    			msg.what = 2;
	    			baseHandler.sendMessage(msg);
	            }
	        } 
	        
	        public void onFailure(Throwable e, String response) {
	        	Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

		});
	}
	
	/**
	 * Requests the hot tags; each one becomes a label in the line-breaking tag layout through
	 * addTag.
	 */
	private void ShowTag(){
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_gethottags");
		params.put("v", "2.0");
		CBNet.post(params, new JsonHttpResponseHandler() {
			
			public void onSuccess(JSONObject jsonObject) {
				try 
				{
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					
					if (code.equals("0")) 
					{
						JSONArray arrayList = jsonResponse.getJSONArray("taglist");
						if(arrayList.length()>0){
							for (int i = 0; i < arrayList.length(); i++) 
							{
								JSONObject jsonTag = (JSONObject) arrayList.opt(i);
								String _strId = jsonTag.getString("tagid");
								String _strTagName = jsonTag.getString("tagname");
								String _strFontSize = jsonTag.getString("fontsize");
								String _strFontColor = jsonTag.getString("fontcolor");
								
								addTag(_strId, _strTagName, _strFontSize, _strFontColor);
							}
						}
					}
					else
					{
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = strMsg;
						baseHandler.sendMessage(msg);
					}
				} 
				catch (JSONException e) 
				{
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			} 
			
			public void onFailure(Throwable e, String response) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
			
		});
	}
	
	/**
	 * Each tag is a TextView colored through an HTML font tag and sized in sp from the server's
	 * fontsize, with its id as the view tag; a click opens that tag's pictures.
	 */
	private void addTag(final String strId,final String strTagName,String strFontSize,String strFontColor)
	{
		TextView tv_tag = new TextView(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		String source="<font color='" + strFontColor + "'>" + strTagName + "</font>";
		tv_tag.setText(Html.fromHtml(source));
		// fontsize must parse as a float, for example "16" gives 16 sp.
		tv_tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(strFontSize).floatValue());	
		tv_tag.setTag(strId);
		layout_tag_list.addView(tv_tag);
		
		tv_tag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common common = new Common(FaXianActivity.this);
				common.goTagPic(strId,strTagName);
			}
		});
	}
	
	/**
	 * On every resume, starts a NotificationTotalCountTask for the current user with the two tip
	 * views from the bottom bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		TextView tv_msgTip = (TextView)findViewById(R.id.tv_msg_tip);
		TextView tv_picTip = (TextView)findViewById(R.id.tv_pic_msg_tip);
		new NotificationTotalCountTask(mContext, new Users(mContext).getUserId(),
				tv_msgTip, tv_picTip).execute();
	}

	/**
	 * Location updates stop with this screen, and the application lets go of its TextViews.
	 */
	@Override
	protected void onDestroy() {
		mLocClient.stop();
		((Location) getApplication()).releaseLocationViews();
		super.onDestroy();
	}

	private boolean mIsStart;
	
	/**
	 * 初始化地址
	 */
	private void initLocation(){
		// The application object holds this activity's TextViews, which lets location results be
		// written to them, until onDestroy. mTv and locationShow both point to tvLocation.
		mLocClient = ((Location)getApplication()).mLocationClient;
		((Location)getApplication()).mTv = tvLocation;
		((Location)getApplication()).proTv = tvPro;
		((Location)getApplication()).cityTv = tvCity;
		((Location)getApplication()).districtTv = tvDistrict;
		((Location)getApplication()).locationShow = tvLocation;
		setLocationOption();
		showLocation();
	}
	
	/**
	 * Turns on GPS, asks for bd09ll coordinates and full address data, and sets a scan span of
	 * 10000 ms, so the client requests a fix every 10 seconds.
	 */
	private void setLocationOption(){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
	}
	
	/**
	 * mIsStart keeps the client from being started twice; the options are set again before both
	 * starting and requesting.
	 */
	private void showLocation() {
		if (!mIsStart) {
			setLocationOption();
			mLocClient.start();
			mIsStart = true;
			// A location is requested only when the client reports that it has started.
			if (mLocClient != null && mLocClient.isStarted()) {
				setLocationOption();
				mLocClient.requestLocation();
			}
		}
	}
}
