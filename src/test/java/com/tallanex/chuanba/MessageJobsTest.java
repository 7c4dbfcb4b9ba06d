/*
 * Drives the message screens and the two sync utilities against the backend reached through
 * call(), with Robolectric building each activity. Every test first seeds users, follows and
 * messages through backend calls. It then builds the screen and polls its views with waitUntil,
 * because the screens fill their lists in the background. The helpers read state back from three
 * places: the views (rows, bubbles, bubble), the backend (unread, sent) and the local
 * ActiveAndroid tables (contacts, followers). User arrays are used by position: index 0 is sent as
 * the user id, index 1 as the sign value, and index 2 is matched against the nickname a row shows.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.query.Select;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBMsgList;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.model.DB_MyFollowers;
import com.tallanex.chuanba.model.DB_MyPrivateMessage;
import com.tallanex.chuanba.model.DB_MyPublicMessage;
import com.tallanex.chuanba.util.SyncContactInfo;
import com.tallanex.chuanba.util.SyncFollowInfo;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.waterfall.LazyScrollView;

/** Jobs of the message screens: conversation list, comment threads and private chat. */
public class MessageJobsTest extends AppTestBase {
	/**
	 * Backend method names passed to sent(): PUBLIC reads the reader's public thread with a
	 * partner, PRIVATE reads their private chat.
	 */
	private static final String PUBLIC = "chuanba_getsynnotificationdetailpublic";
	private static final String PRIVATE = "chuanba_getsynnotificationdetailprivate";

