/*
 * Formats dates as HL7 timestamps and reads them back. Reading goes through getTimeFormat, which
 * infers a SimpleDateFormat pattern from the shape of the text (digit count, fraction length,
 * presence of a zone), so callers need not know the precision in advance. isValidTimePeriod checks
 * the order of period bounds and allows open ends.
 */
package com.lanbelor.cda.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates and times in the HL7 timestamp form (yyyyMMddHHmmss with optional fraction and zone
 * offset).
 */
public class DateTimeUtilities
{
	/** pattern of the timestamps this class writes */
	public static final String HL7_DATETIME = "yyyyMMddHHmmssZ";

	/**
	 * @return the date as HL7 timestamp with zone offset (e.g. "20240305143000+0100"); null for null
	 */
	public static String getDateTime(Date date)
	{
		// The offset written is that of the JVM default time zone, since the formatter is created
		// without an explicit zone.
		return getDate(date, HL7_DATETIME);
	}

	/**
	 * @return the date in the java.text.SimpleDateFormat pattern; null for null
	 */
	public static String getDate(Date date, String strPattern)
	{
		// A new SimpleDateFormat on every call, because instances are not thread-safe.
		return date == null ? null : new SimpleDateFormat(strPattern).format(date);
	}

	/**
	 * @param strValue an HL7 timestamp (4 to 14 digits, optional fraction and zone offset)
	 * @return the date; null for null or empty
	 * @throws ParseException the text is no timestamp
	 */
	public static Date getDate(String strValue) throws ParseException
	{
		if (strValue == null || strValue.trim().length() == 0)
			return null;
		String v = strValue.trim();
		String pattern = getTimeFormat(v);
		// Parsing uses the JVM default zone whenever the text carries no offset.
		return new SimpleDateFormat(pattern.replace("ZZ", "Z")).parse(v);
	}

	/**
	 * @param strValue an HL7 timestamp, e.g. "20240305", "202403051430", "20240305143000.123+0100"
	 * @return the pattern that reads it (java.text and Joda), e.g. "yyyyMMdd", "yyyyMMddHHmm",
	 *         "yyyyMMddHHmmss.SSSZ"
	 * @throws ParseException the text is no timestamp
	 */
	public static String getTimeFormat(String strValue) throws ParseException
	{
		String v = strValue == null ? "" : strValue.trim();
		// The zone sign is whichever of '+' or '-' occurs last. A sign at index 0 is not taken as
		// a zone, so "-2024" keeps it and fails the digit test below.
		int zone = Math.max(v.indexOf('+'), v.indexOf('-'));
		String main = zone > 0 ? v.substring(0, zone) : v;
		int dot = main.indexOf('.');
		String digits = dot > 0 ? main.substring(0, dot) : main;
		if (!digits.matches("\\d+"))
			throw new ParseException("not an HL7 timestamp: " + strValue, 0);
		String p;
		// Only even precisions from year to second are accepted; for example 9 or 16 digits throw.
		switch (digits.length())
		{
			case 4: p = "yyyy"; break;
			case 6: p = "yyyyMM"; break;
			case 8: p = "yyyyMMdd"; break;
			case 10: p = "yyyyMMddHH"; break;
			case 12: p = "yyyyMMddHHmm"; break;
			case 14: p = "yyyyMMddHHmmss"; break;
			default: throw new ParseException("not an HL7 timestamp: " + strValue, 0);
		}
		if (dot > 0)
		{
			StringBuilder f = new StringBuilder(".");
			// One S per fraction digit, so ".12" gives ".SS"; a dot with no digits after it adds
			// "." alone.
			for (int i = dot + 1; i < main.length(); i++)
				f.append('S');
			p += f;
		}
		if (zone > 0)
			p += "Z";
		return p;
	}

	/**
	 * @return true if the period is valid: a bound is missing or the start is not after the end
	 */
	public static boolean isValidTimePeriod(Date datFrom, Date datTo)
	{
		// Equal start and end count as valid, as does any period with a null bound; only a start
		// after the end fails.
		return datFrom == null || datTo == null || !datFrom.after(datTo);
	}
}
