/*
 * Holds one patient identifier with its ID and ID type in slots 3 and 4, plus two parent links
 * reached through getParentDto by dictionary index: the owning PixPatientDto and the
 * IdentityDomainDto that issued it.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

/**
 * One identifier of a PIX patient in an identity domain (table PIX).
 */
public class PixDto extends DtoBase
{
	public PixDto()
	{
		super(DtoCreatorFacPIX.PIX);
	}

	public String getPatientID()
	{
		return str(3);
	}

	public void setPatientID(String value)
	{
		set(3, value);
	}

	public String getPatientIDType()
	{
		return str(4);
	}

	public void setPatientIDType(String value)
	{
		set(4, value);
	}

	/** the patient the identifier belongs to */
	public PixPatientDto getPixPat()
	{
		return (PixPatientDto) getParentDto(DtoCreatorFacPIX.PIX_PATIENT.getDictIndex());
	}

	public IdentityDomainDto getIdentityDom()
	{
		return (IdentityDomainDto) getParentDto(DtoCreatorFacPIX.IDENTITY_DOMAIN.getDictIndex());
	}

	public void setIdentityDom(IdentityDomainDto identityDom)
	{
		setParentDto(DtoCreatorFacPIX.IDENTITY_DOMAIN.getDictIndex(), identityDom);
	}

	/** the universal ID of the identity domain (its namespace ID if there is none) */
	public String getDomainID()
	{
		// Falls back from universal ID to namespace ID, so a domain with universal ID null and
		// namespace "HOSP" gives "HOSP"; with no domain linked the result is null.
		IdentityDomainDto d = getIdentityDom();
		if (d == null)
			return null;
		return d.getAuthUniversalID() != null ? d.getAuthUniversalID() : d.getAuthNamespaceID();
	}
}
