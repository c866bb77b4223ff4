/*
 * Hands the given factory to DtoGroupCreatorFac.registerDtoGroupCreatorFac; nothing else happens
 * here.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

/**
 * Start-up of the DTO layer: registers the DTO groups used.
 */
public class DtoGroupUtil
{
	public static void init(DtoGroupCreatorFac fac)
	{
		DtoGroupCreatorFac.registerDtoGroupCreatorFac(fac);
	}
}
