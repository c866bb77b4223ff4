/*
 * Holds one intended recipient as three independent strings with no checks; SubmissionSetClientDto
 * keeps these in its intendedRecipient list.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * An intended recipient of a submission set: organisation, person and telecommunication address.
 */
public class IntendedRecipientClientDto extends ClientDtoBase
{
	private static final long serialVersionUID = 26176242391052968L;

	public static final int DTO_DICT_INDEX = 8;

	private String organisation;
	private String person;
	/**
	 * Reached through getINet and setINet; its format is not checked.
	 */
	private String iNet;

	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public int getDtoDictIndex()
	{
		return DTO_DICT_INDEX;
	}

	public String getOrganisation()
	{
		return this.organisation;
	}

	public void setOrganisation(String organisation)
	{
		this.organisation = organisation;
	}

	public String getPerson()
	{
		return this.person;
	}

	public void setPerson(String person)
	{
		this.person = person;
	}

	public String getINet()
	{
		return this.iNet;
	}

	public void setINet(String iNet)
	{
		this.iNet = iNet;
	}

}
