/*
 * Runs once by hand and prints each screen's visible texts to standard output, so the start flow
 * can be watched without a device. It taps 男 in the sex dialog and then builds whichever activity
 * the intent names.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.tallanex.chuanba.util.Users;

/**
 * The README's start command (not part of the test suite): starts the backend replacement, opens
 * StartActivity as a new user would, and prints what the screens show and where the app routes.
 */
public class StartProgram extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The server comes from AppTestBase and is already running at this point.
		System.out.println("backend replacement at " + server.getBaseUrl());
		final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		print("StartActivity", start.getWindow().getDecorView());
		waitUntil(() -> !new Users(start).getUserId().isEmpty() && ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		print("dialog", dialog.getWindow().getDecorView());
		dialog.findViewById(R.id.tv_sex_man).performClick();
		System.out.println("tapped: 男, then the next button");
		dialog.findViewById(R.id.btn_next).performClick();
		waitUntil(() -> Shadows.shadowOf(start).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		System.out.println("routes to: " + next.getComponent().getShortClassName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// The second of sleep between the two polls gives the new screen's background loading time
		// to fill its views before they are printed.
		waitUntil(() -> true);
		Thread.sleep(1000);
		waitUntil(() -> true);
		print(next.getComponent().getShortClassName(), screen.getWindow().getDecorView());
	}

	private static void print(String title, View root) {
		System.out.println("== " + title + " shows:");
		printTexts(root);
	}

	private static void printTexts(View v) {
		// An invisible or gone view hides its whole subtree, so the walk stops there and none of
		// its children are printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextView subclasses with non-empty text print; ViewGroups are then walked depth
		// first in child order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
