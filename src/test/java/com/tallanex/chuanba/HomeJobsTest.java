/*
 * Robolectric tests for the home feed, the bottom bar, the picture waterfall pages, the square and
 * the tag pages, run against the test backend. Each test seeds its data through backend calls
 * (users, follows, uploads, admin checks) and logs in. It then builds the activity and polls until
 * the views show the data. Last, it checks the intents the activity started, its toasts and its
 * badges. The tiles/tile helpers read the waterfall's column layout, and touch/scrollToBottom feed
 * it raw motion events. Location's static fields are shared state: the image mode is reset before
 * every test, and the API URL is swapped and restored inside one test.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyFollowers;
import com.tallanex.chuanba.util.LocationConfig;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.waterfall.FlowView;
import com.tallanex.chuanba.waterfall.LazyScrollView;

/** Home, bottom bar and the picture waterfalls, with the waterfalls' paging and icon taps. */
public class HomeJobsTest extends AppTestBase {

	@Before
	public void imagesInHighRes() {
		// The field is static, so a value left by another test would carry over; the settings test
		// in MeJobsTest sets it to "0". Resetting it here makes every test start in the same mode.
		Location.mMobileTypeImageViewModel = "1";
	}

	/** Uploads a camera shot (pictype "1") as the user with extra fields; returns the picture id. */
	private static String shot(String[] user, String... fields) throws Exception {
		// copyOf pads the array with two null slots, which are then filled. For example, fields
		// {"applytype","zipai"} becomes {"applytype","zipai","pictype","1"}, and no fields gives
		// just the pictype pair.
		String[] all = Arrays.copyOf(fields, fields.length + 2);
		all[fields.length] = "pictype";
		all[fields.length + 1] = "1";
		return upload(user, all);
	}

