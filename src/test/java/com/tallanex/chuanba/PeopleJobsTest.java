/*
 * Drives the app's people and like screens under Robolectric against a test server: recommended
 * follows, a user's page, private-message gating, fans, follows, favorites and liked pictures.
 * Each test creates users and server data through the base class, builds one activity, polls with
 * waitUntil until network results reach the views, then checks both the widgets and the server's
 * state through call. The static helpers read the server's follow list, find list rows by
 * nickname, count waterfall tiles, and seed or read the local conversation rows that the fans and
 * likes screens reset.
 */
package com.tallanex.chuanba;

import static com.tallanex.chuanba.DiscoverJobsTest.next;
import static com.tallanex.chuanba.DiscoverJobsTest.scrollTo;
import static com.tallanex.chuanba.DiscoverJobsTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.activeandroid.query.Select;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.Users;

/** Recommend, follow, fans, favorites, likes and user pages. */
public class PeopleJobsTest extends AppTestBase {

	/**
	 * Runs before every test, so each activity is built with this static field already set; being
	 * static, the value also stays set between tests.
	 */
	@Before
	public void skipImageModeDialog() {
		Location.mMobileTypeImageViewModel = "1";
	}

	/**
	 * Collects the userid of each entry under userinfo.userlist, in server order, from a single
	 * request with lastid "0"; users beyond what that one response holds are not included.
	 */
	private static List<String> follows(String[] user) throws Exception {
		JSONArray list = call("chuanba_getmyguanzhulist", "userid", user[0], "lastid", "0").getJSONObject("userinfo")
				.getJSONArray("userlist");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			ids.add(list.getJSONObject(i).getString("userid"));
		return ids;
	}

	/** The visible list row whose nickname view shows the text. */
	private static View row(ListView lv, String nickname) {
		// Only children currently laid out are searched, so a row scrolled off screen is not
		// found; every child must hold a tv_nickname TextView or the cast fails.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (nickname.equals(((TextView) lv.getChildAt(i).findViewById(R.id.tv_nickname)).getText().toString()))
				return lv.getChildAt(i);
		// Throwing rather than returning null makes a missing row fail the test at the lookup
		// itself.
		throw new AssertionError("no row " + nickname);
	}

	/**
	 * Treats the container's children as columns and sums their children, e.g. two columns holding
	 * 2 and 1 tiles give 3.
	 */
	private static int tiles(Activity a, int containerId) {
		ViewGroup columns = (ViewGroup) a.findViewById(containerId);
		int n = 0;
		for (int i = 0; i < columns.getChildCount(); i++)
			n += ((ViewGroup) columns.getChildAt(i)).getChildCount();
		return n;
	}

	/** A local conversation row of the given type with unread notices, as the message sync leaves it. */
	private static void unreadContact(String[] me, String type) {
		DB_MyContacts c = new DB_MyContacts();
		c.muserid = me[0];
		c.msgtype = type;
		// A count of "2" lets the fans and likes tests see the screen reset it to "0" once opened.
		c.newmsgcount = "2";
		c.isread = "1";
		c.save();
	}

