package com.tallanex.chuanba;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.util.Users;

public class ZzJobsStartDebugTest extends AppTestBase {
	@Test
	public void debug() throws Exception {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			System.out.println("DBG " + i + " uid=" + new Users(a).getUserId() + " dlg=" + ShadowDialog.getLatestDialog() + " toast=" + ShadowToast.getTextOfLatestToast() + " fin=" + a.isFinishing());
			if (!new Users(a).getUserId().isEmpty()) break;
		}
	}
}
