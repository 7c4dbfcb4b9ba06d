/*
 * Drives the fan circle screen and its exclusive-picture waterfall against the test backend. The
 * tests cover entering with and without following, the owner's pictures and notices, replies and
 * messages, deleting as owner, staff and fan, checks on sends, and paging. Helpers seed data with
 * direct API calls, wait on the screen's isSending flag between writes, read the visible rows from
 * the list layouts, and compare them with the server's own lists.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.waterfall.LazyScrollView;

/** The fan circle (FensiQuanActivity) and its exclusive pictures (FensiQuanPicActivity). */
public class FanCircleJobsTest extends AppTestBase {

	/**
	 * Sets the image view mode before any screen is built, then registers and logs in a user of
	 * the given sex; returns {id, sign, nickname}.
	 */
	private static String[] me(String sex) throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		String[] me = newUser(sex);
		logInAs(me, sex);
		return me;
	}

	private static String notice(String[] owner, String text) throws Exception {
		// Both userid and mkuserid are the owner, and the owner signs, so the notice is the
		// owner's own.
		return call("chuanba_createfensinotice", "userid", owner[0], "mkuserid", owner[0], "content", text, "sign", owner[1])
				.getString("noticeid");
	}

	private static String liuyan(String[] from, String[] owner, String text) throws Exception {
		// userid names the circle's owner, while mkuserid and the sign come from the writer, so
		// the message lands in owner's circle as written by from.
		return call("chuanba_createfensiliuyan", "userid", owner[0], "mkuserid", from[0], "content", text, "sign", from[1])
				.getString("liuyanid");
	}

	/** Opens the circle and waits until its header, notices and first message page are shown. */
	private static FensiQuanActivity open(String ownerId, final int notices, final int messages) throws Exception {
		final FensiQuanActivity a = Robolectric
				.buildActivity(FensiQuanActivity.class, new Intent().putExtra("quanzhuuserid", ownerId)).setup().get();
		// A negative notices count skips the wait, for visits that first show the follow dialog.
		// Otherwise a zero count also requires the matching empty tip, so a screen that has not
		// loaded yet cannot pass.
		if (notices >= 0)
			waitUntil(() -> visible(a, R.id.notice_list_layout, R.id.tv_notice).size() == notices
					&& visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).size() == messages
					&& (notices > 0 || a.findViewById(R.id.nonotice_tip_layout).getVisibility() == View.VISIBLE)
					&& (messages > 0 || a.findViewById(R.id.tv_noliuyan_tip).getVisibility() == View.VISIBLE)
					&& title(a, R.id.tv_title).startsWith("粉丝圈-"));
		return a;
	}

	private static String title(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the screen's one write at a time has finished, as a user sees the progress end. */
	private static void settle(final Activity a) throws Exception {
		// isSending is a private field read by reflection, so renaming it in the screen breaks
		// this helper.
		waitUntil(() -> !ReflectionHelpers.<Boolean> getField(a, "isSending"));
	}

	private static void send(Activity a, String text) throws Exception {
		// Settling first keeps a new send from starting while the previous write is still running.
		settle(a);
		((EditText) a.findViewById(R.id.ev_edittext)).setText(text);
		a.findViewById(R.id.btn_send).performClick();
	}

	/** Texts of the visible items of a list layout, top to bottom. */
	private static List<String> visible(Activity a, int listId, int textId) {
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		List<String> out = new ArrayList<String>();
		// Rows kept in the layout but hidden are skipped, so the list matches what a user sees.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return out;
	}

	private static View item(Activity a, int listId, int textId, String text) {
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		// Hidden rows are searched too; the first row whose text matches is returned.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text))
				return list.getChildAt(i);
		throw new AssertionError("no item " + text);
	}

	/** The visible reply lines under an item. */
	private static List<TextView> replies(View item, int layoutId) {
		ViewGroup list = (ViewGroup) item.findViewById(layoutId);
		List<TextView> out = new ArrayList<TextView>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				out.add((TextView) list.getChildAt(i));
		return out;
	}

	/** Taps the reply text of a reply line (its last link), as a finger on the content does. */
	private static void tapContent(TextView line) {
		ClickableSpan[] spans = ((Spanned) line.getText()).getSpans(0, line.length(), ClickableSpan.class);
		// Calls onClick directly instead of sending a touch; the last span on the line is taken as
		// the reply content link.
		spans[spans.length - 1].onClick(line);
	}

	private static void confirm(Activity a) throws Exception {
		settle(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Scrolls a LazyScrollView to its bottom and lifts the finger, as a user paging does. */
	private static void scrollToBottom(ScrollView scroll) {
		// ScrollView.scrollTo clamps to the furthest scroll, so the child's full height lands at
		// the bottom; the lift plus 300 ms of looper time covers LazyScrollView's 200 ms settle
		// check.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	private static JSONArray noticeList(String[] owner) throws Exception {
		return call("chuanba_getfensinoticelist", "userid", owner[0]).getJSONObject("noticeinfo").getJSONArray("noticelist");
	}

	private static JSONArray liuyanList(String[] owner) throws Exception {
		return call("chuanba_getfensiliuyanlist", "userid", owner[0], "lastid", "0", "imgviewmodel", "1")
				.getJSONObject("liuyaninfo").getJSONArray("liuyanlist");
	}

	// ---- entering and viewing ----

	@Test
	public void visitorFollowsToEnterAndSeesTheCirclePageByPage() throws Exception {
		// The owner gets two circle pictures and two notices, and twelve fans each follow and
		// leave one message, so the messages fill a first page of 10 and a second page of 2.
		String[] owner = newUser("女");
		String pic = upload(owner, "showlevel", "fensiquan");
		upload(owner, "showlevel", "fensiquan");
		notice(owner, "公告一");
		notice(owner, "公告二");
		for (int i = 0; i < 12; i++) {
			String[] fan = newUser("男");
			follow(fan, owner);
			liuyan(fan, owner, "留言" + i);
		}
		me("男");
		// Passes -1 because the visitor does not follow yet, so the follow dialog comes before any
		// content.
		final FensiQuanActivity a = open(owner[0], -1, 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("请先关注对方", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_tv_title)).getText());
		ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_btn_follow).performClick();
		waitUntil(() -> visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).size() == 10
				&& visible(a, R.id.notice_list_layout, R.id.tv_notice).size() == 2 && title(a, R.id.tv_title).startsWith("粉丝圈-")
				&& ((ViewGroup) a.findViewById(R.id.pic_list_layout)).getChildCount() == 2);
		assertEquals("粉丝圈-" + owner[2], title(a, R.id.tv_title));
		// Twelve fans plus the visitor who just followed make 13.
		assertEquals("13\n粉丝", title(a, R.id.tv_fensi));
		assertEquals("圈内专享照片(2)", title(a, R.id.tv_pic_title));
		// Notices and messages both show newest first.
		assertEquals(Arrays.asList("公告二", "公告一"), visible(a, R.id.notice_list_layout, R.id.tv_notice));
		assertEquals("留言11", visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).get(0));
		assertEquals(View.GONE, a.findViewById(R.id.tv_upload_notice).getVisibility());

		// reaching the bottom again while the next page is pending loads that page once
		LazyScrollView.OnScrollListener bottom = ReflectionHelpers.getField(a.findViewById(R.id.scrollView), "onScrollListener");
		// The listener is read from the private field so onBottom can be called twice without
		// scrolling; the second page must end with the oldest message at index 11.
		bottom.onBottom();
		bottom.onBottom();
		waitUntil(() -> visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).size() >= 12);
		assertEquals("留言0", visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).get(11));
		// A third reach of the bottom finds nothing more and only shows the all-loaded toast.
		scrollToBottom((ScrollView) a.findViewById(R.id.scrollView));
		waitUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).size());

		((ViewGroup) a.findViewById(R.id.pic_list_layout)).getChildAt(1).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(PicDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Pictures show newest first, so the second one is the first upload.
		assertEquals(pic, detail.getStringExtra("picid"));
		a.findViewById(R.id.pic_title_layout).performClick();
		Intent all = shadowOf(a).getNextStartedActivity();
		assertEquals(FensiQuanPicActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(owner[0], all.getStringExtra("userid"));
		assertEquals(owner[2], all.getStringExtra("nickname"));
	}

	@Test
	public void visitorWhoWillNotFollowLeavesAndAFollowerEntersWithoutAsking() throws Exception {
		String[] owner = newUser("女"), fan = me("男");
		// Without an owner id the screen shows its invalid-id toast at once.
		Robolectric.buildActivity(FensiQuanActivity.class, new Intent()).setup();
		assertEquals("圈主ID无效", ShadowToast.getTextOfLatestToast());
		FensiQuanActivity a = open(owner[0], -1, 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_btn_unfollow).performClick();
		assertTrue(a.isFinishing());
		// Declining leaves the visitor still not following on the server.
		assertFalse(call("chuanba_joinfensiquanvalidate", "userid", fan[0], "targetuserid", owner[0], "sign", fan[1])
				.getBoolean("validate"));

		follow(fan, owner);
		// Clears the earlier dialog so the null check below sees only dialogs from the new visit.
		ShadowDialog.reset();
		a = open(owner[0], 0, 0);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_noliuyan_tip).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.nonotice_tip_layout).getVisibility());
	}

	// ---- owner: exclusive pictures and notices ----

	@Test
	public void ownerUploadsAnExclusivePictureThatLandsInTheCircle() throws Exception {
		String[] owner = me("女");
		upload(owner, "showlevel", "fensiquan");
		FensiQuanActivity a = open(owner[0], 0, 0);
		// Chooser item 1 leads to PublishActivity with showlevel fensiquan.
		a.findViewById(R.id.tv_upload_pic).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(1);
		Intent publishIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("fensiquan", publishIntent.getStringExtra("showlevel"));

		// The directory in PublishActivity's static path must exist before publishing; the 600x800
		// JPEG is returned as the gallery pick.
		File dir = new File(ReflectionHelpers.<String> getStaticField(PublishActivity.class, "path"));
		dir.mkdirs();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, publishIntent).setup().get();
		Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		publish.findViewById(R.id.img_topright).performClick();
		// The server's circle-picture count reaching 2 shows that the publish has finished.
		waitUntil(() -> call("chuanba_getimagetopforfensiquan", "userid", owner[0], "imgviewmodel", "1")
				.getJSONObject("imageinfo").getInt("totalcount") == 2);

		final FensiQuanActivity again = open(owner[0], 0, 0);
		waitUntil(() -> ((ViewGroup) again.findViewById(R.id.pic_list_layout)).getChildCount() == 2);
		assertEquals("圈内专享照片(2)", title(again, R.id.tv_pic_title));
		final Activity pics = Robolectric.buildActivity(FensiQuanPicActivity.class,
				new Intent().putExtra("userid", owner[0]).putExtra("nickname", owner[2])).setup().get();
		// The waterfall keeps its loaded ids comma-joined in Users under the screen's name, and
		// that string is split here to count them.
		waitUntil(() -> new Users(pics).getWaterfallPicId("FensiQuanPicActivity").split(",").length == 2);
	}

	@Test
	public void ownerPostsNoticesUpToTheServerLimitAndDeletesOne() throws Exception {
		String[] owner = me("女");
		FensiQuanActivity a = open(owner[0], 0, 0);
		// The input bar stays hidden until the owner taps the notice button, and it hides again
		// after each notice is sent.
		assertEquals(View.GONE, a.findViewById(R.id.bottom_layout).getVisibility());
		a.findViewById(R.id.tv_upload_notice).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_layout).getVisibility());
		send(a, "第一条公告");
		waitUntil(() -> visible(a, R.id.notice_list_layout, R.id.tv_notice).size() == 1);
		a.findViewById(R.id.tv_upload_notice).performClick();
		send(a, "第二条公告");
		waitUntil(() -> visible(a, R.id.notice_list_layout, R.id.tv_notice).size() == 2);
		assertEquals(2, noticeList(owner).length());
		assertEquals(View.GONE, a.findViewById(R.id.bottom_layout).getVisibility());

		// With two notices in place, the button only shows the limit toast.
		a.findViewById(R.id.tv_upload_notice).performClick();
		assertEquals("公告数量已达最大限制，请先删除现有公告后在发布！", ShadowToast.getTextOfLatestToast());

		item(a, R.id.notice_list_layout, R.id.tv_notice, "第一条公告").findViewById(R.id.tv_notice_delete).performClick();
		confirm(a);
		waitUntil(() -> visible(a, R.id.notice_list_layout, R.id.tv_notice).equals(Arrays.asList("第二条公告")));
		assertEquals("第二条公告", noticeList(owner).getJSONObject(0).getString("content"));
		a.findViewById(R.id.tv_upload_notice).performClick();
		send(a, "第三条公告");
		// After one is deleted, a third notice fits again and the server is back to two.
		waitUntil(() -> noticeList(owner).length() == 2);
	}

	// ---- replies and messages ----

	@Test
	public void fanRepliesToANoticeAndToItsReply() throws Exception {
		String[] owner = newUser("女"), other = newUser("男"), fan = me("男");
		follow(fan, owner);
		follow(other, owner);
		String id = notice(owner, "本周上新");
		// The other fan's reply makes the count 1 before the screen opens.
		call("chuanba_createnoticereply", "noticeid", id, "userid", other[0], "content", "期待", "sign", other[1]);
		final FensiQuanActivity a = open(owner[0], 1, 0);
		final View n = item(a, R.id.notice_list_layout, R.id.tv_notice, "本周上新");
		assertEquals("1回复", ((TextView) n.findViewById(R.id.tv_notice_replynum)).getText().toString());
		n.findViewById(R.id.tv_notice_reply).performClick();
		send(a, "顶一下");
		waitUntil(() -> "2回复".equals(((TextView) n.findViewById(R.id.tv_notice_replynum)).getText().toString()));
		// Notice replies show newest first, so index 1 is the other fan's reply; tapping its
		// content makes the next send answer that fan.
		tapContent(replies(n, R.id.notice_replylist_layout).get(1));
		send(a, "同期待");
		waitUntil(() -> replies(n, R.id.notice_replylist_layout).size() == 3);
		assertEquals(fan[2] + "回复" + other[2] + "：同期待  [刚刚]", replies(n, R.id.notice_replylist_layout).get(0).getText().toString());

		// The server lists replies oldest first; a plain reply has an empty parentuserid, and a
		// reply to a reply names the user it answers.
		JSONArray list = noticeList(owner).getJSONObject(0).getJSONArray("replylist");
		assertEquals(3, list.length());
		assertEquals("", list.getJSONObject(1).getString("parentuserid"));
		assertEquals(other[0], list.getJSONObject(2).getString("parentuserid"));
		assertEquals("同期待", list.getJSONObject(2).getString("content"));
	}

	@Test
	public void fanLeavesAMessageAndRepliesToMessagesAndTheirReplies() throws Exception {
		String[] owner = newUser("女"), other = newUser("男"), fan = me("男");
		follow(fan, owner);
		follow(other, owner);
		String id = liuyan(other, owner, "好看");
		call("chuanba_createliuyanreply", "liuyanid", id, "userid", owner[0], "content", "谢谢", "sign", owner[1]);
		final FensiQuanActivity a = open(owner[0], 0, 1);
		// With no target chosen, the send is a message to the owner and shows above the older
		// message.
		send(a, "给圈主的话");
		waitUntil(() -> visible(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content).equals(Arrays.asList("给圈主的话", "好看")));
		assertEquals(fan[0], liuyanList(owner).getJSONObject(0).getString("mkuserid"));

		final View m = item(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content, "好看");
		// Tapping a message's text makes the next send a reply to that message.
		m.findViewById(R.id.tv_liuyan_content).performClick();
		send(a, "同感");
		waitUntil(() -> replies(m, R.id.liuyan_replylist_layout).size() == 2);
		// Message replies show oldest first, so index 0 is the owner's reply and the next send
		// answers the owner.
		tapContent(replies(m, R.id.liuyan_replylist_layout).get(0));
		send(a, "圈主真好");
		waitUntil(() -> replies(m, R.id.liuyan_replylist_layout).size() == 3);
		assertEquals(fan[2] + "回复" + owner[2] + "：圈主真好  [刚刚]", replies(m, R.id.liuyan_replylist_layout).get(2).getText().toString());

		JSONArray list = liuyanList(owner).getJSONObject(1).getJSONArray("replylist");
		assertEquals(3, list.length());
		assertEquals("同感", list.getJSONObject(1).getString("content"));
		assertEquals(owner[0], list.getJSONObject(2).getString("parentuserid"));
		// the next send is again a message to the owner
		send(a, "再留一句");
		waitUntil(() -> liuyanList(owner).length() == 3);
	}

	// ---- deleting ----

	@Test
	public void ownerAndStaffDeleteNoticeRepliesMessagesAndMessageRepliesButFansCannot() throws Exception {
		String[] owner = newUser("女"), fan = newUser("男");
		follow(fan, owner);
		String nid = notice(owner, "公告");
		for (String t : new String[] { "回复一", "回复二" })
			call("chuanba_createnoticereply", "noticeid", nid, "userid", fan[0], "content", t, "sign", fan[1]);
		String lid = liuyan(fan, owner, "留言一");
		liuyan(fan, owner, "留言二");
		call("chuanba_createliuyanreply", "liuyanid", lid, "userid", fan[0], "content", "补充", "sign", fan[1]);

		// As a plain fan, a long press shows no dialog, and the first notice delete control is
		// hidden.
		logInAs(fan, "男");
		FensiQuanActivity a = open(owner[0], 1, 2);
		ShadowAlertDialog.reset();
		item(a, R.id.liuyan_list_layout, R.id.tv_liuyan_content, "留言二").findViewById(R.id.tv_liuyan_content).performLongClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, a.findViewById(R.id.tv_notice_delete).getVisibility());

		logInAs(owner, "女");
		final FensiQuanActivity o = open(owner[0], 1, 2);
		final View n = item(o, R.id.notice_list_layout, R.id.tv_notice, "公告");
		// As the owner, the top reply is the newest; after confirming, the reply count drops to 1.
		replies(n, R.id.notice_replylist_layout).get(0).performLongClick();
		confirm(o);
		waitUntil(() -> "1回复".equals(((TextView) n.findViewById(R.id.tv_notice_replynum)).getText().toString()));
		item(o, R.id.liuyan_list_layout, R.id.tv_liuyan_content, "留言二").findViewById(R.id.tv_liuyan_content).performLongClick();
		confirm(o);
		waitUntil(() -> visible(o, R.id.liuyan_list_layout, R.id.tv_liuyan_content).equals(Arrays.asList("留言一")));
		assertEquals(1, noticeList(owner).getJSONObject(0).getJSONArray("replylist").length());
		assertEquals(1, liuyanList(owner).length());

		// addStaff returns a user id; the nanoTime suffix keeps staff names apart within a run,
		// and the staff user is logged in with an empty sign.
		String staff = server.addStaff("管理员" + System.nanoTime() % 10000, "pw");
		logInAs(new String[] { staff, "", "管理员" }, "男");
		// The owner's deletions left one notice and one message.
		final FensiQuanActivity s = open(owner[0], 1, 1);
		final View m = item(s, R.id.liuyan_list_layout, R.id.tv_liuyan_content, "留言一");
		replies(m, R.id.liuyan_replylist_layout).get(0).performLongClick();
		confirm(s);
		waitUntil(() -> replies(m, R.id.liuyan_replylist_layout).isEmpty());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, liuyanList(owner).getJSONObject(0).getJSONArray("replylist").length());
	}

	// ---- checks on sends ----

	@Test
	public void emptyTextAndFilteredWordsAreNotSent() throws Exception {
		String[] owner = newUser("女"), fan = me("男");
		follow(fan, owner);
		FensiQuanActivity a = open(owner[0], 0, 0);
		// Empty text only shows a toast. A filtered word shows filterword_tip and stays in the
		// box, and the server then holds no messages.
		send(a, "");
		assertEquals("不打算写点什么？", ShadowToast.getTextOfLatestToast());
		send(a, "你个傻逼");
		assertEquals(a.getString(R.string.filterword_tip), ShadowToast.getTextOfLatestToast());
		assertEquals("你个傻逼", ((EditText) a.findViewById(R.id.ev_edittext)).getText().toString());
		assertEquals(0, liuyanList(owner).length());
	}

	// ---- FensiQuanPicActivity ----

	@Test
	public void exclusivePicturesWaterfallLoadsPageByPage() throws Exception {
		String[] owner = newUser("女"), fan = me("男");
		follow(fan, owner);
		// Twenty-two pictures make a first page of 20 and a second page of 2.
		for (int i = 0; i < 22; i++)
			upload(owner, "showlevel", "fensiquan");
		final Activity a = Robolectric.buildActivity(FensiQuanPicActivity.class,
				new Intent().putExtra("userid", owner[0]).putExtra("nickname", "长长的昵称字")).setup().get();
		// The six-character nickname shows as its first five characters followed by "...".
		assertEquals("圈内专享-长长的昵称...", title(a, R.id.tv_title));
		final Users users = new Users(a);
		waitUntil(() -> users.getWaterfallPicId("FensiQuanPicActivity").split(",").length == 20);
		scrollToBottom((ScrollView) a.findViewById(R.id.waterfall_scroll));
		waitUntil(() -> users.getWaterfallPicId("FensiQuanPicActivity").split(",").length == 22);
	}
}
