/*
 * Holds the values of one table row in an array indexed like the DtoTableDef fields, with a
 * parallel array of modified flags and a DTO-wide flag that DtoConnect relies on to update only
 * changed columns. Public setters go through setDtoValueFast, which sets both flags, while
 * initDtoValue and direct writes into getValues leave them alone. Related DTOs sit in one array
 * laid out by childsParentsDictMap, child lists first and single parents after them, and relIndex
 * turns a dict index into a slot for every relation accessor. mergeValues and toStringDto take the
 * field list from the definition, so indexes without a column are skipped.
 */
package com.melvitro.dto.base;

import java.util.ArrayList;

/**
 * Base of all DTOs: one row of a table, its values held by field index (field 0 is the primary
 * key), a modified flag per field, and the related DTOs (children as lists, parents as single
 * objects) by the dict index of their type.
 *
 * The type (table, columns, relations) is described by the DtoTableDef given by the subclass.
 * Setters mark a field as modified; values read from the DB are not. DtoConnect updates only the
 * modified fields.
 */
public abstract class DtoBase
{
	private final DtoTableDef def;
	private final Object[] values;
	private final boolean[] modified;
	/**
	 * True once any field was set or merged; cleared by setDtoModified(false) or resetDtoModified.
	 */
	private boolean dtoModified = false;

	/** children (ArrayList) first, then parents (DtoBase), in the order of getChildsParentsDictMap */
	private final Object[] childsParents;
	private final short[] childsParentsDictMap;

	private Object extObj = null;
	private Object extObj2 = null;

	protected DtoBase(DtoTableDef def)
	{
		this.def = def;
		// Both arrays have one slot per index up to the highest field index, so indexes between
		// defined fields exist but hold no column.
		values = new Object[def.getFieldCount()];
		modified = new boolean[def.getFieldCount()];
		short[] c = def.getChilds();
		short[] p = def.getParents();
		// Example: children {3, 5} and parent {1} give the map {3, 5, 1}; slots 0 and 1 then hold
		// child lists, slot 2 the parent, and getChildEndIndex returns 2.
		childsParentsDictMap = new short[c.length + p.length];
		System.arraycopy(c, 0, childsParentsDictMap, 0, c.length);
		System.arraycopy(p, 0, childsParentsDictMap, c.length, p.length);
		childsParents = new Object[childsParentsDictMap.length];
	}

	public DtoTableDef getDtoTableDef()
	{
		return def;
	}

	public short getDtoDictIndex()
	{
		return def.getDictIndex();
	}

	public int getDtoGroupIndex()
	{
		return def.getGroupIndex();
	}

	// ---------------------------------------------------------------- values

	public Object getDtoValue(int idx)
	{
		return values[idx];
	}

	public Object getValue(int idx)
	{
		return values[idx];
	}

	/** the value array itself (by field index) */
	public Object[] getValues()
	{
		// The live array, not a copy: writes into it skip conversion and the modified flags, and
		// mergeValues reads the other DTO's values through it.
		return values;
	}

	/** sets the value as given (no conversion) and marks the field modified */
	public void setDtoValueFast(int idx, Object value)
	{
		values[idx] = value;
		modified[idx] = true;
		dtoModified = true;
	}

	/** sets the value converted to the field's type and marks the field modified */
	public void setDtoValue(int idx, Object value)
	{
		// Conversion throws for an index that is not a defined field (through getType) and for
		// text that does not parse, e.g. "abc" for an integer field.
		setDtoValueFast(idx, def.convert(idx, value));
	}

	/** sets a value read from the DB: converted, the modified flags stay as they are */
	public void initDtoValue(int idx, Object value)
	{
		values[idx] = def.convert(idx, value);
	}

	public boolean isDtoModified()
	{
		return dtoModified;
	}

	public boolean isDtoValueModified(int idx)
	{
		return modified[idx];
	}

	public void setDtoModified(boolean dtoModified)
	{
		this.dtoModified = dtoModified;
	}

	/** clears all modified flags, e.g. after the DTO was written to the DB */
	public void resetDtoModified()
	{
		for (int i = 0; i < modified.length; i++)
			modified[i] = false;
		dtoModified = false;
	}

