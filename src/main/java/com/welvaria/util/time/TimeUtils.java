/*
 * Formats millisecond timestamps with SimpleDateFormat in the default locale; getTimeInfo uses a
 * time-only pattern for timestamps on the current calendar day and a full date-time pattern
 * otherwise.
 */
package com.welvaria.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * 按 SimpleDateFormat 的格式格式化时间戳（毫秒）
	 */
	public static String formatTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * 时间的简短说明：今天的只显示时分秒，其余带日期
	 */
	public static String getTimeInfo(long millis) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		// Both year and day-of-year must match, otherwise the same date a year earlier would count
		// as today.
		boolean today = now.get(Calendar.YEAR) == time.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
		return formatTime(today ? "HH:mm:ss" : "yyyy/MM/dd HH:mm:ss", millis);
	}
}
