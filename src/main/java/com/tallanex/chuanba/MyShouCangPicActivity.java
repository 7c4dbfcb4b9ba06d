/*
 * Shows the signed-in user's collected pictures in the waterfall grid that WaterfallBaseActivity
 * provides, using the layout IDs returned by the three getter overrides. getWaterfallImageList
 * posts a list request that carries the user id and the current lastId, then writes totalCount,
 * lastId and jsonArray back into the inherited fields for the base class to use. A null response
 * sends message code 2 to baseHandler. A non-zero code or any exception sends code 1 with the
 * list-failure string.
 */
package com.tallanex.chuanba;

import android.app.Activity;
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

public class MyShouCangPicActivity extends WaterfallBaseActivity {

	private ImageView img_topleft;
	private TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and title bar are set up before super.onCreate, so those views already exist
		// when the base class's onCreate runs.
		setContentView(R.layout.activity_my_shoucang_pic);
		initControls();
		super.onCreate(savedInstanceState);
	}

	private void initControls() {
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的收藏");
		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button closes the screen through Location rather than by calling
				// finish() directly.
				Location.getInstance().finishActivity(
						(Activity) MyShouCangPicActivity.this.mContext);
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
	protected void getWaterfallImageList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method",
				"chuanba_getmyshoucangpiclist"));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("userid", this.userId));
		// lastId is the paging cursor; the server returns the next one in imageinfo.lastid.
		params.add(new BasicNameValuePair("lastid", String.valueOf(lastId)));
		try {
			// **** 执行post ****//
			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject == null) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
				return;
			}
			// A missing "code" key throws here and is reported through the catch block as code 1.
			if (!jsonObject.getString("code").equals("0")) {
				Message msg = baseHandler.obtainMessage();
				msg.what = 1;
				msg.obj = getString(R.string.pic_list_get_fail);
				baseHandler.sendMessage(msg);
				return;
			}

			// 图片列表
			JSONObject jsonImgInfo = jsonObject.getJSONObject("imageinfo");
			// Each count is kept only when the server sends a positive value; for example, a
			// stored lastId of 37 and a response lastid of 0 leave lastId at 37.
			if (jsonImgInfo.getInt("totalcount") > 0) {
				totalCount = jsonImgInfo.getInt("totalcount");
			}
			if (jsonImgInfo.getInt("lastid") > 0) {
				lastId = jsonImgInfo.getInt("lastid");
			}
			// This replaces jsonArray with the latest page rather than appending to it.
			jsonArray = jsonImgInfo.getJSONArray("imagelist");

		} catch (Exception e) {
			e.printStackTrace();
			Message msg = baseHandler.obtainMessage();
			msg.what = 1;
			msg.obj = getString(R.string.pic_list_get_fail);
			baseHandler.sendMessage(msg);
		}
	}
}
