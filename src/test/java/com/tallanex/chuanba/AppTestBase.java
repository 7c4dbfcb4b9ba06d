package com.tallanex.chuanba;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import com.tallanex.chuanba.location.Location;

/** Runs the app under Robolectric against one in-process backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer server;

	@Before
	public void pointAppAtBackend() {
		if (server == null) {
			server = BackendServer.start(0);
		}
		Location.mApiServerUrl = server.getBaseUrl();
		Location.mImgServerUrl = server.getBaseUrl() + "/img/";
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
