package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.tallanex.chuanba.location.Location;

/** Issue #14: discover (search and panels), activity pages, rankings and hot fan circles. */
public class DiscoverJobsTest extends AppTestBase {

	private static int seq = (int) (System.currentTimeMillis() % 100000);

	/** Registers a user whose nickname holds the given word; returns {id, sign, nickname}. */
	private static String[] namedUser(String word) throws Exception {
		String[] u = newUser("女");
		u[2] = word + (seq++);
		call("chuanba_saveuserinfo", "userid", u[0], "nickname", u[2], "sex", "女", "height", "0", "weight", "0",
				"signature", "签名" + u[2], "sign", u[1]);
		return u;
	}

	/** Scrolls a list to its last row as a finger would, so its scroll listener sees the end. */
	private static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getCount() - 1);
		lv.measure(lv.getWidth() | android.view.View.MeasureSpec.EXACTLY, lv.getHeight() | android.view.View.MeasureSpec.EXACTLY);
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
	}

	@Test
	public void searchFindsUsersPageByPageAndOpensTheirPage() throws Exception {
		Location.mMobileTypeImageViewModel = "1";
		logInAs(newUser("男"), "男");
		String word = "寻" + seq;
		String[] first = null;
		for (int i = 0; i < 22; i++) {
			String[] u = namedUser(word);
			if (first == null)
				first = u;
		}
		final Activity a = Robolectric.buildActivity(FaXianActivity.class).setup().get();
		EditText box = (EditText) a.findViewById(R.id.faxian_et_search_keywords);
		box.requestFocus();
		box.setText(word);
		System.out.println("FOCUS " + box.hasFocus() + " " + a.getCurrentFocus() + " " + box.isInTouchMode() + " " + a.getWindow().getDecorView().findFocus());
		a.findViewById(R.id.faxian_tv_search).performClick();
		final ListView lv = (ListView) a.findViewById(R.id.faxian_lv_searchlist);
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		scrollToEnd(lv);
		waitUntil(() -> lv.getAdapter().getCount() == 22);

		lv.setSelection(0);
		lv.measure(lv.getWidth() | android.view.View.MeasureSpec.EXACTLY, lv.getHeight() | android.view.View.MeasureSpec.EXACTLY);
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		android.view.View row = lv.getChildAt(0);
		assertEquals(first[2], ((TextView) row.findViewById(R.id.faxian_search_tv_nickname)).getText().toString());
		row.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserPicActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(first[0], next.getStringExtra("userid"));
	}
}
