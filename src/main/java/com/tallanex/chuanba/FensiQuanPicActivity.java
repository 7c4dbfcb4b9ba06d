/*
 * Shows a waterfall of fan-circle images for one user, whose userid and nickname arrive as intent
 * extras. onCreate reads the extras and sets the header before super.onCreate runs. The three id
 * methods name the waterfall's views. getWaterfallImageList posts synchronously through CBNet,
 * moves the inherited lastId and totalCount forward, and leaves the page in jsonArray.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallanex.chuanba.app.WaterfallBaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FensiQuanPicActivity extends WaterfallBaseActivity {
	private String targetUserId = "";
	private String targetUserNickname = "";
	private ImageView img_topleft; //返回
	private TextView tv_title; //标题
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_fensi_quan_pic);
		try
		{
			Intent intent = getIntent();
	        Bundle bundle = intent.getExtras();
	        // A missing extras bundle or nickname throws inside the try, and the exception is
	        // swallowed, so header setup stops where it failed.
	        targetUserId = bundle.getString("userid");
	        targetUserNickname = bundle.getString("nickname");
	        initControls();
		}
		catch(Exception e)
		{
		}
		super.onCreate(savedInstanceState);
		
	}
	
	private void initControls(){
		img_topleft = (ImageView)this.findViewById(R.id.img_topleft);
		tv_title = (TextView)this.findViewById(R.id.tv_title);

		String strNickname = targetUserNickname;
		// Nicknames over 5 characters are cut to 5 plus an ellipsis; a 7-character name shows its
		// first 5 characters followed by "...".
		if(strNickname.length() > 5) {
			strNickname = strNickname.substring(0, 5) + "...";
		}
		tv_title.setText("圈内专享-" + strNickname);
		
		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes through Location's finishActivity rather than finish(), passing mContext
				// cast to Activity.
				Location.getInstance().finishActivity((Activity) FensiQuanPicActivity.this.mContext);
			}
		});	
	}
	
	@Override
	protected int getWaterfallScrollViewId() {
		return R.id.waterfall_scroll;
	}
	@Override
	protected int getWaterfallContainerId() {
		return R.id.waterfall_container;
	}
	@Override
	protected int getWaterfallLoadMoreProgressId() {
		return R.id.waterfall_loadmore_progress;
	}

	@Override
	protected void getWaterfallImageList() 
	{
		try {
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("method","chuanba_getimagelistforfensiquan"));
			 params.add(new BasicNameValuePair("v","2.0"));
			 params.add(new BasicNameValuePair("picuserid",targetUserId));
			 params.add(new BasicNameValuePair("userid",userId));
			 // lastId is the inherited cursor from the previous page; picuserid names whose images
			 // are listed.
			 params.add(new BasicNameValuePair("lastid", String.valueOf(lastId)));
			 JSONObject jsonObject = new CBNet(mContext).postData(params);
			 if (jsonObject == null)
			 {
				Message msg=baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			 }
			 else
			 {
				String code = jsonObject.getString("code");
				if(!code.equals("0")) {
					Message msg=baseHandler.obtainMessage();
					msg.what=1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
		        }
				else
				{
					JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
					// totalCount and lastId change only for positive values, so a reply of 0 keeps
					// the values from earlier pages.
					if (jsonImgInfo.getInt("totalcount") > 0)
						totalCount = jsonImgInfo.getInt("totalcount");
					
					if (jsonImgInfo.getInt("lastid") > 0)
						lastId = jsonImgInfo.getInt("lastid");
					
					// The new page is left in the inherited jsonArray for the waterfall code to
					// add.
					jsonArray = jsonImgInfo.getJSONArray("imagelist");
				}
			 }
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);			
			// After any exception the error message is sent and this activity closes itself.
			finish();
		}

	}

}
