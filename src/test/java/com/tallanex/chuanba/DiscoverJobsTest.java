/*
 * Drives the discover screen, the activity web page, the ranking screens and the hot fan-circle
 * list against the test backend, seeding users and pictures through the AppTestBase helpers before
 * each screen is built. Each test waits for the asynchronous loads to fill views, scrolls lists to
 * trigger paging, taps items and checks the started intent through next, in the order the taps
 * were made.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.location.Location;

/** Discover (search and panels), activity pages, rankings and hot fan circles. */
public class DiscoverJobsTest extends AppTestBase {

	@Before
	public void skipImageModeDialog() {
		Location.mMobileTypeImageViewModel = "1";
	}

	/** Scrolls a list to a row as a finger would and lays it out, so its scroll listener sees where it is. */
	static void scrollTo(ListView lv, int position) {
		// Measuring and laying out right after setSelection, at the list's current size, puts the
		// chosen row among the children at once, so getChildAt(0) and the list's scroll listener
		// see the new position without waiting for a layout pass.
		lv.setSelection(position);
		lv.measure(lv.getWidth() | View.MeasureSpec.EXACTLY, lv.getHeight() | View.MeasureSpec.EXACTLY);
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
	}

	static void scrollToEnd(ListView lv) {
		scrollTo(lv, lv.getCount() - 1);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls check the started
	 * screens in order; if nothing was started, the null intent fails the test.
	 */
	static Intent next(Activity a, Class<?> expected) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	static int count(Activity a, int id) {
		return ((ViewGroup) a.findViewById(id)).getChildCount();
	}

	@Test
	public void searchFindsUsersPageByPageAndOpensTheirPage() throws Exception {
		logInAs(newUser("男"), "男");
		String word = "寻" + seq;
		String[] first = null;
		// Twenty-two matches make one full first page of 20 plus a second page of 2.
		for (int i = 0; i < 22; i++) {
			String[] u = namedUser(word);
			if (first == null)
				first = u;
		}
		final Activity a = Robolectric.buildActivity(FaXianActivity.class).setup().get();
		EditText box = (EditText) a.findViewById(R.id.faxian_et_search_keywords);
		shadowOf(a).setCurrentFocus(box);
		a.findViewById(R.id.faxian_tv_search).performClick();
		// With the box still empty, the tap must show the empty-search toast.
		assertEquals("不打算写点什么再搜索!", ShadowToast.getTextOfLatestToast());

		box.setText(word);
		a.findViewById(R.id.faxian_tv_search).performClick();
		final ListView lv = (ListView) a.findViewById(R.id.faxian_lv_searchlist);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		// two scroll events at the end before the request has started ask for the next page once
		scrollToEnd(lv);
		scrollToEnd(lv);
		waitUntil(() -> lv.getAdapter().getCount() >= 22 && a.findViewById(R.id.faxian_linearlayout_progress).getVisibility() == View.GONE);
		// Once the list has 22 rows and the progress bar is gone, the extra half second and looper
		// run give any duplicate page time to land; the exact count of 22 then shows that only one
		// second page was appended.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(22, lv.getAdapter().getCount());

		scrollTo(lv, 0);
		View row = lv.getChildAt(0);
		assertEquals(first[2], ((TextView) row.findViewById(R.id.faxian_search_tv_nickname)).getText().toString());
		// Freshly registered users have no fans and no likes, so both counts read zero; the first
		// user created is expected in the top row.
		assertEquals("0个粉丝  0次赞", ((TextView) row.findViewById(R.id.faxian_search_tv_des)).getText().toString());
		row.performClick();
		assertEquals(first[0], next(a, UserPicActivity.class).getStringExtra("userid"));
	}

	@Test
	public void panelsShowHighlightsActivitiesRankingCirclesAndTagsAndOpenTheirScreens() throws Exception {
		// The logged-in user tags the owner's first picture with tag id 1, and the owner adds a
		// fan-circle picture, so the panels have data to show.
		String[] me = newUser("女");
		logInAs(me, "女");
		String[] owner = newUser("男");
		String pic = upload(owner);
		call("chuanba_createpictag", "userid", me[0], "picid", pic, "tags", "1$韩风", "sign", me[1]);
		upload(owner, "showlevel", "fensiquan");

		final Activity a = Robolectric.buildActivity(FaXianActivity.class).setup().get();
		// The activity panel must hold exactly two entries; the second is checked below, and the
		// first is used in activityPageOpensWithTheUserIdAndSign.
		waitUntil(() -> count(a, R.id.faxian_linelayout_jingcai) > 0 && count(a, R.id.faxian_linelayout_huodong) == 2
				&& count(a, R.id.faxian_linelayout_meilizong) > 0 && count(a, R.id.faxian_linelayout_fensiquan) > 0
				&& count(a, R.id.faxian_linelayout_tags) > 0);

		((ViewGroup) a.findViewById(R.id.faxian_linelayout_jingcai)).getChildAt(0).findViewById(R.id.faxian_guangchang_iv_pic)
				.performClick();
		next(a, PicListFlipActivity.class);
		a.findViewById(R.id.faxian_tv_jingcai).performClick();
		assertEquals(0, next(a, PicListFlipActivity.class).getIntExtra("pageindex", -1));

		((ViewGroup) a.findViewById(R.id.faxian_linelayout_huodong)).getChildAt(1).performClick();
		Intent huodong = next(a, HuoDongActivity.class);
		assertEquals("自拍秀达人招募", huodong.getStringExtra("title"));
		// The page URL carries the logged-in user's id and sign, joined by "@sign=" exactly as the
		// screen builds it.
		assertEquals(server.getBaseUrl() + "/activity/2.html?userid=" + me[0] + "@sign=" + me[1], huodong.getStringExtra("weburl"));

		((ViewGroup) a.findViewById(R.id.faxian_linelayout_meilizong)).getChildAt(0).performClick();
		next(a, PaiHangActivity.class);
		a.findViewById(R.id.faxian_tv_meilizong).performClick();
		next(a, PaiHangActivity.class);
		((ViewGroup) a.findViewById(R.id.faxian_linelayout_fensiquan)).getChildAt(0).performClick();
		next(a, FensiHotActivity.class);
		a.findViewById(R.id.faxian_tv_fensiquan).performClick();
		next(a, FensiHotActivity.class);

		ViewGroup tags = (ViewGroup) a.findViewById(R.id.faxian_linelayout_tags);
		// Each tag view carries its tag id as its view tag; the one holding "1" is the tag created
		// above.
		for (int i = 0; i < tags.getChildCount(); i++)
			if ("1".equals(tags.getChildAt(i).getTag()))
				tags.getChildAt(i).performClick();
		Intent tag = next(a, TagPicActivity.class);
		assertEquals("1", tag.getStringExtra("tagid"));
		assertEquals("韩风", tag.getStringExtra("tagname"));
	}

	@Test
	public void activityPageOpensWithTheUserIdAndSign() throws Exception {
		// namedUser gives a known nickname, which the served page must greet.
		String[] me = namedUser("活动");
		logInAs(me, "女");
		final Activity faxian = Robolectric.buildActivity(FaXianActivity.class).setup().get();
		waitUntil(() -> count(faxian, R.id.faxian_linelayout_huodong) == 2);
		((ViewGroup) faxian.findViewById(R.id.faxian_linelayout_huodong)).getChildAt(0).performClick();
		Intent it = next(faxian, HuoDongActivity.class);

		// The screen is built from the intent the tap produced, so its title and URL come from the
		// discover panel.
		Activity a = Robolectric.buildActivity(HuoDongActivity.class, it).setup().get();
		assertEquals("春季搭配大赛", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf((WebView) a.findViewById(R.id.huodong_webview)).getLastLoadedUrl();
		assertEquals(it.getStringExtra("weburl"), url);
		// Reading the URL straight from the test server checks the served page itself, not just
		// the URL the WebView was given.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("你好，" + me[2]));
		}
		a.findViewById(R.id.img_topleft).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void rankingShowsTheBoardsAndOpensOneBoard() throws Exception {
		String[] me = newUser("女");
		logInAs(me, "女");
		// Following the star and liking the star's picture give the boards entries to list.
		String[] star = newUser("女");
		follow(me, star);
		call("chuanba_updatezannum", "userid", me[0], "picid", upload(star));

		final Activity a = Robolectric.buildActivity(PaiHangActivity.class).setup().get();
		waitUntil(() -> count(a, R.id.paihang_linelayout_fengsi) > 0 && count(a, R.id.paihang_linelayout_meizong) > 0
				&& count(a, R.id.paihang_linelayout_dengji) > 0);
		a.findViewById(R.id.paihang_tv_fengsi).performClick();
		assertEquals(5, next(a, PaiHangSingleList.class).getIntExtra("phtype", 0));
		a.findViewById(R.id.paihang_tv_dengji).performClick();
		assertEquals(7, next(a, PaiHangSingleList.class).getIntExtra("phtype", 0));
		((ViewGroup) a.findViewById(R.id.paihang_linelayout_meizong)).getChildAt(0).performClick();
		next(a, UserPicActivity.class);
	}

	@Test
	public void oneBoardLoadsPageByPageAndOpensAUser() throws Exception {
		logInAs(newUser("男"), "男");
		// Twenty-one extra users make sure the board holds more than one page of 20.
		for (int i = 0; i < 21; i++)
			newUser("女");
		Intent it = new Intent().putExtra("phtype", 7);
		Activity a = Robolectric.buildActivity(PaiHangSingleList.class, it).setup().get();
		assertEquals("等级榜", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		// The server's total decides how far the second page reaches: a total of 25 gives 25 rows,
		// and a total of 60 stops at 40, which is two pages.
		JSONObject all = call("chuanba_getleveluserbang", "lastid", "0").getJSONObject("userinfo");
		final int total = all.getInt("totalcount");
		scrollToEnd(lv);
		waitUntil(() -> lv.getAdapter().getCount() == Math.min(total, 40));

		scrollTo(lv, 0);
		String topNick = all.getJSONArray("userlist").getJSONObject(0).getString("nickname");
		// The top row must match the server's first entry, and tapping it opens that user's page.
		assertEquals(topNick, ((TextView) lv.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());
		lv.getChildAt(0).performClick();
		assertEquals(all.getJSONArray("userlist").getJSONObject(0).getString("userid"),
				next(a, UserPicActivity.class).getStringExtra("userid"));
	}

	@Test
	public void hotFanCirclesLoadPageByPageAndOpenACircle() throws Exception {
		logInAs(newUser("男"), "男");
		// Each new user's fan-circle picture gives one more circle to rank.
		for (int i = 0; i < 21; i++)
			upload(newUser("女"), "showlevel", "fensiquan");
		final int total = call("chuanba_gethotfensiquanlistbyzannum", "lastid", "0").getJSONObject("userinfo").getInt("totalcount");

		final Activity a = Robolectric.buildActivity(FensiHotActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		// Waiting for the progress bar to hide as well means the first load has finished before
		// the scroll asks for the next page.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20
				&& a.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
		scrollToEnd(lv);
		waitUntil(() -> lv.getAdapter().getCount() == Math.min(total, 40));

		scrollTo(lv, 0);
		JSONObject top = call("chuanba_gethotfensiquanlistbyzannum", "lastid", "0").getJSONObject("userinfo")
				.getJSONArray("userlist").getJSONObject(0);
		View row = lv.getChildAt(0);
		assertEquals("圈内照片共获得" + top.getString("zannum") + "个赞",
				((TextView) row.findViewById(R.id.tv_userlevel_name)).getText().toString());
		row.performClick();
		assertEquals(top.getString("userid"), next(a, FensiQuanActivity.class).getStringExtra("quanzhuuserid"));
		// Exactly one screen was started by the tap.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
