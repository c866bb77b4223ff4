/*
 * Handle type for ServiceEpisodeDto, bound to the same SERVICE_EPISODE creator constant as the
 * DTO.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of ServiceEpisodeDto (table PATSEP).
 */
public class ServiceEpisodeDtoHandle extends DTOBaseHandle
{
	public ServiceEpisodeDtoHandle()
	{
		super(DtoCreatorFacArchive.SERVICE_EPISODE);
	}
}
