package com.lanbelor.xds.util;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Reads and writes the date/time format of XDS metadata (HL7 v2 DTM, "YYYY[MM[DD[hh[mm[ss]]]]]",
 * UTC). Reading also takes a fraction (".fff") and an offset ("+hhmm", "-hhmm") as HL7 TS values
 * carry them; an offset converts the time to UTC.
 */
public class DateFormater
{
	private static final Logger logger = Logger.getLogger(DateFormater.class);

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * @return the time as UTC calendar, null for null, an empty string or a value that is no DTM
	 */
	public static Calendar parseDate(String value)
	{
		if (value == null)
			return null;
		String s = value.trim();
		int digits = 0;
		while (digits < s.length() && Character.isDigit(s.charAt(digits)))
			digits++;
		if (digits < 4 || digits > 14 || digits % 2 != 0)
		{
			if (s.length() > 0)
				logger.debug("DateFormater.parseDate, no DTM :" + value);
			return null;
		}
		String rest = s.substring(digits);
		int millis = 0;
		if (rest.startsWith("."))
		{
			int i = 1;
			while (i < rest.length() && Character.isDigit(rest.charAt(i)))
				i++;
			String frac = (rest.substring(1, i) + "000").substring(0, 3);
			millis = Integer.parseInt(frac);
			rest = rest.substring(i);
		}
		int offsetMinutes = 0;
		if (rest.length() > 0)
		{
			if (rest.length() != 5 || (rest.charAt(0) != '+' && rest.charAt(0) != '-') || !rest.substring(1).matches("\\d{4}"))
			{
				logger.debug("DateFormater.parseDate, no DTM :" + value);
				return null;
			}
			offsetMinutes = Integer.parseInt(rest.substring(1, 3)) * 60 + Integer.parseInt(rest.substring(3, 5));
			if (rest.charAt(0) == '-')
				offsetMinutes = -offsetMinutes;
		}
		Calendar c = Calendar.getInstance(UTC);
		c.clear();
		c.setLenient(false);
		try
		{
			c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
			c.set(Calendar.MONTH, digits >= 6 ? Integer.parseInt(s.substring(4, 6)) - 1 : 0);
			c.set(Calendar.DAY_OF_MONTH, digits >= 8 ? Integer.parseInt(s.substring(6, 8)) : 1);
			c.set(Calendar.HOUR_OF_DAY, digits >= 10 ? Integer.parseInt(s.substring(8, 10)) : 0);
			c.set(Calendar.MINUTE, digits >= 12 ? Integer.parseInt(s.substring(10, 12)) : 0);
			c.set(Calendar.SECOND, digits >= 14 ? Integer.parseInt(s.substring(12, 14)) : 0);
			c.set(Calendar.MILLISECOND, millis);
			c.getTimeInMillis();
		}
		catch (IllegalArgumentException e)
		{
			logger.debug("DateFormater.parseDate, invalid date :" + value);
			return null;
		}
		c.setLenient(true);
		if (offsetMinutes != 0)
			c.add(Calendar.MINUTE, -offsetMinutes);
		return c;
	}

	/**
	 * @return the time as UTC DTM with seconds ("yyyyMMddHHmmss"), null for null
	 */
	public static String formatDate(Calendar cal)
	{
		if (cal == null)
			return null;
		Calendar c = Calendar.getInstance(UTC);
		c.setTimeInMillis(cal.getTimeInMillis());
		return String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
}
