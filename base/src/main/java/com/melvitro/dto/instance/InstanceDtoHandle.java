/*
 * Ties DTOBaseHandle to DtoCreatorFacArchive.INSTANCE, the key InstanceDto also uses, so handle
 * and DTO share one table definition.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of InstanceDto (table INS).
 */
public class InstanceDtoHandle extends DTOBaseHandle
{
	public InstanceDtoHandle()
	{
		super(DtoCreatorFacArchive.INSTANCE);
	}
}
