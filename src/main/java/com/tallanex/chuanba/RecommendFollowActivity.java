/*
 * Shows a list of users recommended by the server, all of them preselected, and lets the user
 * untick any of them. The top-right button follows the selected users in one request and then
 * moves on to the picture index. getData loads recommentFollowList and puts every returned user id
 * into check_recommendList. The adapter reads both lists, so each row's checkbox and the set of
 * ids to follow stay in step. Follow joins check_recommendList into one '$'-separated value. A
 * successful follow, or an empty selection, marks the screen as shown in AppConfig, opens the
 * picture index and finishes this activity.
 */
package com.tallanex.chuanba;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.AsyncImageLoader;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBRecommendFollow;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFollowActivity extends BaseActivity{

	private TextView textview_title;
	private ImageView iv_go;
	private ListView lv_recommend_follow;
	/**
	 * Rows shown by the adapter; getData replaces this list object, and the adapter reads the
	 * field on every call.
	 */
	private List<CBRecommendFollow> recommentFollowList;
	private RecommendFollowBaseAdapter adapter;
	/**
	 * Assigned by onCreateDialog when showDialog(0) runs in the follow request's onStart; that
	 * request's onFinish dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * When true, rows show the placeholder face instead of starting an icon load.
	 */
	private boolean isScrolling=false;
	/**
	 * Ids of users to follow. getData seeds it with every recommended id, and row checkboxes add
	 * or remove ids, each id at most once.
	 */
	private List<String> check_recommendList;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_follow);
		
		check_recommendList=new ArrayList<String>();
		
		textview_title=(TextView)findViewById(R.id.tv_title);
		textview_title.setText("推荐关注");
	

		iv_go=(ImageView)findViewById(R.id.img_topright);
		iv_go.setImageResource(R.drawable.recommend_go);
		iv_go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			 Follow();
			}
		});
		
		lv_recommend_follow=(ListView)findViewById(R.id.lv_recommend_follow);
		recommentFollowList=new ArrayList<CBRecommendFollow>();
		// The adapter is created here but is only attached to the ListView once getData has at
		// least one user to show.
		adapter=new RecommendFollowBaseAdapter();
		getData();
	}
	
	  /**
	   * The framework calls this for showDialog(0) in Follow; the id is not checked, so every
	   * dialog request gets this cancelable "submitting" progress dialog.
	   */
	  protected Dialog onCreateDialog(int id) 
	  { 
		  pd = new ProgressDialog(this); 
		  pd.setMessage("正在提交……"); 
		  pd.setIndeterminate(true); 
		  pd.setCancelable(true); 
		  return pd; 
	  } 
	
	
	private void Follow(){
		if(check_recommendList.size()>0){
		 Users users=new Users(RecommendFollowActivity.this);
		 String strCheckReCommend="";
		 // Ids are joined with '$' in list order, so ["12","34","56"] gives "12$34$56"; the first
		 // element is taken alone so that no leading separator appears.
		 Object[] array = check_recommendList.toArray();
		 for(int i=0;i<array.length;i++){
			 if(i==0){
				 strCheckReCommend=(String) array[i];
			 }else{
				 strCheckReCommend=strCheckReCommend+"$"+array[i];
			 }
		 }
		 
	        RequestParams params=new RequestParams();
	        params.put("method","chuanba_guanzhuadd");
	        params.put("v", "2.0");
	        params.put("muserid",userId);
	        // The whole selection goes to the server as one suserid value in a single request.
	        params.put("suserid",strCheckReCommend);
	        params.put("sign",users.getEcryptSign());
	        	CBNet.post(params, new JsonHttpResponseHandler(){
	                  @Override
	                  public void onStart() {
	                	  // Hiding the go button while the request runs keeps a second tap from
	                	  // sending another follow request; onFinish shows the button again.
	                	  showDialog(0);
	                	  iv_go.setVisibility(View.GONE);
	                  }

	                  @Override
	                  public void onSuccess(JSONObject response) {
	                          try {
	                              JSONObject res = response.getJSONObject("response");
	                              String code = res.getString("code");
	                              String strMsg = res.getString("msg");
	                              // The screen is marked as shown and left for the picture index
	                              // only when the server returns code "0". Other codes send what=1
	                              // with the server message to baseHandler and stay for a retry.
	                              if (code.equals("0")) {
	                            	  AppConfig app=new AppConfig(RecommendFollowActivity.this);
	                            	  app.setShowRecommendFollow(true);
	                            	  Common c=new Common(RecommendFollowActivity.this);
	                            	  c.goPicIndex();
	                            	  RecommendFollowActivity.this.finish();
	                              }else{
	                            	     Message msg_return=baseHandler.obtainMessage();
	 				          		    msg_return.what=1;
	 				          		    msg_return.obj=strMsg;
	 				          		    baseHandler.sendMessage(msg_return);
	                              }
	                          } catch (Exception exception) {
	                        	   // A response missing response, code or msg lands here and is
	                        	   // reported as message 2, the same message that onFailure sends.
	                        	   Message msg_return=baseHandler.obtainMessage();
	       			          		    msg_return.what=2;
	       			          		    baseHandler.sendMessage(msg_return);
	                          }
	                  }

	                  @Override
	                  public void onFailure(Throwable e, JSONObject response) {
	                        	   Message msg_return=baseHandler.obtainMessage();
     			          		    msg_return.what=2;
     			          		    baseHandler.sendMessage(msg_return);
	                  }
	                  
	                  
	                  @Override
	                  public void onFinish() {
	                	  // pd exists here because onStart called showDialog(0) before the request
	                	  // finished.
	                	  pd.dismiss();
	                	  iv_go.setVisibility(View.VISIBLE);
	                  }
	          });
		}else{
        	  // With nothing selected, no request is sent; the screen is still marked as shown and
        	  // the user goes straight to the picture index.
        	  AppConfig app=new AppConfig(RecommendFollowActivity.this);
        	  app.setShowRecommendFollow(true);
        	  Common c=new Common(RecommendFollowActivity.this);
        	  c.goPicIndex();
        	  RecommendFollowActivity.this.finish();
		}
	}
	
	/**
	 * Fetches the recommended users for userId. It either fills the list, or leaves for the
	 * picture index when the list is empty or the request fails.
	 */
	private void getData(){
        RequestParams params=new RequestParams();
	        params.put("method","chuanba_getrecommendguanzhuuser");
	        params.put("v", "2.0");
	        params.put("userid",userId);
	        params.put("sign",new Users(RecommendFollowActivity.this).getEcryptSign());
        	CBNet.post(params, new JsonHttpResponseHandler(){
                  @Override
                  public void onSuccess(JSONObject response) {
                          try {
                              JSONObject res = response.getJSONObject("response");
                              	String code = res.getString("code");
                              	String strMsg = res.getString("msg");
                              	// userinfo and userlist are read before code is checked, so a
                              	// response without them throws and ends in the catch below, which
                              	// skips this screen whatever the code is.
                              	JSONObject userinfo=res.getJSONObject("userinfo");
                              	JSONArray userlist=userinfo.getJSONArray("userlist");
                              	if (code.equals("0")) { 
                              		if(userlist.length()>0){
                              		recommentFollowList=new ArrayList<CBRecommendFollow>();
                              		for(int i=0;i<userlist.length();i++){
                              			JSONObject jo_userlist=(JSONObject) userlist.opt(i);
                              			CBRecommendFollow recommendFollow=new CBRecommendFollow();
                              			// Every recommended user starts selected: adding the id
                              			// here makes each checkbox start ticked, and Follow
                              			// follows all of them unless some are unticked.
                              			check_recommendList.add(jo_userlist.getString("userid"));
                              			recommendFollow.setUserId(jo_userlist.getString("userid"));
                              			recommendFollow.setNickName(jo_userlist.getString("nickname"));
                              			recommendFollow.setUserIcon(jo_userlist.getString("iconpic"));
                              			recommendFollow.setSex(jo_userlist.getString("sex"));
                              			recommendFollow.setLevel(jo_userlist.getString("userlevel"));
                              			recommendFollow.setLevelName(jo_userlist.getString("userlevelname"));
                              			recommendFollow.setSign(jo_userlist.getString("signature"));
                              			recommendFollow.setFXCoun(jo_userlist.getString("fensinum"));
                              			recommendFollow.setZanCoun(jo_userlist.getString("zannum"));
                              			recommentFollowList.add(recommendFollow);
                              		}
                              		if(recommentFollowList.size()>0){
                              			lv_recommend_follow.setAdapter(adapter);
                              		}
                              	}else{
                              		// An empty user list leaves for the picture index without
                              		// setting the shown flag, which only Follow sets.
                              		Common c=new Common(RecommendFollowActivity.this);
                  	            	  c.goPicIndex();
                  	            	  RecommendFollowActivity.this.finish();
                              	}
                              }else{
                            	     // A non-zero code keeps this screen open and passes the
                            	     // server's msg to baseHandler as message 1.
                            	     Message msg_return=baseHandler.obtainMessage();
     				          		    msg_return.what=1;
     				          		    msg_return.obj=strMsg;
     				          		    baseHandler.sendMessage(msg_return);
                              }
                          } catch (Exception exception) {
                        	  Common c=new Common(RecommendFollowActivity.this);
              	            	  c.goPicIndex();
              	            	  RecommendFollowActivity.this.finish();
                          }
                  }

                  @Override
                  public void onFailure(Throwable e, String response) {
                	  // A network or parse failure skips the recommendations and goes to the
                	  // picture index.
                	  Common c=new Common(RecommendFollowActivity.this);
        	            	  c.goPicIndex();
        	            	  RecommendFollowActivity.this.finish();
                  }
                  
                  
          });
    }
	
	
	/**
	 * Keeps a row's child views so that a recycled row is rebound without calling findViewById
	 * again.
	 */
	private class ViewHolder{
		public CheckBox cb_select;
		public ImageView iv_icon;
		public TextView tv_nickname;
		public ImageView iv_level;
		public ImageView iv_level_name;
		public TextView tv_sign;
		public TextView tv_des;
	}
	
	private class RecommendFollowBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return recommentFollowList.size();
		}

		@Override
		public Object getItem(int position) {
			return recommentFollowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are only stable while the list is not
			// replaced.
			return position;
		}

		@Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			View _view=null;
			ViewHolder holder=null;
			try{
				if(convertView==null){
					holder=new ViewHolder();
					_view=View.inflate(RecommendFollowActivity.this,R.layout.recommend_follow_listview,null);
					holder.cb_select=(CheckBox)_view.findViewById(R.id.cb_select);
					holder.iv_icon=(ImageView)_view.findViewById(R.id.iv_icon);
					holder.tv_nickname=(TextView)_view.findViewById(R.id.tv_nickname);
					holder.iv_level=(ImageView)_view.findViewById(R.id.iv_level);
					holder.iv_level_name=(ImageView)_view.findViewById(R.id.iv_level_name);
					holder.tv_sign=(TextView)_view.findViewById(R.id.tv_sign);
					holder.tv_des=(TextView)_view.findViewById(R.id.tv_des);
					
					// The holder goes under a keyed tag, which leaves the icon ImageView's plain
					// tag free for the user-specific tag that findViewWithTag matches.
					_view.setTag(R.id.tag_viewholder_recommendfollow, holder);
					
				}else{
					_view=convertView;
					holder=(ViewHolder) _view.getTag(R.id.tag_viewholder_recommendfollow);
				}
        		
				final CBRecommendFollow recommentFollow=recommentFollowList.get(position);
        		
				holder.tv_nickname.setText(recommentFollow.getNickName());
        		final String strSex=recommentFollow.getSex();
        		// Only "女" and "男" get a gender icon next to the nickname; any other value clears it.
        		if (strSex.equals("女")) {
					holder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_female, 0);
					holder.tv_nickname.setCompoundDrawablePadding(10);
				}else if(strSex.equals("男")){
					holder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_man, 0);
					holder.tv_nickname.setCompoundDrawablePadding(10);
				}else{
					holder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				final String strLevel=recommentFollow.getLevel();
				// Integer.valueOf needs a numeric level string; anything else throws, reaches the
				// catch at the end, and the row is returned with only the fields set so far.
				holder.iv_level_name.setImageResource(new Common(RecommendFollowActivity.this).getUserLevelNameDrawableId(Integer.valueOf(strLevel),strSex));
				holder.iv_level.setImageResource(new Common(RecommendFollowActivity.this).getUserLevelDrawableId(Integer.valueOf(strLevel)));
				// An empty signature hides the line instead of leaving a blank gap in the row.
				if(TextUtils.isEmpty(recommentFollow.getSign())){
					holder.tv_sign.setVisibility(View.GONE);
				}else{
					holder.tv_sign.setVisibility(View.VISIBLE);
					holder.tv_sign.setText(recommentFollow.getSign());
				}
				String strFXCount=recommentFollow.getFXCount();
				String strZanCount=recommentFollow.getZanCount();
				// With fans "12" and likes "30" this builds "粉丝12个，照片被赞30次".
				StringBuilder sb_des=new StringBuilder();
				sb_des.append("粉丝").append(strFXCount);
				sb_des.append("个，").append("照片被赞").append(strZanCount).append("次");
				holder.tv_des.setText(sb_des.toString());
				
				   final String imgIconUrl=recommentFollow.getUserIcon();
				   // The tag ties a load to one user, so user id "57" gives "icon57". When a
				   // recycled row is rebound to another user its tag changes, and a late callback
				   // for the old user finds no view and sets nothing.
				   final String iconTag="icon"+recommentFollow.getUserId();
				   final ImageView imgIcon=holder.iv_icon;
		           imgIcon.setTag(iconTag);
		           if(isScrolling){
		        	   imgIcon.setImageResource(R.drawable.sns_face_small);
		           }else{
		        			Drawable cachedImage = null;
		      				// Without an icon URL no load starts, cachedImage stays null and the
		      				// placeholder is shown.
		      				if(!TextUtils.isEmpty(imgIconUrl)){
		      				    cachedImage =  Location.asyncImageLoader.loadDrawable(Location.getInstance().formatImgUrl(imgIconUrl), iconTag,new AsyncImageLoader.ImageCallback(){
		      				    // 图片异步加载完成后，按tag找到对应的ImageView并设置
		      				       public void imageLoaded(Drawable imageDrawable, String imageUrl,String tag) {
		      				    	   try {
		      				    		// The view is looked up by tag rather than through
		      				    		// imgIcon, because the row may have been recycled before
		      				    		// the image arrives.
		      				    		ImageView imageViewByTag = (ImageView) lv_recommend_follow.findViewWithTag(tag);
		      				    	    if (imageViewByTag != null) {
		      				    		 if(imageDrawable!=null){
		      				    			// Images from the callback get the same corner radius
		      				    			// of 6 as images returned directly below.
		      				    			Bitmap bit = new CBNet().toRoundCorner(imageDrawable,6);
		      				    			imageViewByTag.setImageBitmap(bit);
		      				    		 }else{
		      				    		  imageViewByTag.setImageResource(R.drawable.sns_face_small);
		      				    		 }
		      				    		 
		      				    		}
		      				    	     } catch (Exception e) {
			      				    	 }
		      				    	} 
		      				  }); 
		      				}
		      				// A non-null return is drawn at once; otherwise the placeholder stays
		      				// until the callback, if any, replaces it.
		      				if (cachedImage == null) { 
		        		          imgIcon.setImageResource(R.drawable.sns_face_small);
			        			 }else{
			        				Bitmap bit = new CBNet().toRoundCorner(cachedImage, 6);
			        				imgIcon.setImageBitmap(bit);
			        			 }
		      				
		           }
				
       			final CheckBox cb_select_recommend=holder.cb_select;
       			// The checked state is reset from check_recommendList on every bind, because a
       			// recycled row's checkbox still holds the previous user's state.
       			cb_select_recommend.setChecked(check_recommendList.contains(recommentFollow.getUserId()));
           		// Using a click listener rather than a change listener means the setChecked call
           		// above never alters the selection; only a tap does.
           		cb_select_recommend.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String _strUserId=recommentFollow.getUserId();
						// By the time onClick runs, the tap has already toggled the box, so
						// isChecked is the new state; the contains checks keep each id in the list
						// at most once.
						if(cb_select_recommend.isChecked()){
       						if(!check_recommendList.contains(_strUserId)){
       							check_recommendList.add(_strUserId);
       						}
       					}else{
       						if(check_recommendList.contains(_strUserId)){
       							check_recommendList.remove(_strUserId);
       						}
       					}
						
						 String strCheckReCommend="";
						 Object[] array = check_recommendList.toArray();
						 for(int i=0;i<array.length;i++){
							 if(i==0){
								 strCheckReCommend=(String) array[i];
							 }else{
								 strCheckReCommend=strCheckReCommend+"$"+array[i];
							 }
						 }
						
					}
				});
				
			}catch(Exception e){
				
			}
			
			return _view;
		}
	}
}
