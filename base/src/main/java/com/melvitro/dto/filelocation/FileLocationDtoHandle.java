/*
 * Binds the handle to FILE_LOCATION, the same definition FileLocationDto passes, so DTO and handle
 * both refer to table FLOC.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * Handle of FileLocationDto (table FLOC).
 */
public class FileLocationDtoHandle extends DTOBaseHandle
{
	public FileLocationDtoHandle()
	{
		super(DtoCreatorFacArchive.FILE_LOCATION);
	}
}
