/*
 * Handle type for ProxyCachDto, bound to the same PROXY_CACHE creator constant as the DTO.
 */
package com.melvitro.dto.proxy;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;

/**
 * Handle of ProxyCachDto (table PCA).
 */
public class ProxyCachDtoHandle extends DTOBaseHandle
{
	public ProxyCachDtoHandle()
	{
		super(DtoCreatorFacPROXY.PROXY_CACHE);
	}
}
