/*
 * setUp needs a PostgreSQL server on the loopback address with a postgres user that takes an empty
 * password. It creates a database with a time-based name, loads the schema into it, and points the
 * archive's default data source at it through a system property and ConfigProps.reload. After that
 * it sets up the in-memory directory, a free port and the HL7 device, and starts the service.
 * tearDown stops the service, undoes each step, reloads the configuration after clearing the
 * property, and drops the database. The test checks results by reading rows directly over JDBC.
 */
package com.lanbelor.archive.hl7.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.melvitro.cfg.ConfigProps;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the archive HL7 listener (ArchiveHL7ServerService, device SpiritDcmServices read from an
 * in-memory LDAP directory, listening on a free loopback port) against a new PostgreSQL database
 * made from sql/schema.sql, and sends it over MLLP an admission (ADT^A01: new patient), an update
 * (ADT^A08: new name and address) and a merge (ADT^A40: a second patient merged into the first).
 */
public class ArchiveHL7ServerServiceTest
{
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	private static final String URL_PROPERTY = "configprops.ds.local_default_ds.url";
	/**
	 * The millisecond suffix gives each test instance its own database, so a database left behind
	 * by an aborted run does not collide with this one.
	 */
	private final String db = "hl7srv_test_" + System.currentTimeMillis();
	private InMemoryDirectoryServer ldap;
	private ArchiveHL7ServerService service;
	private int port;

