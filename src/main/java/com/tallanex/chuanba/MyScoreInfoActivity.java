/*
 * Shows the user's score and level, with a progress bar toward the next level, above a help page
 * loaded into a WebView. onCreate binds the views, loads the page and starts a thread that calls
 * getUserScoreLevelInfo. On success, that method stores the level through Users and then posts the
 * view updates to baseHandler. A non-zero server code reaches baseHandler as what 1 with the
 * server message; network and parse failures reach it as what 2.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.TextProgressBar;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import org.json.JSONObject;

public class MyScoreInfoActivity extends BaseActivity {  
	        private ImageView iv_return;
	        private TextView tv_title; 
	        /**
	         * Package-private views, filled only by the Runnable posted from
	         * getUserScoreLevelInfo.
	         */
	        ImageView  iv_userlevel,iv_userlevelname;
	        TextView tv_userscore,tv_userscore_update_prompt;
	        TextProgressBar bar_userscore; 
	        WebView webview;
	     
	    @Override  
	    protected void onCreate(Bundle savedInstanceState) {
	    	setContentView(R.layout.activity_my_score_info); 
	    	
	    	try{ 
		    	tv_title =(TextView)findViewById(R.id.tv_title);
		    	tv_title.setText("我的积分");
		    	
	    	    iv_return =(ImageView)findViewById(R.id.img_topleft); 
	    	    iv_return.setImageResource(R.drawable.img_return);
	    	    iv_return.setOnClickListener(new View.OnClickListener() {  
	                @Override  
	                public void onClick(View v) {
	             	    MyScoreInfoActivity.this.finish();
	                }  
	            }); 
	    	    
	    	    iv_userlevel =(ImageView)findViewById(R.id.iv_userlevel);
			    iv_userlevelname =(ImageView)findViewById(R.id.iv_userlevelname);
	    	    tv_userscore =(TextView)findViewById(R.id.tv_userscore);
	    	    tv_userscore_update_prompt =(TextView)findViewById(R.id.tv_userscore_update_prompt);
	    	    bar_userscore =(TextProgressBar)findViewById(R.id.bar_userscore);
	    	    
	    	    webview =(WebView)findViewById(R.id.wv_scorepolicy); 
	    		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    		webview.getSettings().setJavaScriptEnabled(true);
	    		final Activity activity = this;
	            webview.setWebChromeClient(new WebChromeClient() {
	                public void onProgressChanged(WebView view, int progress) {
	                	// WebChromeClient reports progress from 0 to 100, while
	                	// Activity.setProgress takes 0 to 10000, so 45 becomes 4500.
	                	activity.setProgress(progress * 100);
	                }

	                public void onReceivedTitle(WebView view, String title) {
	                	// Copies the page title into the activity title; tv_title keeps the text
	                	// set above.
	                	activity.setTitle(title);
	                }
	            });
	            webview.setWebViewClient(new WebViewClient() {
	                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	                {
	                    // Load errors show as a long toast containing the WebView's description.
	                    Toast.makeText(activity, "异常:! " + description, Toast.LENGTH_LONG).show();
	                }
	            });
	            // Loads help.html from the configured API server, scrolled to the fragment Q2_1.
	            webview.loadUrl(Location.mApiServerUrl +"/help.html#Q2_1");
			
				super.onCreate(savedInstanceState); 
			    // The success handler posts its view changes to baseHandler rather than touching
			    // the views itself.
			    new Thread() { 
					public void run() {
						getUserScoreLevelInfo();
					}
				}.start();
			    
			}
			catch(Exception e){
				
			}
	    } 
	    
	    private void getUserScoreLevelInfo() {
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_getuserscorelevelinfo");
			params.put("v", "2.0");
			params.put("userid", userId);
			 
	        CBNet.post(params,new JsonHttpResponseHandler(){
	             @Override  
				 public void onStart() { 
					
				 }  
				   
				 
				 @Override  
				 public void onSuccess(JSONObject jsonObject) {  
					JSONObject jsonResponse;
					try{ 
						jsonResponse = jsonObject.getJSONObject("response");  
						final String code =jsonResponse.getString("code"); 
				        final String strMsg =jsonResponse.getString("msg"); 
				        
				        if(code.equals("0")){ 
				        	// scoreinfo must hold userscore, userlevel, nextuserscore,
				        	// nextuserlevel and nextuserlevelname; a missing key throws and the
				        	// catch below reports it as what 2.
				        	JSONObject jsonScoreinfo =jsonResponse.getJSONObject("scoreinfo");
			        	    final int userscore =jsonScoreinfo.getInt("userscore");
			        	    final int userlevel =jsonScoreinfo.getInt("userlevel");
			        	    final int nextuserscore =jsonScoreinfo.getInt("nextuserscore");
			        	    final int nextuserlevel =jsonScoreinfo.getInt("nextuserlevel");
			        	    final String nextuserlevelname =jsonScoreinfo.getString("nextuserlevelname");
			        	    
			        	    // The level is saved before the UI update is posted, so it is stored
			        	    // even if the posted Runnable fails.
			        	    Users users =new Users(mContext);
				    		users.saveUserLevel(userlevel);  
			        	    
				    		baseHandler.post(new Runnable(){
								@Override
								public void run() { 
									try{  
										Common common =new Common(mContext); 
										iv_userlevel.setImageResource(common.getUserLevelDrawableId(userlevel));
										 
										String strSex =new Users(mContext).getUserSex();
										// The level-name image depends on the stored sex; it is
										// hidden when no sex is stored or
										// getUserLevelNameDrawableId returns -1.
										if(TextUtils.isEmpty(strSex) == false){ 
											int intDrawableId =common.getUserLevelNameDrawableId(userlevel, strSex);  
											if(intDrawableId !=-1){
												iv_userlevelname.setImageResource(intDrawableId);
												iv_userlevelname.setVisibility(View.VISIBLE); 
											}
											else{
												iv_userlevelname.setVisibility(View.GONE); 
											}
										}
										else{
											iv_userlevelname.setVisibility(View.GONE);  
										}
										
										String str ="当前积分：<font color='#336699' >" + userscore +"</font>";
										// The bar and the prompt appear only when a higher level
										// exists; for example, 120 points toward 200 shows 120/200
										// and asks for 80 more. Otherwise the bar is hidden and
										// tv_userscore_update_prompt keeps whatever text it had.
										if(userlevel < nextuserlevel){
											bar_userscore.setMax(nextuserscore); 
								    		bar_userscore.setProgress(userscore);
								    		bar_userscore.setText(String.valueOf(userscore) +"/" +String.valueOf(nextuserscore));  
								    		tv_userscore_update_prompt.setText("再得" +String.valueOf(nextuserscore -userscore) +"分可以升级到 Lv" +String.valueOf(nextuserlevel) +" " +nextuserlevelname); 
								    		bar_userscore.setVisibility(View.VISIBLE); 
								    		
								    		str +=" / 再得" +String.valueOf(nextuserscore -userscore) +"分可以升级到 Lv" +String.valueOf(nextuserlevel) +" " +nextuserlevelname; 
								    	}
								    	else{ 
								    		bar_userscore.setVisibility(View.GONE); 
								    	}
										tv_userscore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								    	// str wraps the score in a font tag, so it goes through
								    	// Html.fromHtml for the colour to render.
								    	tv_userscore.setText(Html.fromHtml(str));
									}
									catch(Exception e){
									}
								}
							});
				        } 
				        else{ 
				     	    Message msg =baseHandler.obtainMessage(); 
						    msg.what =1;
						    msg.obj =strMsg;
						    baseHandler.sendMessage(msg); 
		                }   
		                
					}
					catch(Exception e) { 
					    // Parse errors are reported the same way as a network failure.
					    Message msg =baseHandler.obtainMessage(); 
						msg.what =2;
						baseHandler.sendMessage(msg);
					}
				 } 
				 

				 @Override  
				 public void onFailure(Throwable e, String response) {  
					 Message msg =baseHandler.obtainMessage(); 
					 msg.what =2;
					 baseHandler.sendMessage(msg); 
				 }
				 
		    });
		}
	        
	         
}
