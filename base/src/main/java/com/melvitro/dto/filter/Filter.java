/*
 * Collects filter elements, one per DTO handle, plus condition groups that FilterGroup registers
 * through addGroup, and turns them into a single SQL statement via createSqlPlan. The first
 * element marked as fetched is the root. place orders the remaining elements so that each one
 * follows an element of the same DTO group that it shares a foreign key with. The plan then builds
 * the SELECT list, the join chain, a WHERE nested from the groups and an ORDER BY, collecting the
 * parameter values and types in placeholder order. The plan also records which placed element and
 * field each selected column belongs to.
 */
package com.melvitro.dto.filter;

import com.melvitro.cfg.DataSourceCfg;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.DtoTableDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A query over one or more DTO types: the first fetched element gives the result DTOs, the other
 * fetched elements are attached to them as children or parents, elements created "only relation"
 * are joined for their conditions only. Elements are joined over the foreign keys of their types
 * (LEFT JOIN for fetched elements, INNER JOIN for relation-only ones).
 * 
 * DtoSqlFetcher runs the filter; createSQLString and getAllValues give its SQL and parameters.
 */
public class Filter
{
	/** rows read at most, unless setStopJdbcRow sets another limit */
	public static final int DEFAULT_STOP_JDBC_ROW = 10000;

	/**
	 * Kept in creation order; the first element with the fetch flag set becomes the root, whatever
	 * its position.
	 */
	private ArrayList<FilterElement> elements = new ArrayList<FilterElement>();
	/**
	 * Combined into the WHERE clause in the order they were registered.
	 */
	private ArrayList<FilterGroup> groups = new ArrayList<FilterGroup>();
	private DtoOutputListner outPutListener = null;
	private int stopJdbcRow = DEFAULT_STOP_JDBC_ROW;
	private int fetchDTORows = 0;
	private boolean useStreaminigConnection = false;
	private String extSql = null;
	private DataSourceCfg dsCfg = null;
	/**
	 * -1 unless the two-argument constructor supplies a group index.
	 */
	private int dsGroupIndex = -1;

	public Filter()
	{
	}

	/** a filter run on the given data source (instead of the one of the DTO group) */
	public Filter(DataSourceCfg dsCfg, int dtoGroupIndex)
	{
		this.dsCfg = dsCfg;
		this.dsGroupIndex = dtoGroupIndex;
	}

	public FilterElement createFetchResultAndRelation(DTOBaseHandle handle)
	{
		// The boolean is the fetch flag; no join element is given, so place may join this element
		// to any related placed element.
		return add(new FilterElement(this, handle, true, null));
	}

	public FilterElement createFetchResultAndRelationJoin(FilterElement joinElement, DTOBaseHandle handle)
	{
		// place joins this element only to joinElement; if the two have no foreign key between
		// them, place throws.
		return add(new FilterElement(this, handle, true, joinElement));
	}

	/**
	 * Not fetched: its table is joined with INNER JOIN for its conditions, but it adds no columns
	 * to the SELECT list.
	 */
	public FilterElement createOnlyRelationWithoutFetchResult(DTOBaseHandle handle)
	{
		return add(new FilterElement(this, handle, false, null));
	}

	private FilterElement add(FilterElement e)
	{
		elements.add(e);
		return e;
	}

	void addGroup(FilterGroup g)
	{
		groups.add(g);
	}

	public DtoOutputListner getOutPutListener()
	{
		return outPutListener;
	}

	public void setOutPutListener(DtoOutputListner outPutListener)
	{
		this.outPutListener = outPutListener;
	}

	public int getStopJdbcRow()
	{
		return stopJdbcRow;
	}

	/** at most this many rows are read (0: no limit) */
	public void setStopJdbcRow(int stopJdbcRow)
	{
		this.stopJdbcRow = stopJdbcRow;
	}

	public int getFetchDTORows()
	{
		return fetchDTORows;
	}

	/** rows fetched from the DB per round trip */
	public void setFetchDTORows(int fetchDTORows)
	{
		this.fetchDTORows = fetchDTORows;
	}

	public boolean isUseStreaminigConnection()
	{
		return useStreaminigConnection;
	}

