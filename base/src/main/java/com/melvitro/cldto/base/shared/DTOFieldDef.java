/*
 * Describes one DTO field by name, position and an integer kind code, and maps Java classes to
 * those codes. Instances are immutable. typeIndexOf tests classes in a fixed order, and the first
 * match decides the code.
 */
package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * Description of one field of a DTO: its name, its index among the fields of the DTO, the kind of
 * its value ({@link #getObjTypeIndex()}) and whether it is a column of a database table.
 */
public class DTOFieldDef implements Serializable
{
	private static final long serialVersionUID = -1906356281651457092L;

	/**
	 * Kind codes stored in objTypeIndex; T_OBJECT is the fallback for classes that match no other
	 * test.
	 */
	public static final int T_OBJECT = 0;
	public static final int T_STRING = 1;
	public static final int T_INTEGER = 2;
	public static final int T_LONG = 3;
	public static final int T_BOOLEAN = 4;
	public static final int T_DOUBLE = 5;
	public static final int T_DATE = 6;
	public static final int T_CALENDAR = 7;
	public static final int T_BYTES = 8;
	public static final int T_LIST = 9;
	public static final int T_DTO = 10;
	public static final int T_STRING_ARRAY = 11;

	private final String name;
	private final int index;
	private final int objTypeIndex;
	private final boolean dbField;

	public DTOFieldDef(String name, int index, int objTypeIndex, boolean dbField)
	{
		this.name = name;
		this.index = index;
		this.objTypeIndex = objTypeIndex;
		this.dbField = dbField;
	}

	public String getName()
	{
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * @return the kind of value, one of the T_ constants
	 */
	public int getObjTypeIndex()
	{
		return objTypeIndex;
	}

	public boolean isDbField()
	{
		return dbField;
	}

	/**
	 * @return the T_ constant for values of the class
	 */
	public static int typeIndexOf(Class<?> c)
	{
		if (c == String.class)
			return T_STRING;
		// short shares the integer code and float shares the double code, so a code does not give
		// the exact width.
		if (c == Integer.class || c == int.class || c == Short.class || c == short.class)
			return T_INTEGER;
		if (c == Long.class || c == long.class)
			return T_LONG;
		if (c == Boolean.class || c == boolean.class)
			return T_BOOLEAN;
		if (c == Double.class || c == double.class || c == Float.class || c == float.class)
			return T_DOUBLE;
		// isAssignableFrom also matches subclasses, e.g. java.sql.Timestamp gets T_DATE and
		// GregorianCalendar gets T_CALENDAR.
		if (java.util.Date.class.isAssignableFrom(c))
			return T_DATE;
		if (java.util.Calendar.class.isAssignableFrom(c))
			return T_CALENDAR;
		// Only byte[] and String[] get array codes; e.g. int[] falls through to T_OBJECT.
		if (c == byte[].class)
			return T_BYTES;
		if (c == String[].class)
			return T_STRING_ARRAY;
		// Any Collection, a Set included, is coded as T_LIST.
		if (java.util.Collection.class.isAssignableFrom(c))
			return T_LIST;
		// Fields typed as a DTO class or any subclass of it get T_DTO.
		if (ClientDtoBase.class.isAssignableFrom(c))
			return T_DTO;
		return T_OBJECT;
	}

	@Override
	public String toString()
	{
		// e.g. "familyName[2, type 1]".
		return name + "[" + index + ", type " + objTypeIndex + "]";
	}
}
