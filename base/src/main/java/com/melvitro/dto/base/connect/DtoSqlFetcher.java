/*
 * Executes the filter's SQL once, in the constructor, and builds DTO trees from the result set on
 * demand. next gathers consecutive rows with the same root key in column 1 into one root, leaving
 * the next root's first row current and flagged by rowPending. readRow splits a row into the
 * column runs of the plan's placed elements, reuses DTOs already read for this root, and links new
 * ones to the element they join. Ext SQL rows become flat root DTOs instead.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs a Filter on a DtoConnect and returns its result DTOs one by one (next) or all at once
 * (all). Each result DTO comes with the DTOs of the other fetched elements attached (children in
 * its child lists, parents as parents), read from the joined rows of that result DTO.
 */
public class DtoSqlFetcher
{
	private Filter filter;
	private Filter.SqlPlan plan;
	private PreparedStatement stmt;
	private ResultSet rs;
	/**
	 * True when rs already stands on the first row of the next root, so next must read it without
	 * advancing.
	 */
	private boolean rowPending = false;
	private boolean done = false;
	private int[] extColumns = null;

	public DtoSqlFetcher(DtoConnect connect, Filter filter) throws Exception
	{
		this.filter = filter;
		plan = filter.createSqlPlan(null);
		Connection con;
		if (filter.getDsCfg() != null)
			con = connect.getConnectionForDsCfg(filter.getDsCfg());
		else
			con = connect.getConnection(filter.getRootElement().getDTOBaseUtil().getDtoGroupIndex());
		DtoOutputListner log = filter.getOutPutListener();
		if (log == null)
			log = filter.getRootElement().getDTOBaseUtil().getOutPutListener();
		if (log != null && log.shouldLogFine())
			log.fine("DtoSqlFetcher SQL: " + plan.sql + " " + plan.values);
		stmt = con.prepareStatement(plan.sql);
		for (int i = 0; i < plan.values.size(); i++)
			DBConnect.setParameter(stmt, i + 1, plan.types.get(i), plan.values.get(i));
		if (filter.getStopJdbcRow() > 0)
			stmt.setMaxRows(filter.getStopJdbcRow());
		if (filter.getFetchDTORows() > 0)
			stmt.setFetchSize(filter.getFetchDTORows());
		else if (filter.isUseStreaminigConnection())
			stmt.setFetchSize(1000);
		rs = stmt.executeQuery();
		if (filter.getExtSql() != null)
			mapExtColumns();
	}

	/** ext SQL: result columns are read into the root fields of the same column name */
	private void mapExtColumns() throws Exception
	{
		DtoTableDef def = plan.placed.get(0).getDTOBaseUtil().getDtoTableDef();
		ResultSetMetaData md = rs.getMetaData();
		extColumns = new int[md.getColumnCount()];
		for (int i = 0; i < extColumns.length; i++)
		{
			// Labels must be field names of the root type; one unknown label fails construction.
			extColumns[i] = def.getFieldIndex(md.getColumnLabel(i + 1));
			if (extColumns[i] < 0)
				throw new Exception("DtoSqlFetcher: column " + md.getColumnLabel(i + 1) + " of the ext SQL is no field of " + def.getName());
		}
	}

	/** the next result DTO, null at the end */
	public DtoBase next() throws Exception
	{
		if (done)
			return null;
		if (!rowPending && !rs.next())
		{
			close();
			return null;
		}
		rowPending = false;
		if (extColumns != null)
		{
			DtoBase dto = plan.placed.get(0).getDTOBaseUtil().newDto();
			for (int i = 0; i < extColumns.length; i++)
				dto.initDtoValue(extColumns[i], DBConnect.getValue(rs, i + 1, dto.getDtoTableDef().getType(extColumns[i])));
			return dto;
		}
		HashMap<String, DtoBase> read = new HashMap<String, DtoBase>();
		DtoBase root = readRow(read, null);
		if (root == null || root.getPk() == null)
			return root;
		String rootPk = root.getPk();
		while (rs.next())
		{
			// Only consecutive rows are grouped; a key that comes back after another key starts a
			// new root DTO.
			Object pk = DBConnect.getValue(rs, 1, DtoTableDef.T_STRING);
			if (!rootPk.equals(pk))
			{
				rowPending = true;
				return root;
			}
			readRow(read, root);
		}
		close();
		return root;
	}

