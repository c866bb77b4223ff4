/*
 * Handle type for IdentityDomainDto, bound to the same IDENTITY_DOMAIN creator constant as the
 * DTO.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

/**
 * Handle of IdentityDomainDto (table PIX_DOMAIN).
 */
public class IdentityDomainDtoHandle extends DTOBaseHandle
{
	public IdentityDomainDtoHandle()
	{
		super(DtoCreatorFacPIX.IDENTITY_DOMAIN);
	}
}
