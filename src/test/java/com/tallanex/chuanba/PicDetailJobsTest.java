/*
 * Drives the picture detail screen, the pager that hosts it and the likers list end to end under
 * Robolectric. Each test first creates users, pictures, likes, comments and replies through
 * call(...) requests. It then logs a user in, opens the screen with open() and waits with
 * waitUntil for the views that load in the background. It asserts on their text, on the intents
 * they start, and on toasts and dialogs. Stored results are read back from the server through
 * comments(), favorites() and chuanba_getimagedetail, so the screen and the backend are checked
 * against each other. prepare() gives every test a fresh female owner, a male viewer and one
 * uploaded picture.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.app.CheckVersionTask;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterConfig;

/** The picture detail screen and the likers list, against the backend replacement. */
public class PicDetailJobsTest extends AppTestBase {
	/**
	 * Users as newUser returns them: index 0 is the user id, 1 the sign passed with every write
	 * request, and 2 the nickname the detail screen shows as its title.
	 */
	private String[] owner;
	private String[] viewer;
	/**
	 * Id of the picture prepare() uploads for owner. It is kept as a string for call() and the
	 * picid extra, and parsed to int only where ZanlistUserActivity takes an int extra.
	 */
	private String pic;

	@Before
	public void prepare() throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		// StartActivity creates the app folder; the detail screen saves the big picture there.
		new File(Environment.getExternalStorageDirectory(), "ChuanBa/camera").mkdirs();
		// The sex strings given here are passed to logInAs again whenever that user logs in.
		owner = newUser("女");
		viewer = newUser("男");
		pic = upload(owner, "desc", "今天的搭配", "pictype", "1");
	}

	/** Logs the user in and runs the start-up version check (admin list, tags, filter words), as StartActivity does. */
	private static void startAs(String[] user, String sex) throws Exception {
		logInAs(user, sex);
		final Application app = RuntimeEnvironment.getApplication();
		// execute() runs in the background, so the method must not return until the task has
		// stored the admin list, tags and filter words the later steps read.
		new CheckVersionTask(app, false, null).execute();
		waitUntil(() -> !"1".equals(new WordFilterConfig(app).getFilterWordVersion())); // saved last
	}

	/**
	 * Builds and fully sets up PicDetailActivity for the picid extra, then blocks until the title
	 * is non-empty. The title holds the owner's nickname, so a non-empty title means the picture
	 * detail has come back from the server.
	 */
	private static PicDetailActivity open(String picId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicDetailActivity.class).putExtra("picid", picId);
		final PicDetailActivity a = Robolectric.buildActivity(PicDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(a, R.id.tv_title).length() > 0);
		return a;
	}

	private static ListView list(PicDetailActivity a) {
		return (ListView) a.findViewById(R.id.lv_listview);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A comment row as the list shows it (index 0 = first comment, below the header). */
	private static View row(PicDetailActivity a, int i) {
		ListView lv = list(a);
		// Position i + 1 skips the header at position 0. A null convertView makes the adapter
		// build a new row view on each call.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	private static String content(View row) {
		return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
	}

	/**
	 * Counts the user's favorites as the server reports them. It reads only the first page (lastid
	 * 0), which is enough for the one or zero favorites these tests create.
	 */
	private static int favorites(String[] user) throws Exception {
		return call("chuanba_getmyshoucangpiclist", "userid", user[0], "lastid", "0").getJSONObject("imageinfo").getJSONArray("imagelist")
				.length();
	}

	private static TextView reply(View row, int i) {
		// Reply lines are the children of layout_replylist in order, one TextView per reply, so i
		// = 0 is the oldest reply shown.
		return (TextView) ((LinearLayout) row.findViewById(R.id.layout_replylist)).getChildAt(i);
	}

	/** Taps a link of a reply line: counted from the start, or from the end when negative (-1 = its content). */
	private static void tapSpan(TextView tv, int index) {
		Spanned s = (Spanned) tv.getText();
		ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
		// Example: with three spans, index -1 picks spans[2] and index 1 picks spans[1]. An index
		// outside the array throws ArrayIndexOutOfBoundsException.
		spans[index < 0 ? spans.length + index : index].onClick(tv);
	}

	/**
	 * Types the content, taps send and runs the queued main-looper tasks so the toast from a local
	 * check is already the latest one. Results that need the server still have to be waited for
	 * with waitUntil.
	 */
	private static void send(final PicDetailActivity a, String content) throws Exception {
		((EditText) a.findViewById(R.id.ev_edittext)).setText(content);
		a.findViewById(R.id.btn_send).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Taps the more button and returns the latest popup's content view, failing the test if no
	 * popup is showing. After an action closes the popup, callers call this again to get the new
	 * one.
	 */
	private static View popup(PicDetailActivity a) {
		a.findViewById(R.id.btn_more).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p.getContentView();
	}

	/**
	 * Polls until the latest toast has exactly this text; used for toasts posted only after a
	 * server round trip.
	 */
	private static void waitToast(final String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * First page of the picture's comments straight from the server, newest first. Tests read
	 * index 0 as the most recently saved comment.
	 */
	private static JSONArray comments(String picId) throws Exception {
		return call("chuanba_getimagecomment", "picid", picId, "lastid", "0").getJSONObject("commentinfo").getJSONArray("commentlist");
	}

	/**
	 * Seven likes from fresh users and twelve comments are created before opening, so both the
	 * likers strip and the comment list have more than one page.
	 */
	@Test
	public void showsPictureDescriptionTagsLikersAndCommentsPageByPage() throws Exception {
		// Tags go as id$name pairs joined by #; the screen shows each as name(count), so
		// "1$韩风#2$甜美" reads back as "韩风(1)  甜美(1)".
		call("chuanba_createpictag", "picid", pic, "userid", viewer[0], "tags", "1$韩风#2$甜美");
		for (int i = 0; i < 7; i++) {
			String[] fan = newUser("男");
			call("chuanba_updatezannum", "picid", pic, "userid", fan[0]);
		}
		// Comments 评论1 to 评论12 are saved in that order, so the newest-first list shows 评论12 on
		// top.
		for (int i = 1; i <= 12; i++)
			call("chuanba_savecomment", "picid", pic, "userid", viewer[0], "content", "评论" + i, "sign", viewer[1]);
		logInAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		waitUntil(() -> text(a, R.id.tv_pictags).contains("甜美"));
		waitUntil(() -> a.findViewById(R.id.img_shipai).getVisibility() == View.VISIBLE); // the big picture is in, taken by camera

		assertEquals(owner[2], text(a, R.id.tv_title));
		assertEquals("今天的搭配", text(a, R.id.tv_picdesc));
		assertEquals("韩风(1)  甜美(1)", text(a, R.id.tv_pictags));
		assertEquals("7", text(a, R.id.tv_zannum));
		assertEquals("13", text(a, R.id.tv_comentnum)); // with the tag comment
		final LinearLayout likers = (LinearLayout) a.findViewById(R.id.layout_piczan);
		waitUntil(() -> likers.getChildCount() == 7); // six avatars and the "more" icon
		// The count includes the header, so 11 means a first page of ten comments.
		waitUntil(() -> list(a).getAdapter().getCount() == 11);
		assertEquals("评论12", content(row(a, 0)));

		list(a).setSelection(10); // scroll to the bottom: the next page comes
		// 14 is the header plus all 13 comments. The tag comment was saved before the twelve
		// others, so it is the oldest and ends up as the last row, index 12.
		waitUntil(() -> list(a).getAdapter().getCount() == 14);
		assertEquals("给你加了标签：韩风，甜美", content(row(a, 12)));

		// Child 6 is the more icon. The intent it starts carries picid as an int and topsize 0,
		// the value that makes ZanlistUserActivity list all likers page by page.
		likers.getChildAt(6).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ZanlistUserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Integer.parseInt(pic), next.getIntExtra("picid", -1));
		assertEquals(0, next.getIntExtra("topsize", -1));
	}

	/**
	 * The pager takes the picture ids as one comma-separated string plus the id to start on. Its
	 * manager keeps one PicDetailActivity per id, looked up by the id string.
	 */
	@Test
	public void showsEachPictureOfAWaterfallInThePager() throws Exception {
		String second = upload(owner, "desc", "第二张", "pictype", "1");
		logInAs(viewer, "男");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicDetailViewPagerActivity.class).putExtra("picid", second)
				.putExtra("picidlist", pic + "," + second);
		PicDetailViewPagerActivity pager = Robolectric.buildActivity(PicDetailViewPagerActivity.class, intent).setup().get();
		// The pager starts on picid second, so that page exists right after setup; page1 is only
		// fetched after swiping to item 0.
		final PicDetailActivity page2 = (PicDetailActivity) pager.manager.getActivity(second);
		waitUntil(() -> "第二张".equals(text(page2, R.id.tv_picdesc)));
		pager.viewPager.setCurrentItem(0); // swipe back to the first picture
		final PicDetailActivity page1 = (PicDetailActivity) pager.manager.getActivity(pic);
		waitUntil(() -> "今天的搭配".equals(text(page1, R.id.tv_picdesc)));
		assertEquals(owner[2], text(page1, R.id.tv_title));

		page1.findViewById(R.id.img_back).performClick(); // back closes the pager too
		assertTrue(pager.isFinishing());
	}

	/**
	 * Two taps on the big picture count as one like: the shown count is 1, and the server total is
	 * polled until it is 1 as well.
	 */
	@Test
	public void likesByDoubleTapOrButtonOnceOnly() throws Exception {
		logInAs(viewer, "男");
		PicDetailActivity a = open(pic);
		final View big = a.findViewById(R.id.img_bigpic);
		waitUntil(() -> big.hasOnClickListeners()); // the big picture has loaded
		big.performClick();
		big.performClick();
		assertEquals("1", text(a, R.id.tv_zannum));
		waitUntil(() -> call("chuanba_getimagetopzaninfo", "picid", pic).getJSONObject("zaninfo").getInt("totalnum") == 1);
		a = open(pic); // the server remembers the like
		// A second like from the same user is refused on the client with a toast, and the count
		// stays at the server's 1.
		a.findViewById(R.id.btn_zan).performClick();
		assertEquals("你已经赞过了", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(a, R.id.tv_zannum));
	}

	/**
	 * Uses startAs rather than logInAs, because the filter-word check on send needs the word list
	 * that the version check stores.
	 */
	@Test
	public void commentsAfterTheCivilityNoticeWithItsChecks() throws Exception {
		startAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		a.findViewById(R.id.btn_comment).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals("请注意文明用语，不文明用语将被屏蔽、封号！", ((TextView) notice.findViewById(R.id.sendmsg_tv_content)).getText().toString());
		notice.findViewById(R.id.sendmsg_btn_ok).performClick();
		assertFalse(notice.isShowing());
		a.findViewById(R.id.btn_comment).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // shown only until OK once

		// The trimmed empty string is refused before any request, with its own toast.
		send(a, "   ".trim());
		assertEquals("不打算写点什么？", ShadowToast.getTextOfLatestToast());
		send(a, "你真是个傻逼");
		assertEquals(a.getString(R.string.filterword_tip), ShadowToast.getTextOfLatestToast());
		assertEquals("你真是个傻逼", text(a, R.id.ev_edittext)); // kept for editing

		send(a, String.format("%0105d", 7)); // 105 characters: the input keeps 100
		// Counts start at zero and rise by one per accepted comment, so reaching 1 shows the long
		// comment went through.
		waitUntil(() -> "1".equals(text(a, R.id.tv_comentnum)));
		send(a, "衣服在哪买的");
		waitUntil(() -> "2".equals(text(a, R.id.tv_comentnum)));
		assertEquals("刚刚", ((TextView) row(a, 0).findViewById(R.id.tv_mktime)).getText().toString());
		assertEquals("衣服在哪买的", content(row(a, 0)));
		JSONArray stored = comments(pic);
		assertEquals("衣服在哪买的", stored.getJSONObject(0).getString("content"));
		// The older comment is at index 1; its length of 100 shows the 105 typed characters were
		// cut before sending.
		assertEquals(100, stored.getJSONObject(1).getString("content").length());
	}

	/**
	 * Seeds one comment from a third user with one reply from the owner, then replies to the
	 * comment and to that reply from the viewer.
	 */
	@Test
	public void repliesToACommentAndToAReply() throws Exception {
		String[] other = newUser("女");
		call("chuanba_savecomment", "picid", pic, "userid", other[0], "content", "我也有一件一样的衣服", "sign", other[1]);
		int commentId = comments(pic).getJSONObject(0).getInt("id");
		call("chuanba_addcommenreply", "commentid", String.valueOf(commentId), "userid", owner[0], "content", "真巧", "sign", owner[1]);
		// Stored before login so the civility notice does not come up and block the first send.
		new Users(RuntimeEnvironment.getApplication()).saveKnowWenMingYongYu(viewer[0], true);
		logInAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		waitUntil(() -> list(a).getAdapter().getCount() == 2);

		View row = row(a, 0);
		// Tapping a comment row makes it the reply target, which the input shows in its hint.
		row.performClick();
		EditText input = (EditText) a.findViewById(R.id.ev_edittext);
		assertEquals("回复：我也有一件一样的衣服", input.getHint().toString());
		send(a, "在哪买的");
		// Replies count toward the comment total: 1 comment + 1 seeded reply + this reply = 3.
		waitUntil(() -> "3".equals(text(a, R.id.tv_comentnum)));
		tapSpan(reply(row(a, 0), 0), -1); // the owner's reply "真巧"
		assertEquals("回复：真巧", input.getHint().toString());
		send(a, "同问");
		waitUntil(() -> "4".equals(text(a, R.id.tv_comentnum)));
		tapSpan(reply(row(a, 0), 2), -1); // one's own reply: no reply target
		assertEquals("评论照片...", input.getHint().toString());
		// Kept so it can be compared by identity: if the latest dialog is unchanged, the long
		// click opened nothing.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		row(a, 0).performLongClick(); // neither the owner nor on the admin list: nothing opens
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == last);

		assertEquals(3, ((LinearLayout) row(a, 0).findViewById(R.id.layout_replylist)).getChildCount());
		JSONArray replies = comments(pic).getJSONObject(0).getJSONArray("replylist");
		assertEquals(3, replies.length());
		// Replies are stored oldest first, and replyuserid is the user being answered. Index 1
		// answers the commenter other, and index 2 answers the owner's reply.
		assertEquals(other[0], replies.getJSONObject(1).getString("replyuserid"));
		assertEquals("在哪买的", replies.getJSONObject(1).getString("content"));
		assertEquals(owner[0], replies.getJSONObject(2).getString("replyuserid"));
		assertEquals("同问", replies.getJSONObject(2).getString("content"));
	}

	/**
	 * Both a missing picid extra and a non-numeric one must end in the same error toast rather
	 * than an exception from setup().
	 */
	@Test
	public void aMissingOrNonNumericPictureIdShowsTheErrorAndNoCrash() throws Exception {
		logInAs(viewer, "男");
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), PicDetailActivity.class);
		for (Intent intent : new Intent[] { missing, new Intent(missing).putExtra("picid", "abc") }) {
			// Reset between the two intents so the second cannot pass on the toast left by the
			// first.
			ShadowToast.reset();
			Robolectric.buildActivity(PicDetailActivity.class, intent).setup();
			assertEquals("唉，初始化错误", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Runs at xhdpi. The expected text size is read from the size10 dimension resource, so it
	 * holds at this density.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void addsUpToThreeTags() throws Exception {
		startAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		// With no tags yet, the tag line shows the placeholder string resource.
		assertEquals(a.getString(R.string.pic_tag_text), text(a, R.id.tv_pictags));
		a.findViewById(R.id.img_addtag).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.alert_btn_save).performClick();
		// Saving with nothing picked gives a toast instead of a request.
		assertEquals("请选择标签！", ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) dialog.findViewById(R.id.gridview_pictags);
		// Taps cells 0 to 3; the fourth tap is refused with the toast below, leaving three picked.
		for (int i = 0; i < 4; i++)
			grid.getAdapter().getView(i, null, grid).performClick();
		assertEquals("一次最多选择三个标签！", ShadowToast.getTextOfLatestToast());
		TextView cell = (TextView) grid.getAdapter().getView(0, null, grid); // scrolled back to a picked tag
		assertNotNull(cell.getBackground());
		// A picked cell gets a background and the size10 text size; the 0.01 delta allows for
		// float rounding.
		assertEquals(a.getResources().getDimension(R.dimen.size10), cell.getTextSize(), 0.01);
		assertNull(grid.getAdapter().getView(5, cell, grid).getBackground()); // its cell reused for one not picked
		dialog.findViewById(R.id.alert_btn_save).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("韩风(1)  甜美(1)  街头(1)", text(a, R.id.tv_pictags));
		// The saved tags also become the newest comment, with the names joined by a full-width
		// comma.
		assertEquals("给你加了标签：韩风，甜美，街头", content(row(a, 0)));
		waitUntil(() -> call("chuanba_getpictags", "picid", pic).getJSONObject("taginfo").getJSONArray("taglist").length() == 3);
	}

	/**
	 * The viewer's 20 points are too few for a 100-point gift but enough for a 5-point one, and
	 * the hug gift needs mutual following, which these two users lack.
	 */
	@Test
	public void sendsAScoreGiftWithItsChecks() throws Exception {
		for (int i = 0; i < 20; i++) // earns the viewer 20 points
			call("chuanba_savecomment", "picid", pic, "userid", viewer[0], "content", "赞" + i, "sign", viewer[1]);
		// The owner's score before the gift, taken from viewuserinfo, so the final check can add
		// exactly 5.
		int ownerScore = call("chuanba_getimagedetail", "picid", pic, "userid", owner[0]).getJSONObject("viewuserinfo").getInt("score");
		logInAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		final GridView gifts = (GridView) a.findViewById(R.id.giftGridView);
		waitUntil(() -> gifts.getAdapter() != null);
		a.findViewById(R.id.btn_face).performClick();
		// Advances the main looper by 300 ms so the tasks the face button posted with a delay have
		// run before the gift tab is tapped.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		a.findViewById(R.id.tv_gift).performClick();
		assertEquals(View.VISIBLE, gifts.getVisibility());

		gifts.performItemClick(null, 4, 4); // 钻戒: 100 points
		assertEquals("积分不够了～", ShadowToast.getTextOfLatestToast());
		gifts.performItemClick(null, 3, 3); // 拥抱: mutual followers only
		assertEquals("拥抱是亲密礼物，只有相互关注的好友才能赠送哦～", ShadowToast.getTextOfLatestToast());
		gifts.performItemClick(null, 0, 0); // 玫瑰: 5 points
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定送出一朵玫瑰？（将扣减5积分，你的等级将重新计算）", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A sent gift shows as the newest comment, and the server stores that comment with cmttype
		// 255.
		waitUntil(() -> "给你送了礼物：1朵玫瑰".equals(content(row(a, 0))));
		assertEquals(255, comments(pic).getJSONObject(0).getInt("cmttype"));
		// The owner gains exactly the rose's 5 points.
		assertEquals(ownerScore + 5,
				call("chuanba_getimagedetail", "picid", pic, "userid", owner[0]).getJSONObject("viewuserinfo").getInt("score"));
	}

	@Test
	public void favoritesAndUnfavorites() throws Exception {
		logInAs(viewer, "男");
		PicDetailActivity a = open(pic);
		View pop = popup(a);
		assertEquals(View.GONE, pop.findViewById(R.id.detail_layout_pop_delete).getVisibility()); // neither owner nor staff
		assertEquals(View.GONE, pop.findViewById(R.id.detail_layout_pop_hide).getVisibility());
		assertEquals("收藏", ((TextView) pop.findViewById(R.id.tv_popwindow_shoucang)).getText().toString());
		pop.findViewById(R.id.detail_layout_pop_shoucang).performClick();
		// favorites() reads the server list, so it runs only after the success toast has arrived.
		waitToast("收藏成功");
		assertEquals(1, favorites(viewer));
		// The popup is opened again, and its label now reflects the new favorite state.
		pop = popup(a);
		assertEquals("取消收藏", ((TextView) pop.findViewById(R.id.tv_popwindow_shoucang)).getText().toString());
		pop.findViewById(R.id.detail_layout_pop_shoucang).performClick();
		waitToast("好了，取消收藏啦");
		assertEquals(0, favorites(viewer));
	}

	/**
	 * The owner sees delete but not hide. After the deletion is confirmed, a request for the
	 * picture from another user answers with code "1".
	 */
	@Test
	public void ownerDeletesThePicture() throws Exception {
		logInAs(owner, "女");
		PicDetailActivity a = open(pic);
		View pop = popup(a);
		assertEquals(View.GONE, pop.findViewById(R.id.detail_layout_pop_hide).getVisibility());
		pop.findViewById(R.id.detail_layout_pop_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast(a.getString(R.string.pic_pop_delete_ok));
		assertEquals("1", call("chuanba_getimagedetail", "picid", pic, "userid", viewer[0]).getString("code"));
	}

	@Test
	public void adminOrStaffHidesThePicture() throws Exception {
		String[] admin = newUser("男");
		// Made admin before startAs, so the admin list stored by the version check includes this
		// user.
		server.setAdmin(admin[0]);
		startAs(admin, "男");
		PicDetailActivity a = open(pic);
		// An admin who does not own the picture gets no delete item but can still hide it.
		assertEquals(View.GONE, popup(a).findViewById(R.id.detail_layout_pop_delete).getVisibility());
		hide(a);
		assertEquals("照片已被屏蔽", call("chuanba_getimagedetail", "picid", pic, "userid", viewer[0]).getString("msg"));

		String circlePic = upload(owner, "desc", "圈内专享", "pictype", "1", "showlevel", "fensiquan"); // showlevel 4: for staff ids up to 15 only
		// Staff are created on the server and logged in by nickname and password. The login reply
		// supplies the id and encryptsign that fill slots 0 and 1 of the user array.
		server.addStaff("详情页巡查员", "pw");
		JSONObject staff = call("chuanba_userlogin", "nickname", "详情页巡查员", "pswd", "pw").getJSONObject("userinfo");
		logInAs(new String[] { staff.getString("id"), staff.getString("encryptsign"), "详情页巡查员" }, "男");
		// This staff user is not on the admin list and logged in without the version check, yet
		// the hide item works on the circle-only picture.
		hide(open(circlePic));
		assertEquals("照片已被屏蔽", call("chuanba_getimagedetail", "picid", circlePic, "userid", owner[0]).getString("msg"));
	}

	/**
	 * Opens the more menu, picks the third reason in the cause list and confirms. It then waits
	 * for the success toast and resets toasts so a later waitToast cannot match this one.
	 */
	private static void hide(PicDetailActivity a) throws Exception {
		popup(a).findViewById(R.id.detail_layout_pop_hide).performClick();
		AlertDialog causes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(causes).clickOnItem(2);
		causes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast(a.getString(R.string.pic_pop_hide_ok));
		ShadowToast.reset();
	}

	@Test
	public void ownerReportsACommentAndStaffHidesAReply() throws Exception {
		String[] staff = newUser("男");
		// This admin-list user acts as staff in the second half of the test.
		server.setAdmin(staff[0]);
		call("chuanba_savecomment", "picid", pic, "userid", viewer[0], "content", "广告：便宜卖衣服", "sign", viewer[1]);
		call("chuanba_savecomment", "picid", pic, "userid", viewer[0], "content", "好看", "sign", viewer[1]);
		// The newest comment, 好看, gets the reply that will be hidden; the ad comment is older, so
		// it shows at row index 1.
		int good = comments(pic).getJSONObject(0).getInt("id");
		call("chuanba_addcommenreply", "commentid", String.valueOf(good), "userid", viewer[0], "content", "加我微信", "sign", viewer[1]);

		logInAs(owner, "女");
		final PicDetailActivity a = open(pic);
		waitUntil(() -> list(a).getAdapter().getCount() == 3);
		View ad = row(a, 1);
		// The owner's long click on another user's comment opens a report dialog titled with the
		// comment's text.
		ad.performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("举报“广告：便宜卖衣服”为：", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView adText = (TextView) ad.findViewById(R.id.tv_content);
		// The held row view is updated in place once the report is done, and the server then keeps
		// one comment.
		waitUntil(() -> "已被举报/屏蔽".equals(adText.getText().toString()));
		assertEquals(1, comments(pic).length());

		// startAs is needed again, because opening the hide dialog on a reply relies on the stored
		// admin list.
		startAs(staff, "男");
		final PicDetailActivity b = open(pic);
		// 2 means the header plus the one comment left.
		waitUntil(() -> list(b).getAdapter().getCount() == 2);
		final TextView replyText = reply(row(b, 0), 0);
		replyText.performLongClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("屏蔽“加我微信”为：", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "已被举报/屏蔽".equals(replyText.getText().toString()));
		assertEquals(0, comments(pic).getJSONObject(0).getJSONArray("replylist").length());
	}

	/**
	 * Checks both modes of the likers screen: topsize 0 lists all likers in pages of 20, and
	 * topsize 3 shows only the newest three.
	 */
	@Test
	public void likersListAllPageByPageOrTheNewest() throws Exception {
		String[] newest = null;
		// 23 fresh users of alternating sex like the picture; newest holds the last of them.
		for (int i = 0; i < 23; i++) {
			newest = newUser(i % 2 == 0 ? "男" : "女");
			call("chuanba_updatezannum", "picid", pic, "userid", newest[0]);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZanlistUserActivity.class).putExtra("picid",
				Integer.parseInt(pic)).putExtra("topsize", 0);
		ZanlistUserActivity all = Robolectric.buildActivity(ZanlistUserActivity.class, intent).setup().get();
		final ListView lv = (ListView) all.findViewById(R.id.lv_listview);
		assertEquals("赞过的衣友", text(all, R.id.tv_title));
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		// Selecting the last row loads the next page, bringing in the remaining 3.
		lv.setSelection(19);
		waitUntil(() -> lv.getAdapter().getCount() == 23);

		intent.putExtra("topsize", 3);
		ZanlistUserActivity top = Robolectric.buildActivity(ZanlistUserActivity.class, intent).setup().get();
		final ListView lv2 = (ListView) top.findViewById(R.id.lv_listview);
		assertEquals("赞过的衣友（新）", text(top, R.id.tv_title));
		waitUntil(() -> lv2.getAdapter() != null && lv2.getAdapter().getCount() == 3);
		View first = lv2.getAdapter().getView(0, null, lv2);
		// The list is newest first, so row 0 is the last user to like.
		assertEquals(newest[2], ((TextView) first.findViewById(R.id.tv_nickname)).getText().toString());
		first.findViewById(R.id.img_icon).performClick();
		// Tapping an avatar starts an activity with that user's id as a string extra.
		assertEquals(newest[0], shadowOf(top).getNextStartedActivity().getStringExtra("userid"));
	}

	@Test
	public void opensUserPagesAndTheShareScreen() throws Exception {
		String[] other = newUser("女");
		call("chuanba_savecomment", "picid", pic, "userid", other[0], "content", "漂亮", "sign", other[1]);
		call("chuanba_addcommenreply", "commentid", comments(pic).getJSONObject(0).getString("id"), "userid", owner[0], "content", "谢谢",
				"sign", owner[1]);
		// The share image is deleted first, so the later wait shows that this screen wrote it.
		final File shared = new File(Environment.getExternalStorageDirectory(), "ChuanBa/temp.jpg");
		shared.delete();
		logInAs(viewer, "男");
		final PicDetailActivity a = open(pic);
		a.findViewById(R.id.img_usericon).performClick(); // the owner's avatar
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserPicActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(owner[0], next.getStringExtra("userid"));
		waitUntil(() -> list(a).getAdapter().getCount() == 2);
		row(a, 0).findViewById(R.id.img_icon).performClick(); // a commenter's avatar
		assertEquals(other[0], shadowOf(a).getNextStartedActivity().getStringExtra("userid"));
		tapSpan(reply(row(a, 0), 0), 1); // "<owner>回复<other>": the name replied to
		assertEquals(other[0], shadowOf(a).getNextStartedActivity().getStringExtra("userid"));

		waitUntil(() -> shared.length() > 0); // the loaded big picture is kept as the share image
		a.findViewById(R.id.btn_fenxiang).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(PicShareActivity.class.getName(), next.getComponent().getClassName());
		// For a viewer, the share text wraps the description in a sentence naming the owner.
		assertEquals("分享" + owner[2] + "在穿吧发表的一张照片，TA说：今天的搭配", next.getStringExtra("content"));
		String url = next.getStringExtra("picurl");
		assertTrue(url.startsWith(Location.mImgServerUrl));
		// The picture URL is fetched over HTTP to show that it points at an image the server
		// really holds.
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
		logInAs(owner, "女");
		PicDetailActivity mine = open(pic);
		mine.findViewById(R.id.btn_fenxiang).performClick();
		assertEquals("今天的搭配", shadowOf(mine).getNextStartedActivity().getStringExtra("content")); // the owner shares the text alone
	}
}
