/*
 * Shows the signed-in user's message threads from the local contacts table, keeps that table in
 * step with the server, and lets the user filter threads by nickname. At startup and on refresh, a
 * background sync (doGetData) saves the server's newest rows, then counts them and loads the first
 * 20 rows on the UI thread through baseHandler; the download button does the same with older rows
 * through doDownOldData. Scrolling to the end of either list loads the next 20 rows through
 * getMsgData, guarded by the shared isLoading flag and capped by the counted total. The main and
 * search lists keep separate row lists, adapters, page indexes and totals, but share the loading
 * row, isScrolling and the row layout. initControls must run before initEvents, since initEvents
 * wires and loads into the views that initControls finds.
 */
package com.tallanex.chuanba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBMsgList;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.DateTimeFormat;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgActivity extends BaseActivity {

    /**
     * Set by onCreateDialog to the dialog it created last; the sync methods dismiss it when they
     * finish.
     */
    private ProgressDialog pd;
	
    private ListView searchListView;
    
    /**
     * Rows of the nickname search, filled page by page by getMsgData(true) and shown by
     * searchAdapter.
     */
    private List<CBMsgList> searchMsgList = new ArrayList<CBMsgList>();
    private SearchMsgAdapter searchAdapter = new SearchMsgAdapter();

    /**
     * Rows of the main list; getMsgData(false) appends each page of 20 in query order, and adapter
     * positions index straight into this list.
     */
    private List<CBMsgList> msgList = new ArrayList<CBMsgList>();
    private ListView msgListView;
    private MsgAdapter adapter = new MsgAdapter();
    /**
     * Overwritten with the database id of each row that getMsgData reads, so after a load it holds
     * the id of that page's last row.
     */
    private Long LastId = Long.valueOf(0);
    /**
     * Upper bound for main-list paging: onScroll asks for another page only while fewer rows than
     * this are shown; getTotalNum replaces the starting value with the counted rows.
     */
    private int datacTotalNum = 3995;   //总条数
    
    /**
     * True while either list is being dragged or flung; MsgAdapter then binds only a placeholder
     * icon, and the idle handler binds the real icons once scrolling stops.
     */
    private boolean isScrolling = false;
    /**
     * One guard for both lists: it is set before a page load is posted and cleared at the end of
     * getMsgData, so a burst of onScroll calls queues only one page.
     */
    private boolean isLoading = false;
    private LinearLayout ll_loading;
    
   
    /**
     * True until the main list has paged once; while it is true, getMsgData attaches the adapter
     * instead of only notifying it. downOldData sets it back to true.
     */
    private Boolean isFirstPage=true;
    /**
     * Plays the same role for the search list; it is reset on every new keyword and when the
     * search is cleared.
     */
    private Boolean isFirstPageSearch=true;
    /**
     * Upper bound for search paging; while it is 0, onScroll never loads another search page.
     */
    private int search_datacTotalNum = 0;   //搜索总条数
    
    /**
     * Lowest and highest server message ids seen so far, read back from Users at the start of each
     * sync; MaxId is sent as lastid by the new-message sync and MinId by the history download.
     */
    private int MinId = 0;
    private int MaxId = 0;
    /**
     * Sent as pageindex. It starts at "1" and becomes "0" once either sync has saved a row, and it
     * stays "0" for the life of this activity.
     */
    private String strPageIndexString = "1";
    /**
     * The syntype sent by the new-message sync; the history download sends "2" instead.
     */
    private String strSynType = "1";
    /**
     * Zero-based page of the main list; page n covers query rows n*20 to n*20+19.
     */
    private int pageIndex = 0;
    private int pageIndex_search = 0;
    
    private TextView tv_bottom_faxian;
    private TextView tv_bottom_my;
    private TextView tv_bottom_camera;
	private TextView tv_bottom_msg;
    private TextView tv_bottom_picIndex;
    private TextView tv_title;
	private ImageView iv_refresh;
	private ImageView iv_down;
    private ImageButton ib_search_cancle;
    private EditText et_search_keywords;
    private TextView tv_nosearchTextView;
    private TextView tv_noDataTextView;
    private Users users;
    private String mComeFrom = "";
    /**
     * Builds the screen and starts the first sync. users must exist before initControls, which
     * reads the user level. Any exception during setup is dropped, so the screen can end up only
     * partly wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        try{
        users = new Users(mContext);
        initControls();
        initEvents();
        }catch(Exception ex)
        {}
        try //jpush统计 
		{	
		        	// The open is logged to the server only when Location reports an activity
		        	// count of 1 and the launching intent's "from" extra equals "jpush", ignoring
		        	// case.
		        	if (Location.getInstance().getActivityCount()==1)
		        	{
		        		Intent intent = getIntent();
		        		Bundle bundle = intent.getExtras();
		        		
		        		if (bundle!=null)
		        		{
		        			mComeFrom = bundle.getString("from");
		        			if (mComeFrom.equalsIgnoreCase("jpush"))
		                	{
		                		createOpenLog();
		                	}	
		        		}
		        	}
	        
	        }
	       catch(Exception e)
	       {
	        e.printStackTrace();}
        
    }
    /**
     * Finds the views and binds the top-bar buttons; the history download button is set up only
     * for users whose level is above 1.
     */
    private void initControls(){
    	 
    	tv_title = (TextView) findViewById(R.id.tv_title);
    	tv_title.setText("消息");
    	
    	if (users.getUserLevel() > 1) {
	    	iv_down = (ImageView)findViewById(R.id.img_topleft);
	    	iv_down.setImageResource(R.drawable.icon_download);
	    	iv_down.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					String strMessage = "下载历史消息，可能需要耗用较多流量，花费较长时间，是否确定？";
					alert.setMessage(strMessage)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							removeDialog(0);
							showDialog(0);
							// downOldData returns at once because the download runs on its own
							// thread; the dialog stays up until that thread dismisses pd.
							downOldData();
						}
					})
					.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.create().show();
					
				}
	    		
	    	});
    	}
    	iv_refresh = (ImageView)findViewById(R.id.img_topright);
    	iv_refresh.setImageResource(R.drawable.icon_refresh);
    	iv_refresh.setOnClickListener(new View.OnClickListener(){
 
			@Override
			public void onClick(View v) {
				removeDialog(1);
				showDialog(1);
				refresh();
				
			}
    		
    	});
    	
    	ib_search_cancle = (ImageButton) findViewById(R.id.msg_ib_search_cancle);
    	// Clearing through this button also empties the keyword field, which fires the text
    	// watcher.
    	ib_search_cancle.setOnClickListener(clearSearch());
    	et_search_keywords = (EditText) findViewById(R.id.msg_et_search_keywords);
    	et_search_keywords.addTextChangedListener(tw);
        // ll_loading is the loading row that onScroll shows while a page is being read and
        // getMsgData hides when it is done.
        searchListView = (ListView) findViewById(R.id.msg_search_pic_listview);
        tv_nosearchTextView = (TextView) findViewById(R.id.msg_tv_nosearch);
        tv_noDataTextView = (TextView) findViewById(R.id.msg_tv_no_data);
        msgListView = (ListView) findViewById(R.id.msg_listview);
        ll_loading=(LinearLayout)findViewById(R.id.msg_linearlayout_progress);
        tv_bottom_picIndex = (TextView) findViewById(R.id.bottom_tv_pic);
        
        tv_bottom_msg = (TextView) findViewById(R.id.bottom_tv_msg);
        // Marks the message tab as the current one by giving it the highlighted bottom drawable.
        tv_bottom_msg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bottom_msg_on);
        tv_bottom_camera = (TextView) findViewById(R.id.bottom_tv_camera);
        tv_bottom_faxian = (TextView) findViewById(R.id.bottom_tv_faxian);
        tv_bottom_my = (TextView) findViewById(R.id.bottom_tv_my);
    }
    /**
     * Wires the bottom tabs, installs the paging scroll listeners on both lists and starts the
     * first sync. The listeners are in place before the first page arrives.
     */
    private void initEvents(){

    	tv_bottom_picIndex.setOnClickListener(clickGoPicIndex());
    	tv_bottom_camera.setOnClickListener(clickGoPublish());
        tv_bottom_faxian.setOnClickListener(clickGoFaXian());
        tv_bottom_my.setOnClickListener(clickGoMy());
        
        deleteSortTable();
    	getMsgDataPage();
		
    	// This first showDialog(1) creates the dialog through onCreateDialog, so pd is set before
    	// the sync thread started below can dismiss it.
    	showDialog(1);
        // getData returns at once; the first page appears later on the UI thread, after the sync
        // and the count.
        getData();
        showNewMsgTip();
    }
    /**
     * Id 0 is the history download and id 1 the new-message check. pd points to the last dialog
     * created here, and the loaders dismiss that one. The buttons remove their dialog before
     * showing it, so the one shown is always created here again.
     */
    protected Dialog onCreateDialog(int id) {
    	pd = new ProgressDialog(this);
    	if (id==0) {
    		pd.setMessage("正在下载历史消息……");
    	}
    	else if (id==1) {
    		pd.setMessage("正在检查新消息……");
    		
    	}
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		return pd;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    /**
     * Counts the user's rows and stores the count in datacTotalNum. It leaves out every message id
     * that has a type 3 or 4 row with isread 0; because the syncs store isread "0" when the unread
     * count is "0", a type 3 row with nothing unread is hidden. getMsgData applies the same
     * filter, so the count matches the rows that paging can reach. A count query returns one row
     * even for an empty table, which gives 0.
     */
    private void getTotalNum()
    {
		String SQL = "select count(id) as totNum from contacts "
                   + "where MUserId='"+userId+"' "
                   + "and xiaoxiid not in (select xiaoxiid from contacts where MUserId='"+userId+"' and ( (msgtype=3 or msgtype=4) and isread=0 ) ) "; ///排除要屏蔽的消息
		Cursor cursor = new SQLiteUtils().rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
	    	datacTotalNum = cursor.getInt(0);
        }
        cursor.close();
    }
    
    /**
     * Counts the rows whose nickname contains the trimmed keyword, with the same exclusion as
     * getTotalNum, into search_datacTotalNum. The keyword is bound as "%keyword%", so "an" matches
     * both "Jane" and "Dana".
     */
    private void getSearchTotalNum()
    {
    	String strSearchNickName = et_search_keywords.getText().toString().trim();
    	// 搜索词作为参数绑定
    	String SQL = " select count(id) as totNum from contacts "
                   + "where nickname like ? "
                   + "and MUserId='"+userId+"' "
                   + "and xiaoxiid not in (select xiaoxiid from contacts where MUserId='"+userId+"' and ( (msgtype=3 or msgtype=4) and isread=0 ) )  ";
		Cursor cursor = new SQLiteUtils().rawQuery(SQL, new String[] { "%" + strSearchNickName + "%" });
        if (cursor.moveToFirst()) {
	    	search_datacTotalNum = cursor.getInt(0);
        }
        cursor.close();
    }
    
    /**
     * Starts from an empty list at the first page, then reruns the sync and a page load into it.
     */
    private void refresh() {
    	// A new list object replaces the old one; the adapter reads msgList on every call, so the
    	// notify shows an empty list until the reload appends rows.
    	msgList = new ArrayList<CBMsgList>();
    	adapter.notifyDataSetChanged();
    	pageIndex = 0;
    	deleteSortTable();
		getData();
    }
    
    private void deleteSortTable() {
    }
    /**
     * Reads one page of 20 rows for the main list or the search list and appends them as CBMsgList
     * items. It must run on the UI thread because it updates adapters and views; the sync and
     * scroll paths post it through baseHandler. It ends by hiding the loading row and clearing
     * isLoading, which lets onScroll ask for the next page.
     */
    private void getMsgData(Boolean isSearch) {
    	
    	int begin;
    	if (isSearch)
    		begin=pageIndex_search * 20;
    	else
    		begin=pageIndex * 20;    	
        // Rows with isread "1" (unread) sort first, then by newest MkTime. The offset comes from
        // the page index, so page 2 gives "limit 40,20", which is rows 41 to 60.
        String strOrderBy = " IsRead desc, MkTime desc limit " + begin + ",20";
        String strWhere = " MUserId='"+userId+"' "
        		         +"and xiaoxiid not in (select xiaoxiid from contacts where MUserId='"+userId+"' and ( (msgtype=3 or msgtype=4) and isread=0 ) ) "; ///排除要屏蔽的消息;
        // The main query has no placeholder, so it gets an empty argument array; only the search
        // query binds the keyword.
        Object[] whereArgs = new Object[0];
        if (isSearch)
        {
        	String strSearchNickName = et_search_keywords.getText().toString().trim();
        	strWhere = " nickname like ? "
        		     + "and MUserId='"+userId+"'  "
        		     + "and xiaoxiid not in (select xiaoxiid from contacts where MUserId='"+userId+"' and ( (msgtype=3 or msgtype=4) and isread=0 ) ) "; ///排除要屏蔽的消息;
        	whereArgs = new Object[] { "%" + strSearchNickName + "%" };
        }
        // The limit travels inside the order-by text, so it follows ORDER BY in the SQL that
        // ActiveAndroid builds.
        List<DB_MyContacts> db_MyContacts = new Select().from(DB_MyContacts.class).where(strWhere, whereArgs).orderBy(strOrderBy).execute();
        if(db_MyContacts.size()>0)
        {		
            for (DB_MyContacts result : db_MyContacts) {
                	
            		CBMsgList cbMsgList = new CBMsgList();
                	cbMsgList.setStrUserId(result.userid);
                	cbMsgList.setStrNickName(result.nickname);
                	cbMsgList.setStrSex(result.sex);
                	cbMsgList.setStrIcon(result.icon);
                	cbMsgList.setStrMsgType(result.msgtype);
                	cbMsgList.setStrMsgContent(result.msgcontent);
                	cbMsgList.setStrMsgTime(result.mktime);
                	cbMsgList.setStrNewMsgCount(result.newmsgcount);
                	cbMsgList.setReceiveUserId(result.receiveuserid);
                	
                	LastId = result.getId();
                	if (isSearch)
                		searchMsgList.add(cbMsgList);
                	else
                		msgList.add(cbMsgList);
            }
            
            // On the first page the adapter is attached to the list view; later pages only notify
            // it, since they append to the same list.
            if (isSearch)
            {
            	if (!isFirstPageSearch) {
            		searchAdapter.notifyDataSetChanged();
            	} else {
            		if(searchMsgList.size() <= 0) {
            			tv_nosearchTextView.setVisibility(View.VISIBLE);
            		} else {
            			tv_nosearchTextView.setVisibility(View.GONE);
            			searchListView.setAdapter(searchAdapter);
            		}
            	}
            }
            else
            {
            	// A non-empty page hides the no-data text, in case an earlier empty load showed
            	// it.
            	tv_noDataTextView.setVisibility(View.GONE);
                msgListView.setVisibility(View.VISIBLE);
	            if (!isFirstPage) {
	            	adapter.notifyDataSetChanged();
	            }
	            else{
	            	msgListView.setAdapter(adapter);
	            	
	            }
            }
            
        } else {
        	// An empty page shows the empty-state text only when nothing was loaded before, so
        	// reading past the last page keeps the rows already shown.
        	if (isSearch)
        	{
        		if (searchMsgList.size() <= 0) {
        			searchListView.setVisibility(View.GONE);
        			tv_nosearchTextView.setVisibility(View.VISIBLE);
        		}
        	}
        	else
        	{
        		if (msgList.size() <= 0) {
        			tv_noDataTextView.setVisibility(View.VISIBLE);
                    msgListView.setVisibility(View.GONE);
        		}
        	}
        }
        
        // Every path through the method reaches these two lines, the empty-page path included.
        ll_loading.setVisibility(View.GONE);
        isLoading = false;
	}

    /**
     * Builds the scroll listeners for both lists and installs them. Each listener binds real icons
     * and badges when scrolling stops, and asks for the next page when the last row comes into
     * view.
     */
    private void getMsgDataPage()
    {
    	AbsListView.OnScrollListener msgListViewListenner = new AbsListView.OnScrollListener() {
    		@Override  
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			try {
            		switch (scrollState) {
                    // Rebinds the visible rows by hand because getView set only a placeholder icon
                    // while isScrolling was true; any exception in the loop is dropped by the
                    // catch below.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
                        isScrolling = false;  

                        // Child i of the list view shows list item startindex + i; with rows 10 to
                        // 16 on screen, child 0 shows msgList item 10.
                        int startindex=msgListView.getFirstVisiblePosition(); //获取第一可见位置，  
                        int count=msgListView.getChildCount();               //获取可见数量  
                        
                        for(int i=0; i<count; i++)  
                        {  
                            int currentpostion=startindex + i; 

                            CBMsgList cbMsgList = msgList.get(currentpostion);
                            View viewchildren=msgListView.getChildAt(i);
                            String strUserId = cbMsgList.getStrUserId();
                            String strMsgType = cbMsgList.getStrMsgType();
                            String imgIconUrl = cbMsgList.getStrIcon();
                            String strReceiveUserid = cbMsgList.getReceiveUserId();
                            
                            TextView tv_nickname = (TextView) viewchildren.findViewById(R.id.msg_tv_nickname);
                            TextView tv_content = (TextView) viewchildren.findViewById(R.id.msg_tv_content);
                            if (strMsgType.equals("5")) {
                            	tv_nickname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_sx, 0, 0, 0);
                            	tv_nickname.setCompoundDrawablePadding(10);
                            }
                            else {
                            	tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            
                            if (strMsgType.equals("3") || strMsgType.equals("4")) {
                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            else {
	                            if (userId.equals(strReceiveUserid)) { //是属于我的消息就是收信箱
	                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_get, 0, 0, 0);
	                            }
	                            else {
	                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_send, 0, 0, 0);
	                            }
	                            tv_content.setCompoundDrawablePadding(10);
                            }
                            
                            // The badge shows the unread count capped at 99, so 150 shows "99"; a
                            // count of 0 hides the badge.
                            int newcount = Integer.valueOf(cbMsgList.getStrNewMsgCount());
                            TextView tv_newcount = (TextView) viewchildren.findViewById(R.id.msg_tv_newcount);
                            if (newcount > 0) {
                            	if (newcount>99)
                            		tv_newcount.setText("99");
                            	else	
                            		tv_newcount.setText(String.valueOf(newcount));
                            	tv_newcount.setVisibility(View.VISIBLE);
                            }
                            else {
                            	tv_newcount.setVisibility(View.GONE);
                            }
                            
                            UserIconImageView imgIcon=(UserIconImageView) viewchildren.findViewById(R.id.msg_iv_icon);

                            // Types 3 and 4 use fixed icons and clear the icon's user id; every
                            // other type loads the contact's picture through imageLoader.
                            if (strMsgType.equals("3")) {
                            	imgIcon.setImageResource(R.drawable.msg_zan_icon); // 设置头像
                            	imgIcon.setIconUserId("");
                            } else if (strMsgType.equals("4")) {
                            	imgIcon.setImageResource(R.drawable.msg_fensi_icon); // 设置头像
                            	imgIcon.setIconUserId("");
                            }
                            else {
                            	imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl), imgIcon, CBUIL.optionsUserIcon,imageLoaderListener);
                            	imgIcon.setIconUserId(strUserId);
                            }
                        }
                        break;  
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
                        isScrolling = true;  
                        break;  
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
                        isScrolling = true;  
                        break;  
                    default:  
                        break;  
                    }
            	} catch (Exception e) {}
        	}
        	
            @Override  
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
            	// Asks for the next page when the list has rows, fewer than datacTotalNum are
            	// loaded, the last row is visible and no load is running. Example: with 20 rows
            	// loaded and a total of 35, a first visible row of 12 with 8 rows visible gives 20
            	// == 20, so page 1 is loaded; once 35 rows are in the list, the bound stops
            	// paging.
            	if ((totalItemCount > 0) && (totalItemCount < datacTotalNum) && (firstVisibleItem + visibleItemCount == totalItemCount) && (!isLoading)) {
            		isFirstPage = false;
            		ll_loading.setVisibility(View.VISIBLE);
            		
            		// Set here, before the load is posted, so further onScroll calls in the same
            		// gesture fail the check above.
            		isLoading = true;   	
            		pageIndex++;
            		// The page load is queued on baseHandler and runs after this scroll callback
            		// returns.
            		baseHandler.post(new Runnable(){
    	                public void run() {
    	                	getMsgData(false);
    	                }
            		});
            	}
            }  
        };
        
        // The search list's listener repeats the main one, but works on searchMsgList,
        // searchListView, the search total and the search page index.
        AbsListView.OnScrollListener searchMsgListViewListenner = new AbsListView.OnScrollListener() {
    		@Override  
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    			
    			try {
            		switch (scrollState) {
                    // 当不滚动时  
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
                        isScrolling = false;  

                        int startindex=searchListView.getFirstVisiblePosition(); //获取第一可见位置，  
                        int count=searchListView.getChildCount();               //获取可见数量  
                        
                        for(int i=0; i<count; i++)  
                        {  
                            int currentpostion=startindex + i;  //当前是第i个对象  
                            
                            CBMsgList cbMsgList = searchMsgList.get(currentpostion);
                            View viewchildren=searchListView.getChildAt(i);
                            String strUserId = cbMsgList.getStrUserId();
                            String strMsgType = cbMsgList.getStrMsgType();
                            String imgIconUrl = cbMsgList.getStrIcon();
                            String strReceiveUserid = cbMsgList.getReceiveUserId();
                            
                            TextView tv_nickname = (TextView) viewchildren.findViewById(R.id.msg_tv_nickname);
                            TextView tv_content = (TextView) viewchildren.findViewById(R.id.msg_tv_content);
                            if (strMsgType.equals("5")) {
                            	tv_nickname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_sx, 0, 0, 0);
                            	tv_nickname.setCompoundDrawablePadding(10);
                            }
                            else {
                            	tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            
                            if (strMsgType.equals("3") || strMsgType.equals("4")) {
                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                            else {
	                            if (userId.equals(strReceiveUserid)) { //是属于我的消息就是收信箱
	                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_get, 0, 0, 0);
	                            }
	                            else {
	                            	tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_send, 0, 0, 0);
	                            }
	                            tv_content.setCompoundDrawablePadding(10);
                            }
                            
                            int newcount = Integer.valueOf(cbMsgList.getStrNewMsgCount());
                            TextView tv_newcount = (TextView) viewchildren.findViewById(R.id.msg_tv_newcount);
                            if (newcount > 0) {
                            	if (newcount>99)
                            		tv_newcount.setText("99");
                            	else	
                            		tv_newcount.setText(String.valueOf(newcount));
                            	tv_newcount.setVisibility(View.VISIBLE);
                            }
                            else {
                            	tv_newcount.setVisibility(View.GONE);
                            }
                            
                            UserIconImageView imgIcon=(UserIconImageView) viewchildren.findViewById(R.id.msg_iv_icon);

                            if (strMsgType.equals("3")) {
                            	imgIcon.setImageResource(R.drawable.msg_zan_icon); // 设置头像
                            	imgIcon.setIconUserId("");
                            } else if (strMsgType.equals("4")) {
                            	imgIcon.setImageResource(R.drawable.msg_fensi_icon); // 设置头像
                            	imgIcon.setIconUserId("");
                            }
                            else {
                            	imageLoader.displayImage(Location.getInstance().formatImgUrl(imgIconUrl), imgIcon, CBUIL.optionsUserIcon,imageLoaderListener);
                            	imgIcon.setIconUserId(strUserId);
                            }
                        }
                        break;  
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:  
                        isScrolling = true;  
                        break;  
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
                        isScrolling = true;  
                        break;  
                    default:  
                        break;  
                    }
            	} catch (Exception e) {}
        	}
        	
            @Override  
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
            	// Search paging stops at search_datacTotalNum, which getSearchTotalNum sets before
            	// the first search page is read.
            	if ((totalItemCount > 0) && (totalItemCount < search_datacTotalNum) && (firstVisibleItem + visibleItemCount == totalItemCount) && (!isLoading)) {
            		isFirstPageSearch = false;
            		ll_loading.setVisibility(View.VISIBLE);
            		
            		isLoading = true;   	
            		pageIndex_search++;
            		baseHandler.post(new Runnable(){
    	                public void run() {
    	                	getMsgData(true);
    	                }
            		});
            	}
            }  
        };
        // PauseOnScrollListener pauses image loading during touch scrolls and flings, and passes
        // the scroll events on to the listener it wraps.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true,msgListViewListenner);  
        PauseOnScrollListener search_listener = new PauseOnScrollListener(imageLoader, true, true,searchMsgListViewListenner);  
        msgListView.setOnScrollListener(listener);  
        searchListView.setOnScrollListener(search_listener); 
    }
    
    /**
     * Each of these four factories returns a listener that hands navigation to a new Common bound
     * to this activity.
     */
    private View.OnClickListener clickGoFaXian()
	{  
    	return new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 				new Common(MsgActivity.this).goFaXian();
 			}
 		};
	}
    private View.OnClickListener clickGoPicIndex()
	{  
    	return new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 				new Common(MsgActivity.this).goPicIndex();
  			}
 		};
	}
    private View.OnClickListener clickGoPublish()
	{  
    	return new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 				new Common(MsgActivity.this).goCamera();
  			}
 		};
	}
    private View.OnClickListener clickGoMy()
	{  
    	return new View.OnClickListener() {
 			@Override
 			public void onClick(View v)
 			{
 				new Common(MsgActivity.this).goMy();
  			}
 		};
	}
 /**
  * Binds msgList rows to the msg_listview layout for the main list; item ids are simply positions.
  */
 private class MsgAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
        	return msgList.size();
        }

        @Override
        public Object getItem(int position) {
            return msgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	try {
            	ViewHolder viewHolder = null;
            	// A new row inflates the layout and keeps its child views in a ViewHolder under
            	// tag_viewholder_msg; a recycled row gets its holder back from that tag.
            	if (convertView == null) {
            		viewHolder = new ViewHolder();
                    convertView = View.inflate(MsgActivity.this, R.layout.msg_listview, null);
                    
                	viewHolder.iv_icon = (UserIconImageView) convertView.findViewById(R.id.msg_iv_icon);
                	viewHolder.tv_newcount = (TextView) convertView.findViewById(R.id.msg_tv_newcount);
                	viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.msg_tv_nickname);
                	viewHolder.tv_lasttime = (TextView) convertView.findViewById(R.id.msg_tv_lasttime);
                	viewHolder.tv_content = (TextView) convertView.findViewById(R.id.msg_tv_content);
                	convertView.setTag(R.id.tag_viewholder_msg, viewHolder);
                	    	
            	} else {
            		viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder_msg);
            	}
            	
            	final CBMsgList cbMsgList = msgList.get(position);
            	final String strUserId = cbMsgList.getStrUserId();
            	final String strNickName = cbMsgList.getStrNickName();
            	final String strMsgType = cbMsgList.getStrMsgType();
            	final String strIconUrl = cbMsgList.getStrIcon();
            	String strReceiveUserid = cbMsgList.getReceiveUserId();
            	final String strContent = cbMsgList.getStrMsgContent();
            	
            	// Type 5 gets a marker drawable before the nickname and other types get none; this
            	// is set on every bind because rows are recycled.
            	if (strMsgType.equals("5")) {
                	viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_sx, 0, 0, 0);
                	viewHolder.tv_nickname.setCompoundDrawablePadding(10);
                }
                else {
                	viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                
                // Types 3 and 4 get no direction icon. Other types are marked as received when the
                // receiver id is the signed-in user, and as sent otherwise.
                if (strMsgType.equals("3") || strMsgType.equals("4")) {
                	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                else {
                    if (userId.equals(strReceiveUserid)) { //是属于我的消息就是收信箱
                    	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_get, 0, 0, 0);
                    }
                    else {
                    	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_send, 0, 0, 0);
                    }
                    viewHolder.tv_content.setCompoundDrawablePadding(10);
                }
                
                // While scrolling, only the placeholder is set, so no image requests start; the
                // idle handler in getMsgDataPage fills in the real icons later.
                if (isScrolling)
                {
                	viewHolder.iv_icon.setImageResource(R.drawable.sns_face_small); // 设置头像
                }
                else
                {
	                if (strMsgType.equals("3")) {
	                	viewHolder.iv_icon.setImageResource(R.drawable.msg_zan_icon); // 设置头像
	                	viewHolder.iv_icon.setIconUserId("");
	                } else if (strMsgType.equals("4")) {
	                	viewHolder.iv_icon.setImageResource(R.drawable.msg_fensi_icon); // 设置头像
	                	viewHolder.iv_icon.setIconUserId("");
	                }
	                else {
	                	// The placeholder is set before the asynchronous load, so a recycled row
	                	// does not show the previous contact's picture in the meantime.
	                	viewHolder.iv_icon.setImageResource(R.drawable.sns_face_small); // 设置头像
	                	imageLoader.displayImage(Location.getInstance().formatImgUrl(strIconUrl),viewHolder.iv_icon, CBUIL.optionsUserIcon,imageLoaderListener);
	                	viewHolder.iv_icon.setIconUserId(strUserId);
	                }
                }
                
                int newcount = Integer.valueOf(cbMsgList.getStrNewMsgCount());
                // The tag keeps the full unread count as text while the label is capped at 99; the
                // click handler subtracts the tag's value from the total.
                viewHolder.tv_newcount.setTag(String.valueOf(newcount));
                if (newcount > 0) {
                	if (newcount>99)
                		viewHolder.tv_newcount.setText("99");
                	else
                		viewHolder.tv_newcount.setText(String.valueOf(newcount));
                	viewHolder.tv_newcount.setVisibility(View.VISIBLE);
                }
                else {
                	viewHolder.tv_newcount.setVisibility(View.GONE);
                }
                
                viewHolder.tv_nickname.setText(cbMsgList.getStrNickName());
    			viewHolder.tv_lasttime.setText(DateTimeFormat.FormatSimple(cbMsgList.getStrMsgTime()));
				viewHolder.tv_content.setText(strContent);
                
				// The listener captures this row's values, so it is replaced each time a recycled
				// view is bound.
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Types 1 and 5 open a conversation with the contact, types 3 and 4 open
						// fixed lists, and any other type only clears the badge.
						if (strMsgType.equals("1")) {
	                         new Common(MsgActivity.this).sendXiaoXi(strUserId,strNickName,strIconUrl);
	                     } else if (strMsgType.equals("3")) {
	                         new Common(MsgActivity.this).goZanListPic();
	                     } else if (strMsgType.equals("4")) {
	                         new Common(MsgActivity.this).goMyFenSi();
	                     } else if (strMsgType.equals("5")) {
	                         new Common(MsgActivity.this).sendSiXin(strUserId,strNickName,strIconUrl);
	                     }
				         // Zeroing the model's count makes the next bind of this row show no badge
				         // and tag it "0".
				         cbMsgList.setStrNewMsgCount("0");
		                 TextView tv_msgTip = (TextView)MsgActivity.this.findViewById(R.id.tv_msg_tip);
		                 TextView tv_newcount = (TextView)v.findViewById(R.id.msg_tv_newcount);
		                 String strNewCount = tv_newcount.getTag().toString();
		                 String strTotalNewCount = tv_msgTip.getText().toString();
		                 // Subtracts this row's unread count from the total in the tab tip: a tip
		                 // of "12" and a tag of "5" leave 7 shown, and a result of 0 or below
		                 // shows "0" and hides the tip. Emptying the row's tag afterwards makes a
		                 // second click before a rebind skip the subtraction.
		                 if (!TextUtils.isEmpty(strTotalNewCount) && !TextUtils.isEmpty(strNewCount)) {
		                	 	 int tot = Integer.valueOf(strTotalNewCount);
		                	 	 int single = Integer.valueOf(strNewCount);
		                	 	 int count = tot - single;
			                     // The tip's tag receives the uncapped remainder as an Integer.
			                     tv_msgTip.setTag(count);
			                     tv_newcount.setTag("");
			                     if (count > 0) {
			                    	 if (count>99)
			                    		 tv_msgTip.setText("99");
			                    	 else
			                    		 tv_msgTip.setText(String.valueOf(count));
			                     }
			                     else {
			                    	 tv_msgTip.setText("0");
			                    	 tv_msgTip.setVisibility(View.GONE);
			                     }
		                 }
		                 tv_newcount.setText("");
		                 tv_newcount.setVisibility(View.GONE);
					}
				});

            	
        	} catch (Exception e) {
    			// Any failure while binding is reported to baseHandler as message 2, and the row
    			// view is returned as it stands.
    			Message msg = baseHandler.obtainMessage();
    			msg.what = 2;
    			baseHandler.sendMessage(msg);
    		}
        	
        	return convertView;
        }
    }
    
    /**
     * Holds the five child views of one main-list row, so that rebinding skips findViewById.
     */
    private class ViewHolder {
		public UserIconImageView iv_icon;
        public TextView tv_newcount;
        public TextView tv_nickname;
        public TextView tv_lasttime;
        public TextView tv_content;
    }
    
    /**
     * Binds searchMsgList rows with the same layout and click handling as MsgAdapter, but has no
     * isScrolling check, so contact icons are requested at once.
     */
    private class SearchMsgAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
        	return searchMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	try {
        		searchViewHolder viewHolder = null;
            	if (convertView == null) {
            		viewHolder = new searchViewHolder();
                    convertView = View.inflate(MsgActivity.this, R.layout.msg_listview, null);
                    
                	viewHolder.iv_icon = (UserIconImageView) convertView.findViewById(R.id.msg_iv_icon);
                	viewHolder.tv_newcount = (TextView) convertView.findViewById(R.id.msg_tv_newcount);
                	viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.msg_tv_nickname);
                	viewHolder.tv_lasttime = (TextView) convertView.findViewById(R.id.msg_tv_lasttime);
                	viewHolder.tv_content = (TextView) convertView.findViewById(R.id.msg_tv_content);
                	convertView.setTag(R.id.tag_viewholder_msg, viewHolder);
                	    	
            	} else {
            		viewHolder = (searchViewHolder) convertView.getTag(R.id.tag_viewholder_msg);
            	}
            	
            	final CBMsgList cbMsgList = searchMsgList.get(position);
            	final String strUserId = cbMsgList.getStrUserId();
            	final String strNickName = cbMsgList.getStrNickName();
            	final String strMsgType = cbMsgList.getStrMsgType();
            	final String strIconUrl = cbMsgList.getStrIcon();
            	String strReceiveUserid = cbMsgList.getReceiveUserId();
            	final String strContent = cbMsgList.getStrMsgContent();
            	
            	if (strMsgType.equals("5")) {
                	viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_sx, 0, 0, 0);
                	viewHolder.tv_nickname.setCompoundDrawablePadding(10);
                }
                else {
                	viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                
                if (strMsgType.equals("3") || strMsgType.equals("4")) {
                	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                else {
                    if (userId.equals(strReceiveUserid)) { //是属于我的消息就是收信箱
                    	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_get, 0, 0, 0);
                    }
                    else {
                    	viewHolder.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_send, 0, 0, 0);
                    }
                    viewHolder.tv_content.setCompoundDrawablePadding(10);
                }
                
                
                if (strMsgType.equals("3")) {
                	viewHolder.iv_icon.setImageResource(R.drawable.msg_zan_icon); // 设置头像
                	viewHolder.iv_icon.setIconUserId("");
                } else if (strMsgType.equals("4")) {
                	viewHolder.iv_icon.setImageResource(R.drawable.msg_fensi_icon); // 设置头像
                	viewHolder.iv_icon.setIconUserId("");
                }
                else {
                	viewHolder.iv_icon.setImageResource(R.drawable.sns_face_small); // 设置头像
                	imageLoader.displayImage(Location.getInstance().formatImgUrl(strIconUrl), viewHolder.iv_icon, CBUIL.optionsUserIcon,imageLoaderListener);
                	viewHolder.iv_icon.setIconUserId(strUserId);
                }
                
                int newcount = Integer.valueOf(cbMsgList.getStrNewMsgCount());
                viewHolder.tv_newcount.setTag(String.valueOf(newcount));
                if (newcount > 0) {
                	if (newcount>99)
                		viewHolder.tv_newcount.setText("99");
                	else
                		viewHolder.tv_newcount.setText(String.valueOf(newcount));
                	viewHolder.tv_newcount.setVisibility(View.VISIBLE);
                }
                else {
                	viewHolder.tv_newcount.setVisibility(View.GONE);
                }
                
                viewHolder.tv_nickname.setText(cbMsgList.getStrNickName());
    			viewHolder.tv_lasttime.setText(DateTimeFormat.FormatSimple(cbMsgList.getStrMsgTime()));
				viewHolder.tv_content.setText(strContent);
                
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (strMsgType.equals("1")) {
	                         new Common(MsgActivity.this).sendXiaoXi(strUserId,strNickName,strIconUrl);
	                     } else if (strMsgType.equals("3")) {
	                         new Common(MsgActivity.this).goZanListPic();
	                     } else if (strMsgType.equals("4")) {
	                         new Common(MsgActivity.this).goMyFenSi();
	                     } else if (strMsgType.equals("5")) {
	                         new Common(MsgActivity.this).sendSiXin(strUserId,strNickName,strIconUrl);
	                     }
				         cbMsgList.setStrNewMsgCount("0");
		                 TextView tv_msgTip = (TextView)MsgActivity.this.findViewById(R.id.tv_msg_tip);
		                 TextView tv_newcount = (TextView)v.findViewById(R.id.msg_tv_newcount);
		                 String strNewCount = tv_newcount.getTag().toString();
		                 String strTotalNewCount = tv_msgTip.getText().toString();
		                 if (!TextUtils.isEmpty(strTotalNewCount) && !TextUtils.isEmpty(strNewCount)) {
		                	 	 int tot = Integer.valueOf(strTotalNewCount);
		                	 	 int single = Integer.valueOf(strNewCount);
		                	 	 int count = tot - single;
			                     tv_msgTip.setTag(count);
			                     tv_newcount.setTag("");
			                     if (count > 0) {
			                    	 if (count>99)
			                    		 tv_msgTip.setText("99");
			                    	 else
			                    		 tv_msgTip.setText(String.valueOf(tot-single));
			                     }
			                     else {
			                    	 tv_msgTip.setText("0");
			                    	 tv_msgTip.setVisibility(View.GONE);
			                     }
		                 }
		                 tv_newcount.setText("");
		                 tv_newcount.setVisibility(View.GONE);
					}
				});

            	
        	} catch (Exception e) {
    			Message msg = baseHandler.obtainMessage();
    			msg.what = 2;
    			baseHandler.sendMessage(msg);
    		}
        	
        	return convertView;
        }
    }
    
    /**
     * Has the same fields as ViewHolder and is used by the search rows.
     */
    private class searchViewHolder {
		public UserIconImageView iv_icon;
        public TextView tv_newcount;
        public TextView tv_nickname;
        public TextView tv_lasttime;
        public TextView tv_content;
    }
    
    /**
     * Runs the new-message sync and the count on a new thread, then posts the first-page load to
     * the UI thread. The count runs after the sync, so the paging bound includes the rows the sync
     * just saved.
     */
    public void getData() {
		new Thread() {
			public void run() {
				doGetData();
				getTotalNum();
				baseHandler.post(new Runnable(){
	                public void run() {
	                	getMsgData(false);
	                }
	            });
			}
		}.start();
	}
    
    /**
     * Fetches messages newer than the saved last id and stores them, calling itself again after
     * every non-empty batch until the server returns an empty list. It sends message 2 to
     * baseHandler when there is no response or any exception, and message 1 with the server's text
     * when code is not "0".
     */
    private void doGetData() {
		try {
			// These are read again at every call, so a recursive call starts from the ids saved by
			// the batch before it.
			MinId = users.getSyncContactMinId(userId);
			MaxId = users.getSyncContactLastId(userId);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "chuanba_getsynnotificationlist"));
			params.add(new BasicNameValuePair("v", "2.0"));
			params.add(new BasicNameValuePair("userid", userId));
			params.add(new BasicNameValuePair("lastid", String.valueOf(MaxId)));
			params.add(new BasicNameValuePair("sign", users.getEcryptSign()));
			params.add(new BasicNameValuePair("pageindex", strPageIndexString));
			params.add(new BasicNameValuePair("syntype", strSynType));
						
			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject == null) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
				pd.dismiss();
			} else {
				// code and msg are read before the check, so a reply without them goes to the
				// catch block and is reported as message 2.
				String code = jsonObject.getString("code");
				String strMsg = jsonObject.getString("msg");
				
				if (!code.equals("0")) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 1;
					msg.obj = strMsg;
					baseHandler.sendMessage(msg);
					pd.dismiss();
				} else {
					JSONObject subJsonObject = jsonObject.getJSONObject("smsinfo");
					JSONArray jsonArray = subJsonObject.getJSONArray("smslist");
					subJsonObject.getInt("pagesize");
					
					// The whole batch is written in one ActiveAndroid transaction, committed after
					// the loop.
					if (jsonArray.length() > 0) {
						ActiveAndroid.beginTransaction();
						for (int i = 0; i < jsonArray.length(); i++) {
							DB_MyContacts contacts = new DB_MyContacts();
							JSONObject jsonContactInfo = (JSONObject) jsonArray.opt(i);
							
							// Deleting the row with the same owner, contact and type before saving
							// keeps one row per contact and type, holding the latest message.
							new Delete().from(DB_MyContacts.class).where("MUserId = ? and UserId = ? and MsgType = ?", userId,jsonContactInfo.getString("userid"),jsonContactInfo.getString("msgtype")).execute();
							contacts.xiaoxiid = jsonContactInfo.getLong("id");
							contacts.muserid = userId;
							contacts.userid = jsonContactInfo.getString("userid");
							contacts.nickname = jsonContactInfo.getString("usernickname");
							contacts.sex = jsonContactInfo.getString("usersex");
							contacts.icon = jsonContactInfo.getString("usericon");
							contacts.msgtype = jsonContactInfo.getString("msgtype");
							contacts.msgcontent = jsonContactInfo.getString("lastmsgcontent");
							contacts.mktime = jsonContactInfo.getString("lastmsgtime");
							contacts.newmsgcount = jsonContactInfo.getString("noreadnum");
							// isread is "1" when the server reports unread messages and "0"
							// otherwise; getTotalNum and getMsgData rely on this to sort unread
							// rows first and to hide read type 3 and 4 rows.
							if (contacts.newmsgcount.equals("0"))
								contacts.isread = "0";
							else
								contacts.isread = "1";
							contacts.receiveuserid = jsonContactInfo.getString("ReceiveUserId");
							contacts.save();

							
							// After any row is saved, later requests send pageindex "0".
							strPageIndexString = "0";
							int id = jsonContactInfo.getInt("id");
							// MaxId and the saved last id follow the id of each row in turn and
							// end at the id of the batch's last row. The min id is saved only
							// while none is stored yet, so it marks where history downloads begin.
							if (id > 0) {
								MaxId = id;
								
								users.saveSyncContactLastId(userId, id);
								if (MinId == 0) {
									users.saveSyncContactMinId(userId, id);
								}
							}
						}
						ActiveAndroid.setTransactionSuccessful();
						ActiveAndroid.endTransaction();
						
						// If a batch ends with id 120, the next call sends lastid 120; an empty
						// reply ends the chain.
						if (jsonArray.length() > 0) {
							doGetData();
						}
					}
					// pd is dismissed after the recursive call returns, so each level of the chain
					// that gets this far dismisses it once.
					pd.dismiss();
				}
			}
		} catch (Exception e) {
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
		}
	}
    
    /**
     * Downloads history on a worker thread, then posts a reload that resets paging, so it starts
     * at offset 0, sets the adapter again and uses the new total.
     */
    private void downOldData() {
		new Thread() {
			public void run() {
				doDownOldData();

				// The list, paging and count are reset together on the UI thread, where the list
				// view and onScroll read them, just before the reload, so getMsgData starts again
				// from offset 0.
				baseHandler.post(new Runnable(){
	                public void run() {
	                	msgList.clear();
	                	pageIndex = 0;
	                	isFirstPage = true; //下载过来，设置为第一条
	                	getTotalNum();
	                	getMsgData(false);
	                }
	            });
			}
		}.start();
	}
    
    /**
     * Fetches messages older than the saved min id with syntype "2" and inserts them, calling
     * itself again after every non-empty batch. Failures are reported to baseHandler in the same
     * way as in doGetData.
     */
    private void doDownOldData() {
		try {
			MinId = users.getSyncContactMinId(userId);
			MaxId = users.getSyncContactLastId(userId);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "chuanba_getsynnotificationlist"));
			params.add(new BasicNameValuePair("v", "2.0"));
			params.add(new BasicNameValuePair("userid", userId));
			params.add(new BasicNameValuePair("lastid", String.valueOf(MinId)));
			params.add(new BasicNameValuePair("sign", users.getEcryptSign()));
			params.add(new BasicNameValuePair("pageindex", strPageIndexString));
			params.add(new BasicNameValuePair("syntype", "2"));
						
			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject == null) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
				pd.dismiss();
			} else {
				String code = jsonObject.getString("code");
				String strMsg = jsonObject.getString("msg");
				
				if (!code.equals("0")) {
					Message msg = baseHandler.obtainMessage();
					msg.what = 1;
					msg.obj = strMsg;
					baseHandler.sendMessage(msg);
					pd.dismiss();
				} else {
					JSONObject subJsonObject = jsonObject.getJSONObject("smsinfo");
					JSONArray jsonArray = subJsonObject.getJSONArray("smslist");
					subJsonObject.getInt("pagesize");
					
					// An empty batch skips the transaction and ends the chain.
					if (jsonArray.length() > 0) {
						ActiveAndroid.beginTransaction();
						for (int i = 0; i < jsonArray.length(); i++) {
							DB_MyContacts contacts = new DB_MyContacts();
							JSONObject jsonContactInfo = (JSONObject) jsonArray.opt(i);
							
							// A history row is saved only when no row exists for the same owner,
							// contact and type, so it never replaces a newer row written by the
							// new-message sync.
							List<DB_MyContacts> myContacts = new Select().from(DB_MyContacts.class).where("MUserId = ? and UserId = ? and MsgType = ?", userId,jsonContactInfo.getString("userid"),jsonContactInfo.getString("msgtype")).execute();
							if (myContacts.size() <= 0) {
								contacts.xiaoxiid = jsonContactInfo.getLong("id");
								contacts.muserid = userId;
								contacts.userid = jsonContactInfo.getString("userid");
								contacts.nickname = jsonContactInfo.getString("usernickname");
								contacts.sex = jsonContactInfo.getString("usersex");
								contacts.icon = jsonContactInfo.getString("usericon");
								contacts.msgtype = jsonContactInfo.getString("msgtype");
								contacts.msgcontent = jsonContactInfo.getString("lastmsgcontent");
								contacts.mktime = jsonContactInfo.getString("lastmsgtime");
								contacts.newmsgcount = jsonContactInfo.getString("noreadnum");
								if (contacts.newmsgcount.equals("0"))
									contacts.isread = "0";
								else
									contacts.isread = "1";
								contacts.receiveuserid = jsonContactInfo.getString("ReceiveUserId");
								contacts.save();
								
								strPageIndexString = "0";
								int id = jsonContactInfo.getInt("id");
								if (id > 0) {
									// Each inserted row moves the saved min id to that row's id,
									// and the next call reads it back and sends it as lastid.
									users.saveSyncContactMinId(userId, id);
								}
								
							}
						}
						ActiveAndroid.setTransactionSuccessful();
						ActiveAndroid.endTransaction();
						
						if (jsonArray.length() > 0) {
							doDownOldData();
						}
					}
					pd.dismiss();
				}
			}
		} catch (Exception e) {
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
		}
	}
    
    /**
     * Starts a NotificationTotalCountTask with the message and picture tip views and leaves the
     * task to fill them.
     */
    private void showNewMsgTip(){
    	TextView tv_msgTip = (TextView)findViewById(R.id.tv_msg_tip);
    	TextView tv_picTip = (TextView)findViewById(R.id.tv_pic_msg_tip);
    	new NotificationTotalCountTask(mContext, new Users(mContext).getUserId(), tv_msgTip, tv_picTip).execute();
    }
    
    @Override  
    public void onResume()  
    {  
		super.onResume();
    }  
    
    /**
     * Returns the cancel button's listener. Setting the text to "" fires the text watcher, which
     * runs the empty-keyword branch of showSearchMsg; the lines after that reset search paging and
     * bring the main list back, with the no-data text shown when that list is empty.
     */
    private View.OnClickListener clearSearch() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ib_search_cancle.setVisibility(View.GONE);
            	et_search_keywords.setText("");
            	isFirstPageSearch = true;
            	pageIndex_search = 0;
                searchMsgList.clear();
				msgListView.setVisibility(View.VISIBLE);
				if (msgList.size() <= 0) {
        			tv_noDataTextView.setVisibility(View.VISIBLE);
				}
        		searchListView.setVisibility(View.GONE);
				tv_nosearchTextView.setVisibility(View.GONE);
            }
        };
    }
    
    /**
     * Runs on each edit. An empty keyword returns to the main list. Otherwise the results and
     * search paging are reset, and the count and the first page are read again on the UI thread.
     */
    private void showSearchMsg() {
    	String strSearchNickName = et_search_keywords.getText().toString().trim();
     	// The keyword is trimmed first, so a keyword of only spaces counts as empty.
     	if (TextUtils.isEmpty(strSearchNickName)) {
     		searchMsgList.clear();
 			msgListView.setVisibility(View.VISIBLE);
     		searchListView.setVisibility(View.GONE);
			tv_nosearchTextView.setVisibility(View.GONE);
     	}
     	else {
     		isFirstPageSearch = true;
     		pageIndex_search = 0;
     		searchMsgList.clear();
     		// Hiding the main list's empty text here keeps it from showing through the search
     		// results.
     		msgListView.setVisibility(View.GONE);
			tv_noDataTextView.setVisibility(View.GONE);
     		// The total is read before the first page below, so the search onScroll bound is set
     		// before any paging; both queries run on the UI thread on every edit.
     		searchListView.setVisibility(View.VISIBLE);
     		
     		//获取总数
     		getSearchTotalNum();
     		
     		//获取数据
     		getMsgData(true);
     	}
    }
    
    /**
     * Shows the cancel button while the field has text and hides it when the field is empty, then
     * runs the search for the new text.
     */
    TextWatcher tw = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
        	if (s.length() == 0) {
	            if (ib_search_cancle.isShown()) {
	            	ib_search_cancle.setVisibility(View.GONE);
	            }
        	}
        	else {
	            if (!ib_search_cancle.isShown()) {
	            	ib_search_cancle.setVisibility(View.VISIBLE);
	            }
        	}
        	
            deleteSortTable();
            
        	//显示搜索结果
            showSearchMsg();
        }
    };
    
    
    /**
     * Sends a record of this app open to the server without waiting for the reply; the text gives
     * the phone brand, the model, the OS release and the app version. A reply with code "0"
     * updates the stored daily picture limits and the user level, and stores the encrypted sign
     * only when none is saved yet. Failures while reading the reply are dropped.
     */
    private void createOpenLog() {
    	// 发送数据到服务器记录
    	String phoneInfo = "FromXiaoXi-BRAND：[$]，OS：[$$]，APP版本[$$$]";
    	// The three placeholders are replaced in turn; none of them contains another, so the order
    	// of the replacements does not matter.
    	phoneInfo = phoneInfo.replace("[$]", Build.BRAND);//品牌
    	phoneInfo = phoneInfo.replace("[$$]", Build.MODEL + " " + Build.VERSION.RELEASE);//型号
    	phoneInfo = phoneInfo.replace("[$$$]", Location.localVersionName + " VersionCode " + Location.localVersion);//APP版本
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_createopenapplog");
        params.put("v", "2.0");
        params.put("userid", userId);
        params.put("content", phoneInfo);    	
    	// CBNet.post returns before the reply arrives; onSuccess runs later with the parsed JSON.
    	CBNet.post(params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {			
			        	JSONObject jsonResponse = jsonObject.getJSONObject("response");
						String code = jsonResponse.getString("code");
						jsonResponse.getString("msg");
						
						if (code.equals("0")) {
							jsonResponse.getString("nickname");
							String strUserLevel = jsonResponse.getString("userlevel");
							jsonResponse.getString("userlevelname");
							String strEncryptSign = jsonResponse.getString("encryptsign");
							int intSQDaPeiCount = jsonResponse.getInt("dapeipicmaxnum");
							int intSQZiPaiCount = jsonResponse.getInt("zipaipicmaxnum");
							int intTotalPicCount = jsonResponse.getInt("totalpicmaxnum");
							users.saveSQDaPeiNumPerDay(intSQDaPeiCount);
							users.saveSQZiPaiNumPerDay(intSQZiPaiCount);
							users.saveTotalPicNumPerDay(intTotalPicCount);
							
							if (TextUtils.isEmpty(users.getEcryptSign())) {
								users.saveEcryptSign(strEncryptSign);
							}
							// The level is parsed last, after the limits and the sign are saved; a
							// non-numeric level is dropped by the catch below.
							users.saveUserLevel(Integer.parseInt(strUserLevel));	
						}
				} catch (Exception e) {}
			}
    	});
    }
}
