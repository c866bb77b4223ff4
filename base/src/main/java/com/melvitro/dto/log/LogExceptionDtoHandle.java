/*
 * Ties DTOBaseHandle to DtoCreatorFacLOG.LOG_EXCEPTION, the same key LogExceptionDto passes to
 * DtoBase, so both share one table definition.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacLOG;

/**
 * Handle of LogExceptionDto (table LOGEXCEPTION).
 */
public class LogExceptionDtoHandle extends DTOBaseHandle
{
	public LogExceptionDtoHandle()
	{
		super(DtoCreatorFacLOG.LOG_EXCEPTION);
	}
}
