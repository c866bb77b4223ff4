/*
 * setUp builds the fixture in a fixed order: the directory first with its URL published as a
 * system property, then a free port, then the HL7 device written to the directory with that port,
 * and only then is the service started and given its listener. The listener records each call in
 * received and throws for query messages, so the test sees both what the service hands over and
 * how it answers a failure. tearDown undoes these steps, stopping the service before it closes the
 * directory connection and shuts the directory down.
 */
package com.lanbelor.archive.hl7.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7DeviceManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the adapter HL7 listener (AdapterHL7ServerService, device SpiritAdapterSource from an
 * in-memory LDAP directory, free loopback port) with a listener that records what it is handed: an
 * MDM^T02 reaches the listener with the connection name and its type and gets a plain ACK; a PDQ
 * query (QBP^Q22) the listener fails on gets an RSP^K22 carrying the error.
 */
public class AdapterHL7ServerServiceTest
{
	private InMemoryDirectoryServer ldap;
	private AdapterHL7ServerService service;
	/**
	 * Chosen in setUp from a socket bound to port 0 and closed again; it is used both for the
	 * device's network connection and by send.
	 */
	private int port;
	/**
	 * Each entry joins the listener's sendingApplication and sendingFacility arguments, plus
	 * PID-3-1 for messages that are not queries; the test expects the connection name and the
	 * message structure in the first two parts.
	 */
	private final List<String> received = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		// HAPI keeps its message ID counter (id_file) in hapi.home, else in the working directory
		if (System.getProperty("hapi.home") == null)
			System.setProperty("hapi.home", System.getProperty("java.io.tmpdir"));
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=spirit");
		// A null schema lets the LDIF entries load without schema checks.
		cfg.setSchema(null);
		// Port 0 lets the directory choose a free loopback port, which is read back with
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.importFromLDIF(true, new LDIFReader(getClass().getClassLoader().getResourceAsStream("ldap/eldazo.ldif")));
		ldap.startListening();
		// Set before HL7DeviceManager and the service are used below, and cleared in tearDown so
		// it does not carry over into other tests.
		System.setProperty(LdapConnectionClient.URL_PROPERTY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/o=spirit");
		try (ServerSocket ss = new ServerSocket(0))
		{
			port = ss.getLocalPort();
		}
		// Only the name, description, HL7 version and message types of the service's default
		// device are copied; the network connection is replaced by one on the free loopback port.
		HL7Device d = new AdapterHL7ServerService().getDefaults();
		HL7Device device = new HL7Device(d.getName(), d.getDescription());
		device.addNetworkConnection(new HL7NetworkConnection("AdaSrcCon", "127.0.0.1", port));
		device.setHL7Version(d.getHL7Version());
		device.setHL7MessageTypes(d.getHL7MessageTypes());
		new HL7DeviceManager().addDevice(device, true);

		service = new AdapterHL7ServerService();
		service.startService();
		// The listener is set after startService; messages are only sent from the test method, so
		// it is in place by then.
		service.setListener(new Hl7AdapterListener()
		{
			public Message processMessage(Message m, String sendingApplication, String sendingFacility, ArchiveLogMessage log, boolean useECN) throws Exception
			{
				Terser t = new Terser(m);
				// MSH-9-1 tells a QBP query from the MDM; a query's entry leaves out PID-3-1
				// because a QBP carries no PID segment.
				boolean query = "QBP".equals(t.get("/MSH-9-1"));
				received.add(sendingApplication + "/" + sendingFacility + (query ? "" : "/" + t.get("/PID-3-1")));
				if (query)
					throw new Exception("no PDQ here");
				// The listener returns null here, and the test then expects the service itself to
				// answer with a plain ACK.
				return null;
			}
		});
	}

	@After
	public void tearDown() throws Exception
	{
		if (service != null)
			service.stopService();
		LdapConnectionClient.getInstance().close();
		System.clearProperty(LdapConnectionClient.URL_PROPERTY);
		ldap.shutDown(true);
	}

	@Test
	public void handsMessagesToItsListener() throws Exception
	{
		String mdm = "MSH|^~\\&|EHR|HOSP|ADAPTER|HOSP|20240101120000||MDM^T02^MDM_T02|D1|P|2.5\r"
				+ "EVN|T02|20240101120000\r"
				+ "PID|||4711^^^HOSP||Doe^John\r"
				+ "PV1||O\r"
				+ "TXA|1|CN||20240101|||||||||DOC1||||||AU\r"
				+ "OBX|1|ED|PDF||^application^pdf^Base64^JVBERi0=\r";
		String ack = send(mdm);
		// MSA-2 echoes the control id D1 taken from MSH-10 of the MDM.
		assertTrue(ack, ack.contains("\rMSA|AA|D1"));
		assertEquals("AdaSrcCon/MDM_T02/4711", received.get(0));

		String qbp = "MSH|^~\\&|EHR|HOSP|ADAPTER|HOSP|20240101120000||QBP^Q22^QBP_Q21|Q1|P|2.5\r"
				+ "QPD|IHE PDQ Query|TAG1|@PID.5.1^Doe\r"
				+ "RCP|I\r";
		String rsp = send(qbp);
		// The query also reached the listener before it threw, so received now holds two entries.
		assertEquals(2, received.size());
		assertTrue(rsp, rsp.contains("|RSP^K22^RSP_K21|"));
		// MSA-3 carries the listener's exception text after a prefix built from the message type
		// and trigger event; QAK echoes the query tag and name with zero hit counts.
		assertTrue(rsp, rsp.contains("\rMSA|AE|Q1|QBP_Q22-ERR:no PDQ here"));
		assertTrue(rsp, rsp.contains("\rQAK|TAG1|AE|IHE PDQ Query|0|0|0"));
	}

	/**
	 * Wraps the message in the MLLP start byte and the end bytes, then reads until the end byte or
	 * end of stream and drops start bytes, so the answer comes back without framing. The 30 second
	 * timeout makes a silent server fail the test instead of hanging it.
	 */
	private String send(String msg) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			out.write(0x0B);
			out.write(msg.getBytes("UTF-8"));
			out.write(new byte[] { 0x1C, 0x0D });
			out.flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != 0x1C)
				if (c != 0x0B)
					b.write(c);
			return new String(b.toByteArray(), "UTF-8");
		}
	}
}
