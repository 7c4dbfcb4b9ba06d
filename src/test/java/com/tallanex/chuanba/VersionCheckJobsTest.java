/*
 * Tests the version check that runs when StartActivity opens and when it is started from the
 * settings, plus the APK download by UpdateService, against the shared test server. Each test
 * chooses the version the server offers, opens a screen, waits for the background check and
 * inspects the dialog, toasts, saved preferences and notifications. An @After hook puts the offer
 * back to the installed version so that later tests see no update.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.service.UpdateService;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterConfig;

/** CheckVersionTask at start and from the settings, and the download of the new version by UpdateService. */
public class VersionCheckJobsTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * In these tests the third value of setLatestVersion chooses the kind of offer: "1" appears
	 * only on a manual check, "2" gives a 以后再说 button, and "3" is forced with 退出.
	 */
	@After
	public void offerTheInstalledVersionAgain() {
		server.setLatestVersion(1, "1.0", "2", "");
	}

	private StartActivity openStart() throws Exception {
		// A fresh logged-in user who has already seen the recommendations, so the splash goes
		// straight to its own checks.
		logInAs(newUser("女"), "女");
		new AppConfig(app).setShowRecommendFollow(true);
		Location.mMobileTypeImageViewModel = "1";
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Waits until the automatic check has ended and its result is on the screen. */
	private static void waitForTheCheck() throws Exception {
		final boolean[] done = { false };
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs only
		// after the check task queued before it has finished its background work.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitUntil(() -> done[0]);
		// The main looper is then run so that the task's result reaches the UI.
		ShadowLooper.idleMainLooper();
	}

	private SettingActivity clickCheckInSettings() {
		Location.mMobileTypeImageViewModel = "1";
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_tv_update).performClick();
		return setting;
	}

	/** The version dialog, if one is showing (the settings' progress dialog is an AlertDialog too). */
	private static AlertDialog versionDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		// The looper is run so that work posted by the click handler happens before the caller
		// asserts.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification UpdateService posts under this id; when there is none the text is
		// an empty string, so polling can simply compare strings.
		Notification notification = shadowOf(manager).getNotification(0x7f01);
		return notification == null ? "" : String.valueOf(shadowOf(notification).getContentText());
	}

	@Test
	public void startOffersTheUpdateStoresTagsAndWordsAndTheServiceDownloadsIt() throws Exception {
		String[] admin = newUser("男");
		server.setAdmin(admin[0]);
		server.setLatestVersion(2, "2.0.1", "2", "修复了一些问题");
		openStart();
		waitForTheCheck();
		AlertDialog dialog = versionDialog();
		assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
		assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Users users = new Users(app);
		// The list is wrapped in commas so the id matches only a whole entry; for example, admin 1
		// does not match inside "3,12".
		assertTrue(("," + users.getCmsAdminUserId() + ",").contains("," + admin[0] + ","));
		assertEquals(server.getBaseUrl() + "/img/", users.getImgDomain());
		assertEquals("1", users.getPicTagVersion());
		assertTrue(new JSONObject(users.getPicTagInfo()).getJSONArray("taglist").length() > 1);
		WordFilterConfig words = new WordFilterConfig(app);
		assertEquals("2", words.getFilterWordVersion());
		assertTrue(words.getFilterWord().contains("傻逼"));

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// The positive button starts UpdateService with the offered version name as app_name.
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("2.0.1", update.getStringExtra("app_name"));
		// Robolectric only records the started service, so the test builds and starts it itself.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		waitUntil(() -> app.getString(R.string.version_downloadok).equals(notificationText()));
		File apk = new File(Environment.getExternalStorageDirectory(), "ChuanBa/2.0.1.apk");
		ZipFile zip = new ZipFile(apk);
		// An entry read from the saved file proves a complete APK was downloaded and not an error
		// page.
		assertNotNull(zip.getEntry("assets/version.txt"));
		zip.close();
		// After the download, the service opens the saved file with ACTION_VIEW for installation.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void aDownloadThatCannotReachTheServerIsReported() throws Exception {
		Location.mApiServerUrl = StartJobsTest.deadServer();
		Intent update = new Intent(app, UpdateService.class).putExtra("app_name", "2.0.1");
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		waitUntil(() -> app.getString(R.string.version_downloaderr).equals(notificationText()));
		// A failed download reports the error notification and starts no install.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aForcedUpdateRefusedAtStartExitsTheApp() throws Exception {
		server.setLatestVersion(2, "2.0.1", "3", "必须更新");
		StartActivity activity = openStart();
		waitForTheCheck();
		AlertDialog dialog = versionDialog();
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Refusing a forced update finishes the splash, which is how the app exits.
		assertFalse(activity.isFinishing());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aQuietUpdateIsOfferedOnlyWhenCheckedByHand() throws Exception {
		server.setLatestVersion(2, "2.0.1", "1", "小改进");
		openStart();
		waitForTheCheck();
		// A quiet update shows no dialog during the automatic check at start.
		assertNull(versionDialog());

		clickCheckInSettings();
		waitUntil(() -> versionDialog() != null);
		AlertDialog dialog = versionDialog();
		assertEquals("小改进", shadowOf(dialog).getMessage().toString());
		assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void aCheckByHandSaysLatestOrThatTheCheckFailed() throws Exception {
		// With no newer version offered, a manual check only toasts that the app is up to date.
		clickCheckInSettings();
		waitUntil(() -> app.getString(R.string.version_islatest).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(versionDialog());

		// With an unreachable server, the manual check toasts the check error instead.
		Location.mApiServerUrl = StartJobsTest.deadServer();
		clickCheckInSettings();
		waitUntil(() -> app.getString(R.string.version_checkerr).equals(ShadowToast.getTextOfLatestToast()));
	}
}
