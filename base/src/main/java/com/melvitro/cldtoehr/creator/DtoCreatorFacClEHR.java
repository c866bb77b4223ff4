/*
 * Builds an empty client DTO of the EHR group from its dictionary index: it looks up the class
 * registered in DtoInfoFacEHR and calls that class's no-argument constructor.
 */
package com.melvitro.cldtoehr.creator;

import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldto.base.shared.ClientDtoBase;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;

/**
 * Creates the client DTOs of the EHR group (see {@link DtoInfoFacEHR}).
 */
public class DtoCreatorFacClEHR extends DtoGroupCreatorFacCl
{
	public int getDtoGroupIndex()
	{
		return DtoInfoFacEHR.DTO_GROUP_INDEX;
	}

	public ClientDtoBase createDto(int dictIndex)
	{
		Class<? extends ClientDtoBase> c = DtoInfoFacEHR.getInstance().getDtoClass(dictIndex);
		if (c == null)
			throw new IllegalArgumentException("no DTO " + dictIndex + " in group " + getDtoGroupIndex());
		try
		{
			// The class needs an accessible no-argument constructor, and any reflective failure is
			// rethrown as IllegalStateException with the class name.
			return c.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("unable to create " + c.getName(), e);
		}
	}
}
