/*
 * Wraps one private preferences file of boolean flags: each setter writes its key and commits, and
 * the getter reads its key with a default.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-level switches, kept in their own preferences file.
 */
public class AppConfig {

	private Context mContext;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private static final String APP_SHAREDPREFERENCES_NAME = "chuanba_appconfig";

	public AppConfig(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(
				APP_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		// One Editor is kept and reused by every setter.
		editor = sharedPreferences.edit();
	}

	/**
	 * 保存是否首次运行
	 * 
	 * @param blnFirstRun
	 */
	public void setFirstRun(boolean blnFirstRun) {
		editor.putBoolean("chuanba_firstrun", blnFirstRun);
		// commit writes synchronously before it returns.
		editor.commit();
	}

	/**
	 * 保存推荐关注是否已显示过
	 * 
	 * @param blnShow
	 */
	public void setShowRecommendFollow(boolean blnShow) {
		editor.putBoolean("chuanba_showrecommendfollow", blnShow);
		editor.commit();
	}

	/**
	 * 获取推荐关注是否已显示过
	 */
	public boolean getShowRecommendFollow() {
		// false until set, so a new user sees the recommend-follow screen once.
		return sharedPreferences.getBoolean("chuanba_showrecommendfollow", false);
	}
}
