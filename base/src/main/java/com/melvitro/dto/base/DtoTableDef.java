/*
 * Builds a type description from field spec strings, registers it in a static map keyed by group
 * and dict index, and is then completed by the fluent methods childs, parent, ids and creator.
 * DtoBase sizes its value and relation arrays from it, DTOBaseHandle builds SQL from its table and
 * columns, and convert turns raw or text values into the java type of a field. Lookups by index go
 * through getColumn, which throws for an index that is not a defined field, so misuse fails at
 * once.
 */
package com.melvitro.dto.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Describes one DTO type of a DTO group: its table, the field indexes with their columns and
 * column types, its parents (with the foreign key field) and children, and how new DTOs and
 * handles are created. The creator factories (DtoCreatorFacArchive, ...) build one per type.
 *
 * Field specs are written "index:name:column:type", type S (varchar), I (integer), L (bigint),
 * D (timestamp) or B (bytea). Field 0 is always the primary key.
 */
public class DtoTableDef
{
	public static final int T_STRING = 0;
	public static final int T_INT = 1;
	public static final int T_LONG = 2;
	public static final int T_DATE = 3;
	public static final int T_BYTES = 4;

	/**
	 * Shared by all groups and guarded by its own lock; a later definition with the same group and
	 * dict index replaces the earlier one.
	 */
	private static final HashMap<String, DtoTableDef> registry = new HashMap<String, DtoTableDef>();

	private final int groupIndex;
	private final short dictIndex;
	private final String name;
	private final String table;
	private final String[] fieldNames;
	private final String[] columns;
	private final int[] types;
	private final int[] fieldIndexes;

	private short[] childs = new short[0];
	private short[] parents = new short[0];
	private int[] parentFks = new int[0];
	private int[] idFields = new int[0];

	private DtoCreatorInterface dtoCreator;
	private Supplier<DTOBaseHandle> handleCreator;

	public DtoTableDef(int groupIndex, int dictIndex, String name, String table, String[] fieldSpecs)
	{
		this.groupIndex = groupIndex;
		this.dictIndex = (short) dictIndex;
		this.name = name;
		this.table = table;
		// The first pass finds the highest index so the arrays can be sized before they are
		// filled; indexes may leave gaps, e.g. specs "0:pk:pk:S" and "2:uid:uid:S" give arrays of
		// length 3 with slot 1 empty and fieldIndexes {0, 2}.
		int max = 0;
		for (int i = 0; i < fieldSpecs.length; i++)
			max = Math.max(max, Integer.parseInt(fieldSpecs[i].split(":")[0]));
		fieldNames = new String[max + 1];
		columns = new String[max + 1];
		types = new int[max + 1];
		fieldIndexes = new int[fieldSpecs.length];
		for (int i = 0; i < fieldSpecs.length; i++)
		{
			String[] p = fieldSpecs[i].split(":");
			int idx = Integer.parseInt(p[0]);
			fieldIndexes[i] = idx;
			fieldNames[idx] = p[1];
			columns[idx] = p[2];
			// The letter's position in "SILDB" is the type code, matching T_STRING to T_BYTES in
			// order; e.g. "L" gives 2, T_LONG.
			types[idx] = "SILDB".indexOf(p[3]);
		}
		synchronized (registry)
		{
			// Registered at the end of the constructor, before childs, parent, ids or creator are
			// applied.
			registry.put(groupIndex + "_" + dictIndex, this);
		}
	}

	/** the definition of a DTO type, null if unknown */
	public static DtoTableDef getDef(int groupIndex, int dictIndex)
	{
		synchronized (registry)
		{
			return registry.get(groupIndex + "_" + dictIndex);
		}
	}

	/** sets the DTO types owning a foreign key to this one, by dict index */
	public DtoTableDef childs(int... dictIndexes)
	{
		// Replaces any earlier child list instead of adding to it.
		childs = new short[dictIndexes.length];
		for (int i = 0; i < dictIndexes.length; i++)
			childs[i] = (short) dictIndexes[i];
		return this;
	}

	/** adds a parent type, whose primary key is held in field fkField of this type */
	public DtoTableDef parent(int dictIndex, int fkField)
	{
		// Grows both arrays by one so parents[i] and parentFks[i] stay paired; getFkFieldFor
		// relies on that pairing.
		short[] p = new short[parents.length + 1];
		int[] f = new int[parentFks.length + 1];
		System.arraycopy(parents, 0, p, 0, parents.length);
		System.arraycopy(parentFks, 0, f, 0, parentFks.length);
		p[parents.length] = (short) dictIndex;
		f[parentFks.length] = fkField;
		parents = p;
		parentFks = f;
		return this;
	}

	/** the fields identifying a DTO of this type within its parent or a DtoHolder */
	public DtoTableDef ids(int... fields)
	{
		// The given array is kept as is.
		idFields = fields;
		return this;
	}

	public DtoTableDef creator(DtoCreatorInterface dtoCreator, Supplier<DTOBaseHandle> handleCreator)
	{
		this.dtoCreator = dtoCreator;
		this.handleCreator = handleCreator;
		return this;
	}