	/** read the result in portions while iterating instead of at once */
	public void setUseStreaminigConnection(boolean useStreaminigConnection)
	{
		this.useStreaminigConnection = useStreaminigConnection;
	}

	public String getExtSql()
	{
		return extSql;
	}

	/**
	 * runs this SQL instead of the generated one; its result columns are read into the fields of
	 * the first element whose column names they carry
	 */
	public void setExtSql(String extSql)
	{
		this.extSql = extSql;
	}

	public DataSourceCfg getDsCfg()
	{
		return dsCfg;
	}

	public int getDsGroupIndex()
	{
		return dsGroupIndex;
	}

	public ArrayList<FilterElement> getElements()
	{
		return elements;
	}

	/** the handles of the elements, in creation order */
	public Vector getAllDTOUtilsV()
	{
		Vector v = new Vector();
		for (int i = 0; i < elements.size(); i++)
			v.add(elements.get(i).getDTOBaseUtil());
		return v;
	}

	/** the element whose DTOs the fetch returns */
	public FilterElement getRootElement()
	{
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i).isFetchResult())
				return elements.get(i);
		}
		// A filter made only of relation-only elements has no root, so building SQL fails here.
		throw new IllegalStateException("Filter without fetched element");
	}

	public String createSQLString() throws Exception
	{
		// createSQLString and getAllValues each build a new plan, so the SQL and the values match
		// only if the filter is not changed between the two calls.
		return createSqlPlan(null).sql;
	}

	/** the parameters of createSQLString, in order */
	public Vector getAllValues() throws Exception
	{
		return new Vector(createSqlPlan(null).values);
	}

	/**
	 * Where conditions for the not null values of a DTO, in one AND group on the element.
	 * 
	 * @param fields
	 *            the fields to use, null for all fields
	 * @param useLike
	 *            string values are compared with like ('*' as wildcard)
	 * @param splitList
	 *            string values containing ',' are lists of values (IN)
	 */
	public static FilterGroup addWhere(DTOBaseHandle handle, DtoBase dto, FilterElement fe, int[] fields, boolean useLike, boolean splitList)
	{
		DtoTableDef def = handle.getDtoTableDef();
		if (fields == null)
			fields = def.getFieldIndexes();
		FilterGroup g = null;
		for (int i = 0; i < fields.length; i++)
		{
			Object v = dto.getDtoValue(fields[i]);
			if (v == null)
				continue;
			// Example: "a,b" with splitList gives "in", "ab*" with useLike gives "like", and a
			// non-string value always gives "="; a string containing ',' takes "in" even when
			// useLike is set.
			String op = "=";
			if (v instanceof String && splitList && ((String) v).indexOf(',') != -1)
				op = "in";
			else if (v instanceof String && useLike)
				op = "like";
			FilterValue fv = new FilterValue(fields[i], op, v);
			// The first non-null value creates the group on the element, and later values are
			// ANDed into it; if every value is null, no group is created and null is returned.
			if (g == null)
				g = fe.createANDFilterGroup(fv);
			else
				g.setANDValue(fv);
		}
		return g;
	}

	// ---------------------------------------------------------------- SQL

	/** the SQL of the filter with the information to read its rows */
	public static class SqlPlan
	{
		public String sql;
		public ArrayList<Object> values = new ArrayList<Object>();
		public ArrayList<Integer> types = new ArrayList<Integer>();
		/** the elements in join order, the root first */
		public ArrayList<FilterElement> placed = new ArrayList<FilterElement>();
		/** per placed element: index of the element it is joined to (-1 for the root) */
		public ArrayList<Integer> joinTo = new ArrayList<Integer>();
		/** per placed element: true if it is a child of the element it is joined to */
		public ArrayList<Boolean> isChild = new ArrayList<Boolean>();
		/** the selected columns: {placed index, field} */
		public ArrayList<int[]> select = new ArrayList<int[]>();
	}

	/**
	 * @param countHandle
	 *            not null: SELECT COUNT of the distinct rows of this handle's element
	 */
	public SqlPlan createSqlPlan(DTOBaseHandle countHandle) throws Exception
	{
		SqlPlan p = new SqlPlan();
		FilterElement root = getRootElement();
		// extSql replaces the generated statement, so no joins or WHERE are built and no values
		// are collected; a count request ignores extSql and builds the joined SQL.
		if (extSql != null && countHandle == null)
		{
			p.sql = extSql;
			p.placed.add(root);
			p.joinTo.add(-1);
			p.isChild.add(Boolean.FALSE);
			return p;
		}
		place(p, root);

		StringBuffer sql = new StringBuffer("SELECT ");
		FilterElement rootEl = p.placed.get(0);
		DtoTableDef rootDef = rootEl.getDTOBaseUtil().getDtoTableDef();
		if (countHandle != null)
		{
			// Counts distinct key values (field 0) of the counted element, e.g. "SELECT
			// COUNT(DISTINCT t2.SER_PK)" when SERIES is placed third.
			int idx = indexOfHandle(p, countHandle);
			sql.append("COUNT(DISTINCT t").append(idx).append('.').append(p.placed.get(idx).getDTOBaseUtil().getDtoTableDef().getColumn(0)).append(')');
		}
		else if (rootEl.getDistinctField() >= 0)
		{
			// With a distinct field set, only that one column of the root is selected.
			sql.append("DISTINCT t0.").append(rootDef.getColumn(rootEl.getDistinctField()));
			p.select.add(new int[] { 0, rootEl.getDistinctField() });
		}
		else
		{
			for (int i = 0; i < p.placed.size(); i++)
			{
				FilterElement e = p.placed.get(i);
				if (!e.isFetchResult())
					continue;
				DTOBaseHandle h = e.getDTOBaseUtil();
				DtoTableDef def = h.getDtoTableDef();
				// Per fetched element, the columns are the key field 0, then the foreign key
				// fields, then the return fields, each taken once; e.g. foreign keys [1] and
				// return fields [1, 2] give fields 0, 1, 2. Relation-only elements add no columns.
				ArrayList<Integer> fields = new ArrayList<Integer>();
				fields.add(0);
				int[] fk = def.getFkFields();
				for (int j = 0; j < fk.length; j++)
					if (!fields.contains(fk[j]))
						fields.add(fk[j]);
				int[] rf = h.getReturnFields();
				for (int j = 0; j < rf.length; j++)
					if (!fields.contains(rf[j]))
						fields.add(rf[j]);
				for (int j = 0; j < fields.size(); j++)
				{
					if (p.select.size() > 0)
						sql.append(", ");
					sql.append('t').append(i).append('.').append(def.getColumn(fields.get(j)));
					p.select.add(new int[] { i, fields.get(j) });
				}
			}
		}

		sql.append(" FROM ").append(rootDef.getTable()).append(" t0");
		for (int i = 1; i < p.placed.size(); i++)
		{
			FilterElement e = p.placed.get(i);
			int j = p.joinTo.get(i);
			DtoTableDef def = e.getDTOBaseUtil().getDtoTableDef();
			DtoTableDef jdef = p.placed.get(j).getDTOBaseUtil().getDtoTableDef();
			// Fetched elements use LEFT JOIN so that a root without related rows still appears;
			// relation-only elements use INNER JOIN, which drops rows that have no match.
			sql.append(e.isFetchResult() ? " LEFT JOIN " : " INNER JOIN ").append(def.getTable()).append(" t").append(i).append(" ON ");
			// If the placed element is the child, its foreign key equals the key of the element it
			// joins to, e.g. "t1.STY_PATPK = t0.PAT_PK"; otherwise its own key equals the foreign
			// key of the joined element.
			if (p.isChild.get(i))
				sql.append('t').append(i).append('.').append(def.getColumn(def.getFkFieldFor(jdef.getDictIndex()))).append(" = t").append(j).append('.').append(jdef.getColumn(0));
			else
				sql.append('t').append(i).append('.').append(def.getColumn(0)).append(" = t").append(j).append('.').append(jdef.getColumn(jdef.getFkFieldFor(def.getDictIndex())));
		}

		StringBuffer where = new StringBuffer();
		for (int g = 0; g < groups.size(); g++)
		{
			FilterGroup grp = groups.get(g);
			// A group attached to an element of another filter is rejected rather than written
			// with a missing alias.
			int idx = p.placed.indexOf(grp.getElement());
			if (idx < 0)
				throw new Exception("Filter: condition on an element not in this filter " + grp.getElement());
			StringBuffer gs = new StringBuffer();
			for (int v = 0; v < grp.getValues().size(); v++)
			{
				String cond = condition(p, idx, grp.getValues().get(v));
				// Conditions nest to the left: v0, then (v0 op v1), then ((v0 op v1) op v2).
				// getOrs().get(v) chooses OR or AND for value v, so the flag of the first value is
				// never read.
				if (v == 0)
					gs.append(cond);
				else
					gs.insert(0, '(').append(grp.getOrs().get(v) ? " OR " : " AND ").append(cond).append(')');
			}
			// Groups nest the same way; each group's isOR decides how it combines with everything
			// before it.
			if (where.length() == 0)
				where.append(gs);
			else
				where.insert(0, '(').append(grp.isOR() ? " OR " : " AND ").append(gs).append(')');
		}
		if (where.length() > 0)
			sql.append(" WHERE ").append(where);

		if (countHandle == null)
		{
			StringBuffer order = new StringBuffer();
			// With DISTINCT, only orderings on the distinct field are used, since no other column
			// is selected.
			if (rootEl.getDistinctField() >= 0)
			{
				for (int k = 0; k < rootEl.getOrderBy().size(); k++)
				{
					int[] o = rootEl.getOrderBy().get(k);
					if (o[0] == rootEl.getDistinctField())
						appendOrder(order, 0, rootDef, o);
				}
			}
			else
			{
				for (int k = 0; k < rootEl.getOrderBy().size(); k++)
					appendOrder(order, 0, rootDef, rootEl.getOrderBy().get(k));
				// The root key is always appended in ascending order after the root's own
				// orderings, so rows of one root DTO are adjacent; orderings of the joined
				// elements come after it.
				appendOrder(order, 0, rootDef, new int[] { 0, 1 });
				for (int i = 1; i < p.placed.size(); i++)
				{
					FilterElement e = p.placed.get(i);
					for (int k = 0; k < e.getOrderBy().size(); k++)
						appendOrder(order, i, e.getDTOBaseUtil().getDtoTableDef(), e.getOrderBy().get(k));
				}
			}
			if (order.length() > 0)
				sql.append(" ORDER BY ").append(order);
		}
		p.sql = sql.toString();
		return p;
	}

	private static void appendOrder(StringBuffer order, int alias, DtoTableDef def, int[] o)
	{
		if (order.length() > 0)
			order.append(", ");
		// An order pair is {field, direction}; direction 1 means ascending and any other value
		// descending.
		order.append('t').append(alias).append('.').append(def.getColumn(o[0])).append(o[1] == 1 ? " ASC" : " DESC");
	}

	private int indexOfHandle(SqlPlan p, DTOBaseHandle h) throws Exception
	{
		// An identical handle is matched first; only then does the first placed element with the
		// same table definition count.
		for (int i = 0; i < p.placed.size(); i++)
		{
			if (p.placed.get(i).getDTOBaseUtil() == h)
				return i;
		}
		for (int i = 0; i < p.placed.size(); i++)
		{
			if (p.placed.get(i).getDTOBaseUtil().getDtoTableDef() == h.getDtoTableDef())
				return i;
		}
		throw new Exception("Filter: handle " + h + " is not part of the filter");
	}

	/** orders the elements so each one follows an element it has a foreign key relation with */
	private void place(SqlPlan p, FilterElement root) throws Exception
	{
		// Greedy passes over the open elements: each one is placed after the first placed element
		// of its group that it shares a foreign key with. A pass that places nothing throws.
		// Example: with root PATIENT and open [SERIES, STUDY], the first pass skips SERIES, which
		// has no key to PATIENT, and places STUDY; the second pass joins SERIES to STUDY.
		p.placed.add(root);
		p.joinTo.add(-1);
		p.isChild.add(Boolean.FALSE);
		ArrayList<FilterElement> open = new ArrayList<FilterElement>(elements);
		open.remove(root);
		while (open.size() > 0)
		{
			boolean found = false;
			for (Iterator<FilterElement> it = open.iterator(); it.hasNext();)
			{
				FilterElement e = it.next();
				DtoTableDef def = e.getDTOBaseUtil().getDtoTableDef();
				for (int j = 0; j < p.placed.size(); j++)
				{
					FilterElement pe = p.placed.get(j);
					if (e.getJoinElement() != null && e.getJoinElement() != pe)
						continue;
					DtoTableDef pdef = pe.getDTOBaseUtil().getDtoTableDef();
					if (pdef.getGroupIndex() != def.getGroupIndex())
						continue;
					Boolean child = null;
					// The element's own foreign key is checked first, so when keys point both ways
					// the element counts as the child.
					if (def.getFkFieldFor(pdef.getDictIndex()) >= 0)
						child = Boolean.TRUE;
					else if (pdef.getFkFieldFor(def.getDictIndex()) >= 0)
						child = Boolean.FALSE;
					if (child == null)
						continue;
					p.placed.add(e);
					p.joinTo.add(j);
					p.isChild.add(child);
					it.remove();
					found = true;
					break;
				}
			}
			if (!found)
				throw new Exception("Filter: no relation found for " + open + " to " + p.placed);
		}
	}

	private String condition(SqlPlan p, int alias, FilterValue fv) throws Exception
	{
		DtoTableDef def = p.placed.get(alias).getDTOBaseUtil().getDtoTableDef();
		int field = fv.getField();
		String col = "t" + alias + "." + def.getColumn(field);
		// A missing operator means equality.
		String op = fv.getOperator() == null ? "=" : fv.getOperator().trim();
		Object value = fv.getValue();
		int type = def.getType(field);
		if (op.equalsIgnoreCase("in"))
		{
			// Takes a Collection as is, or splits any other value on ',' and drops blank parts;
			// e.g. "a, ,b" gives two parameters. An empty list yields "1 = 0", which matches no
			// row.
			ArrayList<Object> list = new ArrayList<Object>();
			if (value instanceof Collection)
				list.addAll((Collection) value);
			else if (value != null)
			{
				String[] s = value.toString().split(",");
				for (int i = 0; i < s.length; i++)
					if (s[i].trim().length() > 0)
						list.add(s[i].trim());
			}
			if (list.size() == 0)
				return "1 = 0";
			StringBuffer sb = new StringBuffer(col).append(" IN (");
			for (int i = 0; i < list.size(); i++)
			{
				sb.append(i == 0 ? "?" : ", ?");
				p.values.add(def.convert(field, list.get(i)));
				p.types.add(type);
			}
			return sb.append(')').toString();
		}
		// With a null value, "=" becomes IS NULL and "!=" or "<>" becomes IS NOT NULL; any other
		// operator throws.
		if (value == null)
		{
			if (op.equals("="))
				return col + " IS NULL";
			if (op.equals("!=") || op.equals("<>"))
				return col + " IS NOT NULL";
			throw new Exception("Filter: operator " + op + " with null value on " + def.getName() + "." + def.getFieldName(field));
		}
		String sqlOp;
		// '*' becomes '%'. "like" adds '%' at both ends, "likeS" only at the start and "likeE"
		// only at the end. For example, "ab*" with like gives "%ab%", and "ab" with likeE gives
		// "ab%". The pattern is always bound as a string.
		if (op.equals("like") || op.equals("likeS") || op.equals("likeE"))
		{
			String s = value.toString().replace('*', '%');
			if ((op.equals("like") || op.equals("likeS")) && !s.startsWith("%"))
				s = "%" + s;
			if ((op.equals("like") || op.equals("likeE")) && !s.endsWith("%"))
				s = s + "%";
			p.values.add(s);
			p.types.add(DtoTableDef.T_STRING);
			return col + " LIKE ?";
		}
		else if (op.equals("=") || op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=") || op.equals("<>"))
			sqlOp = op;
		else if (op.equals("!="))
			sqlOp = "<>";
		else
			throw new Exception("Filter: unknown operator '" + op + "'");
		// Conditions are appended left to right, and the nesting above inserts only parentheses at
		// the front, so values and types stay in the order of the '?' placeholders.
		p.values.add(def.convert(field, value));
		p.types.add(type);
		return col + " " + sqlOp + " ?";
	}
}