	/**
	 * Sets the static Location field before registering, then registers a new user with "女" and
	 * logs in as them. The screens under test therefore act as this user; the caller gets back the
	 * id/sign/nickname array.
	 */
	private static String[] me() throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		String[] me = newUser("女");
		logInAs(me, "女");
		return me;
	}

	/**
	 * Sends msgtype "1" from one user to another, signed with the sender's sign. The returned
	 * response is kept because pushDm reads msgid and mktime from it.
	 */
	private static JSONObject dm(String[] from, String[] to, String text) throws Exception {
		return call("chuanba_addprivatemessage", "fromuserid", from[0], "touserid", to[0], "msgtype", "1", "msgcontent", text,
				"sign", from[1]);
	}

	/** Registers n new users and has the user follow them all in one request; returns them. */
	private static String[][] followNewUsers(String[] user, int n) throws Exception {
		// Each new user is registered before the single follow request, so every id in the joined
		// list already exists when the backend reads it.
		String[][] users = new String[n][];
		String ids = "";
		for (int i = 0; i < n; i++) {
			users[i] = newUser("男");
			// Only the first id has no "$" in front; for n = 3 this builds "id1$id2$id3", the same
			// form syncFollowInfoFillsTheFollowTableAndKeepsItCurrent sends by hand.
			ids += (i == 0 ? "" : "$") + users[i][0];
		}
		// One request follows all n users at once, so the order of follows matches the order of
		// registration.
		call("chuanba_guanzhuadd", "muserid", user[0], "suserid", ids, "sign", user[1]);
		return users;
	}

	/** Leaves a guestbook message in the owner's fan circle; returns its id. */
	private static String liuyan(String[] from, String[] owner, String text) throws Exception {
		// The owner's id goes in "userid" and the writer's in "mkuserid", and the writer signs the
		// request; the returned liuyanid is what chuanba_createliuyanreply takes.
		return call("chuanba_createfensiliuyan", "userid", owner[0], "mkuserid", from[0], "content", text, "sign", from[1])
				.getString("liuyanid");
	}

	/** The unread count the backend holds on the user's conversation with a partner. */
	private static String unread(String[] user, String partner, String type) throws Exception {
		// Reads only page 1 of the list from lastid 0. A conversation that falls beyond the first
		// page is never seen and gives null, just as a partner with no conversation does.
		JSONArray rows = call("chuanba_getsynnotificationlist", "userid", user[0], "lastid", "0", "sign", user[1], "pageindex", "1",
				"syntype", "1").getJSONObject("smsinfo").getJSONArray("smslist");
		// A row counts only when both the partner id and the message type match, so one partner
		// can hold separate counts, for example type "1" for the public thread and "5" for the
		// private chat.
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getString("userid").equals(partner) && rows.getJSONObject(i).getString("msgtype").equals(type))
				return rows.getJSONObject(i).getString("noreadnum");
		// A null result lets callers such as "0".equals(unread(...)) keep polling rather than fail
		// while the conversation has not appeared.
		return null;
	}

	/** Texts of the visible bubbles of a message list, top to bottom. */
	private static List<String> bubbles(ViewGroup list) {
		// Reads the children actually attached to the layout, not an adapter, so it shows only
		// what the screen has drawn so far.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_MsgContent);
			// Hidden children are skipped, so a blocked or deleted bubble drops out of the list
			// even while its view stays attached.
			if (t != null && list.getChildAt(i).getVisibility() == View.VISIBLE)
				texts.add(t.getText().toString().split("\n")[0]);
		}
		return texts;
	}

	/** The bubble whose text starts so, once the screen has drawn it. */
	private static View bubble(final ViewGroup list, final String text) throws Exception {
		// A one-element array lets the lambda store its result; waitUntil runs the scan again
		// until some child matches.
		final View[] found = new View[1];
		waitUntil(() -> {
			for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
				TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_MsgContent);
				// A prefix match lets callers pass a short start such as the first three
				// characters of a 500-character message. Unlike bubbles(), visibility is not
				// checked, so a bubble that is already hidden still matches.
				if (t != null && t.getText().toString().startsWith(text))
					found[0] = list.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Builds every row fresh through the adapter with a null convertView, so rows scrolled off
	 * screen are read too. Each entry has the form "nickname:content"; with no adapter the list is
	 * empty.
	 */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.msg_tv_nickname)).getText() + ":"
					+ ((TextView) row.findViewById(R.id.msg_tv_content)).getText());
		}
		return texts;
	}

	/**
	 * The chat screens take their partner from these extras; the icon is left empty.
	 */
	private static Intent chat(String[] partner) {
		return new Intent().putExtra("touserid", partner[0]).putExtra("tousernickname", partner[2]).putExtra("tousericon", "");
	}

	/** Drags the message list down to its top and lifts the finger, as a user pulling older messages does. */
	private static void pullTop(LazyScrollView scroll) throws Exception {
		// Waits until the top progress view is gone, so a pull made while a page is still loading
		// cannot be lost.
		final View loading = scroll.getRootView().findViewById(R.id.layout_progressbar_top);
		waitUntil(() -> loading.getVisibility() == View.GONE); // the last load has drawn its page
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen has settled on its newest message
		// The touch runs as a finger would: down at y=10, a move to y=200 after 50 ms (a 190-pixel
		// drag down), then up at t+2000.
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		// Placing the scroll at the top before the finger lifts is what makes the lift read as a
		// pull for older messages.
		scroll.scrollTo(0, 0);
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 200, 0));
		// Lets the load started by the lift post its work before the caller's waitUntil begins
		// polling.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * The text is typed into the shared input box and sent with btn_send, so an empty string
	 * reaches the screen's own empty-input check.
	 */
	private static void send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.ev_edittext)).setText(text);
		activity.findViewById(R.id.btn_send).performClick();
	}

	// ---- MsgActivity ----

	/** Also runs the ActiveAndroid stand-in (stubs/) through the app's own contacts table. */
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
		// Three rows are expected in all, two of them the conversations seeded above.
		waitUntil(() -> rows(list).size() == 3);
		assertTrue(rows(list).containsAll(Arrays.asList(a[2] + ":你好", b[2] + ":留个言")));

		// After the top-right refresh the count must stay at 3: b's new message replaces b's row
		// rather than adding another.
		liuyan(b, me, "又一条");
		activity.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> rows(list).contains(b[2] + ":又一条"));
		assertEquals(3, rows(list).size());
		// History download is offered only above level 1.
		assertFalse(activity.findViewById(R.id.img_topleft).hasOnClickListeners());
	}

	@Test
	public void msgDownloadsHistoryBeyondTheNewestPageForLevelAboveOne() throws Exception {
		String[] me = me();
		String[][] partners = followNewUsers(me, 22);
		for (String[] p : partners)
			liuyan(me, p, "去" + p[2] + "家看看");
		new Users(RuntimeEnvironment.getApplication()).saveUserLevel(2);

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.msg_listview);
		waitUntil(() -> rows(list).size() == 20);
		// The first partner's message is the oldest of the 22, so it falls outside the newest 20.
		assertFalse(rows(list).contains(partners[0][2] + ":去" + partners[0][2] + "家看看"));

		// Top-left opens a confirm dialog; pressing its positive button starts the download, whose
		// progress dialog is the latest one shown.
		activity.findViewById(R.id.img_topleft).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		// Scrolling to the end of the reloaded list pages in the downloaded rows.
		waitUntil(() -> {
			// Selecting row 19, the last of the first page, is repeated on each poll until the
			// next page with the two remaining rows has been loaded.
			list.setSelection(19);
			return rows(list).size() == 22;
		});
		assertTrue(rows(list).contains(partners[0][2] + ":去" + partners[0][2] + "家看看"));

		// Refresh after the download: its own check dialog closes, and the list reads again from its first row.
		activity.findViewById(R.id.img_topright).performClick();
		final Dialog checking = ShadowDialog.getLatestDialog();
		waitUntil(() -> rows(list).size() >= 20); // not just the two rows past the first page
		waitUntil(() -> !checking.isShowing());

		// A search scrolled to its second page, then a new keyword: the new search reads from its first row.
		EditText keyword = (EditText) activity.findViewById(R.id.msg_et_search_keywords);
		final ListView found = (ListView) activity.findViewById(R.id.msg_search_pic_listview);
		// Earlier tests show this keyword matching every user's nickname, so all 22 conversations
		// come back and paging is needed to reach the last two.
		keyword.setText("衣友");
		waitUntil(() -> {
			found.setSelection(19);
			return rows(found).size() == 22;
		});
		// Searching for one exact nickname must give a single row. If the search kept the old
		// paging position, this first-row result would be missing.
		keyword.setText(partners[0][2]);
		assertEquals(Arrays.asList(partners[0][2] + ":去" + partners[0][2] + "家看看"), rows(found));
	}

	@Test
	public void msgSearchesConversationsByNickname() throws Exception {
		// Neither a nor b is followed back, and each leaves one guestbook message to search by
		// nickname.
		String[] me = me(), a = newUser("男"), b = newUser("男");
		follow(a, me);
		follow(b, me);
		liuyan(a, me, "来自A");
		liuyan(b, me, "来自B");

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.msg_listview);
		ListView found = (ListView) activity.findViewById(R.id.msg_search_pic_listview);
		EditText keyword = (EditText) activity.findViewById(R.id.msg_et_search_keywords);
		waitUntil(() -> rows(list).size() == 3);

		// Each setText runs the search on the spot, so the result list is checked with no polling.
		keyword.setText(b[2]);
		assertEquals(Arrays.asList(b[2] + ":来自B"), rows(found));
		keyword.setText("衣友");
		assertEquals(2, rows(found).size());
		// A keyword that matches no nickname shows the no-result text. Cancelling brings back the
		// conversation list and hides the search results.
		keyword.setText("没有这个人");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.msg_tv_nosearch).getVisibility());
		activity.findViewById(R.id.msg_ib_search_cancle).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, found.getVisibility());
	}

	@Test
	public void msgOpensEachConversationByTypeAndClearsItsBadge() throws Exception {
		// The seed gives four kinds of row: a like on my picture from a, two direct messages from
		// a, a guestbook message from b, and at least one follow.
		String[] me = me(), a = newUser("男"), b = newUser("男");
		follow(a, me);
		follow(me, a);
		follow(b, me);
		call("chuanba_updatezannum", "picid", upload(me), "userid", a[0]);
		dm(a, me, "私信一");
		dm(a, me, "私信二");
		liuyan(b, me, "留言");

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.msg_listview);
		final TextView total = (TextView) activity.findViewById(R.id.tv_msg_tip);
		waitUntil(() -> rows(list).size() == 4 && total.getText().length() > 0);
		// The total badge is read once; each opened row's own count is then taken off it, and the
		// test expects "0" once the total reaches zero or below.
		int badge = Integer.parseInt(total.getText().toString());
		// Each entry gives a message type, the screen its row must open, and the partner id the
		// intent carries; null means no touserid extra is expected.
		String[][] expected = { { "5", SixinActivity.class.getName(), a[0] }, { "1", XiaoxiActivity.class.getName(), b[0] },
				{ "3", ZanlistPicActivity.class.getName(), null }, { "4", MyFensiActivity.class.getName(), null } };
		for (String[] want : expected) {
			int i = 0;
			// Searches for the first adapter row of the wanted type; the row's position is not
			// fixed, so it is found each time.
			while (!((CBMsgList) list.getAdapter().getItem(i)).getStrMsgType().equals(want[0]))
				i++;
			View row = list.getAdapter().getView(i, null, list);
			// The count is read before the click, because the click hides the row's count view, as
			// the next assertions check.
			int count = Integer.parseInt(((TextView) row.findViewById(R.id.msg_tv_newcount)).getText().toString());
			row.performClick();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(want[1], opened.getComponent().getClassName());
			assertEquals(want[2], opened.getStringExtra("touserid"));
			assertEquals(View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.msg_tv_newcount).getVisibility());
			// For example, if the total reads 4 and the type "5" row shows 2, after that row is
			// opened the total must read "2".
			badge -= count;
			assertEquals(badge > 0 ? String.valueOf(badge) : "0", total.getText().toString());
		}
	}

	// ---- XiaoxiActivity ----

	@Test
	public void xiaoxiSyncsTheThreadMarksItReadAndLoadsOlderAtTheTop() throws Exception {
		// 22 guestbook messages from b leave 22 unread on the type "1" conversation before the
		// screen opens.
		String[] me = me(), b = newUser("男");
		follow(b, me);
		for (int i = 1; i <= 22; i++)
			liuyan(b, me, "留言" + i);
		assertEquals("22", unread(me, b[0], "1"));

		XiaoxiActivity activity = Robolectric.buildActivity(XiaoxiActivity.class, chat(b)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_xiaoxi_list);
		// The first load shows the newest 20, oldest at the top: messages 3 to 22.
		waitUntil(() -> bubbles(list).size() == 20);
		assertEquals("留言3", bubbles(list).get(0));
		assertEquals("留言22", bubbles(list).get(19));
		// Opening the thread must bring the backend's unread count down to "0", which the test
		// polls for.
		waitUntil(() -> "0".equals(unread(me, b[0], "1")));

		final LazyScrollView scroll = (LazyScrollView) activity.findViewById(R.id.scrollview_xiaoxi);
		pullTop(scroll);
		// One pull brings in the two older messages, so message 1 is now the top bubble.
		waitUntil(() -> bubbles(list).size() == 22);
		assertEquals("留言1", bubbles(list).get(0));
		// A second pull finds nothing older and must show the all-loaded toast.
		pullTop(scroll);
		waitUntil(() -> "已全部加载！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** What the author sent to the reader, oldest first, as the backend lists the reader's public or private thread. */
	private static List<String> sent(String method, String[] author, String[] reader) throws Exception {
		// Reads the thread as the reader from lastid 0 and keeps only rows whose mkuserid is the
		// author, in the order the backend returns them.
		JSONArray rows = call(method, "userid", reader[0], "touserid", author[0], "lastid", "0", "sign", reader[1])
				.getJSONObject("smsinfo").getJSONArray("smslist");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).getString("mkuserid").equals(author[0]))
				texts.add(rows.getJSONObject(i).getString("msgcontent"));
		return texts;
	}

	/** Long-presses the bubble and returns it. */
	private static View press(ViewGroup list, String text) throws Exception {
		// bubble() waits until the bubble is drawn, so the long press never lands on a view that
		// is not there yet.
		View bubble = bubble(list, text);
		bubble.findViewById(R.id.tv_MsgContent).performLongClick();
		return bubble;
	}

	private static String clipboard(Activity activity) {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/**
	 * Returns the content view of the latest popup window the application has shown, which is the
	 * menu a long press opens.
	 */
	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void xiaoxiRepliesToACommentANoticeReplyAMessageAndAMessageReply() throws Exception {
		// Seeds four kinds of incoming items from b and one of my own guestbook messages, five
		// bubbles in all.
		String[] me = me(), b = newUser("男");
		follow(b, me);
		follow(me, b);
		call("chuanba_savecomment", "picid", upload(me), "userid", b[0], "content", "评论你的照片", "sign", b[1]);
		String notice = call("chuanba_createfensinotice", "userid", me[0], "mkuserid", me[0], "content", "公告", "sign", me[1])
				.getString("noticeid");
		call("chuanba_createnoticereply", "noticeid", notice, "userid", b[0], "content", "回复公告", "sign", b[1]);
		liuyan(b, me, "留言给你");
		String mine = liuyan(me, b, "我的留言");
		call("chuanba_createliuyanreply", "liuyanid", mine, "userid", b[0], "content", "回复你的留言", "sign", b[1]);

		final XiaoxiActivity activity = Robolectric.buildActivity(XiaoxiActivity.class, chat(b)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_xiaoxi_list);
		waitUntil(() -> bubbles(list).size() == 5);
		// The input bar stays hidden until a bubble is tapped to reply to it.
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_layout).getVisibility());

		String[] received = { "评论你的照片", "回复公告", "留言给你", "回复你的留言" };
		for (String text : received) {
			Thread.sleep(1000); // replies come seconds after the messages before them; the screen keys its own by the second
			bubble(list, text).findViewById(R.id.tv_MsgContent).performClick();
			assertEquals("回复：" + text, ((EditText) activity.findViewById(R.id.ev_edittext)).getHint().toString());
			// Only the first pass, the comment on my picture, shows the tip dialog; the dialog
			// must be dismissed before the empty and filtered sends are tried.
			if (text.equals(received[0])) {
				// The first reply to content rooted at me tells of blocking; empty and filtered texts are refused.
				TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_tv_content);
				assertEquals("对于不文明评论，长时间按住，即会出现屏蔽功能", tip.getText().toString());
				ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_btn_ok).performClick();
				send(activity, "");
				assertEquals("不打算写点什么？", ShadowToast.getTextOfLatestToast());
				send(activity, "fuck");
				assertEquals(activity.getString(R.string.filterword_tip), ShadowToast.getTextOfLatestToast());
			}
			send(activity, "回:" + text);
			assertEquals("回复已发送", ShadowToast.getTextOfLatestToast());
			// The reply is only done once its progress view is gone; a hidden fail mark then shows
			// it was delivered.
			final View sent = bubble(list, "回:" + text);
			waitUntil(() -> sent.findViewById(R.id.progressbar_send).getVisibility() == View.GONE);
			assertEquals(View.GONE, sent.findViewById(R.id.tv_sendfail).getVisibility());
		}
		// All four replies land in the public thread after my own guestbook message, in the order
		// they were sent.
		assertEquals(Arrays.asList("我的留言", "回:评论你的照片", "回:回复公告", "回:留言给你", "回:回复你的留言"), sent(PUBLIC, me, b));
	}

	@Test
	public void xiaoxiLongPressCopiesBlocksResendsAndDeletes() throws Exception {
		String[] me = me(), b = newUser("男");
		follow(b, me);
		follow(me, b);
		String pic = upload(me);
		call("chuanba_savecomment", "picid", pic, "userid", b[0], "content", "难看的评论", "sign", b[1]);
		String mine = liuyan(me, b, "我的留言");
		call("chuanba_createliuyanreply", "liuyanid", mine, "userid", b[0], "content", "回复你的留言", "sign", b[1]);
		call("chuanba_guanzhudelete", "muserid", me[0], "suserid", b[0], "sign", me[1]);

		final XiaoxiActivity activity = Robolectric.buildActivity(XiaoxiActivity.class, chat(b)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_xiaoxi_list);
		waitUntil(() -> bubbles(list).size() == 3);

		press(list, "难看的评论");
		// The block entry shows for the comment on my picture but not for the reply to my
		// guestbook message, which is checked next.
		assertEquals(View.VISIBLE, popup().findViewById(R.id.tv_pingbi).getVisibility());
		popup().findViewById(R.id.tv_copy).performClick();
		assertEquals("难看的评论", clipboard(activity));
		press(list, "回复你的留言");
		assertEquals(View.GONE, popup().findViewById(R.id.tv_pingbi).getVisibility()); // not rooted at me
		final View blocked = press(list, "难看的评论");
		popup().findViewById(R.id.tv_pingbi).performClick();
		AlertDialog cause = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the list entry at position 2 as the reason, then confirms. The blocked bubble is
		// hidden and the backend then counts 0 comments on the picture.
		cause.getListView().performItemClick(null, 2, 2);
		cause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> blocked.getVisibility() == View.GONE);
		assertEquals("屏蔽成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, call("chuanba_getimagecomment", "picid", pic, "lastid", "0").getJSONObject("commentinfo").getInt("totalnum"));

		// Replies in b's circle fail while I no longer follow b.
		String[] replies = { "先发失败", "要删掉的" };
		for (String text : replies) {
			Thread.sleep(1000);
			bubble(list, "回复你的留言").findViewById(R.id.tv_MsgContent).performClick();
			send(activity, text);
			final View sent = bubble(list, text);
			waitUntil(() -> sent.findViewById(R.id.tv_sendfail).getVisibility() == View.VISIBLE);
		}
		// Deleting hides the bubble at once and also removes its row from the local public-message
		// table.
		View deleted = press(list, "要删掉的");
		popup().findViewById(R.id.tv_delete).performClick();
		assertEquals(View.GONE, deleted.getVisibility());
		assertEquals(0, new Select().from(DB_MyPublicMessage.class).where("MsgContent = ?", "要删掉的").execute().size());

		// Following b again before the resend is what lets the backend accept it.
		follow(me, b);
		final View resent = press(list, "先发失败");
		assertEquals(View.VISIBLE, popup().findViewById(R.id.layout_sendfail).getVisibility());
		popup().findViewById(R.id.tv_resend).performClick();
		waitUntil(() -> resent.findViewById(R.id.progressbar_send).getVisibility() == View.GONE
				&& resent.findViewById(R.id.tv_sendfail).getVisibility() == View.GONE);
		// Only the resent reply reaches the backend; the deleted one never does.
		assertEquals(Arrays.asList("我的留言", "先发失败"), sent(PUBLIC, me, b));
		press(list, "先发失败");
		assertEquals(View.GONE, popup().findViewById(R.id.layout_sendfail).getVisibility()); // delivered
	}

	// ---- SixinActivity ----

	@Test
	public void sixinSyncsTheChatMarksItReadAndLoadsOlderAtTheTop() throws Exception {
		// The 1100 ms pause puts the 20 newer messages in a later second than the two older ones,
		// so the first page of 20 leaves both older ones out.
		String[] me = me(), a = newUser("男");
		follow(a, me);
		follow(me, a);
		dm(a, me, "旧1");
		dm(a, me, "旧2");
		Thread.sleep(1100);
		for (int i = 1; i <= 20; i++)
			dm(a, me, "新" + i);

		SixinActivity activity = Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_sixin_list);
		waitUntil(() -> bubbles(list).size() == 20);
		assertFalse(bubbles(list).contains("旧2"));
		waitUntil(() -> "0".equals(unread(me, a[0], "5")));

		final LazyScrollView scroll = (LazyScrollView) activity.findViewById(R.id.scrollview_sixin);
		pullTop(scroll);
		waitUntil(() -> bubbles(list).size() == 22);
		// The two older messages share a second, so the test checks only that both are in the top
		// two, not their order.
		assertTrue(bubbles(list).subList(0, 2).containsAll(Arrays.asList("旧1", "旧2"))); // sent within one second
	}

	@Test
	public void sixinShowsAClosingBracketBeforeAnOpeningOneAsText() throws Exception {
		String[] me = me(), a = newUser("男");
		follow(a, me);
		follow(me, a);
		// A closing bracket before an opening one must stay plain text and not be treated as a
		// marked-up span.
		dm(a, me, "好]的[");
		final ViewGroup list = (ViewGroup) Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get()
				.findViewById(R.id.layout_sixin_list);
		waitUntil(() -> bubbles(list).equals(Arrays.asList("好]的[")));
	}

	@Test
	public void sixinSendsPrivateMessagesWithinTheirLength() throws Exception {
		String[] me = me(), a = newUser("男");
		follow(a, me);
		follow(me, a);
		SixinActivity activity = Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_sixin_list);
		// Sending waits until the first load has finished, so a later sync cannot replace the
		// bubbles being checked.
		waitUntil(() -> activity.findViewById(R.id.layout_progressbar_bottom).getVisibility() == View.GONE);

		send(activity, "");
		assertEquals("不打算写点什么？", ShadowToast.getTextOfLatestToast());
		send(activity, "fuck");
		assertEquals(activity.getString(R.string.filterword_tip), ShadowToast.getTextOfLatestToast());
		// 500 copies of one character; the backend keeps only the first 480, as the final
		// assertions expect.
		String tooLong = new String(new char[500]).replace('\0', '长');
		String[] texts = { "第一条", tooLong };
		for (String text : texts) {
			send(activity, text);
			// The bubble is found by its first three characters, since its full text would be the
			// whole long string.
			final View sent = bubble(list, text.substring(0, 3));
			waitUntil(() -> sent.findViewById(R.id.progressbar_send).getVisibility() == View.GONE);
			assertEquals(View.GONE, sent.findViewById(R.id.tv_sendfail).getVisibility());
			// Keeps the two sends in separate seconds.
			Thread.sleep(1000);
		}
		assertEquals(Arrays.asList("第一条", tooLong.substring(0, 480)), sent(PRIVATE, me, a));
		// Reopened, the chat's first sync replaces the copies kept when they were sent.
		final ViewGroup again = (ViewGroup) Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get()
				.findViewById(R.id.layout_sixin_list);
		waitUntil(() -> bubbles(again).size() >= 2);
		assertEquals(Arrays.asList("第一条", tooLong.substring(0, 480)), bubbles(again));
	}

	@Test
	public void sixinLongPressCopiesResendsAndDeletes() throws Exception {
		String[] me = me(), a = newUser("男");
		follow(a, me);
		follow(me, a);
		dm(a, me, "来自A");
		call("chuanba_guanzhudelete", "muserid", me[0], "suserid", a[0], "sign", me[1]);
		SixinActivity activity = Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_sixin_list);
		waitUntil(() -> bubbles(list).size() == 1);

		press(list, "来自A");
		// A received bubble's menu has no resend section.
		assertEquals(View.GONE, popup().findViewById(R.id.layout_sendfail).getVisibility());
		popup().findViewById(R.id.tv_copy).performClick();
		assertEquals("来自A", clipboard(activity));

		// Without mutual follow the backend refuses the message and the bubble shows the fail mark.
		String[] texts = { "先发失败", "要删掉的" };
		for (String text : texts) {
			send(activity, text);
			final View sent = bubble(list, text);
			waitUntil(() -> sent.findViewById(R.id.tv_sendfail).getVisibility() == View.VISIBLE);
			Thread.sleep(1000);
		}
		View deleted = press(list, "要删掉的");
		popup().findViewById(R.id.tv_delete).performClick();
		assertEquals(View.GONE, deleted.getVisibility());
		assertEquals(0, new Select().from(DB_MyPrivateMessage.class).where("MsgContent = ?", "要删掉的").execute().size());

		follow(me, a);
		final View resent = press(list, "先发失败");
		assertEquals(View.VISIBLE, popup().findViewById(R.id.layout_sendfail).getVisibility());
		popup().findViewById(R.id.tv_resend).performClick();
		waitUntil(() -> resent.findViewById(R.id.progressbar_send).getVisibility() == View.GONE
				&& resent.findViewById(R.id.tv_sendfail).getVisibility() == View.GONE);
		assertEquals(Arrays.asList("先发失败"), sent(PRIVATE, me, a));
		press(list, "先发失败");
		assertEquals(View.GONE, popup().findViewById(R.id.layout_sendfail).getVisibility()); // delivered
	}

	/** Delivers a JPush broadcast as the SDK does, to the receiver the manifest registers. */
	private static void push(String action, String message) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(action).addCategory("com.tallanex.chuanba").putExtra(JPushInterface.EXTRA_MESSAGE, message));
		ShadowLooper.idleMainLooper();
	}

	/** Sends a private message and pushes it to the recipient as the receiver's header describes. */
	private static void pushDm(String[] from, String[] to, String text) throws Exception {
		// Checks the backend shows one unread first, so a later drop to "0" can only come from the
		// open chat marking the pushed message read.
		JSONObject sent = dm(from, to, text);
		assertEquals("1", unread(to, from[0], "5"));
		// The push body carries type "5" with the id, time and content from the send response, the
		// same fields the sync would give.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, new JSONObject().put("type", "5").put("msgid", sent.getInt("msgid"))
				.put("mkuserid", from[0]).put("msgtype", "1").put("msgcontent", text).put("mktime", sent.getString("mktime")).toString());
	}

	@Test
	public void pushShowsPrivateMessagesInTheSendersChatAndANotificationOpensMsg() throws Exception {
		// a and c each follow me and are followed back, so direct messages from either are
		// accepted.
		String[] me = me(), a = newUser("男"), c = newUser("男");
		for (String[] u : new String[][] { a, c }) {
			follow(u, me);
			follow(me, u);
		}
		SixinActivity activity = Robolectric.buildActivity(SixinActivity.class, chat(a)).setup().get();
		final ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_sixin_list);
		waitUntil(() -> activity.findViewById(R.id.layout_progressbar_bottom).getVisibility() == View.GONE);
		for (String text : new String[] { "推送一", "推送二" }) {
			pushDm(a, me, text);
			waitUntil(() -> "0".equals(unread(me, a[0], "5")));
		}
		// A push from c must not appear in a's open chat and leaves c's unread count at 1.
		pushDm(c, me, "别人的");
		assertEquals(Arrays.asList("推送一", "推送二"), bubbles(list));
		assertEquals("1", unread(me, c[0], "5"));

		activity.findViewById(R.id.img_topleft).performClick();
		// An opened notification with no message starts MsgActivity, whose intent is then used to
		// build it. The test then polls the backend until my score reads 1.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, null);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MsgActivity.class.getName(), opened.getComponent().getClassName());
		Robolectric.buildActivity(MsgActivity.class, opened).setup();
		waitUntil(() -> call("chuanba_getuserscorelevelinfo", "userid", me[0]).getJSONObject("scoreinfo").getInt("userscore") == 1);
	}

	// ---- util.SyncContactInfo / SyncFollowInfo ----

	@Test
	public void syncContactInfoFillsTheContactTable() throws Exception {
		String[] me = me(), a = newUser("男"), b = newUser("男");
		follow(a, me);
		follow(me, a);
		follow(b, me);
		dm(a, me, "你好");
		liuyan(b, me, "留言一");
		Handler handler = new Handler(Looper.getMainLooper());
		// Each DoSync runs in the background, so the table is polled rather than read at once.
		new SyncContactInfo(RuntimeEnvironment.getApplication(), handler).DoSync();
		waitUntil(() -> contacts().size() == 3);

		liuyan(b, me, "留言二");
		new SyncContactInfo(RuntimeEnvironment.getApplication(), handler).DoSync();
		// Each entry has the form nickname:msgtype:content:newcount. b's second message updates
		// b's row to the new text and a count of 2 rather than adding a row.
		waitUntil(() -> contacts().contains(b[2] + ":1:留言二:2"));
		assertEquals(3, contacts().size());
		assertTrue(contacts().contains(a[2] + ":5:你好:1"));
	}

	private static List<String> contacts() {
		List<String> rows = new ArrayList<String>();
		for (DB_MyContacts c : new Select().from(DB_MyContacts.class).execute())
			rows.add(c.nickname + ":" + c.msgtype + ":" + c.msgcontent + ":" + c.newmsgcount);
		return rows;
	}

	@Test
	public void syncFollowInfoFillsTheFollowTableAndKeepsItCurrent() throws Exception {
		final String[] me = me(), a = newUser("男"), b = newUser("男");
		call("chuanba_guanzhuadd", "muserid", me[0], "suserid", a[0] + "$" + b[0], "sign", me[1]);
		Handler handler = new Handler(Looper.getMainLooper());
		new SyncFollowInfo(RuntimeEnvironment.getApplication(), handler).DoSync();
		// The first sync is done when the Users flag for this user id turns true.
		waitUntil(() -> new Users(RuntimeEnvironment.getApplication()).getIniteFollowComplete(me[0]));
		assertEquals(Arrays.asList(a[2], b[2]), followers());

		call("chuanba_guanzhudelete", "muserid", me[0], "suserid", b[0], "sign", me[1]);
		call("chuanba_saveuserinfo", "userid", a[0], "nickname", "改名" + a[0], "sex", "男", "height", "0", "weight", "0",
				"signature", "", "sign", a[1]);
		new SyncFollowInfo(RuntimeEnvironment.getApplication(), handler).DoSync();
		// One more sync must drop unfollowed b and rename a in place, leaving a single row with
		// the new nickname.
		waitUntil(() -> followers().equals(Arrays.asList("改名" + a[0])));
	}

	@Test
	public void syncFollowInfoPagesThroughMoreThanAPageOfChanges() throws Exception {
		// 20 follows fill exactly one page of changes, so the follow of x must come from a second
		// page in the same sync.
		String[] me = me(), x = newUser("男"), y = newUser("男");
		String[][] many = followNewUsers(me, 20);
		syncFollows();
		follow(me, x);
		syncFollows(); // the 20 follows fill the first update page, x is on the next
		assertEquals(21, followers().size());

		for (String[] u : many)
			call("chuanba_guanzhudelete", "muserid", me[0], "suserid", u[0], "sign", me[1]);
		follow(me, y);
		// Unfollowing all 20 fills a page with removals only, and y, on the next page, must still
		// be added.
		syncFollows(); // a full page of unfollows only, then y
		assertEquals(Arrays.asList(x[2], y[2]), followers());
	}

	/** Runs one follow sync to its end. */
	private static void syncFollows() throws Exception {
		// DoSync returns its worker thread, so this waits for the whole sync rather than for a
		// table state.
		final Thread sync = new SyncFollowInfo(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())).DoSync();
		waitUntil(() -> !sync.isAlive());
	}

	private static List<String> followers() {
		List<String> names = new ArrayList<String>();
		// Ordered by Id so the names come back in the order the rows were inserted.
		for (DB_MyFollowers f : new Select().from(DB_MyFollowers.class).orderBy("Id").execute())
			names.add(f.nickname);
		return names;
	}
}
