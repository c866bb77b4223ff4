/*
 * Handle type for PixDto, bound to the same PIX creator constant.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

/**
 * Handle of PixDto (table PIX).
 */
public class PixDtoHandle extends DTOBaseHandle
{
	public PixDtoHandle()
	{
		super(DtoCreatorFacPIX.PIX);
	}
}
