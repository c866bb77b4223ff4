/*
 * Holds, per DTO group, the DTO classes by dictionary index and a DtoInfo for each that is built
 * lazily. Every factory registers itself in a static map when it is constructed. Subclasses fill
 * the class table with register, and getDtoInfo then builds and caches each description on first
 * request.
 */
package com.melvitro.cldto.base.shared;

import java.util.HashMap;
import java.util.Map;

/**
 * The descriptions of the DTO types of one group. Each group's factory registers itself when it is
 * created; {@link #getInfoFac(int)} finds it by group index.
 */
public abstract class DtoGroupInfoFac
{
	private static final Map<Integer, DtoGroupInfoFac> facs = new HashMap<Integer, DtoGroupInfoFac>();

	private final Map<Integer, DtoInfo> infos = new HashMap<Integer, DtoInfo>();
	private final Map<Integer, Class<? extends ClientDtoBase>> classes = new HashMap<Integer, Class<? extends ClientDtoBase>>();

	protected DtoGroupInfoFac()
	{
		synchronized (facs)
		{
			// getDtoGroupIndex runs in the superclass constructor, before subclass fields are
			// initialized, so it must not depend on them; a later factory of the same group
			// replaces the earlier one.
			facs.put(getDtoGroupIndex(), this);
		}
	}

	public abstract int getDtoGroupIndex();

	/**
	 * @throws IllegalArgumentException no factory registered for the group
	 */
	public static DtoGroupInfoFac getInfoFac(int groupIndex)
	{
		synchronized (facs)
		{
			DtoGroupInfoFac f = facs.get(groupIndex);
			if (f == null)
				throw new IllegalArgumentException("no DTO info factory for group " + groupIndex);
			return f;
		}
	}

	protected synchronized void register(int dictIndex, Class<? extends ClientDtoBase> c)
	{
		classes.put(dictIndex, c);
	}

	/**
	 * @return the class of the DTO type, null if the group has none with that index
	 */
	public synchronized Class<? extends ClientDtoBase> getDtoClass(int dictIndex)
	{
		return classes.get(dictIndex);
	}

	/**
	 * @throws IllegalArgumentException the group has no DTO type with that index
	 */
	public synchronized DtoInfo getDtoInfo(int dictIndex)
	{
		// Built and cached under this factory's lock, so each index gets a single DtoInfo.
		DtoInfo i = infos.get(dictIndex);
		if (i == null)
		{
			Class<? extends ClientDtoBase> c = classes.get(dictIndex);
			if (c == null)
				throw new IllegalArgumentException("no DTO " + dictIndex + " in group " + getDtoGroupIndex());
			i = new DtoInfo(c, getDtoGroupIndex(), dictIndex);
			infos.put(dictIndex, i);
		}
		return i;
	}
}