	private static String unreadCount(String[] me) {
		// executeSingle reads one matching row, which is enough because each test seeds at most
		// one contact row for the user.
		return new Select().from(DB_MyContacts.class).where("MUserId=?", me[0]).executeSingle().newmsgcount;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedUsersStartSelectedAndTheChosenOnesAreFollowed() throws Exception {
		String[] me = newUser("女");
		logInAs(me, "女");
		// Two more users give the recommendation list at least two rows, which the wait and the
		// second-row checks rely on.
		newUser("男");
		newUser("男");
		final Activity a = Robolectric.buildActivity(RecommendFollowActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_recommend_follow);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() >= 2);
		// The server's own recommendation list is the reference for both the row count and which
		// userids should end up followed.
		JSONArray shown = call("chuanba_getrecommendguanzhuuser", "userid", me[0], "sign", me[1]).getJSONObject("userinfo")
				.getJSONArray("userlist");
		assertEquals(shown.length(), lv.getAdapter().getCount());
		// Rows start checked, so unchecking only the first one should leave every other
		// recommended user followed.
		assertTrue(((android.widget.CheckBox) lv.getChildAt(1).findViewById(R.id.cb_select)).isChecked());
		lv.getChildAt(0).findViewById(R.id.cb_select).performClick();

		a.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> a.isFinishing());
		List<String> followed = follows(me);
		// One fewer than shown: exactly the unchecked first user was skipped.
		assertEquals(shown.length() - 1, followed.size());
		assertFalse(followed.contains(shown.getJSONObject(0).getString("userid")));
		assertTrue(followed.contains(shown.getJSONObject(1).getString("userid")));
		// Confirming also leaves the recommend-follow flag set in AppConfig before the activity
		// hands over to PicIndexActivity.
		assertTrue(new AppConfig(a).getShowRecommendFollow());
		next(a, PicIndexActivity.class);
	}

	@Test
	public void userPageShowsProfileAndPicturesAndFollowsAndUnfollows() throws Exception {
		String[] me = newUser("男");
		logInAs(me, "男");
		String[] her = namedUser("主页");
		for (int i = 0; i < 3; i++)
			upload(her);
		final Activity a = Robolectric.buildActivity(UserPicActivity.class, new Intent().putExtra("userid", her[0])).setup().get();
		// Index 2 of a user array is what the title and nickname views show; waiting for both the
		// title and three tiles makes sure profile and pictures have loaded.
		waitUntil(() -> text(a, R.id.tv_title).equals(her[2]) && tiles(a, R.id.userpic_waterfall_container) == 3);
		assertEquals("3\n照片", text(a, R.id.userpic_tv_pic_count));
		assertEquals("0\n粉丝", text(a, R.id.userpic_tv_fx_count));
		assertEquals(View.VISIBLE, a.findViewById(R.id.userpic_bottom_layout).getVisibility());

		// The same view toggles: its text flips after each server round trip, and the server's
		// guanzhustate for this pair reports "1" while following.
		a.findViewById(R.id.userpic_tv_follow).performClick();
		waitUntil(() -> text(a, R.id.userpic_tv_follow).equals("取消关注"));
		assertEquals("1", call("chuanba_getuserinfo_userhome", "userid", her[0], "muserid", me[0]).getJSONObject("userinfo")
				.getString("guanzhustate"));
		a.findViewById(R.id.userpic_tv_follow).performClick();
		waitUntil(() -> text(a, R.id.userpic_tv_follow).equals("加关注"));
		assertTrue(follows(me).isEmpty());
	}

	@Test
	public void privateMessageNeedsMutualFollowUnlessStaff() throws Exception {
		String[] me = newUser("男");
		logInAs(me, "男");
		String[] her = namedUser("私信");
		final Activity a = Robolectric.buildActivity(UserPicActivity.class, new Intent().putExtra("userid", her[0])).setup().get();
		waitUntil(() -> text(a, R.id.tv_title).equals(her[2]));
		// With no follow yet, tapping message opens a dialog instead of a chat; its follow button
		// follows her from inside the dialog.
		a.findViewById(R.id.userpic_tv_msg).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("请先关注对方", ((TextView) ask.findViewById(R.id.sendmsg_tv_title)).getText().toString());
		ask.findViewById(R.id.sendmsg_btn_follow).performClick();
		waitUntil(() -> text(a, R.id.userpic_tv_follow).equals("取消关注"));
		a.findViewById(R.id.userpic_tv_msg).performClick();
		// A one-way follow is still not enough: a different dialog appears and no activity is
		// started.
		assertEquals("邀请TA关注", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sendmsg_tv_title)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());

		// follow(x, y) makes x follow y, so this completes the mutual follow; a fresh activity is
		// built so the page loads the new state.
		follow(her, me);
		final Activity mutual = Robolectric.buildActivity(UserPicActivity.class, new Intent().putExtra("userid", her[0])).setup().get();
		waitUntil(() -> text(mutual, R.id.userpic_tv_follow).equals("取消关注"));
		mutual.findViewById(R.id.userpic_tv_msg).performClick();
		Intent sixin = next(mutual, SixinActivity.class);
		assertEquals(her[0], sixin.getStringExtra("touserid"));
		assertEquals(her[2], sixin.getStringExtra("tousernickname"));

		// The nanoTime suffix keeps the staff name unique across runs; a staff account opens
		// SixinActivity with no follow at all.
		final String staff = server.addStaff("客服" + System.nanoTime() % 100000, "pw");
		final Activity s = Robolectric.buildActivity(UserPicActivity.class, new Intent().putExtra("userid", staff)).setup().get();
		waitUntil(() -> text(s, R.id.tv_title).startsWith("客服"));
		s.findViewById(R.id.userpic_tv_msg).performClick();
		assertEquals(staff, next(s, SixinActivity.class).getStringExtra("touserid"));
	}

	@Test
	public void fansAreListedAndOneIsFollowedBackAndAnotherRemoved() throws Exception {
		String[] me = newUser("女");
		logInAs(me, "女");
		String[] old = namedUser("老粉");
		String[] fresh = namedUser("新粉");
		// old is a mutual follower and fresh a one-way follower, giving two fans with different
		// row icons.
		follow(old, me);
		follow(me, old);
		follow(fresh, me);
		// Type "4" is the conversation row this screen clears; opening it must set the unread
		// count to "0".
		unreadContact(me, "4");
		final Activity a = Robolectric.buildActivity(MyFensiActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		waitUntil(() -> lv.getChildCount() == 2 && a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		assertEquals("我的粉丝(2)", text(a, R.id.tv_title));
		assertEquals("0", unreadCount(me));
		assertEquals(View.VISIBLE, row(lv, old[2]).findViewById(R.id.img_bothguanzhu).getVisibility());

		// The follow-back button is shown for the one-way fan; after it succeeds the same row
		// shows the mutual icon and the server lists fresh among my follows.
		View back = row(lv, fresh[2]).findViewById(R.id.img_guanzhu_add);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		waitUntil(() -> "添加关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, row(lv, fresh[2]).findViewById(R.id.img_bothguanzhu).getVisibility());
		assertTrue(follows(me).contains(fresh[0]));

		// Removing a fan drops the row from the adapter and deletes old's follow of me on the
		// server.
		row(lv, old[2]).findViewById(R.id.img_fensi_delete).performClick();
		waitUntil(() -> "移除粉丝成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lv.getAdapter().getCount());
		assertFalse(follows(old).contains(me[0]));
	}

	@Test
	public void followsAreListedAndOneIsUnfollowed() throws Exception {
		String[] me = newUser("女");
		logInAs(me, "女");
		String[] friend = namedUser("好友");
		String[] star = namedUser("明星");
		// friend is mutual and star one-way, so only friend's row shows the mutual icon.
		follow(me, friend);
		follow(friend, me);
		follow(me, star);
		final Activity a = Robolectric.buildActivity(MyGuanZhuActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		waitUntil(() -> lv.getChildCount() == 2);
		assertEquals("我的关注(2)", text(a, R.id.tv_title));
		assertEquals(View.VISIBLE, row(lv, friend[2]).findViewById(R.id.img_bothguanzhu).getVisibility());
		assertEquals(View.GONE, row(lv, star[2]).findViewById(R.id.img_bothguanzhu).getVisibility());

		// Unfollowing star leaves friend as the only entry, both in the adapter and on the server.
		row(lv, star[2]).findViewById(R.id.img_guanzhu_delete).performClick();
		waitUntil(() -> "取消关注成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lv.getAdapter().getCount());
		List<String> now = follows(me);
		assertEquals(1, now.size());
		assertEquals(friend[0], now.get(0));
	}

	@Test
	public void favoritesShowAsAWaterfallAndATileOpensThePicture() throws Exception {
		String[] me = newUser("女");
		logInAs(me, "女");
		String[] owner = newUser("男");
		List<String> pics = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			// Inserting at index 0 keeps the list newest first: uploads p1, p2, p3 give
			// "p3,p2,p1", the order the screen stores as its waterfall ids.
			pics.add(0, upload(owner));
			call("chuanba_addfavorite", "userid", me[0], "picid", pics.get(0), "sign", me[1]);
		}
		final Activity a = Robolectric.buildActivity(MyShouCangPicActivity.class).setup().get();
		waitUntil(() -> tiles(a, R.id.waterfall_container) == 3);
		String ids = String.join(",", pics);
		assertEquals(ids, new Users(a).getWaterfallPicId("MyShouCangPicActivity"));

		// First tile of the first column, which the assertions expect to be the newest favorite.
		ViewGroup tile = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.waterfall_container)).getChildAt(0)).getChildAt(0);
		tile.getChildAt(0).performClick();
		// Advances the main looper 400 ms so click handling posted with a delay runs before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent open = next(a, PicDetailViewPagerActivity.class);
		assertEquals(pics.get(0), open.getStringExtra("picid"));
		assertEquals(ids, open.getStringExtra("picidlist"));
	}

	@Test
	public void likedPicturesLoadPageByPageAndTheLikeNoticesAreMarkedRead() throws Exception {
		final String[] me = newUser("女");
		logInAs(me, "女");
		String[] fan = newUser("男");
		String[] other = newUser("男");
		String first = null;
		// Eleven pictures, each liked by fan, are one more than the first page of 10 shown by the
		// wait below, so scrolling must fetch an eleventh.
		for (int i = 0; i < 11; i++) {
			String pic = upload(me);
			call("chuanba_updatezannum", "userid", fan[0], "picid", pic);
			if (first == null)
				first = pic;
		}
		// A second like on the first picture makes its row show two likes, two new likes and two
		// liker avatars.
		call("chuanba_updatezannum", "userid", other[0], "picid", first);
		// Type "3" is the conversation row the likes screen clears once the notices are read.
		unreadContact(me, "3");

		final Activity a = Robolectric.buildActivity(ZanlistPicActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_listview);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10
				&& a.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
		View top = lv.getChildAt(0);
		assertEquals("2个赞", ((TextView) top.findViewById(R.id.tv_total_zannum)).getText().toString());
		assertEquals("(2新)", ((TextView) top.findViewById(R.id.tv_new_zannum)).getText().toString());
		assertEquals(2, ((ViewGroup) top.findViewById(R.id.layout_zanuserlist)).getChildCount());
		top.findViewById(R.id.tv_new_zannum).performClick();
		Intent likers = next(a, ZanlistUserActivity.class);
		// The extras carry the picture id as an int and the new-like count as topsize.
		assertEquals(Integer.parseInt(first), likers.getIntExtra("picid", 0));
		assertEquals(2, likers.getIntExtra("topsize", 0));

		scrollToEnd(lv);
		waitUntil(() -> lv.getAdapter().getCount() == 11);
		// Polls the server until the first listed picture reports no new likes and the local
		// unread count is "0".
		waitUntil(() -> call("chuanba_getnewestzanpiclist", "userid", me[0], "lastid", "0").getJSONObject("picinfo")
				.getJSONArray("piclist").getJSONObject(0).getInt("newzannum") == 0 && "0".equals(unreadCount(me)));

		// Reopening shows the likes already read: "(0新)", and tapping it starts nothing.
		final Activity again = Robolectric.buildActivity(ZanlistPicActivity.class).setup().get();
		final ListView lv2 = (ListView) again.findViewById(R.id.lv_listview);
		waitUntil(() -> lv2.getChildCount() > 0);
		scrollTo(lv2, 0);
		View seen = lv2.getChildAt(0);
		assertEquals("(0新)", ((TextView) seen.findViewById(R.id.tv_new_zannum)).getText().toString());
		seen.findViewById(R.id.tv_new_zannum).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
