/*
 * Robolectric tests for the user's own area: my home, the profile editor, settings, feedback, the
 * points page, the help and rule pages, and the staff review queue. Each test creates and logs in
 * a user with me() and seeds pictures with upload. upload also backdates a picture by writing its
 * mktime field inside the backend's store through reflection, and backend() reads other private
 * collections the same way. The tests then drive the activity and check its views, toasts and
 * started intents, and check the backend's state through call. Before every test, the static image
 * mode is reset and external storage is reported as mounted, because the icon and cache tests
 * write files there.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.Users;

/** My home, profile, settings, feedback, points, information pages and the review queue. */
public class MeJobsTest extends AppTestBase {

	@Before
	public void prepare() {
		Location.mMobileTypeImageViewModel = "1";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the new user's array, whose elements are used as the id [0], the sign [1] and the
	 * nickname [2].
	 */
	private static String[] me(String sex) throws Exception {
		String[] me = newUser(sex);
		logInAs(me, sex);
		return me;
	}

	private static Users users() {
		// A new Users is built on every call, so each check reads the values stored at that
		// moment.
		return new Users(RuntimeEnvironment.getApplication());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String started(Activity a) {
		// Consumes the next started intent and throws if none was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Uploads a picture with an apply type and an address, dated daysAgo back; returns its id. */
	private static String upload(String[] user, int daysAgo, String applyType) throws Exception {
		// Every picture gets the same address, which the settings test later checks and hides.
		String id = upload(user, "applytype", applyType, "address", "中关村大街1号");
		Object pic = ((Map<?, ?>) backend("pics")).get(Integer.valueOf(id));
		Field t = pic.getClass().getDeclaredField("mktime");
		t.setAccessible(true);
		// Moves the picture's stored time back by whole days. For example, daysAgo 3 subtracts
		// 259,200,000 ms, and the long constant keeps the product from overflowing int.
		t.setLong(pic, t.getLong(pic) - daysAgo * 86400000L);
		return id;
	}

	/** A collection the backend keeps, read for checks no API call offers (picture dates, feedback). */
	private static Object backend(String name) throws Exception {
		// Reads the server's private "st" object and then the named field on it, without taking
		// any lock.
		Field st = server.getClass().getDeclaredField("st");
		st.setAccessible(true);
		Object store = st.get(server);
		Field f = store.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(store);
	}

	private static void layout(View v) {
		// Remeasures the view at its current size and lays it out at its current bounds, so a
		// ListView creates its children for the present selection before getChildAt is used.
		v.measure(v.getWidth() | View.MeasureSpec.EXACTLY, v.getHeight() | View.MeasureSpec.EXACTLY);
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	// ---- MyActivity ----

	@Test
	public void myHomeShowsHeaderAndEveryPictureOfEachDayPageByPage() throws Exception {
		String[] me = me("女");
		String oldestToday = null;
		// d runs from 5 to -4, giving ten uploads. Those with d from 5 to 1 are dated 5 to 1 days
		// back, and the five with d 0 or below fall on today. oldestToday keeps the first of
		// today's uploads.
		for (int d = 5; d > -5; d--) {
			String id = upload(me, Math.max(d, 0), "");
			oldestToday = d == 0 ? id : oldestToday;
		}
		final MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.my_listview);
		final View loading = a.findViewById(R.id.my_linearlayout_progress);
		// Row 0 is the header and row 1 is today, so 6 rows means not all six days are on the
		// first page yet.
		waitUntil(() -> lv.getCount() == 6 && loading.getVisibility() == View.GONE
				&& ((TextView) a.findViewById(R.id.my_tv_numbers1)).length() > 0);
		assertEquals("10照片 10公开", ((TextView) a.findViewById(R.id.my_tv_numbers1)).getText().toString());
		assertEquals("0\n粉丝", ((TextView) a.findViewById(R.id.my_tv_fx_count)).getText().toString());
		assertEquals(me[2], ((TextView) a.findViewById(R.id.tv_title)).getText().toString());

		layout(lv);
		GridView today = (GridView) lv.getChildAt(1).findViewById(R.id.my_list_llayout_piclist);
		assertEquals(5, today.getChildCount());
		// Today's grid lists its five pictures newest first, so child 4 is the oldest of today,
		// the one uploaded at d 0.
		today.getChildAt(4).findViewById(R.id.my_piclist_iv_pic).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(PicDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(oldestToday, detail.getStringExtra("picid"));

		lv.setSelection(lv.getCount() - 1);
		layout(lv);
		// Selecting the last row loads the remaining day, giving 7 rows: the header plus six days.
		waitUntil(() -> lv.getCount() == 7);
	}

	@Test
	public void myHomeRowReusedForADayOfThisYearShowsNoYear() throws Exception {
		String[] me = me("女");
		// 400 days back always lies in an earlier calendar year.
		upload(me, 400, "");
		upload(me, 0, "");
		MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.my_listview);
		waitUntil(() -> lv.getCount() == 3);
		// Row 2 is the old day and shows its year. Reusing that row view for row 1 (today) must
		// clear the year text rather than keep it.
		View row = lv.getAdapter().getView(2, null, lv);
		TextView year = (TextView) row.findViewById(R.id.my_list_tv_year);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_YEAR, -400);
		assertEquals(String.valueOf(past.get(Calendar.YEAR)), year.getText().toString());
		assertEquals(row, lv.getAdapter().getView(1, row, lv));
		assertEquals("", year.getText().toString());
	}

	@Test
	public void myHomeLeadsToSettingsCircleFansFollowsFavoritesProfileAndPoints() throws Exception {
		String[] me = me("男");
		MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
		int[] views = { R.id.img_topleft, R.id.img_topright, R.id.my_tv_fx_count, R.id.my_tv_gz_count, R.id.my_tv_sc_count,
				R.id.my_tv_usersign, R.id.my_iv_userlevel, R.id.my_iv_userlevel_name };
		Class<?>[] screens = { SettingActivity.class, FensiQuanActivity.class, MyFensiActivity.class, MyGuanZhuActivity.class,
				MyShouCangPicActivity.class, UserInfoActivity.class, MyScoreInfoActivity.class, MyScoreInfoActivity.class };
		for (int i = 0; i < views.length; i++) {
			click(a, views[i]);
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Index 1 is the top-right button, which opens the circle page for the user's own id.
			if (i == 1)
				assertEquals(me[0], next.getStringExtra("quanzhuuserid"));
		}
	}

	// ---- UserInfoActivity ----

	@Test
	public void profileSaveRefusesBadNicknamesThenStoresTheProfile() throws Exception {
		String[] me = me("女");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		EditText nick = (EditText) a.findViewById(R.id.edit_nickname);
		// These three nicknames are refused at once with a toast. The duplicate nickname below is
		// refused only after the backend answers, hence the wait.
		String[][] refused = { { " ", "请输入昵称" }, { "我是吧主", str(R.string.user_nickname_invalid) },
				{ "衣友123", "昵称需要修改，立得积分5分哦～" } };
		for (String[] r : refused) {
			nick.setText(r[0]);
			click(a, R.id.img_topright);
			assertEquals(r[1], toast());
		}
		String[] other = newUser("男");
		call("chuanba_saveuserinfo", "userid", other[0], "nickname", "阿杰" + other[0], "sex", "男", "sign", other[1]);
		nick.setText("阿杰" + other[0]);
		click(a, R.id.img_topright);
		waitUntil(() -> "这个昵称已经有人用了，换一个吧".equals(toast()));
		String name = "小雨" + me[0];
		nick.setText(name);
		((EditText) a.findViewById(R.id.edit_height)).setText("165");
		((EditText) a.findViewById(R.id.edit_weight)).setText("");
		((EditText) a.findViewById(R.id.edit_sign)).setText("爱穿\n裙子");
		click(a, R.id.img_topright);
		waitUntil(() -> name.equals(users().getUserNickName()));
		assertEquals("0", users().getUserWeight());
		JSONObject home = call("chuanba_getuserinfo_userhome", "userid", me[0], "muserid", me[0]).getJSONObject("userinfo");
		assertEquals(name + "|165|0|爱穿裙子", home.getString("nickname") + "|" + home.getString("height") + "|"
				+ home.getString("weight") + "|" + home.getString("signature"));
	}

	private static String icon(String[] me) throws Exception {
		return call("chuanba_getuserinfo_wode", "userid", me[0]).getJSONObject("userinfo").getString("iconpic");
	}

	/** Plays the crop app on the picture the app hands it; returns the backend's icon, which the upload changed. */
	private static String crop(Activity a, File picture, String[] me, String old) throws Exception {
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(picture), crop.getData());
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), 100, 100, true);
		// Clears the toasts first, so a success toast from an earlier crop cannot satisfy the wait
		// below.
		ShadowToast.reset();
		// Returns the crop as a 100 by 100 bitmap in the "data" extra, as the crop result is
		// handled here.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitUntil(() -> str(R.string.user_uploadicon_ok).equals(toast()));
		String icon = icon(me);
		assertFalse(old.equals(icon));
		return icon;
	}

	@Test
	public void iconFromGalleryThenCameraIsCroppedAndUploaded() throws Exception {
		String[] me = me("男");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(a, R.id.rl_layout_icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File chosen = jpeg(File.createTempFile("gallery", ".jpg"));
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		String first = crop(a, chosen, me, icon(me));
		// ICON_PATH now exists, so the platform hands the camera's file:// output to the media scanner.
		Robolectric.buildContentProvider(PublishShareJobsTest.MediaScanner.class).create(MediaStore.AUTHORITY);
		click(a, R.id.rl_layout_icon);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test itself writes a JPEG where the camera intent asked for its output, then returns
		// RESULT_OK with no data.
		File photo = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The icon URL stored on the device matches the backend's latest icon, and the local copy
		// of the icon is not empty.
		assertEquals(crop(a, photo, me, first), users().getUserIconUrl());
		assertTrue(new File(users().getUserIconUrlLocal()).length() > 0);
	}

	@Test
	public void loginWithNicknameAndPasswordSwitchesToThatAccount() throws Exception {
		String[] other = newUser("女");
		// The other user needs a password before a login by nickname and password can succeed.
		call("chuanba_updateuserpswd", "userid", other[0], "pswd", "mima1", "sign", other[1]);
		me("男");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(a, R.id.btn_login);
		Dialog d = ShadowDialog.getLatestDialog();
		// Pressing login with empty fields only shows the validation toast.
		d.findViewById(R.id.alert_btn_login).performClick();
		assertEquals(str(R.string.user_valid_login_text), toast());
		((EditText) d.findViewById(R.id.edit_nickname)).setText(other[2]);
		((EditText) d.findViewById(R.id.edit_pswd)).setText("mima1");
		d.findViewById(R.id.alert_btn_login).performClick();
		waitUntil(() -> other[0].equals(users().getUserId()));
		assertEquals(other[1], users().getEcryptSign());
		assertTrue(users().getUserHasPswd());
		assertEquals(other[2], ((EditText) a.findViewById(R.id.edit_nickname)).getText().toString());
		assertEquals("女", ((TextView) a.findViewById(R.id.txt_sex)).getText().toString());
		// After the switch, the push alias is the new user's id.
		assertEquals(other[0], JPushInterface.getAlias(a));
		assertFalse(d.isShowing());
	}

	@Test
	public void leavingWithoutPasswordPromptsToSetOne() throws Exception {
		String[] me = me("女");
		UserInfoActivity later = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(later, R.id.img_topleft);
		// Declining the password prompt lets the screen close.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(later.isFinishing());

		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		click(a, R.id.img_topleft);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还没有设置密码哦，是否现在设置密码？", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		// The first try leaves the second field empty and the second try gives a mismatch, each
		// refused with its own message. A matching pair is then saved.
		String[][] tries = { { "abc", "" }, { "abc", "abd" } };
		String[] refused = { str(R.string.user_valid_pswd_one), str(R.string.user_valid_pswd_two) };
		for (int i = 0; i < tries.length; i++) {
			((EditText) d.findViewById(R.id.edit_pswd_1)).setText(tries[i][0]);
			((EditText) d.findViewById(R.id.edit_pswd_2)).setText(tries[i][1]);
			d.findViewById(R.id.alert_btn_save).performClick();
			assertEquals(refused[i], toast());
		}
		((EditText) d.findViewById(R.id.edit_pswd_2)).setText("abc");
		d.findViewById(R.id.alert_btn_save).performClick();
		waitUntil(() -> users().getUserHasPswd());
		assertEquals("0", call("chuanba_userlogin", "nickname", me[2], "pswd", "abc").getString("code"));
		// Once a password exists, leaving no longer prompts.
		click(a, R.id.img_topleft);
		assertTrue(a.isFinishing());
	}

	// ---- SettingActivity ----

	@Test
	public void settingsSwitchPushImageModeAndPlaceOfPastPictures() throws Exception {
		String[] me = me("男");
		String pic = upload(me, 0, "");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(a, R.id.setting_tv_xiaoxi);
		// Item 1 stops push and the tip reads "关"; item 0 then resumes it and stores the status as
		// on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(JPushInterface.isPushStopped(a));
		assertEquals("关", ((TextView) a.findViewById(R.id.setting_tv_xiaoxi_tip)).getText().toString());
		click(a, R.id.setting_tv_xiaoxi);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(JPushInterface.isPushStopped(a));
		assertTrue(users().getJPushStatus());

		click(a, R.id.setting_tv_liuliang);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The choice updates the static mode and the stored mode alike, which is why prepare
		// resets the static field before each test.
		assertEquals("0", Location.mMobileTypeImageViewModel);
		assertEquals("0", users().getMobileTypeImageViewModel());

		assertEquals("中关村大街1号", call("chuanba_getimagedetail", "picid", pic, "userid", me[0]).getJSONObject("imageinfo").getString("address"));
		click(a, R.id.setting_tv_address);
		Dialog d = ShadowDialog.getLatestDialog();
		// Hiding the address with the all-pictures box checked also clears it on pictures already
		// uploaded, as the wait on the backend shows.
		d.findViewById(R.id.rdb_hide).performClick();
		d.findViewById(R.id.chk_allpic).performClick();
		d.findViewById(R.id.btn_save).performClick();
		assertFalse(users().getIsShowAddress());
		assertEquals("隐藏", ((TextView) a.findViewById(R.id.setting_tv_address_tip)).getText().toString());
		waitUntil(() -> call("chuanba_getimagedetail", "picid", pic, "userid", me[0]).getJSONObject("imageinfo").getString("address").isEmpty());
	}

	@Test
	public void settingsShareClearCacheCheckUpdateAndLeadOn() throws Exception {
		String[] me = me("女");
		// Stores admin ids that only contain the user's id, with a 1 before or after it. For id 42
		// this is "142,421", and the staff section must stay hidden.
		users().saveCmsAdminUserId("1" + me[0] + "," + me[0] + "1");
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.setting_layout_guanli).getVisibility());
		click(a, R.id.setting_tv_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(str(R.string.share_chuanba), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		File root = new File(Environment.getExternalStorageDirectory(), "ChuanBa");
		// Three cache files in different folders are all deleted, but the uil_cache directory
		// itself remains.
		File[] cached = { jpeg(new File(root, "camera/a.jpg")), jpeg(new File(root, "Images/b.jpg")), jpeg(new File(root, "uil_cache/x/c.jpg")) };
		click(a, R.id.setting_tv_clear);
		waitUntil(() -> "缓存清除成功".equals(toast()));
		for (File f : cached)
			assertFalse(f.exists());
		assertTrue(new File(root, "uil_cache").isDirectory());

		server.setAdmin(me[0]);
		// After the server marks the user as staff and the update check finishes, a newly built
		// settings screen shows the staff section.
		click(a, R.id.setting_tv_update);
		waitUntil(() -> str(R.string.version_islatest).equals(toast()));
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_layout_guanli).getVisibility());

		int[] views = { R.id.setting_tv_shenhe, R.id.setting_tv_userinfo, R.id.setting_tv_points, R.id.setting_tv_bind,
				R.id.setting_tv_fankui, R.id.setting_tv_rule, R.id.setting_tv_help, R.id.setting_tv_about };
		Class<?>[] screens = { CheckPicActivity.class, UserInfoActivity.class, MyScoreInfoActivity.class, OtherAccountActivity.class,
				SuggestionActivity.class, RuleActivity.class, HelpActivity.class, AboutActivity.class };
		for (int i = 0; i < views.length; i++) {
			click(again, views[i]);
			assertEquals(screens[i].getName(), started(again));
		}
	}

	// ---- Suggestion, points and information pages ----

	@Test
	public void feedbackIsSentWithTheDeviceDetails() throws Exception {
		String[] me = me("男");
		SuggestionActivity a = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		EditText text = (EditText) a.findViewById(R.id.suggestion_content);
		// Whitespace-only text is refused and the screen stays open.
		text.setText("  \n ");
		click(a, R.id.img_topright);
		waitUntil(() -> str(R.string.suggestion_nocontent).equals(toast()));
		assertFalse(a.isFinishing());
		text.setText("希望能按颜色搜索");
		click(a, R.id.img_topright);
		// Valid text closes the screen at once; the success toast comes later and the stored draft
		// is emptied.
		assertTrue(a.isFinishing());
		waitUntil(() -> str(R.string.suggestion_sendok).equals(toast()));
		assertEquals("", users().getUserSuggestion());
		List<?> sent = (List<?>) backend("suggestions");
		// Each stored suggestion is a pair of user id and text, where the text is followed by a
		// line with the device brand and model.
		String[] last = (String[]) sent.get(sent.size() - 1);
		assertEquals(me[0], last[0]);
		assertTrue(last[1], last[1].startsWith("希望能按颜色搜索\n品牌：" + Build.BRAND + " 型号：" + Build.MODEL));
	}

	@Test
	public void pointsShowScoreProgressToNextLevelAndThePolicy() throws Exception {
		String[] me = me("女");
		upload(me, 0, "");
		JSONObject info = call("chuanba_getuserscorelevelinfo", "userid", me[0]).getJSONObject("scoreinfo");
		int score = info.getInt("userscore"), next = info.getInt("nextuserscore");
		MyScoreInfoActivity a = Robolectric.buildActivity(MyScoreInfoActivity.class).setup().get();
		final ProgressBar bar = (ProgressBar) a.findViewById(R.id.bar_userscore);
		// The bar's maximum is the score needed for the next level and its progress is the current
		// score, so the text states the difference.
		waitUntil(() -> bar.getMax() == next);
		assertEquals(score, bar.getProgress());
		assertEquals("当前积分：" + score + " / 再得" + (next - score) + "分可以升级到 Lv" + info.getInt("nextuserlevel") + " "
				+ info.getString("nextuserlevelname"), ((TextView) a.findViewById(R.id.tv_userscore)).getText().toString());
		String policy = shadowOf((WebView) a.findViewById(R.id.wv_scorepolicy)).getLastLoadedUrl();
		assertEquals(server.getBaseUrl() + "/help.html#Q2_1", policy);
		// The "\\A" delimiter makes Scanner return the whole page as one token.
		assertTrue(new Scanner(new URL(policy).openStream(), "UTF-8").useDelimiter("\\A").next().contains("Q2_1"));
	}

	@Test
	public void helpRulesAndAboutShowTheirPages() throws Exception {
		me("男");
		Class<?>[] screens = { HelpActivity.class, RuleActivity.class };
		int[] views = { R.id.wv_help, R.id.rule_wv };
		String[] pages = { "/help.html", "/rule.html" };
		for (int i = 0; i < screens.length; i++) {
			Activity a = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			String url = shadowOf((WebView) a.findViewById(views[i])).getLastLoadedUrl();
			assertEquals(server.getBaseUrl() + pages[i], url);
			assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("</html>"));
		}
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("关于", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
		click(about, R.id.img_topleft);
		assertTrue(about.isFinishing());
	}

	// ---- CheckPicActivity ----

	/** The review rows of the owner's pictures in the queue now shown. */
	private static View[] rows(Activity a, String[] owner) {
		// Only the owner's rows are kept, because the queue can hold pictures from other tests'
		// users.
		ViewGroup list = (ViewGroup) a.findViewById(R.id.layout_waitpic);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (owner[2].equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_nickname)).getText().toString()))
				rows.add(list.getChildAt(i));
		return rows.toArray(new View[0]);
	}

	/** Taps a decision on a review row and confirms it; returns the question and the row's tip. */
	private static String decide(View row, int button) throws Exception {
		row.findViewById(button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		String question = shadowOf(confirm).getMessage().toString();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TextView tip = (TextView) row.findViewById(R.id.tv_action_tip);
		waitUntil(() -> tip.getText().toString().startsWith("当前操作："));
		// The question and the tip are joined, for example "确定转到搭配区？" and "当前操作：搭配秀".
		return question + tip.getText();
	}

	@Test
	public void staffMovePicturesOfTheQueueAndFlagIllegalOnes() throws Exception {
		String[] owner = newUser("女");
		String[] dapei = { upload(owner, 0, "dapei"), upload(owner, 0, "dapei") };
		upload(owner, 0, "zipai");
		String[] staff = me("男");
		server.setAdmin(staff[0]);
		final CheckPicActivity a = Robolectric.buildActivity(CheckPicActivity.class).setup().get();
		click(a, R.id.btn_checkzipai);
		waitUntil(() -> rows(a, owner).length == 1);
		// Rows in the selfie queue have no button to move a picture to the 搭配 area.
		assertEquals(View.GONE, rows(a, owner)[0].findViewById(R.id.btn_dapei).getVisibility());

		click(a, R.id.btn_checkdapei);
		waitUntil(() -> rows(a, owner).length == 2);
		View[] rows = rows(a, owner);
		rows[0].findViewById(R.id.img_pic).performClick();
		// The detail intent's picid shows which of the two pictures is in rows[0], since the test
		// does not fix the row order.
		String moved = shadowOf(a).getNextStartedActivity().getStringExtra("picid");
		String flagged = moved.equals(dapei[0]) ? dapei[1] : dapei[0];
		assertEquals("确定转到搭配区？当前操作：搭配秀", decide(rows[0], R.id.btn_dapei));
		assertEquals("确定此照片为 非法图？当前操作：非法图", decide(rows[1], R.id.btn_feifa));
		String featured = call("chuanba_getimageidforjingchai").getJSONObject("imageinfo").getJSONArray("imageidlist").toString();
		assertTrue(featured.contains("{\"id\":" + moved + "}"));
		// The flagged picture's detail returns code "1" instead of "0".
		assertEquals("1", call("chuanba_getimagedetail", "picid", flagged, "userid", owner[0]).getString("code"));

		// The batch's load time is kept as wall-clock text: a clock three hours on makes it too old to act on.
		TimeZone zone = TimeZone.getDefault();
		try {
			// The new zone's offset is the current one plus 10,800,000 ms. The original zone is
			// restored in finally so that later tests see the normal clock.
			TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 3 * 3600000, "later"));
			rows[0].findViewById(R.id.btn_private).performClick();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("已超过照片管理有效期[2分钟]，请刷新管理新一批照片！", toast());
	}
}
