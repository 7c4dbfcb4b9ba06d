/*
 * Shows the signed-in user's followed accounts as a paged list and lets the user unfollow any of
 * them. getGuanZhuUserList posts a request that carries mLastId and appends the parsed rows to
 * mGuanZhuList. On the first page it attaches DataAdapter; on later pages it refreshes it. The
 * scroll listener calls it again when the last loaded row comes into view and fewer rows than the
 * server total are held. isLoading and isSending each allow only one request of their kind at a
 * time, and both are cleared in onFinish. isScrolling, set by the scroll listener, decides whether
 * getView loads a real icon or only a placeholder.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on mContext, userId, userSign, imageLoader, imageLoaderListener and baseHandler, which
 * are not declared here and so come from BaseActivity.
 */
public class MyGuanZhuActivity extends BaseActivity {
	
	private Common commonUtils;
	private LayoutInflater mInflater;
	private ListView lv_listview;
	private LinearLayout ll_loading; 
	private ImageView img_topleft;
	private TextView tv_title;
	private ImageView img_topright;
	
	/**
	 * True while the list is touched or flung; getView then sets a placeholder icon instead of
	 * starting an image load.
	 */
	private boolean isScrolling = false; 
	/**
	 * Guards getGuanZhuUserList so that a scroll event cannot start a second page request while
	 * one is pending; onFinish resets it whether the request succeeded or failed.
	 */
	private boolean isLoading = false;
	
