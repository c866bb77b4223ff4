/*
 * Keeps one session's JDBC connections and runs the count, write and delete SQL of the DTO layer
 * on them. Lookups go from DTO group to config object to URL and user, so groups and configs that
 * share a data source share one connection; the open list holds each connection once and close
 * removes it from every cache. While transaction is set it is handed out for every group, and
 * atomic then runs writes on it without committing. Writes recurse through loaded child lists,
 * deleteTree through child rows read from the database.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.cfg.DataSourceCfg;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.delete.DeleteListener;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.filter.Filter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * DB session of the DTO layer: reads (through DtoSqlFetcher) and writes DTOs. It opens one
 * connection per data source, the first time a DTO group of that data source is used, and closes
 * them all in remove().
 * 
 * startTransaction runs all further reads and writes of the DtoConnect in one transaction on the
 * data source given, until commitAndClose or rollback and remove.
 * 
 * Writes take a Vector of DTOBaseHandles: the DTO given is always written, its children (and
 * their children ...) only when a handle of their type is in the Vector. Without a transaction
 * (startTransaction) each call is committed on its own, all or nothing.
 * 
 * New DTOs without primary key get a generated one (UUID); foreign keys of children are set from
 * the primary keys of the DTOs above them.
 */
public class DtoConnect
{
	/**
	 * -1, or any value up to 0, leaves the driver's isolation untouched; a positive value is set
	 * on every connection this session opens.
	 */
	private int transactionIsolation = -1;
	/**
	 * Keyed by object identity, so a second config object with equal settings misses here and is
	 * found through byUrl.
	 */
	private IdentityHashMap<DataSourceCfg, Connection> byDsCfg = new IdentityHashMap<DataSourceCfg, Connection>();
	/**
	 * An entry is made only when a connection is opened, so two configs with equal URL and user
	 * share that connection.
	 */
	private HashMap<String, Connection> byUrl = new HashMap<String, Connection>();
	private HashMap<Integer, Connection> byGroup = new HashMap<Integer, Connection>();
	private ArrayList<Connection> open = new ArrayList<Connection>();
	/**
	 * The connection of a started transaction; while non-null it is returned for every DTO group.
	 */
	private Connection transaction = null;

	/** prepares the session with the driver's transaction isolation */
	public void create() throws Exception
	{
		create(-1);
	}

	/**
	 * prepares the session; the connections are opened with this java.sql.Connection transaction
	 * isolation (1 READ_UNCOMMITTED, 2 READ_COMMITTED, 4 REPEATABLE_READ, 8 SERIALIZABLE)
	 */
	public void create(int transactionIsolation) throws Exception
	{
		this.transactionIsolation = transactionIsolation;
		// Connections already open get the new isolation too, except those with auto-commit off,
		// that is, inside a started transaction.
		for (int i = 0; i < open.size(); i++)
		{
			if (transactionIsolation > 0 && open.get(i).getAutoCommit())
				open.get(i).setTransactionIsolation(transactionIsolation);
		}
	}

	/** opens (or takes) the connection of the data source and starts a transaction on it */
	public void startTransaction(DataSourceCfg dsCfg) throws Exception
	{
		transaction = getConnectionForDsCfg(dsCfg);
		transaction.setAutoCommit(false);
	}

	/** commits the transaction and closes its connection */
	public void commitAndClose() throws Exception
	{
		if (transaction == null)
			throw new Exception("DtoConnect.commitAndClose: no transaction started");
		// The field is cleared before the commit so that, even if commit throws, getConnection no
		// longer hands out the connection the finally block closes.
		Connection c = transaction;
		transaction = null;
		try
		{
			c.commit();
		}
		finally
		{
			close(c);
		}
	}

	/** rolls the started transaction back, if there is one */
	public void rollback() throws Exception
	{
		if (transaction != null)
			transaction.rollback();
	}

	/** closes all connections; an open transaction is rolled back */
	public void remove() throws Exception
	{
		Exception first = null;
		// Iterates a copy because close removes each connection from open.
		ArrayList<Connection> l = new ArrayList<Connection>(open);
		for (int i = 0; i < l.size(); i++)
		{
			try
			{
				if (!l.get(i).getAutoCommit())
					l.get(i).rollback();
			}
			catch (Exception e)
			{
				// Failures are collected rather than thrown so every connection still gets closed;
				// only the first is rethrown at the end.
				if (first == null)
					first = e;
			}
			try
			{
				close(l.get(i));
			}
			catch (Exception e)
			{
				if (first == null)
					first = e;
			}
		}
		transaction = null;
		if (first != null)
			throw first;
	}

