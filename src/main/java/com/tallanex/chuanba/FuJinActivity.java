/*
 * Shows nearby images in a waterfall that is paged on the client. Place names come from the intent
 * extras or, when there are none, from LocationConfig. On the first showImageList a background
 * thread fetches the full id list with totalcount and the city and area numbers, then posts
 * runnableUi. Later calls go to InitWaterFall, which takes the next 15 ids from that list, fetches
 * their details on another thread and posts runnableLoadImage to add them. currPage,
 * jsonArrayImgId, strCityNo and strAreaNo carry state between these steps.
 */
package com.tallanex.chuanba;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tallanex.chuanba.app.WaterfallBaseActivity;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.LocationConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近图片瀑布流
 */
public class FuJinActivity extends WaterfallBaseActivity  {
    /**
     * 1-based page into jsonArrayImgId; InitWaterFall moves it forward after each LoadImage call.
     */
    private int currPage = 1;
    private int page_count = 15;
    private JSONArray jsonArrayImgId;  
    private String strProName;
    private String strCityName;
    private String strAreaName;   
    private String strCityNo;
    private String strAreaNo;
    /**
     * Comma-separated picids for the current page, built on the calling thread and read by the
     * worker started right after.
     */
    private String strImgIds = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LocationConfig locationConfig = new LocationConfig(this);
    	Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras the stored location is used; with extras, any missing key gives a null
		// name.
		if(bundle == null)
		{
			strProName = locationConfig.getProvince();
	    	strCityName = locationConfig.getCity();
	    	strAreaName = locationConfig.getDistrict();
		}
		else
		{
			strProName = bundle.getString("proname");
	    	strCityName = bundle.getString("cityname");
	    	strAreaName = bundle.getString("areaname");
		}    	
    	
        setContentView(R.layout.activity_jingcai);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void showImageList() {
    	//第一次获取列表
        if(isFirstLoad) {
        	linrear_progress.setVisibility(View.VISIBLE);
			// The network call runs off the UI thread; runnableUi is posted to handlerUi even when
			// the request failed.
			new Thread() {
				@Override
				public void run() {
					ThreadGetImgIdList();					
					handlerUi.post(runnableUi);
				}
			}.start();  
        }             
        else { 
        	InitWaterFall();
        }           
    }
    
    //填充图片
    Runnable runnableLoadImage = new Runnable() {
		@Override
		public void run() {
			try {	
				// Runs on handlerUi after ThreadGetImgList. Clearing jsonArray after adding keeps
				// the same page from being added twice; after a failed request nothing is added
				// and only the spinner is hidden.
				linrear_progress.setVisibility(View.GONE);
				if(jsonArray != null) {  
					AddItemToContainer();
					jsonArray = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	};      
    
    @Override
    protected void InitWaterFall() {
 		try {
			// Once every id is loaded the spinner is just hidden; otherwise the next page is
			// requested while loaded_count is below totalCount.
			if(!isFirstLoad && loaded_count == totalCount) {
				linrear_progress.setVisibility(View.GONE);
			}
			else {
				linrear_progress.setVisibility(View.VISIBLE);
		        if(loaded_count < totalCount) {
		           LoadImage(currPage, page_count);		                
		           // The page number advances when the request starts, not when it succeeds, so
		           // the next call moves on past a failed page.
		           currPage++;
		           isFirstLoad = false; 
		        }else {
		        	linrear_progress.setVisibility(View.GONE);
		        }
			}	 		
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    //获取本次要显示的图片，取当前页图片的picid
 	private void LoadImage(int pageindex,int pagecount) throws JSONException {
 		// Maps a page to an index range: page 2 of 15 covers indexes 15 to 29; with 20 ids,
 		// endIndex is clamped to 19 and strImgIds becomes the picids at 15 to 19 joined by commas.
 		int beginIndex = (pageindex - 1) * pagecount;
        int endIndex = pageindex * pagecount -1;
        if(endIndex > jsonArrayImgId.length()-1) {
        	endIndex = jsonArrayImgId.length()-1;
        }
        
        strImgIds = "";
        //合成图片id字符串
        for(int i=beginIndex; i<=endIndex; i++) {
        	int id = ((JSONObject)jsonArrayImgId.opt(i)).getInt("picid");
        	strImgIds += id;
        	if(i < endIndex) {
        		strImgIds += ",";
        	}        	
        }
        
        // A page past the end gives beginIndex above endIndex and an empty string, so no request
        // is made.
        if(!TextUtils.isEmpty(strImgIds)) {
        	new Thread() {
    			@Override
    			public void run() {    				
    				ThreadGetImgList(strImgIds);					
    				handlerUi.post(runnableLoadImage);
    			}
    		}.start();  
        }
	}
    
    /**
     * Must succeed before any ThreadGetImgList, since it sets jsonArrayImgId, totalCount, and the
     * cityno and areano that request sends.
     */
    private void ThreadGetImgIdList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method","chuanba_getimageidforfujin"));
		params.add(new BasicNameValuePair("v","2.0"));	
		params.add(new BasicNameValuePair("provincename",strProName));
		params.add(new BasicNameValuePair("cityname",strCityName));
		params.add(new BasicNameValuePair("areaname",strAreaName));
		try {
			JSONObject jsonObject = new CBNet(mContext).postData(params);
			// A null reply is reported as what=2; a non-zero code or any exception is reported as
			// what=1 with the list-failure string.
			if (jsonObject == null) {
				Message msg=baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
			else {
				String code = jsonObject.getString("code");
				if(!code.equals("0")) {
					Message msg=baseHandler.obtainMessage();
					msg.what=1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
		        }
				else {
					JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
					jsonArrayImgId = jsonImgInfo.getJSONArray("imageidlist");
					totalCount = jsonImgInfo.getInt("totalcount");
					strCityNo = jsonImgInfo.getString("cityno");
					strAreaNo = jsonImgInfo.getString("areano");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=baseHandler.obtainMessage();
			msg.what=1;
			msg.obj = getString(R.string.pic_list_get_fail);
			baseHandler.sendMessage(msg);
		}	
	}
    
    /**
     * Fetches details for the given ids; on success the page goes into the inherited jsonArray for
     * runnableLoadImage.
     */
    private void ThreadGetImgList(String imgIds) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method","chuanba_getimagelistforfujin"));
		params.add(new BasicNameValuePair("v","2.0"));
		params.add(new BasicNameValuePair("picids",imgIds));
		params.add(new BasicNameValuePair("cityno",strCityNo));
		params.add(new BasicNameValuePair("areano",strAreaNo));
		try {
			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject == null) {
				Message msg=baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}
			else {
				String code = jsonObject.getString("code");
				if(!code.equals("0")) {
					Message msg=baseHandler.obtainMessage();
					msg.what=1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
		        }
				else {
					JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
					jsonArray = jsonImgInfo.getJSONArray("imagelist");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg=baseHandler.obtainMessage();
			msg.what=1;
			msg.obj = getString(R.string.pic_list_get_fail);
			baseHandler.sendMessage(msg);
		}	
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
	protected void getWaterfallImageList() {
	}
}