	public String getPk()
	{
		return (String) values[0];
	}

	public void setPk(String pk)
	{
		setDtoValueFast(0, pk);
	}

	protected void set(int idx, Object value)
	{
		setDtoValue(idx, value);
	}

	protected String str(int idx)
	{
		Object o = values[idx];
		return o == null ? null : o.toString();
	}

	protected Integer integer(int idx)
	{
		// Converts on read because setDtoValueFast may have stored another java type, e.g. a
		// String "7" in an integer field comes back as Integer 7.
		return (Integer) def.convert(idx, values[idx]);
	}

	protected int intValue(int idx)
	{
		Integer i = integer(idx);
		// A null value reads as 0, so 0 and unset cannot be told apart here.
		return i == null ? 0 : i.intValue();
	}

	protected Long lng(int idx)
	{
		return (Long) def.convert(idx, values[idx]);
	}

	protected java.util.Date date(int idx)
	{
		return (java.util.Date) def.convert(idx, values[idx]);
	}

	protected byte[] bytes(int idx)
	{
		return (byte[]) def.convert(idx, values[idx]);
	}

	/**
	 * Takes the not null values of the other DTO (of the same type): a value is taken when this
	 * one is null, or always with overwrite. Only changed values are marked modified.
	 * 
	 * @return true if a value changed
	 */
	public boolean mergeValues(DtoBase other, boolean overwrite)
	{
		return mergeValues(other, overwrite, null);
	}

	/**
	 * as mergeValues(other, overwrite); fields set (not null) in doNotSetModify are taken without
	 * marking this DTO modified.
	 */
	public boolean mergeValues(DtoBase other, boolean overwrite, DtoBase doNotSetModify)
	{
		boolean changed = false;
		Object[] o = other.getValues();
		// Starts at 1, so the primary key of this DTO is never replaced by the other's.
		for (int i = 1; i < values.length && i < o.length; i++)
		{
			if (o[i] == null || !def.isField(i))
				continue;
			if (values[i] != null && !overwrite)
				continue;
			// Equal values are left alone so an unchanged field does not mark the DTO modified:
			// this "A" and other "A" with overwrite changes nothing, while this "A" and other "B"
			// with overwrite takes "B" and returns true.
			if (values[i] != null && valueEquals(values[i], o[i]))
				continue;
			values[i] = o[i];
			// For such a field the value and its field flag are still set, but neither dtoModified
			// nor the return value changes.
			if (doNotSetModify != null && doNotSetModify.getDtoValue(i) != null)
			{
				modified[i] = true;
				continue;
			}
			modified[i] = true;
			dtoModified = true;
			changed = true;
		}
		return changed;
	}

	private static boolean valueEquals(Object a, Object b)
	{
		// Byte arrays compare by content and dates by milliseconds, so a Timestamp and a Date of
		// the same instant count as equal; other types use equals, so Integer 1 and Long 1 differ.
		if (a instanceof byte[] && b instanceof byte[])
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		if (a instanceof java.util.Date && b instanceof java.util.Date)
			return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
		return a.equals(b);
	}

	// ---------------------------------------------------------------- relations

	/** dict indexes of the child types (0 .. getChildEndIndex()-1), then of the parent types */
	public short[] getChildsParentsDictMap()
	{
		return childsParentsDictMap;
	}

	/** number of child types, i.e. the first index of the parents in getChildsParentsDictMap */
	public int getChildEndIndex()
	{
		return def.getChilds().length;
	}

	/** the related objects: ArrayList of children or parent DTO, as in getChildsParentsDictMap */
	public Object[] getChildsParents()
	{
		return childsParents;
	}

	private int relIndex(short dictIndex)
	{
		// Linear search over the map; an unknown dict index throws IllegalArgumentException rather
		// than giving null.
		for (int i = 0; i < childsParentsDictMap.length; i++)
		{
			if (childsParentsDictMap[i] == dictIndex)
				return i;
		}
		throw new IllegalArgumentException(def.getName() + " has no relation to dict index " + dictIndex);
	}

	/** the children (ArrayList, may be null) or the parent of the given type */
	public Object getDto(short dictIndex)
	{
		return childsParents[relIndex(dictIndex)];
	}

