/*
 * Holds one day's date parts as strings, together with that day's pictures.
 */
package com.tallanex.chuanba.model;

import org.json.JSONArray;

/**
 * One day of the user's own pictures in MyActivity.
 */
public class CBMyPicList {
	private String day;
	private String month;
	private String weak;
	private String year;
	/**
	 * The pictures stay a raw JSONArray, and readers parse its entries themselves.
	 */
	private JSONArray picListArray;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getWeak() {
		return weak;
	}

	public void setWeak(String weak) {
		this.weak = weak;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public JSONArray getPicListArray() {
		return picListArray;
	}

	public void setPicListArray(JSONArray picListArray) {
		this.picListArray = picListArray;
	}
}