	@Before
	public void setUp() throws Exception
	{
		// HAPI keeps its message ID counter (id_file) in hapi.home, else in the working directory
		if (System.getProperty("hapi.home") == null)
			System.setProperty("hapi.home", System.getProperty("java.io.tmpdir"));
		// Creating a database needs a connection to an existing one, here the maintenance database
		// postgres.
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement())
		{
			s.execute("CREATE DATABASE " + db);
		}
		String sql;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("sql/schema.sql"))
		{
			// Falls back to the schema file in the source tree, relative to the working directory,
			// when it is not on the test class path.
			sql = in != null ? new String(in.readAllBytes(), "UTF-8") : new String(Files.readAllBytes(new File("src/main/resources/sql/schema.sql").toPath()), "UTF-8");
		}
		try (Connection c = DriverManager.getConnection(SERVER + db, "postgres", ""); Statement s = c.createStatement())
		{
			// The whole schema script is sent as a single statement string.
			s.execute(sql);
		}
		// the archive's default data source becomes the test database
		System.setProperty(URL_PROPERTY, SERVER + db);
		// ConfigProps is reloaded so the data source URL just set is read.
		ConfigProps.reload();

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=spirit");
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.importFromLDIF(true, new LDIFReader(getClass().getClassLoader().getResourceAsStream("ldap/eldazo.ldif")));
		ldap.startListening();
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit");

		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		ArchiveHL7ServerService defaults = new ArchiveHL7ServerService();
		HL7Device d = defaults.getDefaults();
		HL7Device device = new HL7Device(d.getName(), d.getDescription());
		device.addNetworkConnection(new HL7NetworkConnection("SpiritArchiveHl7Connection", "127.0.0.1", port));
		device.setHL7Version(d.getHL7Version());
		device.setHL7MessageTypes(d.getHL7MessageTypes());
		// The supported charset is copied along with the version and message types of the default
		// device.
		device.setHL7SupportedCharset(d.getHL7SupportedCharset());
		new HL7DeviceManager().addDevice(device, true);

		service = new ArchiveHL7ServerService();
		service.startService();
	}

	@After
	public void tearDown() throws Exception
	{
		if (service != null)
			service.stopService();
		LdapConnectionClient.getInstance().close();
		System.clearProperty(LdapConnectionClient.URL_PROPERTY);
		ldap.shutDown(true);
		System.clearProperty(URL_PROPERTY);
		ConfigProps.reload();
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement())
		{
			// FORCE ends sessions still open on the test database, and IF EXISTS keeps the drop
			// from failing when the database was never created.
			s.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
		}
	}

	@Test
	public void ordersUpdatesAndMergesPatients() throws Exception
	{
		assertTrue(service.isRunning());
		String a01 = "MSH|^~\\&|RIS|HOSP|ARCHIVE|HOSP|20240101120000||ADT^A01^ADT_A01|M1|P|2.5\r"
				+ "EVN|A01|20240101120000\r"
				+ "PID|||4711^^^HOSP||Doe^John||19700102|M|||Main St 1^^Vienna^^1010^AT||0123\r"
				+ "PV1||I\r";
		assertAck(send(a01), "M1");
		// The join over PATDMG shows that both the patient row and its demographics row were
		// written; the city comes from the third component of PID-11.
		assertEquals("Doe|John|HOSP|Vienna", row("SELECT PAT_FAMILYNAME, PAT_GIVENNAME, PAT_ISSUER, PDM_CITY FROM PAT JOIN PATDMG ON PDM_PATPK = PAT_PK WHERE PAT_PATID = '4711'"));

		String a08 = "MSH|^~\\&|RIS|HOSP|ARCHIVE|HOSP|20240102120000||ADT^A08^ADT_A01|M2|P|2.5\r"
				+ "EVN|A08|20240102120000\r"
				+ "PID|||4711^^^HOSP||Doe-Smith^John||19700102|M|||Ring 2^^Graz^^8010^AT||0456\r"
				+ "PV1||I\r";
		assertAck(send(a08), "M2");
		// The same patient id and issuer make the A08 change the existing patient's name and city.
		assertEquals("Doe-Smith|John|HOSP|Graz", row("SELECT PAT_FAMILYNAME, PAT_GIVENNAME, PAT_ISSUER, PDM_CITY FROM PAT JOIN PATDMG ON PDM_PATPK = PAT_PK WHERE PAT_PATID = '4711'"));

		// A second patient who is merged away below; this A01 has no EVN segment.
		String a01b = "MSH|^~\\&|RIS|HOSP|ARCHIVE|HOSP|20240103120000||ADT^A01^ADT_A01|M3|P|2.5\r"
				+ "PID|||0815^^^HOSP||Doe^Jon||19700102|M\r"
				+ "PV1||I\r";
		assertAck(send(a01b), "M3");
		String a40 = "MSH|^~\\&|RIS|HOSP|ARCHIVE|HOSP|20240104120000||ADT^A40^ADT_A39|M4|P|2.5\r"
				+ "EVN|A40|20240104120000\r"
				+ "PID|||4711^^^HOSP||Doe-Smith^John\r"
				+ "MRG|0815^^^HOSP\r";
		assertAck(send(a40), "M4");
		String dominant = row("SELECT PAT_PK FROM PAT WHERE PAT_PATID = '4711'");
		// After the merge the secondary patient 0815 still exists in PAT, and its PAT_RELPATPK
		// holds the PAT_PK of the surviving patient 4711.
		assertEquals(dominant, row("SELECT PAT_RELPATPK FROM PAT WHERE PAT_PATID = '0815'"));
	}

	private static void assertAck(String ack, String controlId)
	{
		// MSA-2 must echo the control id, and the ACK's MSH must name the archive as sender and
		// the RIS as receiver, swapped from the request.
		assertTrue("no positive ACK: " + ack, ack.contains("\rMSA|AA|" + controlId));
		assertTrue(ack, ack.startsWith("MSH|^~\\&|ARCHIVE|HOSP|RIS|HOSP|"));
	}

	/**
	 * Returns the first row's columns joined by '|'; a null column appears as the text null, and a
	 * query with no rows fails the test.
	 */
	private String row(String query) throws Exception
	{
		try (Connection c = DriverManager.getConnection(SERVER + db, "postgres", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query))
		{
			assertTrue("no row for " + query, rs.next());
			StringBuilder b = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				b.append(i > 1 ? "|" : "").append(rs.getString(i));
			return b.toString();
		}
	}

	/** sends one MLLP framed message and returns the framed answer's text */
	private String send(String msg) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			// The timeout makes a silent server fail the test instead of blocking it.
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			out.write(0x0B);
			out.write(msg.getBytes("UTF-8"));
			out.write(new byte[] { 0x1C, 0x0D });
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			// Reading stops at the end byte or at end of stream, and start bytes are skipped, so
			// only the message text remains.
			while ((c = in.read()) != -1 && c != 0x1C)
				if (c != 0x0B)
					b.write(c);
			return new String(b.toByteArray(), "UTF-8");
		}
	}
}
