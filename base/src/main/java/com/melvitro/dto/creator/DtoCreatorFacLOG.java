/*
 * Declares the two table definitions of DTO group 2, a log event with its logged exceptions, and
 * passes them to the group factory.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.log.LogEventDto;
import com.melvitro.dto.log.LogEventDtoHandle;
import com.melvitro.dto.log.LogExceptionDto;
import com.melvitro.dto.log.LogExceptionDtoHandle;

/**
 * DTO group of the log: log events (table LOGEVENT) and the exceptions logged with them (table
 * LOGEXCEPTION).
 */
public class DtoCreatorFacLOG extends DtoGroupCreatorFac
{
	public static final int GROUP = 2;

	public static final DtoTableDef LOG_EVENT = new DtoTableDef(GROUP, 0, "LogEventDto", "LOGEVENT", new String[] {
			"0:Pk:LEV_PK:S", "1:Level:LEV_LEVEL:S", "2:Action:LEV_ACTION:S", "3:Device:LEV_DEVICE:S", "4:Host_name:LEV_HOST_NAME:S",
			"5:Time:LEV_TIME:D", "6:Subject:LEV_SUBJECT:S", "7:PatID:LEV_PATID:S", "8:TransID:LEV_TRANSID:S", "9:WorkflowID:LEV_WORKFLOWID:S",
			"13:Long_message:LEV_LONG_MESSAGE:S" }).childs(1).creator(LogEventDto::new, LogEventDtoHandle::new);

	/**
	 * parent(0, 1) ties field 1, LogEventPk, to LOG_EVENT (dict 0), matching LOG_EVENT.childs(1);
	 * neither definition calls ids.
	 */
	public static final DtoTableDef LOG_EXCEPTION = new DtoTableDef(GROUP, 1, "LogExceptionDto", "LOGEXCEPTION", new String[] {
			"0:Pk:LEX_PK:S", "1:LogEventPk:LEX_LEVPK:S", "2:ExceptionClass:LEX_CLASS:S", "3:Message:LEX_MESSAGE:S",
			"4:StackTrace:LEX_STACKTRACE:S" }).parent(0, 1).creator(LogExceptionDto::new, LogExceptionDtoHandle::new);

	public DtoCreatorFacLOG()
	{
		super(GROUP, new DtoTableDef[] { LOG_EVENT, LOG_EXCEPTION });
	}
}
