/*
 * Date value that also keeps its text forms: valueStr is the string parsed into the Date and what
 * toString prints, orgStrValue is set separately, and timezone is only stored.
 */
package com.lanbelor.proxy.parser.xds.objs.values;

import com.lanbelor.xds.util.DateFormater;

import java.util.Calendar;
import java.util.Date;

public class XdsValueDate extends XdsValue<Date>
{
	private String valueStr = null;
	private String orgStrValue = null;
	private String timezone = null;
	public XdsValueDate(String timezone)
	{
		super(null, XdsValue.V_TYPE_DATE);
		this.timezone = timezone;
	}

	public void setValueStr(String valueStr)
	{
		if (valueStr != null)
		{
			Calendar c = DateFormater.parseDate(valueStr);
			// When parsing yields null, the earlier Date (null on a fresh object) stays, while
			// valueStr still changes.
			if (c != null)
				setValue(c.getTime());
		}
		else setValue(null);
		this.valueStr = valueStr;
	}

	@Override
    public String toString()
    {
		return valueStr;
    }

	public void setOrgStrValue(String orgStrValue)
	{
		this.orgStrValue = orgStrValue;
	}
	public String getValueStr()
	{
		return valueStr;
	}

	public String getOrgStrValue()
	{
		return orgStrValue;
	}
	public String getTimezone()
	{
		return timezone;
	}
	
}
