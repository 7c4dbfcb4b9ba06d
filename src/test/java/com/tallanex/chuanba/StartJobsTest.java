package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.util.Users;

public class StartJobsTest extends AppTestBase {

	@Test
	public void newInstallRegistersAsksSexAndRoutesToRecommendFollow() throws Exception {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		final StartActivity activity = controller.get();
		waitUntil(() -> !new Users(activity).getUserId().isEmpty() && ShadowDialog.getLatestDialog() != null);
		assertTrue(Integer.parseInt(new Users(activity).getUserId()) > 15);

		Dialog sexDialog = ShadowDialog.getLatestDialog();
		sexDialog.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		assertTrue(sexDialog.isShowing());

		sexDialog.findViewById(R.id.tv_sex_female).performClick();
		sexDialog.findViewById(R.id.btn_next).performClick();
		waitUntil(() -> "女".equals(new Users(activity).getUserSex()));
		Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(RecommendFollowActivity.class.getName(), next.getComponent().getClassName());
	}
}