	/**
	 * waterfall_container holds one LinearLayout per column, and each child of a column is a tile,
	 * so the sum of the column child counts is the number of tiles shown. This is independent of
	 * how they are split between columns.
	 */
	private static int tiles(Activity a) {
		LinearLayout columns = (LinearLayout) a.findViewById(R.id.waterfall_container);
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++)
			n += ((LinearLayout) columns.getChildAt(i)).getChildCount();
		return n;
	}

	/**
	 * Returns the top tile of the given column, so tile(a, 0) is the first tile on the left. The
	 * FlowView sits inside a wrapper group, and the call throws if that column is still empty.
	 */
	private static FlowView tile(Activity a, int column) {
		LinearLayout columns = (LinearLayout) a.findViewById(R.id.waterfall_container);
		return (FlowView) ((ViewGroup) ((LinearLayout) columns.getChildAt(column)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Dispatches a single-pointer event at x 10 with down time and event time both now. A move
	 * sequence is built from repeated calls that share no down time.
	 */
	private static void touch(View v, int action, int y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}

	/** Scrolls the waterfall to its end and lifts the finger, as a user does. */
	private static void scrollToBottom(Activity a) {
		LazyScrollView scroll = (LazyScrollView) a.findViewById(R.id.waterfall_scroll);
		// Scrolling to the content's full measured height goes past the end, so the view rests at
		// its bottom whatever the viewport size.
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
		// The page acts on the lift, not on the scroll itself, so an ACTION_UP is needed to
		// trigger loading more.
		touch(scroll, MotionEvent.ACTION_UP, 10);
		// Runs the main looper's delayed posts for 250 ms so that checks posted after the lift get
		// to run.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
	}

	/** Waits as waitUntil does, letting the main looper's clock run too (delayed posts, frames). */
	private static void waitWithClock(final Callable<Boolean> condition) throws Exception {
		// Each poll advances the main looper's clock by 100 ms before testing. Without this, a
		// condition that depends on a delayed post or a frame would never become true while the
		// clock stands still.
		waitUntil(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity consumes the intent it returns, so consecutive calls walk the
		// started activities in order and return null once none are left.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String nextClass(Activity a) {
		Intent i = next(a);
		// Returns null when nothing was started, so it can be compared directly against an
		// expected class name.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Home lists the followed users with their new pictures; a thumbnail opens it, an avatar the user's page. */
	@Test
	public void homeListsFollowedUsersWithTheirNewPictures() throws Exception {
		String[] me = newUser("男"), flower = namedUser("花"), grass = namedUser("草");
		follow(me, flower);
		follow(me, grass);
		// Flower gets two pictures so that flower's row shows a new count of 2 and two thumbnails,
		// while grass's row has one.
		String p1 = shot(flower), p2 = shot(flower);
		shot(grass);
		logInAs(me, "男");
		final PicIndexActivity a = Robolectric.buildActivity(PicIndexActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.picindex_pic_listview);
		// The wait covers the adapter and the laid-out rows, and also the second row's picture
		// strip being filled, because thumbnails arrive after the rows exist. The assertions below
		// expect flower in that second row.
		waitWithClock(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2
				&& ((LinearLayout) list.getChildAt(1).findViewById(R.id.picindex_linelayout_pic)).getChildCount() == 2);
		View row = list.getChildAt(1);
		assertEquals(flower[2], ((TextView) row.findViewById(R.id.picindex_tv_nickname)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.picindex_tv_newcount)).getText().toString());
		((LinearLayout) row.findViewById(R.id.picindex_linelayout_pic)).getChildAt(0).performClick();
		Intent detail = next(a);
		assertEquals(PicDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Either of flower's two picture ids is accepted, because the test does not fix which
		// thumbnail comes first in the strip.
		assertTrue(detail.getStringExtra("picid").equals(p1) || detail.getStringExtra("picid").equals(p2));
		row.findViewById(R.id.picindex_iv_icon).performClick();
		Intent user = next(a);
		assertEquals(UserPicActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(flower[0], user.getStringExtra("userid"));
	}

	/** A visit's feed and search read the local follow list after that visit's sync, which must not duplicate rows. */
	@Test
	public void homeFeedAndSearchShowTheFollowsOfThisVisitsSyncOnceEach() throws Exception {
		String[] me = newUser("男"), first = namedUser("甲"), second = namedUser("乙"), gone = namedUser("兰");
		follow(me, first);
		follow(me, gone);
		logInAs(me, "男");
		final PicIndexActivity once = Robolectric.buildActivity(PicIndexActivity.class).setup().get();
		// The first visit syncs the follow list, which then holds first and gone, so the feed
		// shows 2 rows.
		waitWithClock(() -> ((ListView) once.findViewById(R.id.picindex_pic_listview)).getAdapter().getCount() == 2);
		// These backend changes happen after the first visit, so the local follow list is stale
		// until the next visit syncs it.
		call("chuanba_guanzhudelete", "muserid", me[0], "suserid", gone[0], "sign", me[1]);
		follow(me, second);
		shot(second);
		final PicIndexActivity a;
		// While this lock is held, the activity is created and its looper is drained. Backend work
		// needing the same monitor therefore cannot complete until the block exits.
		synchronized (ReflectionHelpers.getField(server, "st")) { // the backend answers this visit's sync late
			a = Robolectric.buildActivity(PicIndexActivity.class).setup().get();
			ShadowLooper.idleMainLooper();
		}
		// The progress layout turning GONE marks the end of this visit's load.
		waitWithClock(() -> a.findViewById(R.id.picindex_linearlayout_progress).getVisibility() == View.GONE);
		ListAdapter feed = ((ListView) a.findViewById(R.id.picindex_pic_listview)).getAdapter();
		// Exactly two rows: gone is dropped, second (followed and posted after the first visit) is
		// on top, and no follow appears twice.
		assertEquals(2, feed.getCount());
		assertEquals(second[0], ((DB_MyFollowers) feed.getItem(0)).userid);
		assertEquals(first[0], ((DB_MyFollowers) feed.getItem(1)).userid);
		final EditText box = (EditText) a.findViewById(R.id.picindex_et_search_keywords);
		final ListView found = (ListView) a.findViewById(R.id.picindex_search_pic_listview);
		// The search filters as the text changes and is checked right after setText. While it has
		// text, the search list replaces the feed, which is hidden.
		box.setText(second[2]);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.picindex_pic_listview).getVisibility());
		box.setText(first[2]);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(first[0], ((DB_MyFollowers) found.getAdapter().getItem(0)).userid);
		// A keyword with no match shows the no-search tip, and the cancel button brings the feed
		// back.
		box.setText("没有这个人");
		assertEquals(View.VISIBLE, a.findViewById(R.id.picindex_tv_nosearch).getVisibility());
		a.findViewById(R.id.picindex_ib_search_cancle).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.picindex_pic_listview).getVisibility());
	}

	/** The bottom bar opens each tab's screen with unread badges; 拍照 offers camera or gallery until the day's quota is used. */
	@Test
	public void bottomBarSwitchesScreensShowsBadgesAndGuardsTheDailyQuota() throws Exception {
		// Star's new picture and fan's follow are expected to show as a count of 1 on the picture
		// badge and on the message badge.
		String[] me = newUser("男"), star = newUser("女"), fan = newUser("女");
		follow(me, star);
		follow(fan, me);
		shot(star);
		logInAs(me, "男");
		final PicListFlipActivity a = Robolectric.buildActivity(PicListFlipActivity.class,
				new Intent().putExtra("pageindex", 0)).setup().get();
		final TextView msgTip = (TextView) a.findViewById(R.id.tv_msg_tip);
		final TextView picTip = (TextView) a.findViewById(R.id.tv_pic_msg_tip);
		waitUntil(() -> msgTip.getVisibility() == View.VISIBLE && picTip.getVisibility() == View.VISIBLE);
		assertEquals("1", msgTip.getText().toString());
		assertEquals("1", picTip.getText().toString());
		int[] tabs = { R.id.bottom_tv_pic, R.id.bottom_tv_msg, R.id.bottom_tv_faxian, R.id.bottom_tv_my };
		Class<?>[] screens = { PicIndexActivity.class, MsgActivity.class, FaXianActivity.class, MyActivity.class };
		// Each tab click is checked with nextClass, which consumes the intent, so every pass sees
		// only the screen that its own tab started.
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(screens[i].getName(), nextClass(a));
		}
		a.findViewById(R.id.bottom_tv_camera).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the chooser is the gallery, and choosing it opens the publish screen with
		// publishtype "1".
		assertEquals("从相册选择", chooser.getListView().getAdapter().getItem(1).toString());
		shadowOf(chooser).clickOnItem(1);
		Intent publish = next(a);
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals("1", publish.getStringExtra("publishtype"));

		Users users = new Users(a);
		// Stores today's date with the day's count already at the daily total, so the next camera
		// tap only shows the quota toast and starts no activity.
		users.saveRecordDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		users.savePublishPicCount(users.getTotalPicNumPerDay());
		a.findViewById(R.id.bottom_tv_camera).performClick();
		assertEquals("你今天已经发布了" + users.getTotalPicNumPerDay() + "张照片，明天再发吧～",
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(a));
	}

	/**
	 * Page index 3 opens the nearby page. The fixed province and area, together with the caller's
	 * city, select which pictures it shows.
	 */
	private static PicListFlipActivity openNearby(String city) {
		return Robolectric.buildActivity(PicListFlipActivity.class, new Intent().putExtra("pageindex", 3)
				.putExtra("proname", "某省").putExtra("cityname", city).putExtra("areaname", "某区")).setup().get();
	}

	/** The four pages: picks, newest (with pull to refresh), selfies and nearby; a scroll to the bottom loads more. */
	@Test
	public void flipPagesShowTheirPicturesAndLoadMoreAtTheBottom() throws Exception {
		String[] admin = newUser("男"), a = newUser("女"), b = newUser("女");
		server.setAdmin(admin[0]);
		String pick = shot(a, "applytype", "dapei"), selfie = shot(a, "applytype", "zipai");
		call("chuanba_checkpic", "userid", admin[0], "picid", pick, "showtype", "public", "sign", admin[1]);
		call("chuanba_checkpic", "userid", admin[0], "picid", selfie, "showtype", "xianguang", "sign", admin[1]);
		// A fresh city name per test keeps pictures uploaded by other tests out of this nearby
		// page.
		String city = "城" + (seq++);
		// Twenty-one pictures: the first page shows 15, and the scroll to the bottom loads the
		// remaining 6.
		for (int i = 0; i < 21; i++)
			shot(i % 2 == 0 ? a : b, "provincename", "某省", "cityname", city, "areaname", "某区");
		logInAs(newUser("男"), "男");
		PicListFlipActivity flip = openNearby(city);
		final Activity fujin = flip.manager.getActivity("3");
		waitUntil(() -> tiles(fujin) == 15);
		// A lift without scrolling to the end, followed by idling, a real sleep for the background
		// loads and a final drain, must leave the page at 15 tiles.
		touch(fujin.findViewById(R.id.waterfall_scroll), MotionEvent.ACTION_UP, 10);
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(15, tiles(fujin));
		scrollToBottom(fujin);
		waitUntil(() -> tiles(fujin) == 21);

		flip.findViewById(R.id.faxian_sub_tv_jincai).performClick();
		final Activity jingcai = flip.manager.getActivity("0");
		waitUntil(() -> tiles(jingcai) > 0);
		// Each page's top-left tile must be the picture the admin approved for it: pick as
		// "public" and selfie as "xianguang".
		assertEquals(Integer.parseInt(pick), tile(jingcai, 0).getFlowTag().getFlowId());
		flip.findViewById(R.id.faxian_sub_tv_zipai).performClick();
		final Activity zipai = flip.manager.getActivity("2");
		waitUntil(() -> tiles(zipai) > 0);
		assertEquals(Integer.parseInt(selfie), tile(zipai, 0).getFlowTag().getFlowId());

		flip.findViewById(R.id.faxian_sub_tv_zuixin).performClick();
		final Activity zuixin = flip.manager.getActivity("1");
		// The newest page loads 20 at first and more after the bottom scroll; its total also
		// counts pictures uploaded by other tests.
		waitUntil(() -> tiles(zuixin) == 20);
		scrollToBottom(zuixin);
		waitUntil(() -> tiles(zuixin) > 20);
		// The new picture is uploaded after the page has loaded, so only a refresh can bring it
		// in.
		final String newest = shot(b);
		LazyScrollView scroll = (LazyScrollView) zuixin.findViewById(R.id.waterfall_scroll);
		scroll.scrollTo(0, 0);
		// Dragging from the top, down from y 10 to y 400 in steps of 50, and then lifting is the
		// pull to refresh. It resets the page to its first 20 tiles with the new picture on top.
		touch(scroll, MotionEvent.ACTION_DOWN, 10);
		for (int y = 50; y <= 400; y += 50)
			touch(scroll, MotionEvent.ACTION_MOVE, y);
		touch(scroll, MotionEvent.ACTION_UP, 400);
		waitUntil(() -> tiles(zuixin) == 20 && tile(zuixin, 0).getFlowTag().getFlowId() == Integer.parseInt(newest));
	}

	/** A tap opens the swipeable detail pager on that picture; a double tap likes it instead. */
	@Test
	public void tileTapOpensTheDetailPagerAndADoubleTapLikes() throws Exception {
		String[] owner = newUser("女"), viewer = newUser("男");
		String city = "城" + (seq++);
		// Nearby lists the newest picture first, so the newer picture is tile (0) of the left
		// column and the older is tile (0) of the right column.
		final String older = shot(owner, "provincename", "某省", "cityname", city, "areaname", "某区");
		String newer = shot(owner, "provincename", "某省", "cityname", city, "areaname", "某区");
		logInAs(viewer, "男");
		final Activity fujin = openNearby(city).manager.getActivity("3");
		waitUntil(() -> tiles(fujin) == 2);

		tile(fujin, 0).performClick();
		// A tap is acted on only after the looper runs about 350 ms, which is why the intent is
		// read only after idling.
		ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
		Intent pager = next(fujin);
		assertEquals(PicDetailViewPagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(newer, pager.getStringExtra("picid"));
		// The pager receives the ids of the page in display order, joined with commas, and starts
		// at the tapped one.
		assertEquals(newer + "," + older, pager.getStringExtra("picidlist"));
		PicDetailViewPagerActivity swipe = Robolectric.buildActivity(PicDetailViewPagerActivity.class, pager).setup().get();
		assertEquals(0, swipe.viewPager.getCurrentItem());
		// Swiping to item 1 makes the pager's manager create a detail activity for the older
		// picture.
		swipe.viewPager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertTrue(swipe.manager.getActivity(older) instanceof PicDetailActivity);

		tile(fujin, 1).performClick();
		// Two clicks inside the tap window count as a double tap, which likes the picture on the
		// backend and opens nothing.
		tile(fujin, 1).performClick();
		waitUntil(() -> call("chuanba_getimagedetail", "picid", older, "userid", viewer[0])
				.getJSONObject("imageinfo").getInt("zannum") == 1);
		ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
		assertEquals(null, next(fujin));
	}

	/** The square (交际广场) opens with its selfie, nearby and hot-circle strips, each opening its screen. */
	@Test
	public void squareStripsLoadAndOpenTheirScreens() throws Exception {
		String[] admin = newUser("男"), owner = newUser("女");
		server.setAdmin(admin[0]);
		String city = "城" + (seq++);
		String selfie = shot(owner, "applytype", "zipai");
		// The selfie must be approved as "xianguang" to reach the square's selfie strip. The
		// nearby strip holds exactly the one picture in this test's city, and the "fensiquan"
		// picture feeds the hot-circle strip.
		call("chuanba_checkpic", "userid", admin[0], "picid", selfie, "showtype", "xianguang", "sign", admin[1]);
		String near = shot(owner, "provincename", "某省", "cityname", city, "areaname", "某区");
		shot(owner, "showlevel", "fensiquan");
		logInAs(newUser("男"), "男");
		final GuangChangActivity a = Robolectric.buildActivity(GuangChangActivity.class,
				new Intent().putExtra("proname", "某省").putExtra("cityname", city).putExtra("areaname", "某区")).setup().get();
		final LinearLayout zipai = (LinearLayout) a.findViewById(R.id.guangchang_linelayout_zipai);
		final LinearLayout fujin = (LinearLayout) a.findViewById(R.id.guangchang_linelayout_fujin);
		final LinearLayout fensi = (LinearLayout) a.findViewById(R.id.guangchang_linelayout_fensi);
		waitUntil(() -> zipai.getChildCount() > 0 && fujin.getChildCount() == 1 && fensi.getChildCount() > 0);
		fujin.getChildAt(0).performClick();
		Intent detail = next(a);
		assertEquals(PicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(near, detail.getStringExtra("picid"));
		fensi.getChildAt(0).performClick();
		assertEquals(FensiQuanActivity.class.getName(), nextClass(a));
		a.findViewById(R.id.guangchang_tv_zipai).performClick();
		// The selfie title opens the flip screen on page index 2, the selfie page.
		assertEquals(2, next(a).getIntExtra("pageindex", -1));
		a.findViewById(R.id.guangchang_tv_fujin).performClick();
		assertEquals(city, next(a).getStringExtra("cityname"));
		a.findViewById(R.id.faxian_sub_tv_fujin).performClick();
		assertEquals(PaiHangActivity.class.getName(), nextClass(a));

		// opened without extras, the square falls back to the stored location
		new LocationConfig(a).saveLocation("某省", city, "某区");
		GuangChangActivity plain = Robolectric.buildActivity(GuangChangActivity.class).setup().get();
		final LinearLayout plainFujin = (LinearLayout) plain.findViewById(R.id.guangchang_linelayout_fujin);
		waitUntil(() -> plainFujin.getChildCount() == 1);
	}

	/** A tag's pictures: the first 15 of its id list, the next ones at the bottom. */
	@Test
	public void tagPicturesPageByFifteen() throws Exception {
		String[] owner = newUser("女"), tagger = newUser("男");
		JSONObject tags = call("chuanba_getbasetags");
		// Uses the first base tag; its id is attached with a "$x" suffix below.
		String tagId = tags.getJSONObject("taginfo").getJSONArray("taglist").getJSONObject(0).getString("tagid");
		// Sixteen tagged pictures guarantee more than one page of 15.
		for (int i = 0; i < 16; i++) {
			String pic = shot(owner);
			call("chuanba_createpictag", "picid", pic, "userid", tagger[0], "tags", tagId + "$x", "sign", tagger[1]);
		}
		// The tag's total can include pictures tagged by other tests, so after two pages the
		// expected count is at most 30.
		final int total = call("chuanba_getimageidfortag", "tagid", tagId).getJSONObject("imageinfo").getInt("totalcount");
		logInAs(tagger, "男");
		final TagPicActivity a = Robolectric.buildActivity(TagPicActivity.class,
				new Intent().putExtra("tagid", tagId).putExtra("tagname", "标签")).setup().get();
		assertEquals("标签", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		waitUntil(() -> tiles(a) == 15);
		// a page that fails to load is asked for again at the next scroll to the bottom
		String backend = Location.mApiServerUrl;
		// While the URL points at a dead server, the bottom scroll fails and shows the network
		// toast without adding tiles.
		Location.mApiServerUrl = StartJobsTest.deadServer();
		scrollToBottom(a);
		waitUntil(() -> "矮油，失败了，网络很不给力呀！".equals(ShadowToast.getTextOfLatestToast()));
		// The URL is restored before the retry, so the same scroll now loads the second page.
		Location.mApiServerUrl = backend;
		scrollToBottom(a);
		waitUntil(() -> tiles(a) == Math.min(30, total));
	}
}
