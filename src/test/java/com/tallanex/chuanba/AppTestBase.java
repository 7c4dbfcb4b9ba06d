/*
 * Shared base for Robolectric tests that drive the app's screens against one backend server
 * running in the test process. Before each test it starts that server once, turns off a platform
 * feature flag and points the app's API and image URLs at the server. The helpers register users,
 * log one in, follow, upload pictures and call API methods directly. waitUntil runs the main
 * looper while network answers arrive from other threads.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Users;

/** Runs the app under Robolectric against one in-process backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server instance serves every test in the same run once it has been started.
	 */
	protected static BackendServer server;
	/**
	 * Starts from the clock so nickname suffixes tend to differ between runs; each namedUser call
	 * increments it.
	 */
	protected static int seq = (int) (System.currentTimeMillis() % 100000);

	@Before
	public void pointAppAtBackend() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		// Robolectric (SDK 35) can't answer the SDK-sandbox check that ActivityThread makes when
		// LocalActivityManager starts a hosted screen (the pagers); that platform feature is off here.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
				ReflectionHelpers.<FeatureFlags> getStaticField(Flags.class, "FEATURE_FLAGS"));
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Reassigned before every test, so each screen and each CBNet call made during the test
		// reaches this server.
		Location.mApiServerUrl = server.getBaseUrl();
		Location.mImgServerUrl = server.getBaseUrl() + "/img/";
	}

	/** Calls the backend the way the app's postData does; key/value pairs after the method. */
	protected static JSONObject call(String method, String... keysAndValues) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", method));
		params.add(new BasicNameValuePair("v", "2.0"));
		// Arguments are read as key/value pairs after method and v=2.0; an odd count throws
		// ArrayIndexOutOfBoundsException when the last key is read.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		return new CBNet().postData(params);
	}

	/** Registers a user on the backend with the given sex and returns {id, sign, nickname}. */
	protected static String[] newUser(String sex) throws Exception {
		JSONObject reg = call("chuanba_reguser", "regsrc", "test");
		String[] user = { reg.getString("id"), reg.getString("encryptsign"), reg.getString("nickname") };
		// The second call sets the sex, zero height and weight and an empty signature on the fresh
		// account, signed with the sign that registration returned.
		call("chuanba_saveuserinfo", "userid", user[0], "sex", sex, "height", "0", "weight", "0",
				"signature", "", "sign", user[1]);
		return user;
	}

	/** Stores a registered user as the app's own user, as StartActivity does after registering. */
	protected static void logInAs(String[] user, String sex) {
		Users users = new Users(RuntimeEnvironment.getApplication());
		users.saveUserInfo(user[0], user[2]);
		users.saveEcryptSign(user[1]);
		users.saveUserSex(sex);
	}

	/** Registers a user whose nickname holds the given word; returns {id, sign, nickname}. */
	protected static String[] namedUser(String word) throws Exception {
		String[] u = newUser("女");
		// The seq suffix gives every nickname a distinct ending, while all of them still contain
		// word, so a search for word finds every user made this way.
		u[2] = word + (seq++);
		call("chuanba_saveuserinfo", "userid", u[0], "nickname", u[2], "sex", "女", "height", "0", "weight", "0",
				"signature", "签名" + u[2], "sign", u[1]);
		return u;
	}

	protected static void follow(String[] from, String[] to) throws Exception {
		call("chuanba_guanzhuadd", "muserid", from[0], "suserid", to[0], "sign", from[1]);
	}

	/** Writes a small real JPEG (60x80) to the file. */
	protected static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return f;
	}

	/** Uploads a small JPEG through CBNet.post (multipart, part "img"), key/value fields after the user; returns its id. */
	protected static String upload(String[] user, String... fields) throws Exception {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_uploadimage");
		params.put("v", "2.0");
		params.put("userid", user[0]);
		params.put("sign", user[1]);
		for (int i = 0; i < fields.length; i += 2)
			params.put(fields[i], fields[i + 1]);
		params.put("img", jpeg(File.createTempFile("pic", ".jpg")));
		final JSONObject[] res = new JSONObject[1];
		// The answer comes back on another thread; the one-element array lets the callback hand it
		// back, and waitUntil runs the main looper until it is set. The code must be "0", so a
		// failed upload stops the test here.
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				res[0] = json;
			}
		});
		waitUntil(() -> res[0] != null);
		assertEquals("0", res[0].getJSONObject("response").getString("code"));
		return res[0].getJSONObject("response").getString("picid");
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Waits at most 40 seconds; each turn runs pending main-looper tasks and then sleeps 20 ms
		// so network threads can progress. A condition that throws ends the wait with that
		// exception.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
