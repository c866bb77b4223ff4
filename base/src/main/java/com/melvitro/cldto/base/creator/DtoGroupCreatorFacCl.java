/*
 * Keeps a static registry of DTO factories, keyed by the group index each factory reports;
 * subclasses create the DTOs of their group by dictionary index. A factory must be registered
 * before its group is looked up. Access to the registry is synchronized on the map.
 */
package com.melvitro.cldto.base.creator;

import com.melvitro.cldto.base.shared.ClientDtoBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the client DTOs of one group by dictionary index. The factories are registered by group
 * ({@link #registerDtoGroupCreatorFac(DtoGroupCreatorFacCl)}) and found by group index.
 */
public abstract class DtoGroupCreatorFacCl
{
	private static final Map<Integer, DtoGroupCreatorFacCl> facs = new HashMap<Integer, DtoGroupCreatorFacCl>();

	public abstract int getDtoGroupIndex();

	/**
	 * @return a new DTO of the group with that index
	 * @throws IllegalArgumentException the group has no DTO type with that index
	 */
	public abstract ClientDtoBase createDto(int dictIndex);

	/**
	 * Registers the factory for its group; a later one replaces an earlier one.
	 */
	public static void registerDtoGroupCreatorFac(DtoGroupCreatorFacCl fac)
	{
		synchronized (facs)
		{
			// getDtoGroupIndex is read once here, so the key is fixed at registration.
			facs.put(fac.getDtoGroupIndex(), fac);
		}
	}

	/**
	 * @return the factory of the group, null if none is registered
	 */
	public static DtoGroupCreatorFacCl getDtoGroupCreatorFac(int groupIndex)
	{
		synchronized (facs)
		{
			// Returns null for an unknown group, while DtoGroupInfoFac.getInfoFac throws.
			return facs.get(groupIndex);
		}
	}
}
