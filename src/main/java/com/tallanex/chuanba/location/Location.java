/*
 * Application subclass that, at process start, loads the server addresses, version and image
 * setting into static fields, starts the image loader, ActiveAndroid and JPush, and registers a
 * location listener. Screens register with addActivity and are closed by finishActivity or exit.
 * Screens that show location hand over TextViews, which the listener fills and
 * releaseLocationViews lets go.
 */
package com.tallanex.chuanba.location;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.ActiveAndroid;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.tallanex.chuanba.R;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.AsyncImageLoader;
import com.tallanex.chuanba.util.LocationConfig;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * The application object. It holds the server addresses, the tracked activities, the Baidu
 * location client and the views that location results are written to.
 */
public class Location extends Application {

	/**
	 * Set in onCreate, and null before the application has been created.
	 */
	private static Location instance;

	public static String mApiServerUrl = "";
	public static String mImgServerUrl = "";
	/** "0" small images on mobile data, "1" full images; "" until chosen (BaseActivity compares with ==) */
	public static String mMobileTypeImageViewModel = "";
	public static int localVersion = 0;
	public static String localVersionName = "";
	public static AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public String mSelectSex = "";

	public LocationClient mLocationClient = null;
	/**
	 * Any of these may be null; the listener writes only to those that are set.
	 */
	public TextView mTv, proTv, cityTv, districtTv, locationShow;

	private List<Activity> activityList = new ArrayList<Activity>();

	/** A screen that handed its location TextViews over lets go of them here when it is destroyed. */
	public void releaseLocationViews() {
		mTv = null;
		proTv = null;
		cityTv = null;
		districtTv = null;
		locationShow = null;
	}

	public static Location getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so getInstance already works for code run by the initialisers below.
		instance = this;

		Users user = new Users(this);
		mApiServerUrl = getString(R.string.api_server);
		// An image domain saved in Users wins; the bundled img_server string is used only when
		// that value is empty.
		mImgServerUrl = user.getImgDomain();
		if (TextUtils.isEmpty(mImgServerUrl)) {
			mImgServerUrl = getString(R.string.img_server);
		}
		mMobileTypeImageViewModel = user.getMobileTypeImageViewModel();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		CBUIL.initImageLoader(this);
		ActiveAndroid.initialize(this);
		JPushInterface.init(this);

		mLocationClient = new LocationClient(this);
		// Only registers the listener; nothing here starts the client.
		mLocationClient.registerLocationListener(new CBLocationListener());
	}

	/**
	 * 添加Activity到容器中
	 */
	public void addActivity(Activity activity) {
		// Adding the same activity twice keeps a single entry.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * 关闭并移除一个Activity
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityList.remove(activity);
			activity.finish();
		}
	}

	/**
	 * Activities closed by a plain finish() are dropped before counting.
	 */
	public int getActivityCount() {
		// Walking from the end keeps the indices of entries not yet visited valid while removing.
		for (int i = activityList.size() - 1; i >= 0; i--) {
			if (activityList.get(i).isFinishing()) {
				activityList.remove(i);
			}
		}
		return activityList.size();
	}

	/**
	 * The tracked activities; the push receiver looks here for an open chat.
	 */
	public List<Activity> getActivityList() {
		return activityList;
	}

	/**
	 * 遍历所有Activity并finish
	 */
	public void exit() {
		// Activities that are already finishing are skipped, so finish is not called on them
		// again.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	/**
	 * Relative paths from the server get the image host in front; absolute urls are kept and an
	 * empty value stays empty.
	 */
	public String formatImgUrl(String strUrl) {
		if (TextUtils.isEmpty(strUrl)) {
			return "";
		}
		// The prefix test matches both http and https urls.
		if (strUrl.startsWith("http")) {
			return strUrl;
		}
		return mImgServerUrl + strUrl;
	}

	/**
	 * 定位结果：保存省市区，并写到当前界面的TextView上
	 */
	private class CBLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A result with no province is ignored, leaving the saved location and the views as
			// they were.
			if (location == null || TextUtils.isEmpty(location.getProvince())) {
				return;
			}
			String strPro = location.getProvince();
			String strCity = location.getCity() == null ? "" : location.getCity();
			String strDistrict = location.getDistrict() == null ? "" : location.getDistrict();
			String strAddr = location.getAddrStr() == null ? "" : location.getAddrStr();

			// Saved before the views are touched, so the location is stored even when no screen
			// has handed over views.
			new LocationConfig(Location.this).saveLocation(strPro, strCity, strDistrict);

			if (proTv != null) {
				proTv.setText(strPro);
			}
			if (cityTv != null) {
				cityTv.setText(strCity);
			}
			if (districtTv != null) {
				districtTv.setText(strDistrict);
			}
			if (mTv != null) {
				// mTv and locationShow both get the full address, which is empty when the SDK gave
				// none.
				mTv.setText(strAddr);
			}
			if (locationShow != null) {
				locationShow.setText(strAddr);
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}
}
