/*
 * Maps group indexes to factories in a static registry and finds a type of the group by dict index
 * with a linear search over the array given at construction.
 */
package com.melvitro.dto.base.creator;

import com.melvitro.dto.base.DtoTableDef;

import java.util.HashMap;

/**
 * The DTO types of one DTO group (one data source: archive, log, PIX, proxy/forward queue), by
 * their dict index. A group's factory is registered once at start (registerDtoGroupCreatorFac or
 * DtoGroupUtil.init); DtoHolder finds the identifying fields of the types through it.
 */
public abstract class DtoGroupCreatorFac
{
	/**
	 * Shared by all threads, so every access locks it; registering a group index again replaces
	 * the earlier factory.
	 */
	private static final HashMap<Integer, DtoGroupCreatorFac> registry = new HashMap<Integer, DtoGroupCreatorFac>();

	private final int dtoGroupIndex;
	private final DtoTableDef[] defs;

	protected DtoGroupCreatorFac(int dtoGroupIndex, DtoTableDef[] defs)
	{
		this.dtoGroupIndex = dtoGroupIndex;
		this.defs = defs;
	}

	public static void registerDtoGroupCreatorFac(DtoGroupCreatorFac fac)
	{
		synchronized (registry)
		{
			registry.put(fac.getDtoGroupIndex(), fac);
		}
	}

	/** the registered factory of a group, null if none */
	public static DtoGroupCreatorFac getDtoGroupCreatorFac(int dtoGroupIndex)
	{
		synchronized (registry)
		{
			return registry.get(dtoGroupIndex);
		}
	}

	public int getDtoGroupIndex()
	{
		return dtoGroupIndex;
	}

	/** the type with this dict index: getDto() gives a new DTO, getDtoHandle() a new handle */
	public DtoTableDef getDtoCreator(int dictIndex) throws Exception
	{
		for (int i = 0; i < defs.length; i++)
		{
			if (defs[i].getDictIndex() == dictIndex)
				return defs[i];
		}
		// An unknown dict index is an error, not null, unlike a missing group in
		// getDtoGroupCreatorFac.
		throw new Exception(getClass().getSimpleName() + ": no DTO type with dict index " + dictIndex);
	}

	public DtoTableDef[] getDtoTableDefs()
	{
		return defs;
	}
}
