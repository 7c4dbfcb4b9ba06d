/*
 * Saves a reported location as three string keys in one private preferences file and reads each
 * back separately. saveLocation writes all three in a single commit.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last province, city and district the location client reported, in their own preferences
 * file.
 */
public class LocationConfig {

	private Context mContext;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private static final String LOCATION_SHAREDPREFERENCES_NAME = "chuanba_location";

	public LocationConfig(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(
				LOCATION_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		// This one editor, made here, serves every later saveLocation call.
		editor = sharedPreferences.edit();
	}

	/**
	 * 保存省市区
	 */
	public void saveLocation(String province, String city, String district) {
		editor.putString("chuanba_province", province);
		editor.putString("chuanba_city", city);
		editor.putString("chuanba_district", district);
		// The three putString calls only reach the file through this one commit, which writes
		// synchronously.
		editor.commit();
	}

	/** 获取省 */
	public String getProvince() {
		// Before any save, each getter returns an empty string.
		return sharedPreferences.getString("chuanba_province", "");
	}

	/** 获取市 */
	public String getCity() {
		return sharedPreferences.getString("chuanba_city", "");
	}

	/** 获取区 */
	public String getDistrict() {
		return sharedPreferences.getString("chuanba_district", "");
	}
}
