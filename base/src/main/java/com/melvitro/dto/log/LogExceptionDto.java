/*
 * Typed accessors for the exception row of a log event: class name, message and stack trace, all
 * held as text in DtoBase columns 2 to 4.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacLOG;

/**
 * An exception logged with a log event (table LOGEXCEPTION).
 */
public class LogExceptionDto extends DtoBase
{
	public LogExceptionDto()
	{
		super(DtoCreatorFacLOG.LOG_EXCEPTION);
	}

	public String getExceptionClass()
	{
		return str(2);
	}

	public void setExceptionClass(String value)
	{
		set(2, value);
	}

	public String getMessage()
	{
		return str(3);
	}

	public void setMessage(String value)
	{
		set(3, value);
	}

	public String getStackTrace()
	{
		return str(4);
	}

	public void setStackTrace(String value)
	{
		set(4, value);
	}
}
