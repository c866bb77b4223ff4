/*
 * Static helpers that format a date as a compact, sortable digit string and wrap a Date in a
 * Calendar.
 */
package com.lanbelor.generalpurpose.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time conversions.
 */
public class TimeTool {

	/**
	 * @param bolWithMillis append the milliseconds
	 * @return the time as yyyyMMddHHmmss (yyyyMMddHHmmssSSS), usable in file names
	 */
	public static String toDateTimeStrg(Date date, boolean bolWithMillis) {
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe; the
		// default time zone applies.
		return new SimpleDateFormat(bolWithMillis ? "yyyyMMddHHmmssSSS" : "yyyyMMddHHmmss").format(date);
	}

	/**
	 * @return a calendar set to the date, null for null
	 */
	public static Calendar toCalendar(Date date) {
		if (date == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}
}
