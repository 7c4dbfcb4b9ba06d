/*
 * Finds where a scroll has come to rest by sampling the scroll position every 200 ms until two
 * samples match, then classifying that position. getView must run before the checks so the content
 * height is known, because a null view or listener ends the check silently. sendHandler starts
 * each sampling chain, while onScrollChanged forwards every raw change to the same listener on its
 * own, with no view needed.
 */
package com.tallanex.chuanba.waterfall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports, once a scroll has settled after the finger is lifted, whether it
 * rests at the bottom, at the top or in between, and passes every scroll change on.
 */
public class LazyScrollView extends ScrollView {
	private static final int MSG_CHECK = 1;
	private static final int CHECK_DELAY = 200;

	private View view;
	private OnScrollListener onScrollListener;
	private int lastScrollY;

	/**
	 * A Handler built without a looper is bound to the looper of the thread that creates the view,
	 * so the checks run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_CHECK) {
				return;
			}
			int scrollY = getScrollY();
			// 仍在滚动，稍后再判断
			if (scrollY != lastScrollY) {
				lastScrollY = scrollY;
				sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY);
				return;
			}
			if (view == null || onScrollListener == null) {
				return;
			}
			// Bottom is tested before top, so content shorter than the view reports onBottom even
			// at scroll 0; for example, content 800 high in a view 1000 high at scrollY 0 gives
			// 800 <= 1000, which is bottom.
			if (view.getMeasuredHeight() <= scrollY + getHeight()) {
				onScrollListener.onBottom();
			} else if (scrollY == 0) {
				onScrollListener.onTop();
			} else {
				onScrollListener.onScroll();
			}
		}
	};

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the scrolled content (the only child) whose height tells when the bottom is reached.
	 */
	public void getView() {
		this.view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setTouchListener(View.OnTouchListener touchListener) {
		setOnTouchListener(touchListener);
	}

	/**
	 * Checks where the scroll rests once it stops moving.
	 */
	public void sendHandler() {
		// Removing any pending check first keeps only one sampling chain alive at a time.
		handler.removeMessages(MSG_CHECK);
		lastScrollY = getScrollY();
		handler.sendEmptyMessageDelayed(MSG_CHECK, CHECK_DELAY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onAutoScroll(l, t, oldl, oldt);
		}
	}

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}
}
