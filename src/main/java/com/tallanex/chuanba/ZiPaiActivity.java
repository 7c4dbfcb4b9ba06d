/*
 * Feeds a waterfall image screen from the server method "chuanba_getimagelistforxianguang".
 * WaterfallBaseActivity uses the overridden getters for view ids and the pull-refresh switch, and
 * calls getWaterfallImageList to load each page. That method reads lastId and writes lastId,
 * totalCount and jsonArray, fields inherited from the base class. Errors are reported through
 * baseHandler.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.os.Message;

import com.tallanex.chuanba.app.WaterfallBaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 自拍
 * 
 */
public class ZiPaiActivity extends WaterfallBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place when the base class's
		// onCreate runs.
		setContentView(R.layout.activity_zipai);
		super.onCreate(savedInstanceState);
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
	protected boolean getPullRefreshEnableState() {
		return true;
	}

	@Override
	protected void getWaterfallImageList() {
		// CBNet.postData is called directly and returns the parsed JSON, or null. A null result is
		// reported as message 2, and a non-zero code as message 1 with a string resource.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method",
					"chuanba_getimagelistforxianguang"));
			params.add(new BasicNameValuePair("v", "2.0"));
			params.add(new BasicNameValuePair("imgviewmodel",
					Location.mMobileTypeImageViewModel));
			params.add(new BasicNameValuePair("lastid", String
					.valueOf(lastId)));

			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject == null) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			} else {
				if (jsonObject.getString("code").equals("0")) {
					JSONObject jsonImgInfo = jsonObject
							.getJSONObject("imageinfo");

					// The counters are overwritten only with positive values. A response with
					// totalcount 0 or lastid 0 keeps the previous numbers.
					if (jsonImgInfo.getInt("totalcount") > 0) {
						totalCount = jsonImgInfo.getInt("totalcount");
					}
					if (jsonImgInfo.getInt("lastid") > 0) {
						lastId = jsonImgInfo.getInt("lastid");
					}

					jsonArray = jsonImgInfo.getJSONArray("imagelist");
				} else {
					Message msg = baseHandler.obtainMessage();
					msg.what = 1;
					msg.obj = getString(R.string.pic_list_get_fail);
					baseHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing JSON key, sends message 2 and closes the screen.
			e.printStackTrace();

			Message msg = baseHandler.obtainMessage();
			msg.what = 2;
			baseHandler.sendMessage(msg);

			finish();
		}
	}
}
