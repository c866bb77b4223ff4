/*
 * Looks up the id fields of a DTO type in the DtoTableDef registry for one fixed group index,
 * throwing instead of returning null when the lookup fails.
 */
package com.melvitro.dto.base;

import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * The identifying fields of DTO types (to match a new DTO against the stored ones).
 */
public class DtoIDFactory
{
	private int dtoGroupIndex;

	public DtoIDFactory(int dtoGroupIndex)
	{
		this.dtoGroupIndex = dtoGroupIndex;
	}

	public int[] getIDsFor(int dictIndex)
	{
		DtoTableDef def = DtoTableDef.getDef(dtoGroupIndex, dictIndex);
		if (def == null)
		{
			// The message tells an unregistered group apart from an unknown type; both cases throw
			// IllegalStateException.
			DtoGroupCreatorFac fac = DtoGroupCreatorFac.getDtoGroupCreatorFac(dtoGroupIndex);
			if (fac == null)
				throw new IllegalStateException("DtoIDFactory: DTO group " + dtoGroupIndex + " not registered");
			throw new IllegalStateException("DtoIDFactory: no DTO type " + dictIndex + " in group " + dtoGroupIndex);
		}
		return def.getIdFields();
	}

	public int[] getIDsForLanguageDto()
	{
		// Only the dict index is taken from the archive definition; the lookup still uses this
		// factory's group index.
		return getIDsFor(DtoCreatorFacArchive.LANGUAGE.getDictIndex());
	}

	public int[] getIDsForInsurancePlanDto()
	{
		return getIDsFor(DtoCreatorFacArchive.INSURANCE_PLAN.getDictIndex());
	}
}
