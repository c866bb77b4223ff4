/*
 * Wraps one DtoTableDef for the database access code and keeps per-handle settings on top of it:
 * which fields a fetch returns, which creator builds fetched DTOs and where SQL is logged.
 * getReturnFields falls back to every defined field while the tmp list is empty, and newDto falls
 * back to the definition's own creator when no alternative is set. The create*Sql methods build
 * and bind a PreparedStatement on the given DBConnect and log it.
 */
package com.melvitro.dto.base;

import com.melvitro.cldto.base.shared.DTOFieldDef;

import com.melvitro.dto.db.DBConnect;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Handle of one DTO type for the DB access (Filter, DtoSqlFetcher, DtoConnect): the table
 * description, the fields a fetch returns ("tmp return fields", all fields if none are set), the
 * creator of the fetched DTOs and the log the SQL is written to.
 */
public abstract class DTOBaseHandle
{
	private final DtoTableDef def;
	private DtoOutputListner outPutListener = null;
	private DtoCreatorInterface alternativeDtoCreator = null;
	/**
	 * The order of adding is the order of the returned fields; no index appears twice.
	 */
	private ArrayList<Integer> tmpReturnFields = new ArrayList<Integer>();

	protected DTOBaseHandle(DtoTableDef def)
	{
		this.def = def;
	}

	public DtoTableDef getDtoTableDef()
	{
		return def;
	}

	public String getName()
	{
		return def.getName();
	}

	public int getDtoGroupIndex()
	{
		return def.getGroupIndex();
	}

	public short getDtoDictIndex()
	{
		return def.getDictIndex();
	}

	public DtoOutputListner getOutPutListener()
	{
		return outPutListener;
	}

	public void setOutPutListener(DtoOutputListner outPutListener)
	{
		this.outPutListener = outPutListener;
	}

	/** fetched rows are created with this creator (e.g. a subclass of the DTO) */
	public void setAlternativeDtoCreator(DtoCreatorInterface alternativeDtoCreator)
	{
		this.alternativeDtoCreator = alternativeDtoCreator;
	}

	/** a new DTO for a fetched row */
	public DtoBase newDto()
	{
		if (alternativeDtoCreator != null)
			return alternativeDtoCreator.newDto();
		return def.getDto();
	}

	public void addToTmpReturnFields(int idx)
	{
		// Called only for its check: an index that is not a defined field throws
		// IllegalArgumentException before it can be added.
		def.getColumn(idx);
		if (!tmpReturnFields.contains(idx))
			tmpReturnFields.add(idx);
	}

	public void addAllToTmpReturnFields()
	{
		int[] idx = def.getFieldIndexes();
		for (int i = 0; i < idx.length; i++)
			addToTmpReturnFields(idx[i]);
	}

	public void addPksAndForeignsToTmpReturnFields()
	{
		// Field 0 is the primary key, so this yields the key followed by each parent foreign key
		// field in definition order, e.g. {0, 1} for a type with one parent held in field 1.
		addToTmpReturnFields(0);
		int[] fk = def.getFkFields();
		for (int i = 0; i < fk.length; i++)
			addToTmpReturnFields(fk[i]);
	}

	public void clearTmpReturnFields()
	{
		tmpReturnFields.clear();
	}

	/** the fields a fetch returns: the tmp return fields, or all fields if none are set */
	public int[] getReturnFields()
	{
		if (tmpReturnFields.size() == 0)
			return def.getFieldIndexes();
		int[] r = new int[tmpReturnFields.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = tmpReturnFields.get(i);
		return r;
	}

	/** the fields of the type: one DTOFieldDef (name, field index, value type, database column) per field */
	public Object[] getFields()
	{
		int[] idx = def.getFieldIndexes();
		Object[] o = new Object[idx.length];
		for (int i = 0; i < idx.length; i++)
		{
			int t = def.getType(idx[i]);
			// Maps the table type codes to the DTOFieldDef type codes; any other code, bytes
			// included, becomes T_BYTES.
			int type = t == DtoTableDef.T_STRING ? DTOFieldDef.T_STRING : t == DtoTableDef.T_INT ? DTOFieldDef.T_INTEGER
					: t == DtoTableDef.T_LONG ? DTOFieldDef.T_LONG : t == DtoTableDef.T_DATE ? DTOFieldDef.T_DATE : DTOFieldDef.T_BYTES;
			o[i] = new DTOFieldDef(def.getFieldName(idx[i]), idx[i], type, true);
		}
		return o;
	}

	/** DELETE of all rows whose field has the given value */
	public PreparedStatement createDeleteSql(DBConnect con, String value, int field) throws Exception
	{
		String sql = "DELETE FROM " + def.getTable() + " WHERE " + def.getColumn(field) + " = ?";
		log(sql + " [" + value + "]");
		PreparedStatement stmt = con.createPrepareStatment(sql, false);
		// The value string is converted to the field's java type first, so for an integer field
		// "42" is bound as Integer 42. The statement is returned unexecuted; running and closing
		// it is up to the caller.
		DBConnect.setParameter(stmt, 1, def.getType(field), def.convert(field, value));
		return stmt;
	}

	/** UPDATE setting field setField to newValue in all rows where field whereField has whereValue */
	public PreparedStatement createUpdateSql(DBConnect con, String newValue, int setField, String whereValue, int whereField) throws Exception
	{
		String sql = "UPDATE " + def.getTable() + " SET " + def.getColumn(setField) + " = ? WHERE " + def.getColumn(whereField) + " = ?";
		log(sql + " [" + newValue + ", " + whereValue + "]");
		PreparedStatement stmt = con.createPrepareStatment(sql, false);
		DBConnect.setParameter(stmt, 1, def.getType(setField), def.convert(setField, newValue));
		DBConnect.setParameter(stmt, 2, def.getType(whereField), def.convert(whereField, whereValue));
		return stmt;
	}

	/** writes an SQL statement to the output listener, if it logs FINE */
	public void log(String sql)
	{
		if (outPutListener != null && outPutListener.shouldLogFine())
			outPutListener.fine(getName() + " SQL: " + sql);
	}

	public String toString()
	{
		return getClass().getSimpleName() + "(" + def + ")";
	}
}
