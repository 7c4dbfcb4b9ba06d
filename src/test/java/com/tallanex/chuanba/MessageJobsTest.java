package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.waterfall.LazyScrollView;

/** Jobs of the message screens: conversation list, comment threads and private chat. */
public class MessageJobsTest extends AppTestBase {

	private static String[] me() throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		String[] me = newUser("女");
		logInAs(me, "女");
		return me;
	}

	private static void follow(String[] from, String[] to) throws Exception {
		call("chuanba_guanzhuadd", "muserid", from[0], "suserid", to[0], "sign", from[1]);
	}

	private static JSONObject dm(String[] from, String[] to, String text) throws Exception {
		return call("chuanba_addprivatemessage", "fromuserid", from[0], "touserid", to[0], "msgtype", "1", "msgcontent", text,
				"sign", from[1]);
	}

	/** Leaves a guestbook message in the owner's fan circle; returns its id. */
	private static String liuyan(String[] from, String[] owner, String text) throws Exception {
		return call("chuanba_createfensiliuyan", "userid", owner[0], "mkuserid", from[0], "content", text, "sign", from[1])
				.getString("liuyanid");
	}

	/** Uploads a picture as the app's PublishActivity does (multipart, part "img"); returns its id. */
	private static String upload(String[] user) throws Exception {
		String b = "b" + System.nanoTime(), body = "";
		String[] kv = { "method", "chuanba_uploadimage", "v", "2.0", "userid", user[0], "sign", user[1] };
		for (int i = 0; i < kv.length; i += 2)
			body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n";
		body += "--" + b + "\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.jpg\"\r\n\r\nJPEG\r\n--" + b + "--\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		return new JSONObject(text).getJSONObject("response").getString("picid");
	}

	/** The conversation rows the backend lists for the user, keyed "partner:type" -> noreadnum. */
	private static String unread(String[] user, String partner, String type) throws Exception {
		JSONArray rows = call("chuanba_getsynnotificationlist", "userid", user[0], "lastid", "0", "sign", user[1], "pageindex", "1",
				"syntype", "1").getJSONObject("smsinfo").getJSONArray("smslist");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getString("userid").equals(partner) && rows.getJSONObject(i).getString("msgtype").equals(type))
				return rows.getJSONObject(i).getString("noreadnum");
		return null;
	}

	/** Texts of the visible bubbles of a message list, top to bottom. */
	private static List<String> bubbles(ViewGroup list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_MsgContent);
			if (t != null && list.getChildAt(i).getVisibility() == View.VISIBLE)
				texts.add(t.getText().toString().split("\n")[0]);
		}
		return texts;
	}

	private static View bubble(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_MsgContent);
			if (t != null && t.getText().toString().startsWith(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no bubble " + text);
	}

	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.msg_tv_nickname)).getText() + ":"
					+ ((TextView) row.findViewById(R.id.msg_tv_content)).getText());
		}
		return texts;
	}

	private static Intent chat(String[] partner) {
		return new Intent().putExtra("touserid", partner[0]).putExtra("tousernickname", partner[2]).putExtra("tousericon", "");
	}

	/** Lifts the finger on the message list scrolled to its top, as a user pulling older messages does. */
	private static void pullTop(LazyScrollView scroll) {
		scroll.scrollTo(0, 0);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.ev_edittext)).setText(text);
		activity.findViewById(R.id.btn_send).performClick();
	}

	// ---- MsgActivity ----

	@Test
	public void msgSyncsConversationsIntoSqliteListsThemAndRefreshes() throws Exception {
		String[] me = me(), a = newUser("男"), b = newUser("男");
		follow(a, me);
		follow(me, a);
		follow(b, me);
		dm(a, me, "你好");
		liuyan(b, me, "留个言");

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.msg_listview);
		waitUntil(() -> rows(list).size() == 3);
		System.out.println(rows(list));
		assertTrue(rows(list).containsAll(java.util.Arrays.asList(a[2] + ":你好", b[2] + ":留个言")));

		liuyan(b, me, "又一条");
		activity.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> rows(list).contains(b[2] + ":又一条"));
		assertEquals(3, rows(list).size());
	}

	@Test
	public void msgDownloadsHistoryBeyondTheNewestPageForLevelAboveOne() throws Exception {
		String[] me = me();
		String[][] partners = new String[22][];
		String ids = "";
		for (int i = 0; i < partners.length; i++) {
			partners[i] = newUser("男");
			ids += (i == 0 ? "" : "$") + partners[i][0];
		}
		call("chuanba_guanzhuadd", "muserid", me[0], "suserid", ids, "sign", me[1]);
		for (String[] p : partners)
			liuyan(me, p, "去" + p[2] + "家看看");
		new Users(org.robolectric.RuntimeEnvironment.getApplication()).saveUserLevel(2);

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.msg_listview);
		waitUntil(() -> rows(list).size() == 20);
		assertFalse(rows(list).contains(partners[0][2] + ":去" + partners[0][2] + "家看看"));

		activity.findViewById(R.id.img_topleft).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> count() == 22);
		list.setSelection(19);
		waitUntil(() -> rows(list).size() == 22);
		assertTrue(rows(list).contains(partners[0][2] + ":去" + partners[0][2] + "家看看"));
	}

	private static int count() {
		android.database.Cursor c = new com.activeandroid.util.SQLiteUtils().rawQuery("select count(*) from contacts", null);
		c.moveToFirst();
		return c.getInt(0);
	}
}
