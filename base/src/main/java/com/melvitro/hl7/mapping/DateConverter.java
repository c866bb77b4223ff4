/*
 * Parses HL7 TS values by stripping the zone suffix and the fraction, picking a SimpleDateFormat
 * pattern from the remaining length and adding the fraction back as milliseconds. The writers
 * format in the local time zone with no zone suffix.
 */
package com.melvitro.hl7.mapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between HL7 date/time values (TS/DTM: YYYY[MM[DD[HH[MM[SS[.S[S[S[S]]]]]]]]][+/-ZZZZ])
 * and java.util.Date. Values without a time zone are read in the local time zone.
 */
public class DateConverter
{
	/**
	 * @return the date, null for a null or empty value
	 * @throws ParseException if the value is no HL7 date/time
	 */
	public static Date hl7Date2Date(String hl7) throws ParseException
	{
		if (hl7 == null || hl7.trim().length() == 0)
			return null;
		String s = hl7.trim();
		String zone = null;
		// The zone starts at the later of the first '+' and the first '-'; a sign at position 0 is
		// not treated as a zone.
		int z = Math.max(s.indexOf('+'), s.indexOf('-'));
		if (z > 0)
		{
			zone = s.substring(z);
			s = s.substring(0, z);
		}
		String frac = null;
		int dot = s.indexOf('.');
		if (dot > 0)
		{
			frac = s.substring(dot + 1);
			s = s.substring(0, dot);
		}
		String pattern;
		switch (s.length())
		{
			case 4: pattern = "yyyy"; break;
			case 6: pattern = "yyyyMM"; break;
			case 8: pattern = "yyyyMMdd"; break;
			case 10: pattern = "yyyyMMddHH"; break;
			case 12: pattern = "yyyyMMddHHmm"; break;
			case 14: pattern = "yyyyMMddHHmmss"; break;
			default: throw new ParseException("DateConverter: no HL7 date/time :" + hl7, 0);
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
		// over.
		f.setLenient(false);
		if (zone != null)
			f.setTimeZone(TimeZone.getTimeZone("GMT" + zone.substring(0, 3) + ":" + (zone.length() >= 5 ? zone.substring(3, 5) : "00")));
		Date d = f.parse(s);
		if (frac != null && frac.length() > 0)
		{
			// Pads or cuts the fraction to three digits, so ".5" adds 500 ms and ".12345" adds 123
			// ms.
			String ms = (frac + "000").substring(0, 3);
			d = new Date(d.getTime() + Integer.parseInt(ms));
		}
		return d;
	}

	/** @return the date as HL7 date (YYYYMMDD), null for null */
	public static String date2Hl7Date(Date d)
	{
		return d == null ? null : new SimpleDateFormat("yyyyMMdd").format(d);
	}

	/** @return the date as HL7 date/time (YYYYMMDDHHMMSS), null for null */
	public static String date2Hl7DateTime(Date d)
	{
		return d == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}
}