	/** a new, empty DTO of this type */
	public DtoBase getDto()
	{
		return dtoCreator.newDto();
	}

	/** a new handle of this type */
	public DTOBaseHandle getDtoHandle()
	{
		return handleCreator.get();
	}

	public DtoCreatorInterface getDtoCreatorInterface()
	{
		return dtoCreator;
	}

	public int getGroupIndex()
	{
		return groupIndex;
	}

	public short getDictIndex()
	{
		return dictIndex;
	}

	public String getName()
	{
		return name;
	}

	public String getTable()
	{
		return table;
	}

	/** size of the value array of a DTO (highest field index + 1) */
	public int getFieldCount()
	{
		// One more than the highest field index, not the number of defined fields: with fields {0,
		// 2} it is 3.
		return columns.length;
	}

	/** the defined field indexes, in definition order */
	public int[] getFieldIndexes()
	{
		return fieldIndexes;
	}

	public boolean isField(int idx)
	{
		return idx >= 0 && idx < columns.length && columns[idx] != null;
	}

	public String getColumn(int idx)
	{
		if (!isField(idx))
			throw new IllegalArgumentException(name + " has no field " + idx);
		return columns[idx];
	}

	public String getFieldName(int idx)
	{
		return isField(idx) ? fieldNames[idx] : null;
	}

	/** the field index of the given field name or column (case insensitive), -1 if none */
	public int getFieldIndex(String nameOrColumn)
	{
		for (int i = 0; i < columns.length; i++)
		{
			// The first index whose column or name matches wins.
			if (columns[i] != null && (columns[i].equalsIgnoreCase(nameOrColumn) || fieldNames[i].equalsIgnoreCase(nameOrColumn)))
				return i;
		}
		return -1;
	}

	public int getType(int idx)
	{
		// Called only for its check, so an undefined index throws IllegalArgumentException instead
		// of reading type 0.
		getColumn(idx);
		return types[idx];
	}

	public short[] getChilds()
	{
		return childs;
	}

	public short[] getParents()
	{
		return parents;
	}

	public int[] getIdFields()
	{
		return idFields;
	}

	/** the field of this type holding the primary key of the given parent type, -1 if none */
	public int getFkFieldFor(int parentDictIndex)
	{
		for (int i = 0; i < parents.length; i++)
		{
			if (parents[i] == parentDictIndex)
				return parentFks[i];
		}
		return -1;
	}

	/** the foreign key fields of this type */
	public int[] getFkFields()
	{
		return parentFks;
	}

	/** the definitions of the child types */
	public ArrayList<DtoTableDef> getChildDefs()
	{
		ArrayList<DtoTableDef> list = new ArrayList<DtoTableDef>();
		for (int i = 0; i < childs.length; i++)
		{
			DtoTableDef d = getDef(groupIndex, childs[i]);
			// All child types must be constructed before this is called, since a missing one
			// throws.
			if (d == null)
				throw new IllegalStateException(name + ": child type " + childs[i] + " of group " + groupIndex + " is not defined");
			list.add(d);
		}
		return list;
	}

	/** converts a value to the java type of the given field (String, Integer, Long, Date, byte[]) */
	public Object convert(int idx, Object value)
	{
		if (value == null)
			return null;
		// An undefined index throws through getType; text that does not parse throws
		// NumberFormatException for the number types and IllegalArgumentException for dates.
		switch (getType(idx))
		{
		case T_STRING:
			if (value instanceof byte[])
				return new String((byte[]) value);
			return value instanceof String ? value : value.toString();
		case T_INT:
			if (value instanceof Integer)
				return value;
			if (value instanceof Number)
				return Integer.valueOf(((Number) value).intValue());
			// Text is trimmed first, so " 42 " becomes 42.
			return Integer.valueOf(value.toString().trim());
		case T_LONG:
			if (value instanceof Long)
				return value;
			if (value instanceof Number)
				return Long.valueOf(((Number) value).longValue());
			// A Date given for a bigint field becomes its milliseconds since the epoch.
			if (value instanceof java.util.Date)
				return Long.valueOf(((java.util.Date) value).getTime());
			return Long.valueOf(value.toString().trim());
		case T_DATE:
			if (value instanceof java.util.Date)
				return value;
			if (value instanceof Number)
				return new java.util.Date(((Number) value).longValue());
			// Text must be in the JDBC timestamp escape form "yyyy-mm-dd hh:mm:ss[.f...]" that
			// Timestamp.valueOf accepts; numbers above are read as epoch milliseconds.
			return java.sql.Timestamp.valueOf(value.toString().trim());
		default:
			if (value instanceof byte[])
				return value;
			// Anything else given for a bytes field is stored as the bytes of its string form in
			// the platform default charset.
			return value.toString().getBytes();
		}
	}

	public String toString()
	{
		return name + "(" + table + ", group " + groupIndex + ", dict " + dictIndex + ")";
	}
}
