/*
 * Shows a scrolling waterfall of pictures for one tag, whose id and name arrive as intent extras.
 * On first load a worker thread fetches every picture id for the tag and the total count. Later
 * loads take the next page of those ids and fetch the picture details on another worker thread.
 * Each page result is handed back through handlerUi to runnableLoadImage, which adds the items and
 * keeps currPage consistent with what was actually loaded.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagPicActivity extends WaterfallBaseActivity
{
	private TextView tv_title;
	private ImageView img_topleft;
	
	/**
	 * Read from the "tagid" and "tagname" extras; the id is posted with the id-list request and
	 * the name becomes the title.
	 */
	private String strTagId;
	private String strTagName;
	
	/**
	 * One-based page number of the next page of ids to load.
	 */
	private int currPage = 1;
	private int page_count = 15;
	
	/**
	 * Full id list from the first request, one object with a "picid" per entry, sliced page by
	 * page in LoadImage.
	 */
	private JSONArray jsonArrayImgId;
	private String strImgIds = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_tag_pic);
		
		// Any exception while reading the extras is swallowed, so the tag fields can remain null.
		try
		{
			Intent i = getIntent();
			Bundle b = i.getExtras();
			strTagId = b.getString("tagid");
			strTagName = b.getString("tagname");
			
			Log.i("TagId = ", strTagId);
			Log.i("TagName = ", strTagName);
		}
		catch (Exception e) {}
		
		// Runs after setContentView so findViewById can find the title and back views.
		initControls();
		
		super.onCreate(savedInstanceState);
	}
	
	private void initControls()
	{
		img_topleft = (ImageView)findViewById(R.id.img_topleft);
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		tv_title.setText(strTagName);
		
		img_topleft.setImageResource(R.drawable.icon_back);
        img_topleft.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Location.getInstance().finishActivity((Activity)mContext);
			}
		 });
	}

	@Override
	protected void showImageList()
	{
		// Only the first call fetches the id list; later calls go straight to loading the next
		// page.
		if (isFirstLoad)
		{
			linrear_progress.setVisibility(View.VISIBLE);
			
			new Thread()
			{
				public void run()
				{
					ThreadGetImgIdList();	
					
					// Posted whether or not the fetch succeeded, so runnableUi runs on handlerUi's
					// thread once the network call has returned.
					handlerUi.post(runnableUi);
				}
			}.start();
		}
		else
		{
			InitWaterFall();
		}
	}
	
	Runnable runnableLoadImage = new Runnable()
	{
		@Override
		public void run() 
		{
			try
			{
				linrear_progress.setVisibility(View.GONE);
				
				if (jsonArray != null)
				{
					AddItemToContainer();
					// Cleared after adding so a repeated post cannot add the same page twice.
					jsonArray = null;
				}
				else
				{
					// The request failed: the page is asked for again at the next load.
					currPage--;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected int getWaterfallScrollViewId()
	{
		return R.id.waterfall_scroll;
	}

	@Override
	protected int getWaterfallContainerId()
	{
		return R.id.waterfall_container;
	}

	@Override
	protected int getWaterfallLoadMoreProgressId()
	{
		return R.id.waterfall_loadmore_progress;
	}

	@Override
	protected void getWaterfallImageList()
	{
	}
	
	@Override
	protected void InitWaterFall()
	{
		try
		{
			// When loaded_count already equals totalCount after the first load, nothing is
			// requested and the progress bar stays hidden.
			if (isFirstLoad || loaded_count != totalCount)
			{
				linrear_progress.setVisibility(View.VISIBLE);
				
				// For example, with totalCount 40 and loaded_count 30, one more page is requested.
				if (loaded_count < totalCount)
				{
					LoadImage(currPage, page_count);
					
					// Advanced only after LoadImage returns without throwing, and stepped back if
					// the page's request fails.
					currPage++;
					
					isFirstLoad = false;
				}
				else
				{
					linrear_progress.setVisibility(View.GONE);
				}
			}
			else
			{
				linrear_progress.setVisibility(View.GONE);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private void LoadImage(int pageindex, int pagecount) throws JSONException
	{
		// With page 2 and page_count 15 this gives indices 15 to 29; if the list holds 20 ids, the
		// clamp below lowers maxIndex to 19.
		int minIndex = (pageindex - 1) * pagecount;
		int maxIndex = pageindex * pagecount - 1;
		
		if (maxIndex > jsonArrayImgId.length() - 1)
		{
			maxIndex = jsonArrayImgId.length() - 1;
		}
		
		this.strImgIds = "";
		
		// Build a comma-separated list of the picture ids on this page
		for (int i = minIndex; i <= maxIndex; i++)
		{
			// opt returns the element at the index inside the clamped range, and getInt throws
			// JSONException if "picid" is missing.
			JSONObject jsonObject = (JSONObject)jsonArrayImgId.opt(i);
			int picid = jsonObject.getInt("picid");
			
			strImgIds += picid;
			
			if (i < maxIndex)
				strImgIds += ",";
		}
		
		// Past the end of the id list the loop does not run, the string stays empty, no request is
		// started and the progress bar is hidden again.
		if (!TextUtils.isEmpty(strImgIds))
		{
			new Thread() 
			{
				public void run()
				{
					// The network call must stay off the calling thread, and runnableLoadImage is
					// posted only after jsonArray has been set or left unset.
					ThreadGetImgList(strImgIds);
					
					handlerUi.post(runnableLoadImage);
				}
			}.start();
		}
		else
		{
			linrear_progress.setVisibility(View.GONE);
		}
	}
	
	private void ThreadGetImgIdList()
    {
		// The form fields name the server method, the API version and the tag whose ids are
		// wanted.
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("method", "chuanba_getimageidfortag"));
        postData.add(new BasicNameValuePair("v", "2.0"));
        postData.add(new BasicNameValuePair("tagid", strTagId));
        
        try
        {
        	CBNet cbNet = new CBNet(this);
            JSONObject jsonObject = cbNet.postData(postData);
            
            if (jsonObject != null)
            {
            	// A "code" of "0" means success; any other code is reported to baseHandler as what
            	// 1 with a failure text.
            	if (jsonObject.getString("code").equals("0"))
                {
                	JSONObject jsonObjectImgList = jsonObject.getJSONObject("imageinfo");
                	
                	// Both values are written on this worker thread and read later by
                	// InitWaterFall and LoadImage.
                	totalCount = jsonObjectImgList.getInt("totalcount");
                	jsonArrayImgId = jsonObjectImgList.getJSONArray("imageidlist");
                }
                else
                {
                	Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = getString(R.string.pic_list_get_fail);
                    baseHandler.sendMessage(msg);
                }
            }
            else
            {
            	// A null reply from postData is reported as what 2 with no text.
            	Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            Message msg = baseHandler.obtainMessage();
            msg.what = 1;
            msg.obj = getString(R.string.pic_list_get_fail);
            baseHandler.sendMessage(msg);
        }
    }
    
	private void ThreadGetImgList(String imgIds)
    {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("method", "chuanba_getimagelistfortag"));
        postData.add(new BasicNameValuePair("v", "2.0"));
        postData.add(new BasicNameValuePair("picids", imgIds));
        
        try
        {
        	CBNet cbNet = new CBNet(this);
            JSONObject jsonObject = cbNet.postData(postData);
            
            if (jsonObject != null)
            {
            	if (jsonObject.getString("code").equals("0"))
                {
                	JSONObject jsonObjectImgList = jsonObject.getJSONObject("imageinfo");
                    // Sets the page items that runnableLoadImage adds; on any failure jsonArray is
                    // left unset, and runnableLoadImage steps currPage back.
                    jsonArray = jsonObjectImgList.getJSONArray("imagelist");
                }
                else
                {
                	Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = getString(R.string.pic_list_get_fail);
                    baseHandler.sendMessage(msg);
                }
            }
            else
            {
            	Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            Message msg = baseHandler.obtainMessage();
            msg.what = 1;
            msg.obj = getString(R.string.pic_list_get_fail);
            baseHandler.sendMessage(msg);
        }
    }
}
