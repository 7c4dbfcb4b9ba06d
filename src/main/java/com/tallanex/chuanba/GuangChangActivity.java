/*
 * Builds the social square screen: three horizontal strips of tappable thumbnails (picture list,
 * nearby pictures, hot fan-circle users), a sub-tab row and a bottom menu. onCreate resolves the
 * province, city and area names, finds the views, then wires listeners and starts the three loads.
 * The order matters, because the listeners and loads use the view fields found first. The three
 * server POSTs run independently, and each reply appends ImageViews to its own strip. The location
 * names are shared by the nearby request and the nearby click. onResume refreshes the two
 * message-count tips each time the screen comes back.
 */
package com.tallanex.chuanba;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.LocationConfig;
import com.tallanex.chuanba.util.Users;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuangChangActivity extends BaseActivity{
	
	
	/**
	 * Sub-tab row views; two of them reuse layout ids with new text, as set in initControls.
	 */
	private TextView tv_jingcai,tv_paihang,tv_zuixin,tv_guangchang;
	/**
	 * 底部菜单
	 */
	private TextView tv_bottom_picIndex,tv_bottom_msg,tv_bottom_camera,tv_bottom_faxian,tv_bottom_my;
	private TextView textview_title;
	/** 子牌，粉丝，附近 */
	private TextView tv_zipai,tv_fensi,tv_fujin;
	/** 放置热图布局，粉丝，附近 */
	private LinearLayout ll_zipai,ll_fensi,ll_fujin;
	/**当前位置省级名称 */
	private String strProName;
	/** 当前位置市名称 */
	private String strCityName;
	/** 当前位置区县名称 */
	private String strAreaName;
	/**
	 * The content view is set before super.onCreate, so the views exist before BaseActivity's own
	 * onCreate runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		setContentView(R.layout.activity_guangchang);

		// super.onCreate is reached only if every step before it completes, so any exception in
		// this block is thrown on with its cause.
		try {
			Intent intent = this.getIntent();
			// The province, city and area names come from the launching intent's extras when the
			// caller provides them; an intent without extras gives null names.
			strProName = intent.getStringExtra("proname");
			strCityName = intent.getStringExtra("cityname");
			strAreaName = intent.getStringExtra("areaname");
			
			// The fallback depends only on the province. When it is empty, the city and area from
			// the intent are replaced by LocationConfig's values as well. When the province is
			// present but the city is missing, the city stays null.
			if (TextUtils.isEmpty(strProName)){
				LocationConfig locationConfig = new LocationConfig(this);
				strProName = locationConfig.getProvince();
				strCityName = locationConfig.getCity();
				strAreaName = locationConfig.getDistrict();
			}

			// initControls must run before initEvents: the listeners and loads use the view fields
			// it assigns, and without it they would hit null.
			initControls();
			initEvents();
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 变量初始化
	 */
	private void initControls(){
		textview_title = (TextView)findViewById(R.id.tv_title);
		textview_title.setText("交际广场");
		
		tv_jingcai = (TextView)findViewById(R.id.faxian_sub_tv_jincai);
		tv_zuixin = (TextView)findViewById(R.id.faxian_sub_tv_zuixin);
		// The shared sub-tab row: its last two tabs are this square and the rankings here.
		tv_guangchang = (TextView)findViewById(R.id.faxian_sub_tv_zipai);
		tv_guangchang.setText("广场");
		tv_paihang = (TextView)findViewById(R.id.faxian_sub_tv_fujin);
		tv_paihang.setText("排行");
		// A bottom compound drawable plus blue text mark this tab as the current one; the zero
		// padding keeps the arrow close to the text.
		tv_guangchang.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.faxian_sub_arror);
		tv_guangchang.setTextColor(Color.BLUE);
		tv_guangchang.setPadding(0, 0, 0, 0);
		
		
		tv_bottom_picIndex = (TextView)findViewById(R.id.bottom_tv_pic);
		tv_bottom_msg = (TextView)findViewById(R.id.bottom_tv_msg);
		tv_bottom_camera = (TextView)findViewById(R.id.bottom_tv_camera);
		tv_bottom_faxian = (TextView)findViewById(R.id.bottom_tv_faxian);
		tv_bottom_my = (TextView)findViewById(R.id.bottom_tv_my);
		
		tv_zipai = (TextView)findViewById(R.id.guangchang_tv_zipai);
		tv_fensi = (TextView)findViewById(R.id.guangchang_tv_fensi);
		tv_fujin = (TextView)findViewById(R.id.guangchang_tv_fujin);
		
		ll_zipai = (LinearLayout)findViewById(R.id.guangchang_linelayout_zipai);
		ll_fensi = (LinearLayout)findViewById(R.id.guangchang_linelayout_fensi);
		ll_fujin = (LinearLayout)findViewById(R.id.guangchang_linelayout_fujin);
		
		
	}
	
	/**
	 * 变量赋值
	 */
	private void initEvents(){
		tv_jingcai.setOnClickListener(clickGoJingCai());
		tv_paihang.setOnClickListener(clickGoPaiHang());
		tv_zuixin.setOnClickListener(clickGoZuiXin());
		
		tv_zipai.setOnClickListener(clickGoZiPai());
		tv_fensi.setOnClickListener(clickGoFensiHot());
		tv_fujin.setOnClickListener(clickGoFuJin());
		
		tv_bottom_picIndex.setOnClickListener(clickGoPicIndex());
		tv_bottom_msg.setOnClickListener(clickGoMsg());
		tv_bottom_camera.setOnClickListener(clickGoPublish());
		tv_bottom_faxian.setOnClickListener(clickGoFaXian());
		tv_bottom_my.setOnClickListener(clickGoMy());
		
		
		// The three loads start together, and their replies may arrive in any order. Each one only
		// appends to its own LinearLayout and never clears it, so a strip holds the results of a
		// single load per onCreate.
		showZiPai();
		showFuJin();
		showHotFenSiQuan();
	}

	/**
	 * 载入子牌列表
	 */
	private void showZiPai(){
		// Server method, API version "2.0" and the device's image view model select which
		// thumbnail list the server returns.
		RequestParams params = new RequestParams();
		params.put("method","chuanba_getimagelistforxianguangtopsize");
		params.put("v", "2.0");
		params.put("imgviewmodel",Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try{
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					// The list is read after the code check, so an error reply without
					// imageinfo/imagelist still shows its msg.
					// Code "0" means success. An empty list adds nothing and shows no message.
					if (code.equals("0")){
						JSONArray arrayList = jsonResponse.getJSONObject("imageinfo").getJSONArray("imagelist");
						if (arrayList.length() > 0){
							for(int i =0;i<arrayList.length();i++){
								// A missing picid or smallpic makes getString throw JSONException
								// and stops the loop. Thumbnails added for earlier entries stay in
								// the strip, and what 2 is sent.
								JSONObject jsonPic = (JSONObject) arrayList.opt(i);
								final String _strPicId = jsonPic.getString("picid");
								final String _strPicUrl = jsonPic.getString("smallpic");
								
								// Each thumbnail wraps its content with a 5-pixel right margin, so
								// the pictures sit side by side with small gaps.
								ImageView iv_pic = new ImageView(mContext);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 0, 5, 0);
								iv_pic.setLayoutParams(lp);
								ll_zipai.addView(iv_pic);
								
								// The image loads asynchronously from the formatted URL, so the
								// ImageView is already in the layout and clickable before its
								// picture appears.
								imageLoader.displayImage(Location.getInstance().formatImgUrl(_strPicUrl), iv_pic,CBUIL.optionsPic,imageLoaderListener);							
								
								iv_pic.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// A click opens the picture detail only for a non-empty
										// id; an empty picid leaves the thumbnail inert.
										if (!TextUtils.isEmpty(_strPicId)){
											new Common(mContext).goPicDetail(_strPicId);
										}
									}
								});																							
							}
						}
					}else{
						// Server-side rejection: what 1 carries the server's msg text to
						// baseHandler.
						Message msg = baseHandler.obtainMessage();
	        			msg.what = 1;
	        			msg.obj = strMsg;
	        			baseHandler.sendMessage(msg);
					}
					
				} catch (JSONException e) {
					// A malformed reply is reported as what 2 with no obj, the same message a
					// network failure sends below.
					Message msg = baseHandler.obtainMessage();
        			msg.what = 2;
        			baseHandler.sendMessage(msg);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String s) {
				Message msg = baseHandler.obtainMessage();
    			msg.what = 2;
    			baseHandler.sendMessage(msg);
			}
		});			
	}
	 
	
	/**
	 * 附近图片
	 */
	private Boolean showFuJin(){		
		RequestParams params = new RequestParams();
		params.put("method","chuanba_getimagelistforfujintopsize");
		params.put("v", "2.0");
		// These are the names resolved in onCreate, from the intent or from LocationConfig; the
		// same values are later passed by the nearby click.
		params.put("provincename",strProName);
		params.put("cityname",strCityName);
		params.put("areaname",strAreaName);
		params.put("imgviewmodel",Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try{
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					if (code.equals("0")){
						JSONArray arrayList = jsonResponse.getJSONObject("imageinfo").getJSONArray("imagelist");
						if (arrayList.length() > 0){
							for(int i =0;i<arrayList.length();i++){
								JSONObject jsonPic = (JSONObject) arrayList.opt(i);
								final String _strPicId = jsonPic.getString("picid");
								final String _strPicUrl = jsonPic.getString("smallpic");
								
								ImageView iv_pic = new ImageView(mContext);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 0, 5, 0);
								iv_pic.setLayoutParams(lp);
								ll_fujin.addView(iv_pic);
								
								// Same loading path as the picture strip, but these thumbnails go
								// into ll_fujin.
								imageLoader.displayImage(Location.getInstance().formatImgUrl(_strPicUrl), iv_pic,CBUIL.optionsPic,imageLoaderListener);					
								
								iv_pic.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (!TextUtils.isEmpty(_strPicId)){
											new Common(mContext).goPicDetail(_strPicId);
										}
									}
								});
																											
							}
						}
					}else{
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
			
			@Override
			public void onFailure(Throwable e, String s) {
				Message msg = baseHandler.obtainMessage();
    			msg.what = 2;
    			baseHandler.sendMessage(msg);
			}		
		});	
		
		return true;
	}	
	
	/**
	 * 载入最热粉丝圈人员
	 */	
	private void showHotFenSiQuan(){
		RequestParams params = new RequestParams();
		params.put("method","chuanba_gethotfensiquanlisttopsize");
		params.put("v", "2.0");		
		params.put("imgviewmodel",Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try{
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					// As in the other loads, userinfo/userlist is read only for code "0".
					if (code.equals("0")){
						// Users are read from userinfo/userlist, with the keys userid and iconpic,
						// not the imageinfo/imagelist keys used by the picture loads.
						JSONArray arrayList = jsonResponse.getJSONObject("userinfo").getJSONArray("userlist");
						if (arrayList.length() > 0){
							for(int i =0;i<arrayList.length();i++){
								JSONObject jsonUser = (JSONObject) arrayList.opt(i);
								final String _strUserId = jsonUser.getString("userid");
								final String _strUserIcon = jsonUser.getString("iconpic");
								
								ImageView iv_pic = new ImageView(mContext);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.setMargins(0, 0, 5, 0);
								iv_pic.setLayoutParams(lp);
								ll_fensi.addView(iv_pic);
								
								// User icons use CBUIL.optionsUserIcon rather than the picture
								// options.
								imageLoader.displayImage(Location.getInstance().formatImgUrl(_strUserIcon), iv_pic,CBUIL.optionsUserIcon,imageLoaderListener);							
								
								iv_pic.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Unlike the picture strips, no empty-id check is made;
										// the user id goes straight to goFenSiQuan.
										new Common(mContext).goFenSiQuan(_strUserId);
									}
								});
								
							}
						}
					}else{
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
			
			@Override
			public void onFailure(Throwable e, String s) {
				Message msg = baseHandler.obtainMessage();
    			msg.what = 2;
    			baseHandler.sendMessage(msg);
			}
		});			
	}
	
	/**
	 * 交际广场-->子牌
	 * @return
	 */
	private View.OnClickListener clickGoZiPai(){
		// Each factory returns a fresh listener, and each click builds a new Common bound to this
		// activity to perform the navigation.
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goZiPai();
			}
		};
	}	
	
	/**
	 * 交际广场-->偶像粉丝圈
	 * @return
	 */	
	private View.OnClickListener clickGoFensiHot(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goFensiHot();
			}
		};
	}	
	
	/**
	 * 交际广场-->附近
	 * @return
	 */	
	private View.OnClickListener clickGoFuJin(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same three names used for the nearby strip are passed on, so the nearby
				// screen opens for the location shown here.
				new Common(GuangChangActivity.this).goFuJin(strProName,strCityName,strAreaName);
			}
		};
	}	
	
	/**
	 * 交际广场-->发现||排行榜
	 * @return
	 */
	private View.OnClickListener clickGoPaiHang(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goPaiHang();
			}
		};
	}	
	
	/**
	 * 交际广场-->发现||精彩推荐
	 * @return
	 */	
	private View.OnClickListener clickGoJingCai(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goJingCai();
			}
		};
	}	
	
	/**
	 * 交际广场-->发现||最新更新
	 * @return
	 */	
	private View.OnClickListener clickGoZuiXin(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goZuiXin();
			}
		};
	}	
	
	/**
	 * 底部快捷菜单
	 * */
	/**
	 * 传吧图片首页
	 * @return
	 */
	private View.OnClickListener clickGoPicIndex(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goPicIndex();
			}
		};
	}
	
	/**
	 * 传吧拍照
	 * @return
	 */
	private View.OnClickListener clickGoPublish(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goCamera();
			}
		};
	}

	/**
	 * 我的空间
	 * @return
	 */
	private View.OnClickListener clickGoMy(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goMy();
			}
		};
	}
	
	/**
	 * 消息列表
	 * @return
	 */
	private View.OnClickListener clickGoMsg(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goMsg();
			}
		};
	}
	
	/**
	 * 乐活发现
	 * @return
	 */
	private View.OnClickListener clickGoFaXian(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Common(GuangChangActivity.this).goFaXian();
			}
		};
	}	
	
	/**
	 * 显示消息总数
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The tip views are looked up on every resume, and a new count task starts each time, so
		// the counts refresh whenever the screen returns.
		TextView tv_msgTip = (TextView)findViewById(R.id.tv_msg_tip);
		TextView tv_picTip = (TextView)findViewById(R.id.tv_pic_msg_tip);
		// The task gets the current user's id from Users along with the two tip TextViews it
		// fills.
		new NotificationTotalCountTask(mContext,new Users(mContext).getUserId(),tv_msgTip,tv_picTip)
		.execute();				
	}	
}
