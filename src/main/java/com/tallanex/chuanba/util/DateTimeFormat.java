/*
 * Turns a stored timestamp into a display string: format parses it once, then picks an output
 * pattern by comparing the parsed calendar day and year with the current ones. FormatFull and
 * FormatSimple both go through format, and the flag only decides whether the clock time is kept
 * wherever the simple form drops it.
 */
package com.tallanex.chuanba.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Friendly display of "yyyy-MM-dd HH:mm:ss" times: today shows the time only, yesterday "昨天",
 * this year drops the year. Text that does not parse is returned as it is.
 */
public class DateTimeFormat {

	private static final String INPUT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 完整格式（聊天记录时间）
	 */
	public static String FormatFull(String strDate) {
		return format(strDate, true);
	}

	/**
	 * 简短格式（消息列表时间）
	 */
	public static String FormatSimple(String strDate) {
		return format(strDate, false);
	}

	private static String format(String strDate, boolean blnFull) {
		if (TextUtils.isEmpty(strDate)) {
			return "";
		}
		Date date;
		try {
			// A new SimpleDateFormat is made on every call, so no formatter state is shared
			// between callers; text that fails to parse comes back unchanged, not blank.
			date = new SimpleDateFormat(INPUT_FORMAT).parse(strDate);
		} catch (ParseException e) {
			return strDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Calendar.add also rolls the year, so on the first day of a year a time from the last day
		// of the previous year still matches yesterday and shows "昨天".
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		String strTime = new SimpleDateFormat("HH:mm").format(date);
		// Only year and day of year are compared, so a time later today also shows as the clock
		// time alone.
		if (isSameDay(cal, today)) {
			return strTime;
		}
		if (isSameDay(cal, yesterday)) {
			return blnFull ? "昨天 " + strTime : "昨天";
		}
		if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return new SimpleDateFormat(blnFull ? "MM-dd HH:mm" : "MM-dd").format(date);
		}
		return new SimpleDateFormat(blnFull ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").format(date);
	}

	private static boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
