/*
 * Typed accessors for a log event row over DtoBase columns: level, action, device, host, time,
 * subject, IDs and the long message. It also looks up the event's exception among the child DTOs
 * that the base class holds by dictionary index.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import java.util.ArrayList;

/**
 * One log event (table LOGEVENT).
 */
public class LogEventDto extends DtoBase
{
	public LogEventDto()
	{
		super(DtoCreatorFacLOG.LOG_EVENT);
	}

	public String getLevel()
	{
		return str(1);
	}

	public void setLevel(String value)
	{
		set(1, value);
	}

	public String getAction()
	{
		return str(2);
	}

	public void setAction(String value)
	{
		set(2, value);
	}

	public String getDevice()
	{
		return str(3);
	}

	public void setDevice(String value)
	{
		set(3, value);
	}

	public String getHost_name()
	{
		return str(4);
	}

	public void setHost_name(String value)
	{
		set(4, value);
	}

	public java.util.Date getTime()
	{
		return date(5);
	}

	public void setTime(java.util.Date value)
	{
		set(5, value);
	}

	public String getSubject()
	{
		return str(6);
	}

	public void setSubject(String value)
	{
		set(6, value);
	}

	public String getPatID()
	{
		return str(7);
	}

	public void setPatID(String value)
	{
		set(7, value);
	}

	public String getTransID()
	{
		return str(8);
	}

	public void setTransID(String value)
	{
		set(8, value);
	}

	public String getWorkflowID()
	{
		return str(9);
	}

	public void setWorkflowID(String value)
	{
		set(9, value);
	}

	public String getLong_message()
	{
		return str(13);
	}

	public void setLong_message(String value)
	{
		set(13, value);
	}

	/** the exception logged with the event, null if none (or not fetched) */
	public LogExceptionDto getLogExceptionDto()
	{
		// getDto returns the children of that type as a list; only the first is used, and a null
		// or empty list gives null.
		ArrayList l = (ArrayList) getDto(DtoCreatorFacLOG.LOG_EXCEPTION.getDictIndex());
		return l == null || l.size() == 0 ? null : (LogExceptionDto) l.get(0);
	}
}
