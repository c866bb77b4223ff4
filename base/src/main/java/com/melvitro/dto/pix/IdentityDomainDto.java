/*
 * Holds an identity domain as a DtoBase record of the PIX creator factory, with namespace ID,
 * universal ID and universal ID type in slots 1 to 3. PixDto.getDomainID reads the first two and
 * prefers the universal ID.
 */
package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacPIX;

/**
 * An identity domain (assigning authority) of patient identifiers (table PIX_DOMAIN).
 */
public class IdentityDomainDto extends DtoBase
{
	public IdentityDomainDto()
	{
		super(DtoCreatorFacPIX.IDENTITY_DOMAIN);
	}

	public String getAuthNamespaceID()
	{
		return str(1);
	}

	public void setAuthNamespaceID(String value)
	{
		set(1, value);
	}

	public String getAuthUniversalID()
	{
		return str(2);
	}

	public void setAuthUniversalID(String value)
	{
		set(2, value);
	}

	public String getAuthUniversalIDType()
	{
		return str(3);
	}

	public void setAuthUniversalIDType(String value)
	{
		set(3, value);
	}
}