	/**
	 * Paging cursor sent as lastid; 0 means no page has loaded yet, and the success handler also
	 * uses that value to tell the first page from later ones.
	 */
	private int mLastId = 0;
    /**
     * Total count reported with the first page; the scroll listener stops paging once the loaded
     * count reaches it, and each successful unfollow lowers it by one.
     */
    private int mDataTotalNum = 0;
    private List<CBGuanZhu> mGuanZhuList = new ArrayList<CBGuanZhu>();
	private DataAdapter adapter = new DataAdapter();
    /**
     * Set before an unfollow request and cleared in its onFinish, so taps on other delete icons
     * are ignored in the meantime.
     */
    private boolean isSending = false;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.activity_my_guanzhu);
			super.onCreate(savedInstanceState);
			
			mInflater = LayoutInflater.from(mContext);
			commonUtils = new Common(mContext);
			
			// initControls must run first, because getGuanZhuUserList shows ll_loading and
			// setOnScrollListener uses lv_listview, and both are looked up there.
			initControls();
			getGuanZhuUserList();
			setOnScrollListener(); 
			
		} catch (Exception e) {

		}
	}

	private void initControls() {
		 lv_listview =(ListView)findViewById(R.id.lv_listview);
		 ll_loading =(LinearLayout)findViewById(R.id.ll_loading);
		 img_topleft =(ImageView)findViewById(R.id.img_topleft);
		 tv_title =(TextView)findViewById(R.id.tv_title);
		 img_topright =(ImageView)findViewById(R.id.img_topright);
		 
		 img_topleft.setImageResource(R.drawable.icon_back);
		 img_topleft.setOnClickListener(new View.OnClickListener() {
	           @Override  
	           public void onClick(View v) {
	        	   Location.getInstance().finishActivity((Activity)mContext); 
	           }  
	        }); 
	}
	
    private void setOnScrollListener() {
    	// Universal Image Loader's PauseOnScrollListener pauses imageLoader during touch scrolls
    	// and flings (the two true flags) and forwards every event to the wrapped listener below.
    	PauseOnScrollListener customListener =new PauseOnScrollListener(imageLoader,true,true,new AbsListView.OnScrollListener() {  
            @Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                try { 
                    switch (scrollState) {
                        case SCROLL_STATE_FLING: 
                        	isScrolling = true;
                            break;
                        case SCROLL_STATE_IDLE:  
                        	isScrolling = false;
                        	// load the icons of the rows now on screen
                        	int startindex = lv_listview.getFirstVisiblePosition();
    				        // getChildCount counts only the rows on screen, so child i maps to
    				        // data row startindex + i; for example, first visible 5 with 7
    				        // children covers rows 5 to 11.
    				        int count =lv_listview.getChildCount();
    		                for(int i=0;i<count;i++) { 
    		                	int currentpostion =startindex +i;
    		        	        CBGuanZhu guanzhu =mGuanZhuList.get(currentpostion);
    		        	        UserIconImageView imgIcon =(UserIconImageView)lv_listview.getChildAt(i).findViewById(R.id.img_icon);
    		        	        imgIcon.setVIewUserId(userId); 
    	                   	    imgIcon.setIconUserId(guanzhu.userid);
    		                	// Rows drawn during the scroll got only the placeholder in
    		                	// getView, so their real icons are requested here once the list
    		                	// settles.
    		                	imageLoader.displayImage(Location.getInstance().formatImgUrl(guanzhu.iconpic),imgIcon,CBUIL.optionsUserIcon,imageLoaderListener);
		                }  
    				
                            break;  
                        case SCROLL_STATE_TOUCH_SCROLL:
                        	isScrolling = true;
                            break;
                    }  
                } catch (Exception e) {

                }  
            }  
  
            @Override  
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
            	// Loads the next page when the last loaded row is on screen, the server has more
            	// rows and no request is pending; for example, 20 of 25 rows loaded, first visible
            	// 12 and 8 visible gives 12 + 8 == 20, so a request follows. The totalItemCount>0
            	// test skips the empty list before the first page.
            	if(totalItemCount>0 && totalItemCount<mDataTotalNum  
                        && (firstVisibleItem + visibleItemCount== totalItemCount) && !isLoading){
            		getGuanZhuUserList();
                }  
            }  
        });
    	
    	lv_listview.setOnScrollListener(customListener);
    } 
	
	private void getGuanZhuUserList() {
		if(!isLoading) {
			ll_loading.setVisibility(View.VISIBLE);
			isLoading =true;
			
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_getmyguanzhulist");
			params.put("v", "2.0");
			params.put("userid", userId);
	        // 0 asks for the first page; after that this holds the lastid the server returned with
	        // the previous page.
	        params.put("lastid", String.valueOf(mLastId));
	        params.put("imgviewmodel", Location.mMobileTypeImageViewModel); 
	        
	        CBNet.post(params,new JsonHttpResponseHandler(){
	             @Override  
				 public void onStart() { 
					
				 }  
				   
				 
				 @Override  
				 public void onSuccess(JSONObject jsonObject) {  
					 try {  
							// Expected reply: response.code and response.msg and, when code is
							// "0", response.userinfo holding userlist, totalcount and lastid.
							JSONObject jsonResponse =jsonObject.getJSONObject("response"); 
						 	String code =jsonResponse.getString("code"); 
	                        String strMsg =jsonResponse.getString("msg");  

	                        if(code.equals("0")){ 
	                        	 JSONObject jsonUserInfo =jsonResponse.getJSONObject("userinfo"); 
	                       	     JSONArray jsonUserList =jsonUserInfo.getJSONArray("userlist");

	    	                     List<CBGuanZhu> newList =new ArrayList<CBGuanZhu>();
	    		                 for(int i=0;i<jsonUserList.length();i++){
	    		                	 // A missing key in any row makes getString or getInt throw,
	    		                	 // which sends control to the catch below before addAll, so
	    		                	 // the list and cursor stay unchanged.
	    		                	 JSONObject jsonGuanZhu =(JSONObject)jsonUserList.opt(i); 

	    		        	         CBGuanZhu guanzhu =new CBGuanZhu();
	    		        	         guanzhu.id =jsonGuanZhu.getInt("id");
	    		        	         guanzhu.userid =jsonGuanZhu.getString("userid"); 
	    		        	         guanzhu.nickname =jsonGuanZhu.getString("nickname");
	    		        	         guanzhu.sex =jsonGuanZhu.getString("sex"); 
	    		        	         guanzhu.signature =jsonGuanZhu.getString("signature");
	    		        	         guanzhu.iconpic =jsonGuanZhu.getString("iconpic"); 
	    		        	         guanzhu.bothguanzhu =jsonGuanZhu.getString("bothguanzhu");
	    		        	         
	    		                	 newList.add(guanzhu);
	    		                 }
	    		                
	    		                 // An empty page changes neither the list nor the adapter, but the
	    		                 // total and the cursor below are still read.
	    		                 if(newList.size()>0){ 
	    		                	 mGuanZhuList.addAll(newList); 
	    		                	 // mLastId still holds the value sent with this request here,
	    		                	 // so 0 means this was the first page and the adapter is
	    		                	 // attached now; later pages only need a refresh.
	    		                	 if(mLastId ==0){
	    		                	     lv_listview.setAdapter(adapter); 
	    		                	 }
	    		                	 else{
	    		                	     adapter.notifyDataSetChanged();	 
	    		                	 }
	    		                 }
	    		                 
	    		                 // Must stay before the mLastId update below; otherwise the first
	    		                 // page would never set the total and the title.
	    		                 if(mLastId ==0){
	    		                	 mDataTotalNum  =jsonUserInfo.getInt("totalcount");
	    		                	 tv_title.setText("我的关注(" + String.valueOf(mDataTotalNum)  +")");
	    		                 } 

	    		                 // A lastid of 0 or less leaves the cursor as it was.
	    		                 if(jsonUserInfo.getInt("lastid") >0){
	    		                	 mLastId =jsonUserInfo.getInt("lastid");  
	    		                 }
	                        } 
	                        else{ 
	                     	    // A non-zero code hands the server's msg to baseHandler as what 1.
	                     	    Message msg =baseHandler.obtainMessage(); 
							    msg.what =1;
							    msg.obj =strMsg;
							    baseHandler.sendMessage(msg);  
	                        }   
	                    }
	                    catch(Exception e) {
	                    	e.printStackTrace();
	                    }  
				 } 
				 

				 @Override  
				 public void onFailure(Throwable e, String response) {  
					 // A network failure reaches baseHandler as what 2, with no text.
					 Message msg =baseHandler.obtainMessage(); 
					 msg.what =2;
					 baseHandler.sendMessage(msg); 
				 }
				 

				 @Override  
				 public void onFinish() { 
					 ll_loading.setVisibility(View.GONE);
					 isLoading =false;
				 }
				 
		    });
		}
	}
	
	/**
	 * Unfollows the given user. On success it removes that exact object from the list and lowers
	 * the total shown in the title, never below 0.
	 */
	private void deleteGuanZhu(final CBGuanZhu guanzhu) {
		// Returns without doing anything if another unfollow is still pending.
		if(!isSending) { 
			isSending =true;
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_guanzhudelete");
			params.put("v", "2.0");
			// muserid is the signed-in user and suserid is the account being unfollowed.
			params.put("muserid", userId);
			params.put("suserid", guanzhu.userid);
			params.put("sign", userSign); 
			 
	        CBNet.post(params,new JsonHttpResponseHandler(){
	             @Override  
				 public void onStart() { 
					isSending =true;
					showProgressDialog(); 
				 }  
				   
				 
				 @Override  
				 public void onSuccess(JSONObject jsonObject) {  
					 try {  
						JSONObject jsonResponse =jsonObject.getJSONObject("response");   
	                	String code =jsonResponse.getString("code"); 
	                		
	                	if(code.equals("0")){ 
	                		Toast.makeText(mContext,"取消关注成功",Toast.LENGTH_SHORT).show();
	                		mGuanZhuList.remove(guanzhu);
	                		
	                		if(mDataTotalNum >0){
	                		    mDataTotalNum  =mDataTotalNum -1;
	                		}
	                		// The title is rebuilt in the same form as on the first page load, so
	                		// it shows the lowered count.
	                		tv_title.setText("我的关注(" + String.valueOf(mDataTotalNum)  +")");
	                		// Refreshing after the removal makes getCount and the row positions
	                		// match the shortened list.
	                		adapter.notifyDataSetChanged();
	                	}
	                	else{
	                		Toast.makeText(mContext,"取消关注失败",Toast.LENGTH_SHORT).show();
	                	}
					 }
					 catch(Exception e){ 
					 }
				 } 
				 

				 @Override  
				 public void onFailure(Throwable e, String response) {  
					 Toast.makeText(mContext,"取消关注失败",Toast.LENGTH_SHORT).show();
				 }
				 

				 @Override  
				 public void onFinish() { 
					 isSending =false;
					 dismissProgressDialog();
				 }
				 
		    });
		}
	}
	
	private class DataAdapter extends BaseAdapter { 
		@Override
		public int getCount() { 
			// Reads mGuanZhuList live, so every change to that list above is followed by
			// setAdapter or notifyDataSetChanged.
			return mGuanZhuList.size();
		} 
	
		@Override
		public Object getItem(int position) { 
			return mGuanZhuList.get(position);
		}
	
		@Override
		public long getItemId(int position) { 
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view =null;
			
			try{
			   ViewHolder viewHolder = null ;  
	      	   // Inflates a row only when no recycled view is given; the holder is stored under
	      	   // R.id.tag_viewholder, so recycled rows skip the findViewById calls.
	      	   if(convertView == null){  
	      		   viewHolder = new ViewHolder();
	      		   
	      		   view = mInflater.inflate(R.layout.activity_my_guanzhu_item, null);
	      		   
	      		   viewHolder.img_icon =(UserIconImageView)view.findViewById(R.id.img_icon);
	      		   viewHolder.tv_nickname =(TextView)view.findViewById(R.id.tv_nickname);
	      		   viewHolder.img_sex =(ImageView)view.findViewById(R.id.img_sex);
	      		   viewHolder.tv_signature =(TextView)view.findViewById(R.id.tv_signature);
	      		   viewHolder.img_bothguanzhu =(ImageView)view.findViewById(R.id.img_bothguanzhu);
	      		   viewHolder.img_guanzhu_delete =(ImageView)view.findViewById(R.id.img_guanzhu_delete); 
	      		    
	      		   view.setTag(R.id.tag_viewholder, viewHolder);  
	      	   } 
	      	   else{  
	      		   view = convertView;  
	      		   viewHolder = (ViewHolder)view.getTag(R.id.tag_viewholder);  
	      	   } 
	      	  
	      	   final CBGuanZhu guanzhu =mGuanZhuList.get(position); 
	      	   
	      	   viewHolder.tv_nickname.setText(guanzhu.nickname);
				
			   if(!TextUtils.isEmpty(guanzhu.sex)){
				   // Any non-empty sex other than the one literal checked here shows the female
				   // icon; an empty value hides the icon.
				   if(guanzhu.sex.equals("男")){
					   viewHolder.img_sex.setImageResource(R.drawable.sex_man);
				   }
				   else{
					   viewHolder.img_sex.setImageResource(R.drawable.sex_female);
				   } 
				   viewHolder.img_sex.setVisibility(View.VISIBLE);
				}
				else{
					viewHolder.img_sex.setVisibility(View.GONE);
				}
			   
			   viewHolder.tv_signature.setText(guanzhu.signature); 
			   // Hidden first so that a recycled row never keeps the previous user's badge; it is
			   // shown only when bothguanzhu is exactly "true".
			   viewHolder.img_bothguanzhu.setVisibility(View.GONE);
				if(!TextUtils.isEmpty(guanzhu.bothguanzhu) && guanzhu.bothguanzhu.equals("true")){
					viewHolder.img_bothguanzhu.setVisibility(View.VISIBLE);
				} 
				
				viewHolder.img_icon.setVIewUserId(userId); 
				viewHolder.img_icon.setIconUserId(guanzhu.userid);
				// During a scroll only the placeholder is set; the idle branch of the scroll
				// listener loads the real icon later.
				if (isScrolling ){
					viewHolder.img_icon.setImageResource(R.drawable.sns_face_small);   
		        }
				else{  
					imageLoader.displayImage(Location.getInstance().formatImgUrl(guanzhu.iconpic),viewHolder.img_icon,CBUIL.optionsUserIcon,imageLoaderListener); 
		        }
				
				// A new listener is set on each bind and captures this row's object, so a recycled
				// view unfollows the user it currently shows.
				viewHolder.img_guanzhu_delete.setOnClickListener(new View.OnClickListener() {
			           @Override  
			           public void onClick(View v) {
			        	   deleteGuanZhu(guanzhu);
			           }  
			        });
				viewHolder.img_guanzhu_delete.setVisibility(View.VISIBLE);
			}
			catch(Exception e){
			} 
			return view;
		}
	} 
	
	private class ViewHolder { 
		public UserIconImageView img_icon;
		public TextView tv_nickname;
		public ImageView img_sex;
		public TextView tv_signature;
		public ImageView img_bothguanzhu;
		public ImageView img_guanzhu_delete; 
	} 
	
	/**
	 * Plain holder for one userlist entry; its fields are filled only in the success handler of
	 * getGuanZhuUserList.
	 */
	private class CBGuanZhu{
		public int id;
		public String userid;
		public String nickname;
		public String sex;
		public String signature;
		public String iconpic;
		public String bothguanzhu;
	}
}
