/*
 * Robolectric tests that drive the splash screen StartActivity and the screens it opens against a
 * local BackendServer, then check both the UI and the server's stored state. The shared helpers
 * from AppTestBase create users, log in, call server methods and poll with waitUntil. In these
 * tests a user array holds the user id at index 0 and the sign at index 1. Each test sets Location
 * fields and saved preferences before it builds the activity, because the screens read them while
 * they are being created.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBRecommendFollow;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.Users;

/**
 * Tests here write static Location fields and the saved Users and AppConfig values, so each test
 * sets the ones it depends on instead of relying on earlier tests.
 */
public class StartJobsTest extends AppTestBase {

	@Test
	public void newInstallRegistersAsksSexAndRoutesToRecommendFollowThenOnePicIndex() throws Exception {
		// Port 0 lets the OS choose a free port, and the app is pointed at this separate server so
		// the new install starts with only the users created below.
		BackendServer own = BackendServer.start(0);
		Location.mApiServerUrl = own.getBaseUrl();
		// Three users are created before startup so that the recommendation list later has exactly
		// three rows.
		String[] a = newUser("男"), b = newUser("男"), c = newUser("男");
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		final StartActivity activity = controller.get();
		// Registration runs in the background, so the test polls until a user id has been saved
		// and the sex dialog is up.
		waitUntil(() -> !new Users(activity).getUserId().isEmpty() && ShadowDialog.getLatestDialog() != null);
		assertTrue(Integer.parseInt(new Users(activity).getUserId()) > 15);

		Dialog sexDialog = ShadowDialog.getLatestDialog();
		// Pressing next before any sex is chosen must only toast, leaving the dialog open.
		sexDialog.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		assertTrue(sexDialog.isShowing());

		sexDialog.findViewById(R.id.tv_sex_female).performClick();
		sexDialog.findViewById(R.id.btn_next).performClick();
		waitUntil(() -> "女".equals(new Users(activity).getUserSex()));
		Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(RecommendFollowActivity.class.getName(), next.getComponent().getClassName());

		final Activity rec = Robolectric.buildActivity(RecommendFollowActivity.class, next).setup().get();
		final ListView lv = (ListView) rec.findViewById(R.id.lv_recommend_follow);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() == 3);
		// Rows start selected, so clicking the first row's box drops that user; the follow check
		// below expects every user except this one to be followed.
		lv.getChildAt(0).findViewById(R.id.cb_select).performClick();
		String dropped = ((CBRecommendFollow) lv.getAdapter().getItem(0)).getUserId();
		rec.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> rec.isFinishing());
		// The finishing screen posts its navigation, so the main looper is run before the started
		// activity is read.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		Intent pic = shadowOf(rec).getNextStartedActivity();
		assertEquals(PicIndexActivity.class.getName(), pic.getComponent().getClassName());
		// A second read returns null, proving the screen opened exactly one activity.
		assertNull(shadowOf(rec).getNextStartedActivity());
		// The server's follow list is the source of truth: for each of a, b and c, a userid entry
		// must appear exactly when that user was not dropped.
		String follows = call("chuanba_getmyguanzhulist", "userid", new Users(app).getUserId(), "lastid", "0").toString();
		for (String[] u : new String[][] { a, b, c })
			assertEquals(!u[0].equals(dropped), follows.contains("\"userid\":\"" + u[0] + "\""));
		PicIndexActivity index = Robolectric.buildActivity(PicIndexActivity.class, pic).setup().get();
		index.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		own.stop();
	}

	/** A reused row shows its own user's check; a refused follow keeps the screen for another try. */
	@Test
	public void recommendRowsShowTheirOwnCheckAndARefusedFollowStaysForARetry() throws Exception {
		String[] me = newUser("女");
		newUser("男");
		newUser("男");
		logInAs(me, "女");
		Location.mMobileTypeImageViewModel = "1";
		final Activity rec = Robolectric.buildActivity(RecommendFollowActivity.class).setup().get();
		final ListView lv = (ListView) rec.findViewById(R.id.lv_recommend_follow);
		waitUntil(() -> lv.getAdapter() != null && lv.getChildCount() >= 2);
		// Row 0's view is rebound to position 1 as a recycled view. After row 0 is unchecked,
		// position 1, which is still selected, shows checked, and binding back to position 0
		// unchecks it. This proves each bind sets the box from its own item.
		View row = lv.getChildAt(0);
		row.findViewById(R.id.cb_select).performClick();
		CheckBox box = (CheckBox) lv.getAdapter().getView(1, row, lv).findViewById(R.id.cb_select);
		assertTrue(box.isChecked());
		lv.getAdapter().getView(0, row, lv);
		assertFalse(box.isChecked());

		// A sign that differs from the user's own makes the server reply with the
		// authentication-failure message that the test waits for.
		new Users(app).saveEcryptSign("x");
		rec.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> "身份验证失败，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// On that failure the screen must stay open, start nothing and keep the submit button
		// visible so the user can retry.
		assertFalse(rec.isFinishing());
		assertNull(shadowOf(rec).getNextStartedActivity());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.img_topright).getVisibility());
		// Restoring the real sign lets the same button succeed on the second try.
		new Users(app).saveEcryptSign(me[1]);
		rec.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> rec.isFinishing());
		assertEquals(PicIndexActivity.class.getName(), nextScreen(rec));
		assertTrue(new AppConfig(app).getShowRecommendFollow());
	}

	/**
	 * The application context, used for preferences, system services and string resources in every
	 * test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens the splash screen as an already registered user who has seen the recommendations. */
	private StartActivity startAs(String[] user) {
		// Every caller is logged in with sex 男, even the users that were created as 女.
		logInAs(user, "男");
		new AppConfig(app).setShowRecommendFollow(true);
		Location.mMobileTypeImageViewModel = "1";
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Waits for the screen the activity opens next and returns its class name. */
	private static String nextScreen(final Activity activity) throws Exception {
		// peek leaves the intent queued, and the get then consumes it, so a later call sees only
		// later starts.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** A local address where nothing answers: the network failure every caller must survive. */
	static String deadServer() throws Exception {
		// The OS hands out a port that is free right now. After the socket is closed, connections
		// to that port are normally refused rather than left hanging.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	@Test
	public void withoutNetworkStartsLocationMakesPhotoFolderAndOpensMsg() throws Exception {
		// A null active network makes the app see no connection at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// the folder is fixed when the class loads, so it is read from the screen itself
		java.lang.reflect.Field field = StartActivity.class.getDeclaredField("PHOTO_DIR");
		field.setAccessible(true);
		File photoDir = (File) field.get(null);
		// The directory is deleted first so that isDirectory afterwards proves the screen created
		// it.
		photoDir.delete();
		final StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(() -> "海淀区".equals(((TextView) activity.findViewById(R.id.guangchang_tv_district)).getText().toString()));
		assertEquals("北京市", ((TextView) activity.findViewById(R.id.guangchang_tv_pro)).getText().toString());
		assertTrue(photoDir.isDirectory());
		assertTrue(activity.isFinishing());
		assertEquals(MsgActivity.class.getName(), nextScreen(activity));
		// Without a network no registration happens, so the saved user id stays empty.
		assertEquals("", new Users(activity).getUserId());
	}

	@Test
	public void registrationThatCannotReachTheServerIsReported() throws Exception {
		Location.mApiServerUrl = deadServer();
		Location.mMobileTypeImageViewModel = "1";
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitUntil(() -> app.getString(R.string.user_reg_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", new Users(activity).getUserId());
		// A failed registration must not go on to the sex dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void knownUserOpenLogRefreshesLimitsAndLevelAndLevelUpDialogHoldsTheRoute() throws Exception {
		String[] user = newUser("男");
		// a first own nickname earns 5 points: level 1 on the server, level 0 on the phone
		call("chuanba_saveuserinfo", "userid", user[0], "nickname", "小满" + user[0], "sex", "男", "height", "0",
				"weight", "0", "signature", "", "sign", user[1]);
		final Users users = new Users(app);
		// The local limits are seeded with 1, 0 and 0, which differ from the server's 20, 3 and 3,
		// so the assertions below prove the open log replaced them.
		users.saveTotalPicNumPerDay(1);
		users.saveSQDaPeiNumPerDay(0);
		users.saveSQZiPaiNumPerDay(0);
		StartActivity activity = startAs(user);
		long opened = System.currentTimeMillis();
		waitUntil(() -> users.getUserLevel() == 1 && ShadowDialog.getLatestDialog() != null);
		TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
		assertTrue(content.getText().toString().startsWith("恭喜！你的等级成功升至 Lv1 "));
		assertEquals(20, users.getTotalPicNumPerDay());
		assertEquals(3, users.getSQDaPeiNumPerDay());
		assertEquals(3, users.getSQZiPaiNumPerDay());
		// The push alias is set to the user's id while push is enabled.
		assertEquals(user[0], JPushInterface.getAlias(app));

		// the level dialog owns the flow: no automatic route; a tap on the splash after five seconds goes on
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// The splash tap only continues five seconds after opening, so this sleeps until 5.1 s of
		// real time have passed. For example, 3 s after opening it sleeps 2.1 s; Math.max keeps
		// the argument non-negative, since Thread.sleep throws on a negative value.
		Thread.sleep(Math.max(0, opened + 5100 - System.currentTimeMillis()));
		activity.findViewById(R.id.iv_startShow).performClick();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PicListFlipActivity.class.getName(), next.getComponent().getClassName());
		// The route opens the flip list at page index 1.
		assertEquals(1, next.getIntExtra("pageindex", -1));
	}

	@Test
	public void knownUserIsRoutedToMsgOrPicIndexByTheNewestCounts() throws Exception {
		String[] star = newUser("女"), fan = newUser("男"), follower = newUser("女");
		// a new fan leaves the star an unread notice
		follow(fan, star);
		StartActivity first = startAs(star);
		// One second of looper time lets the counts request finish and the route be posted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(MsgActivity.class.getName(), nextScreen(first));
		assertTrue(first.isFinishing());

		// the follower has an unseen picture from someone she follows
		follow(follower, star);
		// The uploaded picture is unseen by the follower, which is what routes her to
		// PicIndexActivity instead of MsgActivity.
		upload(star);
		StartActivity second = startAs(follower);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(PicIndexActivity.class.getName(), nextScreen(second));
	}

	@Test
	public void pushIsStoppedAndResumedInSettingsAndTheAliasFollows() throws Exception {
		String[] user = newUser("男");
		logInAs(user, "男");
		Location.mMobileTypeImageViewModel = "1";
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		TextView tip = (TextView) setting.findViewById(R.id.setting_tv_xiaoxi_tip);
		setting.findViewById(R.id.setting_tv_xiaoxi).performClick();
		// Item 1 of the push dialog turns push off and item 0 turns it back on; the tip text
		// mirrors the choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(JPushInterface.isPushStopped(app));
		assertFalse(new Users(app).getJPushStatus());
		assertEquals("关", tip.getText().toString());
		// Opening the splash while push is stopped must leave the alias empty; after it is
		// resumed, the next open sets the alias to the user id.
		startAs(user);
		assertEquals("", JPushInterface.getAlias(app));

		setting.findViewById(R.id.setting_tv_xiaoxi).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(JPushInterface.isPushStopped(app));
		assertEquals("开", tip.getText().toString());
		startAs(user);
		assertEquals(user[0], JPushInterface.getAlias(app));
	}

	@Test
	public void missingSignIsFetchedOnOpeningAScreenAndANetworkFailureIsToasted() throws Exception {
		String[] user = newUser("女");
		// The user id and index 2 are saved without a sign, so the sign starts empty and has to be
		// fetched.
		new Users(app).saveUserInfo(user[0], user[2]);
		Location.mMobileTypeImageViewModel = "1";
		String backend = Location.mApiServerUrl;
		Location.mApiServerUrl = deadServer();
		// Opening any screen triggers the sign fetch. With the dead server it toasts the network
		// failure and the sign stays empty.
		Robolectric.buildActivity(AboutActivity.class).setup();
		waitUntil(() -> "矮油，失败了，网络很不给力呀！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", new Users(app).getEcryptSign());

		Location.mApiServerUrl = backend;
		Robolectric.buildActivity(AboutActivity.class).setup();
		// With the real server address restored, the next screen fetches and saves the user's
		// sign.
		waitUntil(() -> user[1].equals(new Users(app).getEcryptSign()));
	}

	@Test
	public void exitFromTheMenuStopsPushAndClosesEveryScreenAndDoubleBackExits() throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		AboutActivity first = Robolectric.buildActivity(AboutActivity.class).setup().get();
		AboutActivity second = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Exiting from the menu on one screen must close every open screen, including the one
		// built earlier.
		shadowOf(second).clickMenuItem(R.id.menu_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_yes).performClick();
		assertTrue(JPushInterface.isPushStopped(app));
		// Push is stopped for the exit, but the user's saved push preference stays on.
		assertTrue(new Users(app).getJPushStatus());
		// Screens close only after a delay, so nothing has finished until 500 ms of looper time
		// have run.
		assertFalse(first.isFinishing());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(first.isFinishing() && second.isFinishing());

		AboutActivity last = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The first back press only toasts and the second one finishes the screen.
		last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(last.isFinishing());
		last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(last.isFinishing());
	}
}