	private void close(Connection c) throws Exception
	{
		open.remove(c);
		// Values are compared by identity, so every cache key pointing to this connection goes,
		// and the next lookup for any of them opens a new connection.
		byDsCfg.values().removeIf(x -> x == c);
		byUrl.values().removeIf(x -> x == c);
		byGroup.values().removeIf(x -> x == c);
		c.close();
	}

	/**
	 * the connection for a DTO group (its data source from DataSourceCfgs); while a transaction
	 * runs, the connection of the transaction
	 */
	public Connection getConnection(int dtoGroupIndex) throws Exception
	{
		if (transaction != null)
			return transaction;
		Connection c = byGroup.get(dtoGroupIndex);
		if (c == null)
		{
			c = getConnectionForDsCfg(DBConnect.getDsCfgForDtoGroup(dtoGroupIndex));
			byGroup.put(dtoGroupIndex, c);
		}
		return c;
	}

	/** the connection for a data source configuration; one per data source (URL and user) */
	public Connection getConnectionForDsCfg(DataSourceCfg dsCfg) throws Exception
	{
		Connection c = byDsCfg.get(dsCfg);
		if (c != null)
			return c;
		// Example: two config objects both with URL u and user x give the key "u|x" and so get the
		// same connection.
		String key = dsCfg.getUrl() + "|" + dsCfg.getUser();
		c = byUrl.get(key);
		if (c == null)
		{
			c = DBConnect.openConnection(dsCfg);
			if (transactionIsolation > 0)
				c.setTransactionIsolation(transactionIsolation);
			byUrl.put(key, c);
			open.add(c);
		}
		byDsCfg.put(dsCfg, c);
		return c;
	}

	// ---------------------------------------------------------------- counting

