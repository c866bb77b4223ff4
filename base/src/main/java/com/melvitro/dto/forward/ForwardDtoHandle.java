/*
 * Binds the generic DTO base handle to the FORWARD entry of the creator factory proxy.
 */
package com.melvitro.dto.forward;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;

/**
 * Handle of ForwardDto (table PFW).
 */
public class ForwardDtoHandle extends DTOBaseHandle
{
	public ForwardDtoHandle()
	{
		super(DtoCreatorFacPROXY.FORWARD);
	}
}