	/** all (remaining) result DTOs */
	public <T extends DtoBase> ArrayList<T> all() throws Exception
	{
		ArrayList<T> list = new ArrayList<T>();
		DtoBase dto;
		while ((dto = next()) != null)
			list.add((T) dto);
		return list;
	}

	/** reads the DTOs of the current row, attaching new ones to the DTOs of their joined elements */
	private DtoBase readRow(HashMap<String, DtoBase> read, DtoBase root) throws Exception
	{
		int n = plan.placed.size();
		DtoBase[] rowDtos = new DtoBase[n];
		boolean[] isNew = new boolean[n];
		int col = 1;
		for (int i = 0; i < n; i++)
		{
			FilterElement e = plan.placed.get(i);
			int first = col;
			int last = col;
			// plan.select lists {element, field} per column in column order, so each element's
			// columns form one run; example: select {0,0},{0,3},{1,0},{1,5} gives element 0
			// columns 1-2 and element 1 columns 3-4.
			while (last - 1 < plan.select.size() && plan.select.get(last - 1)[0] == i)
				last++;
			col = last;
			if (first == last)
				continue;
			DtoTableDef def = e.getDTOBaseUtil().getDtoTableDef();
			// The key is read only when the element's first selected field is field 0; a joined
			// element with no key in this row is skipped.
			String pk = plan.select.get(first - 1)[1] == 0 ? rs.getString(first) : null;
			if (pk == null && i > 0)
				continue;
			// "i:pk" keys let later rows of the same root reuse the DTO instead of building a
			// copy; without a key nothing is stored.
			String key = i + ":" + pk;
			DtoBase dto = (pk == null) ? null : read.get(key);
			if (dto == null)
			{
				dto = e.getDTOBaseUtil().newDto();
				for (int c = first; c < last; c++)
				{
					int field = plan.select.get(c - 1)[1];
					dto.initDtoValue(field, DBConnect.getValue(rs, c, def.getType(field)));
				}
				if (pk != null)
					read.put(key, dto);
				isNew[i] = true;
			}
			rowDtos[i] = dto;
		}
		for (int i = 1; i < n; i++)
		{
			if (rowDtos[i] == null)
				continue;
			int j = plan.joinTo.get(i);
			// Elements with no DTO in this row that are not fetch results are stepped over along
			// joinTo; a fetch result stops the walk, and the pair is skipped if it has no DTO
			// here.
			while (j > 0 && rowDtos[j] == null && !plan.placed.get(j).isFetchResult())
				j = plan.joinTo.get(j);
			// Linking happens only if at least one side is new in this row, so a pair already
			// linked on an earlier row is not added twice.
			if (j < 0 || rowDtos[j] == null || !(isNew[i] || isNew[j]))
				continue;
			DtoBase joined = rowDtos[j];
			DtoBase dto = rowDtos[i];
			// isChild means element i sits below its joined element, so it goes into that DTO's
			// child list; otherwise the joined DTO goes into element i's.
			if (plan.isChild.get(i))
			{
				if (joined.isChildType(dto.getDtoDictIndex()))
					joined.addChildDto(dto);
				dto.setDto(joined.getDtoDictIndex(), joined);
			}
			else
			{
				if (dto.isChildType(joined.getDtoDictIndex()))
					dto.addChildDto(joined);
				joined.setDto(dto.getDtoDictIndex(), dto);
			}
		}
		return root != null ? root : rowDtos[0];
	}

	public void close() throws Exception
	{
		done = true;
		if (rs != null)
			rs.close();
		if (stmt != null)
			stmt.close();
		rs = null;
		stmt = null;
	}
}
