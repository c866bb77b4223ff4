/*
 * Ties DTOBaseHandle to DtoCreatorFacLOG.LOG_EVENT, the key LogEventDto also uses, so both share
 * one table definition.
 */
package com.melvitro.dto.log;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacLOG;

/**
 * Handle of LogEventDto (table LOGEVENT).
 */
public class LogEventDtoHandle extends DTOBaseHandle
{
	public LogEventDtoHandle()
	{
		super(DtoCreatorFacLOG.LOG_EVENT);
	}
}
