/*
 * Holds the assigning authority of a patient ID as three independent strings with no checks, and
 * is nested in EhrPIDClientDto as its domain. The group index and dictionary index map an instance
 * back to this class through DtoInfoFacEHR.
 */
package com.melvitro.cldtoehr.pat;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * An assigning authority (ID domain) of a patient ID: universal ID, its type (e.g. "ISO") and namespace.
 */
public class EhrDomainClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 8052921123354475L;

	/**
	 * DtoInfoFacEHR registers this class under this value, so DtoCreatorFacClEHR.createDto(17)
	 * returns a new instance of it.
	 */
	public static final int DTO_DICT_INDEX = 17;

	/**
	 * All three fields stay null until set, and each setter stores its argument unchanged.
	 */
	private String authUniversalID;
	private String authUniversalIDType;
	private String namespaceID;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getAuthUniversalID()
	{
		return this.authUniversalID;
	}

	public void setAuthUniversalID(String authUniversalID)
	{
		this.authUniversalID = authUniversalID;
	}

	public String getAuthUniversalIDType()
	{
		return this.authUniversalIDType;
	}

	public void setAuthUniversalIDType(String authUniversalIDType)
	{
		this.authUniversalIDType = authUniversalIDType;
	}

	public String getNamespaceID()
	{
		return this.namespaceID;
	}

	public void setNamespaceID(String namespaceID)
	{
		this.namespaceID = namespaceID;
	}

}
