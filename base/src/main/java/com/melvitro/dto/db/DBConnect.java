/*
 * Wraps one JDBC connection, either opened from a data source configuration or handed in by the
 * caller, and prepares and runs statements on it. Its static helpers bind and read values by the
 * field type codes of DtoTableDef, mapping null to SQL NULL in both directions. CloseConnection
 * closes only a connection this object opened itself.
 */
package com.melvitro.dto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import com.melvitro.cfg.DataSourceCfg;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DtoTableDef;

/**
 * One JDBC connection for plain SQL (prepared statements), opened from the data source
 * configuration of a DTO group (DataSourceCfgs.getDsCfgForDtoGroup).
 *
 */
public class DBConnect
{
	private Connection con;
	/**
	 * False only for a wrapped connection, which stays open because the caller still owns it.
	 */
	private boolean ownConnection = true;

	public DBConnect(DataSourceCfg dsCfg) throws Exception
	{
		con = openConnection(dsCfg);
	}

	/** wraps an open connection; CloseConnection leaves it open */
	public DBConnect(Connection con)
	{
		this.con = con;
		ownConnection = false;
	}

	public Connection getConnection()
	{
		return con;
	}

	/**
	 * @param scrollable
	 *            result sets of the statement may be scrolled
	 */
	public PreparedStatement createPrepareStatment(String sql, boolean scrollable) throws Exception
	{
		if (scrollable)
			return con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		return con.prepareStatement(sql);
	}

	/** executes and closes the statement, returns the number of rows changed */
	public int executeInsertUpdate(PreparedStatement stmt) throws Exception
	{
		try
		{
			// The statement is closed in finally even when the update throws, so the caller must
			// not use it again after this call.
			return stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	public void CloseConnection() throws Exception
	{
		if (con != null && ownConnection)
			con.close();
		// Cleared in both cases, so getConnection returns null after closing even for a wrapped
		// connection.
		con = null;
	}

	// ---------------------------------------------------------------- data sources

	/** opens a connection for a data source configuration */
	public static Connection openConnection(DataSourceCfg dsCfg) throws Exception
	{
		// Fails early with a readable message instead of a NullPointerException from the
		// getConnection call below.
		if (dsCfg == null)
			throw new Exception("DBConnect: no data source configuration given");
		return dsCfg.getConnection();
	}

	/** the data source configuration of a DTO group */
	public static DataSourceCfg getDsCfgForDtoGroup(int dtoGroupIndex) throws Exception
	{
		return DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroupIndex);
	}

	/** binds a value of a field type (DtoTableDef.T_*) */
	public static void setParameter(PreparedStatement stmt, int pos, int type, Object value) throws Exception
	{
		// Each null value is bound with setNull and the SQL type of its case; any type code not
		// listed falls to the default case, which expects a byte array.
		switch (type)
		{
		case DtoTableDef.T_STRING:
			if (value == null)
				stmt.setNull(pos, Types.VARCHAR);
			else
				stmt.setString(pos, (String) value);
			break;
		case DtoTableDef.T_INT:
			if (value == null)
				stmt.setNull(pos, Types.INTEGER);
			else
				stmt.setInt(pos, ((Integer) value).intValue());
			break;
		case DtoTableDef.T_LONG:
			if (value == null)
				stmt.setNull(pos, Types.BIGINT);
			else
				stmt.setLong(pos, ((Long) value).longValue());
			break;
		case DtoTableDef.T_DATE:
			if (value == null)
				stmt.setNull(pos, Types.TIMESTAMP);
			else
				stmt.setTimestamp(pos, new Timestamp(((java.util.Date) value).getTime()));
			break;
		default:
			if (value == null)
				stmt.setNull(pos, Types.BINARY);
			else
				stmt.setBytes(pos, (byte[]) value);
		}
	}

	/** reads a column of a field type (DtoTableDef.T_*) */
	public static Object getValue(ResultSet rs, int pos, int type) throws Exception
	{
		// getInt and getLong return 0 for SQL NULL, so those cases box the value and check wasNull
		// afterwards; e.g. a NULL int column yields null, not 0. The string, date and byte cases
		// return directly because their getters already return null for NULL.
		Object o;
		switch (type)
		{
		case DtoTableDef.T_STRING:
			return rs.getString(pos);
		case DtoTableDef.T_INT:
			int i = rs.getInt(pos);
			o = Integer.valueOf(i);
			break;
		case DtoTableDef.T_LONG:
			long l = rs.getLong(pos);
			o = Long.valueOf(l);
			break;
		case DtoTableDef.T_DATE:
			Timestamp t = rs.getTimestamp(pos);
			return t == null ? null : new java.util.Date(t.getTime());
		default:
			return rs.getBytes(pos);
		}
		return rs.wasNull() ? null : o;
	}
}