	public void setDto(short dictIndex, Object dtoOrList)
	{
		childsParents[relIndex(dictIndex)] = dtoOrList;
	}

	public boolean isChildType(short dictIndex)
	{
		// Searches only the child segment of the map, so a parent type gives false.
		for (int i = 0; i < getChildEndIndex(); i++)
		{
			if (childsParentsDictMap[i] == dictIndex)
				return true;
		}
		return false;
	}

	/** the list of children of the given type, created empty if not yet set */
	public ArrayList getChildList(short dictIndex)
	{
		int i = relIndex(dictIndex);
		// Created lazily and stored in the slot, so additions to the returned list are kept in
		// this DTO.
		if (childsParents[i] == null)
			childsParents[i] = new ArrayList();
		return (ArrayList) childsParents[i];
	}

	/** adds a child DTO to the list of its type */
	public void addChildDto(DtoBase child)
	{
		getChildList(child.getDtoDictIndex()).add(child);
	}

	protected DtoBase getParentDto(short dictIndex)
	{
		return (DtoBase) childsParents[relIndex(dictIndex)];
	}

	protected void setParentDto(short dictIndex, DtoBase parent)
	{
		childsParents[relIndex(dictIndex)] = parent;
	}

	protected void setChildList(short dictIndex, ArrayList list)
	{
		childsParents[relIndex(dictIndex)] = list;
	}

	// ---------------------------------------------------------------- ext objects

	public Object getExtObj()
	{
		return extObj;
	}

	public void setExtObj(Object extObj)
	{
		this.extObj = extObj;
	}

	public Object getExtObj2()
	{
		return extObj2;
	}

	public void setExtObj2(Object extObj2)
	{
		this.extObj2 = extObj2;
	}

	// ---------------------------------------------------------------- output

	/**
	 * @param onlySetValues
	 *            leave out the fields without value
	 * @param withChilds
	 *            add the children, indented below
	 */
	public String toStringDto(boolean onlySetValues, boolean withChilds)
	{
		StringBuffer sb = new StringBuffer();
		toStringDto(sb, onlySetValues, withChilds, "");
		return sb.toString();
	}

	private void toStringDto(StringBuffer sb, boolean onlySetValues, boolean withChilds, String indent)
	{
		sb.append(indent).append(def.getName()).append(" [");
		int[] idx = def.getFieldIndexes();
		boolean first = true;
		for (int i = 0; i < idx.length; i++)
		{
			Object v = values[idx[i]];
			if (v == null && onlySetValues)
				continue;
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(idx[i]).append(':').append(def.getFieldName(idx[i])).append('=').append(valueToString(v));
		}
		sb.append(']');
		if (!withChilds)
			return;
		// Only child slots are walked, never the parents, and each child prints its own children
		// two spaces deeper, so a tree three levels deep prints with 0, 2 and 4 spaces.
		for (int i = 0; i < getChildEndIndex(); i++)
		{
			if (!(childsParents[i] instanceof ArrayList))
				continue;
			ArrayList l = (ArrayList) childsParents[i];
			for (int j = 0; j < l.size(); j++)
			{
				sb.append('\n');
				((DtoBase) l.get(j)).toStringDto(sb, onlySetValues, true, indent + "  ");
			}
		}
	}

	private static String valueToString(Object v)
	{
		if (v instanceof byte[])
			return "byte[" + ((byte[]) v).length + "]";
		return String.valueOf(v);
	}

	/**
	 * One "name=value" line per field the handle returns (its tmp return fields, or all), for
	 * writing the DTO to an export file.
	 */
	public StringBuffer toStringForFileExport(DTOBaseHandle handle)
	{
		StringBuffer sb = new StringBuffer();
		int[] idx = handle.getReturnFields();
		for (int i = 0; i < idx.length; i++)
		{
			Object v = values[idx[i]];
			// Byte values are decoded with the platform default charset; a null value is written
			// empty, e.g. "name=".
			if (v instanceof byte[])
				v = new String((byte[]) v);
			sb.append(def.getFieldName(idx[i])).append('=').append(v == null ? "" : v).append('\n');
		}
		return sb;
	}

	public String toString()
	{
		return toStringDto(true, false);
	}
}
