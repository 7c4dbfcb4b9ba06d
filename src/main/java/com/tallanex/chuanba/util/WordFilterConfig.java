/*
 * Stores the banned-word list and its version in the private SharedPreferences file
 * "chuanba_wordfilter", apart from the "users" file. Each save commits at once through the one
 * editor opened in the constructor. The version defaults to "1" and the list to the empty string,
 * which WordFilterUtil reads as no stored list and so keeps its current words.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.content.SharedPreferences;

public class WordFilterConfig {

	private Context mContext;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private static final String WORDFILTER_SHAREDPREFERENCES_NAME = "chuanba_wordfilter";

	public WordFilterConfig(Context context) {
		mContext = context;
		sharedPreferences = mContext.getSharedPreferences(
				WORDFILTER_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * 保存过滤词的版本号
	 * 
	 * @param FilterWordVersion
	 */
	public void saveFilterWordVersion(String FilterWordVersion) {
		editor.putString("chuanba_filterwordversion", FilterWordVersion);
		editor.commit();
	}

	/**
	 * 获取过滤词的版本号
	 */
	public String getFilterWordVersion() {
		return sharedPreferences.getString("chuanba_filterwordversion", "1");
	}

	/**
	 * 保存过滤词
	 * 
	 * @param FilterWord
	 */
	public void saveFilterWord(String FilterWord) {
		editor.putString("chuanba_filterword", FilterWord);
		editor.commit();
	}

	/**
	 * 获取过滤词
	 */
	public String getFilterWord() {
		return sharedPreferences.getString("chuanba_filterword", "");
	}
}
