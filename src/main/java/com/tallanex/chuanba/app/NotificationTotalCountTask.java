/*
 * Makes one blocking server call off the main thread and applies its counts to two badge views on
 * the main thread. doInBackground posts the request through CBNet and returns its JSON.
 * onPostExecute reads totalcount for the message badge and noviewpicnum for the picture badge, and
 * showTip draws each badge. An AsyncTask instance runs only once, so callers create a new task for
 * every refresh.
 */
package com.tallanex.chuanba.app;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.tallanex.chuanba.util.CBNet;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Fetches the unread message count and the new picture count and shows them on the two bottom bar
 * badges: a plain number capped at "99", hidden when 0. A failed call leaves the badges as they
 * are.
 */
public class NotificationTotalCountTask extends AsyncTask<Void, Void, JSONObject> {
	private Context mContext;
	private String mUserId;
	private TextView mMsgTip;
	private TextView mPicTip;

	public NotificationTotalCountTask(Context context, String userId, TextView msgTip, TextView picTip) {
		this.mContext = context;
		this.mUserId = userId;
		this.mMsgTip = msgTip;
		this.mPicTip = picTip;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("method", "chuanba_getnewestnotificationtotalcount"));
		postData.add(new BasicNameValuePair("v", "2.0"));
		postData.add(new BasicNameValuePair("userid", mUserId));
		return new CBNet(mContext).postData(postData);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		try {
			// A null result or a code other than "0" changes nothing. A count that is not a number
			// throws and is only logged; if it is the second count, the message badge has already
			// been updated.
			if (result != null && result.getString("code").equals("0")) {
				showTip(mMsgTip, Integer.parseInt(result.getString("totalcount")));
				showTip(mPicTip, Integer.parseInt(result.getString("noviewpicnum")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showTip(TextView tip, int count) {
		// Either badge view may be passed as null, and that badge is then skipped.
		if (tip == null) {
			return;
		}
		// The uncapped count goes into the tag, so a count of 150 shows "99" while the tag still
		// holds 150.
		tip.setTag(count);
		if (count > 0) {
			tip.setText(count > 99 ? "99" : String.valueOf(count));
			tip.setVisibility(View.VISIBLE);
		} else {
			tip.setText("0");
			tip.setVisibility(View.GONE);
		}
	}
}
