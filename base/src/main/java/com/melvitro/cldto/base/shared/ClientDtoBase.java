/*
 * Gives every DTO field access by index. The DtoInfo of each concrete class is built on first use
 * and cached in a static map shared by all instances, and getValue and setValue delegate to it.
 * toString lists the non-null fields by name.
 */
package com.melvitro.cldto.base.shared;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the client DTOs (the objects the EHR plug-ins and their clients exchange): a DTO belongs
 * to a group and has an index in the group's dictionary; its field values can be read and written
 * by field index (see {@link DtoInfo}).
 */
public abstract class ClientDtoBase implements Serializable
{
	private static final long serialVersionUID = -2216622580770779562L;

	/**
	 * Keyed by concrete class; being static, it is not serialized with the DTOs.
	 */
	private static final Map<Class<?>, DtoInfo> infos = new ConcurrentHashMap<Class<?>, DtoInfo>();

	public abstract int getDtoGroupIndex();

	public abstract int getDtoDictIndex();

	/**
	 * @return the description of this DTO's type
	 */
	public DtoInfo getDtoInfo()
	{
		DtoInfo i = infos.get(getClass());
		// Two threads may both miss and each build a DtoInfo; the later put wins, and both
		// describe the same class.
		if (i == null)
		{
			i = new DtoInfo(getClass(), getDtoGroupIndex(), getDtoDictIndex());
			infos.put(getClass(), i);
		}
		return i;
	}

	/**
	 * @return the value of the field with that index
	 */
	public Object getValue(int index)
	{
		return getDtoInfo().getValue(this, index);
	}

	public void setValue(int index, Object value)
	{
		getDtoInfo().setValue(this, index, value);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('[');
		DTOFieldDef[] f = getDtoInfo().getFields();
		for (int i = 0; i < f.length; i++)
		{
			Object v = getValue(i);
			if (v == null)
				continue;
			// Arrays are printed by content or size, because their own toString shows only type
			// and identity.
			if (v instanceof String[])
				v = java.util.Arrays.toString((String[]) v);
			else if (v instanceof byte[])
				v = ((byte[]) v).length + " bytes";
			sb.append(f[i].getName()).append('=').append(v).append(", ");
		}
		// Cuts the trailing ", " after the last field; with no non-null field the last char is '['
		// and nothing is cut, giving e.g. "Foo[]".
		if (sb.charAt(sb.length() - 1) == ' ')
			sb.setLength(sb.length() - 2);
		return sb.append(']').toString();
	}
}
