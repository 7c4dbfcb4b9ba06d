/*
 * Hosts four picture-list activities as the pages of a ViewPager. Each one is started inside this
 * screen through a LocalActivityManager and shown through its window's decor view. Tabs and swipes
 * stay in step: tapping a tab moves the pager, and every page change recolors the tabs and slides
 * the cursor. The place extras this screen receives are passed on only to the FuJin page.
 * Destroying this screen also ends every hosted page activity.
 */
package com.tallanex.chuanba;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

/**
 * Picture lists 精彩 / 最新 / 自拍 / 附近 as swipeable pages under the sub-tabs. The "pageindex"
 * extra picks the first page shown: 0 JingCai, 1 ZuiXin, 2 ZiPai, 3 FuJin.
 */
public class PicListFlipActivity extends BaseActivity {

	// 基础变量
	LocalActivityManager manager = null;
	ViewPager viewPager = null;

	/** The page activities, in pageindex order. */
	private Class<?>[] pageClasses = { JingCaiActivity.class, ZuiXinActivity.class,
			ZiPaiActivity.class, FuJinActivity.class };
	/**
	 * A page is started when first shown and kept until this screen closes, because closing a
	 * waterfall page clears the shared bitmap cache.
	 */
	private View[] pageViews = new View[4];

	private TextView[] tv_tabs;
	private ColorStateList tabTextColors;
	private ImageView iv_cursor;
	private int tabWidth;
	private TextView textview_title;
	private TextView tv_bottom_picIndex, tv_bottom_msg, tv_bottom_camera, tv_bottom_faxian, tv_bottom_my;

	private String strProName;
	private String strCityName;
	private String strAreaName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_piclistflip);

			Intent intent = getIntent();
			// A missing pageindex means 0, the JingCai page.
			int intPageIndex = intent.getIntExtra("pageindex", 0);
			strProName = intent.getStringExtra("proname");
			strCityName = intent.getStringExtra("cityname");
			strAreaName = intent.getStringExtra("areaname");

			// With true, the manager keeps only one hosted activity resumed at a time.
			manager = new LocalActivityManager(this, true);
			// The manager must get dispatchCreate before any page activity is started, which first
			// happens in getView.
			manager.dispatchCreate(savedInstanceState);

			initControls();
			initEvents();

			viewPager.setAdapter(new MyPagerAdapter());
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					showTab(position);
				}
			});
			viewPager.setCurrentItem(intPageIndex);
			// Selecting the page that is already current fires no onPageSelected, so the starting
			// tab is marked here directly.
			showTab(intPageIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		textview_title.setText("发现");

		tv_tabs = new TextView[] { (TextView) findViewById(R.id.faxian_sub_tv_jincai),
				(TextView) findViewById(R.id.faxian_sub_tv_zuixin),
				(TextView) findViewById(R.id.faxian_sub_tv_zipai),
				(TextView) findViewById(R.id.faxian_sub_tv_fujin) };
		// The first tab's colors are kept so that tabs no longer selected go back from blue to the
		// layout's colors.
		tabTextColors = tv_tabs[0].getTextColors();
		iv_cursor = (ImageView) findViewById(R.id.cursor);
		// Each tab gets an equal share of the screen width. On a 720 pixel screen, tabWidth is
		// 180.
		tabWidth = getWindowManager().getDefaultDisplay().getWidth() / tv_tabs.length;
		viewPager = (ViewPager) findViewById(R.id.viewpage);

		tv_bottom_picIndex = (TextView) findViewById(R.id.bottom_tv_pic);
		tv_bottom_msg = (TextView) findViewById(R.id.bottom_tv_msg);
		tv_bottom_camera = (TextView) findViewById(R.id.bottom_tv_camera);
		tv_bottom_faxian = (TextView) findViewById(R.id.bottom_tv_faxian);
		tv_bottom_my = (TextView) findViewById(R.id.bottom_tv_my);
	}

	private void initEvents() {
		for (int i = 0; i < tv_tabs.length; i++) {
			tv_tabs[i].setOnClickListener(clickTab(i));
		}
		tv_bottom_picIndex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicListFlipActivity.this).goPicIndex();
			}
		});
		tv_bottom_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicListFlipActivity.this).goMsg();
			}
		});
		tv_bottom_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicListFlipActivity.this).goCamera();
			}
		});
		tv_bottom_faxian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicListFlipActivity.this).goFaXian();
			}
		});
		tv_bottom_my.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicListFlipActivity.this).goMy();
			}
		});
	}

	private View.OnClickListener clickTab(final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(index);
			}
		};
	}

	/**
	 * Marks the tab of the shown page and moves the cursor under it.
	 */
	private void showTab(int index) {
		for (int i = 0; i < tv_tabs.length; i++) {
			if (i == index) {
				tv_tabs[i].setTextColor(Color.BLUE);
			} else {
				tv_tabs[i].setTextColor(tabTextColors);
			}
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_cursor.getLayoutParams();
		lp.width = tabWidth;
		// The left margin places the cursor under the selected tab. With tabWidth 180, page 2
		// gives a margin of 360 pixels.
		lp.leftMargin = index * tabWidth;
		iv_cursor.setLayoutParams(lp);
	}

	/**
	 * FuJin gets the place it was opened for; without one it has no extras and uses the saved
	 * location.
	 */
	private View getView(int position) {
		Intent intent = new Intent(mContext, pageClasses[position]);
		// Only FuJin gets the place extras, and only when a province name came in. City and area
		// are passed as they are and may be null.
		if (pageClasses[position] == FuJinActivity.class && !TextUtils.isEmpty(strProName)) {
			intent.putExtra("proname", strProName);
			intent.putExtra("cityname", strCityName);
			intent.putExtra("areaname", strAreaName);
		}
		// The position string serves as the page's id within the manager.
		Window window = manager.startActivity(String.valueOf(position), intent);
		return window.getDecorView();
	}

	public class MyPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return pageClasses.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A page's view is created on first show and cached, so later visits reuse the running
			// activity's view instead of starting it again.
			if (pageViews[position] == null) {
				pageViews[position] = getView(position);
			}
			((ViewPager) container).addView(pageViews[position]);
			return pageViews[position];
		}

		/**
		 * Only detaches the view from the pager. The page activity keeps running, and its view
		 * stays in pageViews for reuse.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews[position]);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView tv_msgTip = (TextView) findViewById(R.id.tv_msg_tip);
		TextView tv_picTip = (TextView) findViewById(R.id.tv_pic_msg_tip);
		// The badge counts are fetched again on every resume, so they follow changes made on other
		// screens.
		new NotificationTotalCountTask(mContext, new Users(mContext).getUserId(), tv_msgTip, tv_picTip).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (manager != null) {
			// Removing all hosted activities ends the page activities together with this screen.
			// The manager is then dropped.
			manager.removeAllActivities();
		}
		manager = null;
	}
}
