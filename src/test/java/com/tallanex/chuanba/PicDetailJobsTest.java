package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;

public class PicDetailJobsTest extends AppTestBase {

	@Before
	public void prepare() {
		Location.mMobileTypeImageViewModel = "1";
		new File(Environment.getExternalStorageDirectory(), "ChuanBa").mkdirs();
	}

	/** Uploads a small JPEG for the user through the app's CBNet.post (multipart, part "img"); returns the picture id. */
	private static String upload(String[] user, String desc) throws Exception {
		File f = File.createTempFile("pic", ".jpg");
		Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_uploadimage");
		params.put("v", "2.0");
		params.put("userid", user[0]);
		params.put("sign", user[1]);
		params.put("desc", desc);
		params.put("pictype", "1");
		params.put("img", f);
		final JSONObject[] res = new JSONObject[1];
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				res[0] = json;
			}
		});
		waitUntil(() -> res[0] != null);
		return res[0].getJSONObject("response").getString("picid");
	}

	private static PicDetailActivity open(String picId) throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PicDetailActivity.class);
		intent.putExtra("picid", picId);
		final PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class, intent).setup().get();
		try { waitUntil(() -> !((TextView) a.findViewById(R.id.tv_title)).getText().toString().isEmpty()); } catch (Throwable t) { System.out.println("T: " + ShadowToast.getTextOfLatestToast()); throw t; }
		return a;
	}

	@Test
	public void explore() throws Exception {
		String[] owner = newUser("女");
		String[] viewer = newUser("男");
		String pic = upload(owner, "今天的搭配");
		call("chuanba_savecomment", "picid", pic, "userid", viewer[0], "content", "好看", "sign", viewer[1]);
		logInAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		TextView desc = (TextView) a.findViewById(R.id.tv_picdesc);
		System.out.println("TITLE " + ((TextView) a.findViewById(R.id.tv_title)).getText() + " desc " + desc.getText());
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		System.out.println("COUNT " + lv.getAdapter().getCount());
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		Thread.sleep(1500);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		System.out.println("temp " + new File(Environment.getExternalStorageDirectory(), "ChuanBa/temp.jpg").exists());
	}
}