	/** number of distinct rows of the handle's type the filter matches */
	public int count(Filter filter, DTOBaseHandle handle) throws Exception
	{
		// Plan values and types are parallel lists, bound to the ? markers from index 1 on.
		Filter.SqlPlan plan = filter.createSqlPlan(handle);
		Connection c = filter.getDsCfg() != null ? getConnectionForDsCfg(filter.getDsCfg()) : getConnection(filter.getRootElement().getDTOBaseUtil().getDtoGroupIndex());
		log(handle.getOutPutListener() != null ? handle.getOutPutListener() : filter.getOutPutListener(), plan.sql + " " + plan.values);
		PreparedStatement stmt = c.prepareStatement(plan.sql);
		try
		{
			for (int i = 0; i < plan.values.size(); i++)
				DBConnect.setParameter(stmt, i + 1, plan.types.get(i), plan.values.get(i));
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
		finally
		{
			stmt.close();
		}
	}

	// ---------------------------------------------------------------- writes

	private interface Op
	{
		void run(Connection c) throws Exception;
	}

	/** runs the writes of one call, committed on their own unless a transaction is running */
	private void atomic(int dtoGroupIndex, Op op) throws Exception
	{
		// In a started transaction this is the transaction's connection, whose auto-commit is off,
		// so the writes join it and commit or rollback stays with the caller.
		Connection c = getConnection(dtoGroupIndex);
		if (!c.getAutoCommit())
		{
			op.run(c);
			return;
		}
		// Otherwise auto-commit is switched off for this call alone: all rows of the call are
		// committed together or rolled back together, and auto-commit is restored even on failure.
		c.setAutoCommit(false);
		try
		{
			op.run(c);
			c.commit();
		}
		catch (Exception e)
		{
			c.rollback();
			throw e;
		}
		finally
		{
			c.setAutoCommit(true);
		}
	}

	public void insert(DtoBase dto, Vector handles) throws Exception
	{
		// Each top-level DTO starts with an empty map of DTOs above it, so its foreign keys come
		// only from its own parent links.
		atomic(dto.getDtoGroupIndex(), c -> write(c, dto, handles, new HashMap<Short, DtoBase>(), false));
	}

	public void inserts(List dtos, Vector handles) throws Exception
	{
		if (dtos.size() == 0)
			return;
		// All DTOs of the list are written on the connection of the first DTO's group.
		atomic(((DtoBase) dtos.get(0)).getDtoGroupIndex(), c -> {
			for (int i = 0; i < dtos.size(); i++)
				write(c, (DtoBase) dtos.get(i), handles, new HashMap<Short, DtoBase>(), false);
		});
	}

	/** inserts the DTOs without primary key and updates (the modified fields of) the others */
	public void insertOrUpdate(DtoBase dto, Vector handles) throws Exception
	{
		atomic(dto.getDtoGroupIndex(), c -> write(c, dto, handles, new HashMap<Short, DtoBase>(), true));
	}

	public void insertsOrUpdates(List dtos, Vector handles) throws Exception
	{
		if (dtos.size() == 0)
			return;
		atomic(((DtoBase) dtos.get(0)).getDtoGroupIndex(), c -> {
			for (int i = 0; i < dtos.size(); i++)
				write(c, (DtoBase) dtos.get(i), handles, new HashMap<Short, DtoBase>(), true);
		});
	}

	/** updates the modified fields of the DTO (and of its children of the handles' types) */
	public void updateWithPk(DtoBase dto, Vector handles) throws Exception
	{
		atomic(dto.getDtoGroupIndex(), c -> update(c, dto, handles));
	}

	public void updateWithPks(List dtos, Vector handles) throws Exception
	{
		if (dtos.size() == 0)
			return;
		atomic(((DtoBase) dtos.get(0)).getDtoGroupIndex(), c -> {
			for (int i = 0; i < dtos.size(); i++)
				update(c, (DtoBase) dtos.get(i), handles);
		});
	}

	/** deletes the DTO's row and the rows of its children of the handles' types */
	public void deleteWithPk(DtoBase dto, Vector handles) throws Exception
	{
		// Only the DTO's table definition and primary key are used; the child rows to delete are
		// found in the database, not in the DTO's child lists.
		atomic(dto.getDtoGroupIndex(), c -> delete(c, dto.getDtoTableDef(), dto.getPk(), handles));
	}

	public void deleteWithPks(List dtos, Vector handles) throws Exception
	{
		if (dtos.size() == 0)
			return;
		atomic(((DtoBase) dtos.get(0)).getDtoGroupIndex(), c -> {
			for (int i = 0; i < dtos.size(); i++)
				delete(c, ((DtoBase) dtos.get(i)).getDtoTableDef(), ((DtoBase) dtos.get(i)).getPk(), handles);
		});
	}

	/**
	 * deletes the DTO with all rows below it (loaded children or not); the delete handle's
	 * listener is asked before each delete
	 */
	public void deleteTree(DtoBase dto, DeleteHandle deleteHandle) throws Exception
	{
		atomic(dto.getDtoGroupIndex(), c -> deleteTree(c, dto, deleteHandle, new DBConnect(c)));
	}

	// ---------------------------------------------------------------- implementation

	private static DTOBaseHandle handleFor(Vector handles, DtoTableDef def)
	{
		if (handles == null)
			return null;
		for (int i = 0; i < handles.size(); i++)
		{
			DTOBaseHandle h = (DTOBaseHandle) handles.get(i);
			if (h.getDtoTableDef() == def)
				return h;
		}
		return null;
	}

	private static void log(DtoOutputListner l, String sql)
	{
		if (l != null && l.shouldLogFine())
			l.fine("DtoConnect SQL: " + sql);
	}

	private static void log(Vector handles, DtoTableDef def, String sql)
	{
		DTOBaseHandle h = handleFor(handles, def);
		if (h == null && handles != null && handles.size() > 0)
			h = (DTOBaseHandle) handles.get(0);
		if (h != null)
			log(h.getOutPutListener(), sql);
	}

	private void write(Connection c, DtoBase dto, Vector handles, HashMap<Short, DtoBase> above, boolean orUpdate) throws Exception
	{
		DtoTableDef def = dto.getDtoTableDef();
		short[] parents = def.getParents();
		// A parent DTO from the current write path wins over the DTO's own parent link; either one
		// sets the foreign key only if it already has a primary key.
		for (int i = 0; i < parents.length; i++)
		{
			DtoBase parent = above.get(parents[i]);
			if (parent == null && dto.getDto(parents[i]) instanceof DtoBase)
				parent = (DtoBase) dto.getDto(parents[i]);
			if (parent != null && parent.getPk() != null)
				dto.setDtoValueFast(def.getFkFieldFor(parents[i]), parent.getPk());
		}
		if (orUpdate && dto.getPk() != null)
			updateRow(c, dto, handles);
		else
			insertRow(c, dto, handles);

		// Copied so this DTO is a parent only for its own subtree, not for its siblings; keyed by
		// dict index, a deeper DTO of the same type would replace it.
		HashMap<Short, DtoBase> below = new HashMap<Short, DtoBase>(above);
		below.put(def.getDictIndex(), dto);
		// Children come after the parent row, whose key insertRow has just generated if it was
		// missing, so their foreign keys can be set from it.
		for (int i = 0; i < dto.getChildEndIndex(); i++)
		{
			Object o = dto.getChildsParents()[i];
			if (!(o instanceof ArrayList))
				continue;
			ArrayList l = (ArrayList) o;
			for (int j = 0; j < l.size(); j++)
			{
				DtoBase child = (DtoBase) l.get(j);
				if (handleFor(handles, child.getDtoTableDef()) != null)
					write(c, child, handles, below, orUpdate);
			}
		}
	}

	private void insertRow(Connection c, DtoBase dto, Vector handles) throws Exception
	{
		DtoTableDef def = dto.getDtoTableDef();
		// Field 0 holds the primary key; a missing one becomes a random UUID string before the
		// column list is built, so the key column is always inserted.
		if (dto.getPk() == null)
			dto.initDtoValue(0, UUID.randomUUID().toString());
		int[] idx = def.getFieldIndexes();
		StringBuffer cols = new StringBuffer();
		StringBuffer qs = new StringBuffer();
		ArrayList<Integer> used = new ArrayList<Integer>();
		for (int i = 0; i < idx.length; i++)
		{
			// Null fields are left out of the statement, so the table's column defaults apply to
			// them; the order of used matches the ? markers.
			if (dto.getDtoValue(idx[i]) == null)
				continue;
			if (used.size() > 0)
			{
				cols.append(", ");
				qs.append(", ");
			}
			cols.append(def.getColumn(idx[i]));
			qs.append('?');
			used.add(idx[i]);
		}
		String sql = "INSERT INTO " + def.getTable() + " (" + cols + ") VALUES (" + qs + ")";
		log(handles, def, sql + " pk=" + dto.getPk());
		PreparedStatement stmt = c.prepareStatement(sql);
		try
		{
			for (int i = 0; i < used.size(); i++)
				DBConnect.setParameter(stmt, i + 1, def.getType(used.get(i)), def.convert(used.get(i), dto.getDtoValue(used.get(i))));
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
		// After the reset a later updateRow on this DTO writes only fields changed since then.
		dto.resetDtoModified();
	}

	private void updateRow(Connection c, DtoBase dto, Vector handles) throws Exception
	{
		DtoTableDef def = dto.getDtoTableDef();
		if (dto.getPk() == null)
			throw new Exception("DtoConnect: update of " + def.getName() + " without primary key");
		int[] idx = def.getFieldIndexes();
		StringBuffer set = new StringBuffer();
		ArrayList<Integer> used = new ArrayList<Integer>();
		for (int i = 0; i < idx.length; i++)
		{
			// Field 0 is the key used in WHERE and is never set; only fields marked modified go
			// into SET.
			if (idx[i] == 0 || !dto.isDtoValueModified(idx[i]))
				continue;
			if (used.size() > 0)
				set.append(", ");
			set.append(def.getColumn(idx[i])).append(" = ?");
			used.add(idx[i]);
		}
		if (used.size() == 0)
			return;
		// Example: modified fields 3 and 7 give SET c3 = ?, c7 = ?, and the primary key is bound
		// as parameter 3.
		String sql = "UPDATE " + def.getTable() + " SET " + set + " WHERE " + def.getColumn(0) + " = ?";
		log(handles, def, sql + " pk=" + dto.getPk());
		PreparedStatement stmt = c.prepareStatement(sql);
		try
		{
			for (int i = 0; i < used.size(); i++)
				DBConnect.setParameter(stmt, i + 1, def.getType(used.get(i)), def.convert(used.get(i), dto.getDtoValue(used.get(i))));
			stmt.setString(used.size() + 1, dto.getPk());
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
		dto.resetDtoModified();
	}

	private void update(Connection c, DtoBase dto, Vector handles) throws Exception
	{
		updateRow(c, dto, handles);
		for (int i = 0; i < dto.getChildEndIndex(); i++)
		{
			Object o = dto.getChildsParents()[i];
			if (!(o instanceof ArrayList))
				continue;
			ArrayList l = (ArrayList) o;
			for (int j = 0; j < l.size(); j++)
			{
				DtoBase child = (DtoBase) l.get(j);
				if (handleFor(handles, child.getDtoTableDef()) != null)
					update(c, child, handles);
			}
		}
	}

	private void delete(Connection c, DtoTableDef def, String pk, Vector handles) throws Exception
	{
		if (pk == null)
			throw new Exception("DtoConnect: delete of " + def.getName() + " without primary key");
		// Child types come from the table definition, so rows are found even when no child DTO was
		// loaded; each child row is deleted before the parent's row.
		ArrayList<DtoTableDef> childs = def.getChildDefs();
		for (int i = 0; i < childs.size(); i++)
		{
			DtoTableDef cdef = childs.get(i);
			if (handleFor(handles, cdef) == null)
				continue;
			// The child keys are read first and each child is deleted by key, so its own handled
			// children are removed before it.
			ArrayList<String> pks = childPks(c, cdef, def, pk);
			for (int j = 0; j < pks.size(); j++)
				delete(c, cdef, pks.get(j), handles);
		}
		String sql = "DELETE FROM " + def.getTable() + " WHERE " + def.getColumn(0) + " = ?";
		log(handles, def, sql + " pk=" + pk);
		execute(c, sql, pk);
	}

	private void deleteTree(Connection c, DtoBase dto, DeleteHandle dh, DBConnect dbCon) throws Exception
	{
		DtoTableDef def = dto.getDtoTableDef();
		DeleteListener l = dh == null ? null : dh.getDeleteListener();
		DtoOutputListner out = dh == null ? null : dh.getOutputListener();
		if (dto.getPk() == null)
			throw new Exception("DtoConnect: deleteTree of " + def.getName() + " without primary key");
		ArrayList<DtoTableDef> childs = def.getChildDefs();
		for (int i = 0; i < childs.size(); i++)
		{
			DtoTableDef cdef = childs.get(i);
			// The child list for this type, null when none was loaded; loaded children are deleted
			// through their DTOs so their own loaded children are used too.
			ArrayList loaded = (ArrayList) dto.getDto(cdef.getDictIndex());
			ArrayList<String> done = new ArrayList<String>();
			if (loaded != null)
			{
				for (int j = 0; j < loaded.size(); j++)
				{
					DtoBase child = (DtoBase) loaded.get(j);
					if (child.getPk() == null)
						continue;
					deleteTree(c, child, dh, dbCon);
					done.add(child.getPk());
				}
			}
			// A listener answering false keeps the database rows of this type from being read and
			// deleted here; the loaded children are already gone by then.
			if (l != null && !l.deleteWithForeign(loaded, dto, dbCon))
				continue;
			// childRows gives DTOs that hold only the key and foreign keys, which is enough for
			// the recursion to find their children and delete them by key.
			for (DtoBase child : childRows(c, cdef, def, dto.getPk()))
			{
				if (!done.contains(child.getPk()))
					deleteTree(c, child, dh, dbCon);
			}
		}
		// A false answer skips the row delete of this DTO, although its children have been handled
		// above.
		if (l != null && !l.deleteWithPk(dto, dbCon))
			return;
		String sql = "DELETE FROM " + def.getTable() + " WHERE " + def.getColumn(0) + " = ?";
		log(out, sql + " pk=" + dto.getPk());
		execute(c, sql, dto.getPk());
	}

	private static void execute(Connection c, String sql, String pk) throws Exception
	{
		PreparedStatement stmt = c.prepareStatement(sql);
		try
		{
			stmt.setString(1, pk);
			stmt.executeUpdate();
		}
		finally
		{
			stmt.close();
		}
	}

	private static ArrayList<String> childPks(Connection c, DtoTableDef cdef, DtoTableDef def, String pk) throws Exception
	{
		ArrayList<String> l = new ArrayList<String>();
		for (DtoBase d : childRows(c, cdef, def, pk))
			l.add(d.getPk());
		return l;
	}

	/** the rows of a child type below the given parent, with primary and foreign keys */
	private static ArrayList<DtoBase> childRows(Connection c, DtoTableDef cdef, DtoTableDef def, String pk) throws Exception
	{
		int[] fk = cdef.getFkFields();
		StringBuffer cols = new StringBuffer(cdef.getColumn(0));
		for (int i = 0; i < fk.length; i++)
			cols.append(", ").append(cdef.getColumn(fk[i]));
		// Example: for a child type with key column k and foreign keys f1 and f2, f2 pointing to
		// the parent's type, this gives SELECT k, f1, f2 FROM its table WHERE f2 = ?.
		String sql = "SELECT " + cols + " FROM " + cdef.getTable() + " WHERE " + cdef.getColumn(cdef.getFkFieldFor(def.getDictIndex())) + " = ?";
		ArrayList<DtoBase> l = new ArrayList<DtoBase>();
		PreparedStatement stmt = c.prepareStatement(sql);
		try
		{
			stmt.setString(1, pk);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				DtoBase d = cdef.getDto();
				d.initDtoValue(0, rs.getString(1));
				for (int i = 0; i < fk.length; i++)
					d.initDtoValue(fk[i], rs.getString(i + 2));
				l.add(d);
			}
		}
		finally
		{
			stmt.close();
		}
		return l;
	}
}
