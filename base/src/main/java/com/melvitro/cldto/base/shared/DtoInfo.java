/*
 * Reflects over a DTO class once to build an ordered field list, then reads and writes values by
 * position through the cached Field objects. These positions are the indices used by
 * ClientDtoBase.getValue/setValue and stored in the DTOFieldDef entries, so the order built in the
 * constructor defines them.
 */
package com.melvitro.cldto.base.shared;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description of a client DTO type: its group and dictionary index, its name and its fields (the
 * instance fields of the class and its super classes below {@link ClientDtoBase}, in the order they
 * are declared, super class fields first).
 */
public class DtoInfo
{
	private final Class<? extends ClientDtoBase> dtoClass;
	private final int groupIndex;
	private final int dictIndex;
	private final DTOFieldDef[] fields;
	private final Field[] javaFields;
	/**
	 * If a subclass field has the same name as a super class field, the later put keeps the
	 * subclass entry here, while both keep their own index.
	 */
	private final Map<String, DTOFieldDef> byName = new LinkedHashMap<String, DTOFieldDef>();

	public DtoInfo(Class<? extends ClientDtoBase> dtoClass, int groupIndex, int dictIndex)
	{
		this.dtoClass = dtoClass;
		this.groupIndex = groupIndex;
		this.dictIndex = dictIndex;
		List<Class<?>> chain = new ArrayList<Class<?>>();
		// Walks up from the class and inserts at the front, so super classes come first; e.g. for
		// B extends A extends ClientDtoBase the chain is A, B.
		for (Class<?> c = dtoClass; c != null && c != ClientDtoBase.class && c != Object.class; c = c.getSuperclass())
			chain.add(0, c);
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c : chain)
			for (Field f : c.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic())
				{
					// Lets private fields be read and written by getValue and setValue.
					f.setAccessible(true);
					list.add(f);
				}
		javaFields = list.toArray(new Field[list.size()]);
		fields = new DTOFieldDef[javaFields.length];
		for (int i = 0; i < javaFields.length; i++)
		{
			// dbField is always false for fields found here.
			fields[i] = new DTOFieldDef(javaFields[i].getName(), i, DTOFieldDef.typeIndexOf(javaFields[i].getType()), false);
			byName.put(fields[i].getName(), fields[i]);
		}
	}

	public Class<? extends ClientDtoBase> getDtoClass()
	{
		return dtoClass;
	}

	public String getName()
	{
		return dtoClass.getSimpleName();
	}

	public int getDtoGroupIndex()
	{
		return groupIndex;
	}

	public int getDtoDictIndex()
	{
		return dictIndex;
	}

	public DTOFieldDef[] getFields()
	{
		// A copy, so callers cannot replace entries in the shared array.
		return fields.clone();
	}

	/**
	 * @return the field of that name (as declared, e.g. "familyName"), null if there is none
	 */
	public DTOFieldDef getFieldDef(String name)
	{
		return byName.get(name);
	}

	Object getValue(ClientDtoBase dto, int index)
	{
		try
		{
			// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
			return javaFields[index].get(dto);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	void setValue(ClientDtoBase dto, int index, Object value)
	{
		try
		{
			// A value of the wrong type, or null for a primitive field, makes Field.set throw
			// IllegalArgumentException.
			javaFields[index].set(dto, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// e.g. "Patient[2/5]" for group 2, dictionary index 5.
		return getName() + "[" + groupIndex + "/" + dictIndex + "]";
	}
}
