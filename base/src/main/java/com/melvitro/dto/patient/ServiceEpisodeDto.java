/*
 * Holds one service episode of an archive patient as a DtoBase record, with the episode ID in slot
 * 2 and its issuer in slot 3; PatientDto.getServiceEpisode lists them.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * A service episode (visit, case) of an archive patient (table PATSEP).
 */
public class ServiceEpisodeDto extends DtoBase
{
	public ServiceEpisodeDto()
	{
		super(DtoCreatorFacArchive.SERVICE_EPISODE);
	}

	public String getEpisodeID()
	{
		return str(2);
	}

	public void setEpisodeID(String value)
	{
		set(2, value);
	}

	public String getIssuer()
	{
		return str(3);
	}

	public void setIssuer(String value)
	{
		set(3, value);
	}
}
