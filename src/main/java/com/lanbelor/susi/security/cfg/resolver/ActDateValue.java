/*
 * Formats the current time with a configured pattern and time zone each time a value is resolved,
 * as one value or as a one-element list.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The current date and time as SAML value, in attribute "format" (SimpleDateFormat, default
 * xs:dateTime in UTC: yyyy-MM-dd'T'HH:mm:ss.SSS'Z') and "timeZone" (default UTC).
 */
public class ActDateValue extends SAMLValueResolverBase
{
	private static final long serialVersionUID = 1L;

	public String resolveValue(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		// A new SimpleDateFormat is made per call because that class is not safe to share between
		// threads; the quoted 'Z' of the default pattern is literal text, not the zone offset.
		SimpleDateFormat f = new SimpleDateFormat(getAttrVal("format", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
		f.setTimeZone(TimeZone.getTimeZone(getAttrVal("timeZone", "UTC")));
		return f.format(new Date());
	}

	public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq, STL stl)
	{
		List<String> l = new ArrayList<String>();
		l.add(resolveValue(trans, rq, stl));
		return l;
	}
}
