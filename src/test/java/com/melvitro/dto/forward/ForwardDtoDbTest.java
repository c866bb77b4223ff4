/*
 * Each test gets a new, uniquely named database on the local PostgreSQL, loads the schema into it
 * and drops it afterwards. The test builds a forward order, inserts it in a DtoConnect transaction
 * and reads it back through a filtered DtoSqlFetcher. It then updates status and retry count and
 * commits, and checks the stored columns with plain JDBC. A second transaction deletes the order,
 * and the test checks that the table is empty. Every DtoConnect is released with remove in a
 * finally block, even when an assertion fails.
 */
package com.melvitro.dto.forward;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvitro.cfg.DataSourceCfg;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Applies sql/schema.sql to a new database on the local PostgreSQL (127.0.0.1:5432, user postgres)
 * and writes, reads, updates and deletes a forward queue order (table PFW) through ForwardDto and
 * DtoConnect as the forward handlers and the queue do.
 */
public class ForwardDtoDbTest
{
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * The millisecond suffix gives each test instance its own database name.
	 */
	private final String db = "dto_test_" + System.currentTimeMillis();
	private DataSourceCfg ds;

	@Before
	public void createDb() throws Exception
	{
		// PostgreSQL cannot create a database from a connection to that same database, so this
		// runs on the postgres maintenance database.
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement())
		{
			s.execute("CREATE DATABASE " + db);
		}
		ds = new DataSourceCfg("test", SERVER + db, "postgres", "");
		String sql;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("sql/schema.sql"))
		{
			// Reads the schema from the classpath and falls back to the source tree when the
			// resource is missing there.
			sql = in != null ? new String(in.readAllBytes(), "UTF-8") : new String(Files.readAllBytes(new File("src/main/resources/sql/schema.sql").toPath()), "UTF-8");
		}
		try (Connection c = ds.getConnection(); Statement s = c.createStatement())
		{
			// The whole script goes to the server in a single execute call.
			s.execute(sql);
		}
	}

	@After
	public void dropDb() throws Exception
	{
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement())
		{
			// IF EXISTS lets teardown run without a second error when the create step failed.
			s.execute("DROP DATABASE IF EXISTS " + db);
		}
	}

	@Test
	public void writeAndReadOrder() throws Exception
	{
		ForwardDto dto = ForwardDto.createFreshInstance();
		dto.setForwardGroup("TestGroup");
		dto.setForwardType("HANDLER:ProxySoap");
		dto.setDestination("http://127.0.0.1:8080/registry");
		dto.setServiceCfgName("FQ_DIRECT");
		dto.setStyUid("XdsSubmitFqHandler");
		dto.setDataFile("<soap/>".getBytes("UTF-8"));
		dto.setProp("timeout", "30");
		// Runs after the last setProp and before insert; the timeout property is read back after
		// the round trip.
		dto.saveProps();

		// The handle list passed to insert, update and delete holds a single ForwardDtoHandle.
		Vector v = new Vector();
		v.add(new ForwardDtoHandle());
		DtoConnect connect = new DtoConnect();
		try
		{
			connect.create();
			connect.startTransaction(ds);
			connect.insert(dto, v);

			Filter f = new Filter();
			FilterElement fe = f.createFetchResultAndRelation(new ForwardDtoHandle());
			// The group value and two further conditions are ANDed and the result is ordered; only
			// the inserted row should come back.
			FilterGroup fg = fe.createANDFilterGroup(new FilterValue(9, "=", "TestGroup"));
			fg.setANDValue(new FilterValue(12, "=", Integer.valueOf(1)));
			fg.setANDValue(new FilterValue(13, "!=", "FAILED"));
			fe.createOrderBy(5, true);
			ArrayList<ForwardDto> list = new DtoSqlFetcher(connect, f).all();
			assertEquals(1, list.size());
			ForwardDto read = list.get(0);
			// The same primary key shows that the fetched row is the inserted one; CREATED and a
			// retry count of 0 are values the test never set.
			assertEquals(dto.getPk(), read.getPk());
			assertEquals("HANDLER:ProxySoap", read.getForwardType());
			assertEquals("CREATED", read.getOrderStatus());
			assertEquals(Integer.valueOf(0), read.getRetry());
			// The creation time must come back unchanged.
			assertEquals(dto.getCreationDateTime(), read.getCreationDateTime());
			assertEquals("30", read.getPropStr("timeout"));
			assertArrayEquals("<soap/>".getBytes("UTF-8"), read.getDataFile());

			read.setOrderStatus("FAILED_TEMPORARILY");
			read.setRetry(1);
			connect.updateWithPk(read, v);
			// Committed here because the JDBC check below uses another connection, which does not
			// see uncommitted changes.
			connect.commitAndClose();
		}
		finally
		{
			connect.remove();
		}

		// Reads the committed columns directly, without going through the DTO layer.
		try (Connection c = ds.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT PFW_STATUS, PFW_RET, PFW_GROUP FROM PFW"))
		{
			rs.next();
			assertEquals("FAILED_TEMPORARILY", rs.getString(1));
			assertEquals(1, rs.getInt(2));
			assertEquals("TestGroup", rs.getString(3));
		}

		// A second DtoConnect does the delete in its own transaction.
		connect = new DtoConnect();
		try
		{
			connect.startTransaction(ds);
			connect.deleteWithPk(dto, v);
			connect.commitAndClose();
		}
		finally
		{
			connect.remove();
		}
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM PFW"))
		{
			rs.next();
			// A count of 0 shows that the delete was committed.
			assertEquals(0, rs.getInt(1));
		}
	}
}
