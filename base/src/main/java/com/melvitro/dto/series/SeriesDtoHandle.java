/*
 * Handle type for SeriesDto, bound to the same SERIES creator constant as the DTO.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of SeriesDto (table SER).
 */
public class SeriesDtoHandle extends DTOBaseHandle
{
	public SeriesDtoHandle()
	{
		super(DtoCreatorFacArchive.SERIES);
	}
}
