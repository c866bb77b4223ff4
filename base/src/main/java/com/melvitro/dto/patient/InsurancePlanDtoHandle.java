/*
 * Ties DTOBaseHandle to DtoCreatorFacArchive.INSURANCE_PLAN, the same key InsurancePlanDto passes
 * to DtoBase, so both share one table definition.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of InsurancePlanDto (table PATINS).
 */
public class InsurancePlanDtoHandle extends DTOBaseHandle
{
	public InsurancePlanDtoHandle()
	{
		super(DtoCreatorFacArchive.INSURANCE_PLAN);
	}
}
