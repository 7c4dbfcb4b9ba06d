package com.tallanex.chuanba;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Users;

/** Runs the app under Robolectric against one in-process backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer server;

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
		Location.mApiServerUrl = server.getBaseUrl();
		Location.mImgServerUrl = server.getBaseUrl() + "/img/";
	}

	/** Calls the backend the way the app's postData does; key/value pairs after the method. */
	protected static JSONObject call(String method, String... keysAndValues) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", method));
		params.add(new BasicNameValuePair("v", "2.0"));
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		return new CBNet().postData(params);
	}

	/** Registers a user on the backend with the given sex and returns {id, sign, nickname}. */
	protected static String[] newUser(String sex) throws Exception {
		JSONObject reg = call("chuanba_reguser", "regsrc", "test");
		String[] user = { reg.getString("id"), reg.getString("encryptsign"), reg.getString("nickname") };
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

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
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
