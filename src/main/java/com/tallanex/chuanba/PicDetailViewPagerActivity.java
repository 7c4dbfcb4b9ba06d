/*
 * Pages through a comma-separated list of picture ids, hosting one embedded PicDetailActivity per
 * page through LocalActivityManager. Each page shows that activity's window decor view. picViewMap
 * caches the views of pages that are currently instantiated. viewLoadMap records which embedded
 * activities have had _onCreate(true) triggered, so loading starts only once a page becomes
 * primary. Destroying a page removes its view, its load record and its activity, so a later visit
 * starts a fresh activity. If the requested id is not in the list, the single-picture detail opens
 * instead.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PicDetailViewPagerActivity extends BaseActivity {

	// 基础变量
	LocalActivityManager manager = null;
	ViewPager viewPager = null;

	List<String> picIdList = new ArrayList<String>();
	HashMap<String, View> picViewMap = new HashMap<String, View>();
	HashMap<String, Boolean> viewLoadMap = new HashMap<String, Boolean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_pic_detail_viewpager);

			Intent intent = getIntent();

			////// 获取图片id列表
			Bundle bundle = intent.getExtras();
			String strPicId = bundle.getString("picid");
			String strPicIdList = bundle.getString("picidlist");
			// "12,45,7" becomes the ids "12", "45" and "7". Arrays.asList gives a fixed-size list,
			// so ids can't be added or removed later.
			picIdList = Arrays.asList(strPicIdList.split(","));
			bundle.clear();

			////// 定位到指定图片位置
			int intCurrIndex = picIdList.indexOf(strPicId);
			// In this branch no pager or manager is created; picViewMap stays empty, so onDestroy
			// never calls into the null manager.
			if (intCurrIndex == -1) {// 不在当前列表里
				// 直接进入当前
				Common common = new Common(this);
				common.goPicDetail(strPicId);
				return;
			} else {
				// 获取根目录
				manager = new LocalActivityManager(this, true);
				// The manager must receive dispatchCreate before any embedded activity is started
				// in it.
				manager.dispatchCreate(savedInstanceState);

				// 获取页面 载体
				viewPager = (ViewPager) findViewById(R.id.viewpage);

				viewPager.setAdapter(new MyPagerAdapter());
				// With picid "45" and list "12,45,7", indexOf gives 1, so the second page opens
				// first.
				viewPager.setCurrentItem(intCurrIndex);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 去除 内部activity
		// View
		if (viewPager != null) {
			viewPager.removeAllViews();
		}
		viewPager = null;

		// Any page still cached at teardown has its embedded activity finished here, before
		// removeAllActivities runs.
		Iterator<String> picIdIterator = picViewMap.keySet().iterator();
		while (picIdIterator.hasNext()) {
			String strPicId = picIdIterator.next();
			View view = picViewMap.get(strPicId);
			view.destroyDrawingCache();
			// 删除activity
			Activity act = manager.getActivity(strPicId);
			if (act != null) {
				act.finish();
			}
		}
		picViewMap.clear();
		picViewMap = null;

		viewLoadMap.clear();
		viewLoadMap = null;

		// activity 销毁
		if (manager != null) {
			manager.removeAllActivities();
		}
		manager = null;

		picIdList = null;
		mContext = null;
	}

	private View getView(String picId) {
		Intent intent = new Intent(mContext, PicDetailActivity.class);
		intent.putExtra("picid", picId);
		intent.putExtra("viewmodel", "multi");
		intent.putExtra("random", new Date().getTime());

		// The picture id is the manager key, which is how getActivity(picId) finds this activity
		// later.
		Window window = manager.startActivity(picId, intent);
		return window.getDecorView();
	}

	public class MyPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return picIdList.size();
		}

		// 从容器type中获取一个位置请求view 创造或重用
		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager pager = (ViewPager) container;
			String strPicId = picIdList.get(position);

			// A cached view is re-added; otherwise a new activity is started and given this
			// pager's context.
			if (picViewMap.get(strPicId) == null) {
				View view = getView(strPicId);
				pager.addView(view);
				picViewMap.put(strPicId, view);

				PicDetailActivity picDetailAct = (PicDetailActivity) manager
						.getActivity(strPicId);
				picDetailAct.setPicDetailViewPagerActivity(mContext);
			} else {
				pager.addView(picViewMap.get(strPicId));
			}
			return picViewMap.get(strPicId);
		}

		// 删除一个view
		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view and finishes its activity through destroyActivity(id, true).
			ViewPager pager = (ViewPager) container;
			String strPicId = picIdList.get(position);
			View view = picViewMap.get(strPicId);
			pager.removeView(view);
			picViewMap.remove(strPicId);
			view.destroyDrawingCache();
			// 去除此activity已经开启载入的记录
			if (viewLoadMap.containsKey(strPicId)) {
				// Clearing the load record makes a recreated page load again when it next becomes
				// primary.
				viewLoadMap.remove(strPicId);
			}
			// 删除activity
			manager.destroyActivity(strPicId, true);
		}

		// 显示的view
		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			String strPicId = picIdList.get(position);
			// Only the first time a page becomes primary is the embedded activity told to load, so
			// pages the pager builds ahead stay idle until shown.
			if (!viewLoadMap.containsKey(strPicId)) {
				// 标示开启触发器
				viewLoadMap.put(strPicId, true);
				PicDetailActivity picDetailAct = (PicDetailActivity) manager
						.getActivity(strPicId);
				// 立刻加载
				picDetailAct._onCreate(true);
			}

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// A null state, together with the empty restoreState, means the pager keeps no adapter
			// state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
