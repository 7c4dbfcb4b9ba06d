/*
 * Shows a waterfall of images by first fetching every image id from the server and then fetching
 * image details fifteen ids at a time. On first load, showImageList runs ThreadGetImgIdList on a
 * background thread, which fills totalCount and jsonArrayImgId, and then posts the base class's
 * runnableUi; later calls go straight to InitWaterFall. InitWaterFall asks LoadImage for page
 * currPage, and LoadImage joins that page's ids and fetches their details on another thread into
 * the inherited jsonArray. runnableLoadImage then adds that batch to the container on the UI
 * thread and clears jsonArray. A server code other than "0" sends baseHandler what 1 with a text,
 * while a null reply or an exception sends what 2.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tallanex.chuanba.app.WaterfallBaseActivity;
import com.tallanex.chuanba.util.CBNet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JingCaiActivity extends WaterfallBaseActivity {

	/**
	 * Page n covers entries (n-1)*15 to n*15-1 of jsonArrayImgId; it is advanced only after a page
	 * has been requested.
	 */
	private int currPage = 1;// 开始加载的页码
	private int page_count	= 15;// 每次加载15条
	private JSONArray jsonArrayImgId;
	/**
	 * Holds the comma-separated ids of the current page; the worker thread started in LoadImage
	 * reads this field when it runs.
	 */
	private String strImgIds = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_jingcai);

        super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void showImageList() {

		if (isFirstLoad) {

			linrear_progress.setVisibility(View.VISIBLE);
			new Thread() {

				public void run() {
					ThreadGetImgIdList();
					handlerUi.post(runnableUi);
				}
			}.start();
		} else {

			InitWaterFall();
		}
	}
	
	@Override
	protected void InitWaterFall() {

		try {

			// 全部加载完时隐藏加载中
			if (isFirstLoad || loaded_count != totalCount) {

				linrear_progress.setVisibility(View.VISIBLE);
				if (loaded_count < totalCount) {
					LoadImage(currPage, page_count);
					currPage += 1;
					isFirstLoad = false;
				} else {
					linrear_progress.setVisibility(View.GONE);
				}

			} else {
				linrear_progress.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
		}
	}

	/*
	 * 加载图片
	 */
	private void LoadImage(int pageindex, int pagecount) throws JSONException {

		// Example: page 2 with 15 per page gives indices 15 to 29; with only 20 ids, end is
		// clamped to 19, so ids 15 to 19 are requested.
		int begin_index = (pageindex - 1) * pagecount;
		int end_index = pageindex * pagecount - 1;
		if (end_index > jsonArrayImgId.length() - 1) {
			end_index = jsonArrayImgId.length() - 1;
		}
		strImgIds = "";
		// If begin is past the end, e.g. page 3 of 20 ids, the loop does not run, strImgIds stays
		// empty and no request is made.
		for (int i = begin_index; i <= end_index; i++) {
			JSONObject jsonImgId = (JSONObject) jsonArrayImgId.opt(i);
			int imgId = jsonImgId.getInt("id");
			strImgIds = strImgIds + imgId;
			// The comma goes only between ids, so the result looks like 12,15,18 with no trailing
			// comma.
			if(i < end_index){
				strImgIds = strImgIds + ",";
			}
		}

		if (!TextUtils.isEmpty(strImgIds)) {

			new Thread() {
				public void run() {
					ThreadGetImgList(strImgIds);
					handlerUi.post(runnableLoadImage);
				}
			}.start();
		}
	}
	
	Runnable runnableLoadImage = new Runnable() {
		@Override
		public void run() {

			try {

				linrear_progress.setVisibility(View.GONE);
				// jsonArray is set only when the detail request returned code "0", so a failed
				// request adds nothing, and nulling it keeps the same batch from being added
				// twice.
				if (jsonArray != null) {
					AddItemToContainer();
					jsonArray = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Left empty because images here are fetched through LoadImage instead.
	 */
	@Override
	protected void getWaterfallImageList() {
		// do nothing.
	}
	
	private void ThreadGetImgIdList() {

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "chuanba_getimageidforjingchai"));
			params.add(new BasicNameValuePair("v", "2.0"));

			CBNet cbnet = new CBNet(this);
			JSONObject jsonObject = cbnet.postData(params);
			// A null result from postData is handled as a network failure, what 2.
			if (jsonObject == null) {
				// 请检查网络/////
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			} else {
				if (jsonObject.getString("code").equals("0")) {
					JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
					totalCount = jsonImgInfo.getInt("totalcount");
					jsonArrayImgId = jsonImgInfo.getJSONArray("imageidlist");
				} else {
					Message msg = baseHandler.obtainMessage();
					msg.what = 1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);
			// Any exception while fetching the id list also closes the activity.
			finish();
		}
	}

	private void ThreadGetImgList(String img_id) {
		
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "chuanba_getimagelistforjingchai"));
			params.add(new BasicNameValuePair("v", "2.0"));
			params.add(new BasicNameValuePair("ids", img_id));

			CBNet cbnet = new CBNet(this);
			JSONObject jsonObject = cbnet.postData(params);
			if (jsonObject == null) {

				// 请检查网络/////
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			} else {

				// Only code "0" counts as success; anything else shows the pic_list_get_fail text.
				if (jsonObject.getString("code").equals("0")) {

					JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
					jsonArray = jsonImgInfo.getJSONArray("imagelist");
				} else {

					Message msg = baseHandler.obtainMessage();
					msg.what = 1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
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
}
