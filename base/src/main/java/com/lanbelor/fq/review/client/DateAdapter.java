/*
 * Converts review dates between Date and text for JAXB-style binding and for direct callers
 * through the static toDate and toString. unmarshal and marshal only add null handling around
 * those two methods.
 */
package com.lanbelor.fq.review.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * The date form of the review API (JSON and query parameters): "yyyy-MM-dd'T'HH:mm:ss" in local
 * time, e.g. "2018-04-04T13:05:00"; a date alone ("2018-04-04") is read as its midnight.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

	private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

	public static Date toDate(String value) throws ParseException {
		// The length decides the pattern: "2018-04-04" (10 characters) takes the date-only form,
		// while "2018-04-04T13:05" (16) takes the full form and fails with ParseException for lack
		// of seconds. A new SimpleDateFormat per call avoids sharing one, since instances are not
		// thread-safe.
		return new SimpleDateFormat(value.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(value);
	}

	public static String toString(Date value) {
		return new SimpleDateFormat(DATE_TIME).format(value);
	}

	@Override
	public Date unmarshal(String value) throws ParseException {
		return value == null ? null : toDate(value);
	}

	@Override
	public String marshal(Date value) {
		return value == null ? null : toString(value);
	}
}
