/*
 * Starts a loopback MLLP listener that plays both PIX manager and PDQ supplier, points the global
 * PixManager connection code map at it, reloads the proxy and stubs the registry, then posts one
 * RegisterDocumentSet-b. Each connection gets its own thread; all of them log into the shared hl7
 * list and share the fed flag, which the feed sets and which makes later PIX answers include
 * xdsId. That flag drives the sequence query, PDQ, feed, query again. The second test changes
 * xdsId and reruns the first.
 */
package com.lanbelor.proxy.handler.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The registry proxy's handler XdsAffDomPIDCreator (shipped code map
 * XdsAffDomPIDCreator_HandlerInjection, LDIF Proxy-Service-Registry): a RegisterDocumentSet-b with
 * the hospital's patient ID (domain 2.999.1.2) is checked at the PIX manager PixManager (here an
 * MLLP listener of the test). The manager knows no ID of the XDS affinity domain 2.999.1.1, so the
 * patient's demographics are asked with PDQ and the patient is fed (ADT^A31); the ID the manager then
 * has in the affinity domain replaces the submission's patient IDs before it reaches the registry.
 */
public class XdsAffDomPIDCreatorHandlerTest
{
	private static final String REGISTER = "urn:ihe:iti:2007:RegisterDocumentSet-b";
	private static final String LOCAL_ID = "4711^^^&amp;2.999.1.2&amp;ISO";

	/**
	 * The local ID appears three times: in the sourcePatientId slot, as the document entry's
	 * patientId and as the submission set's patientId.
	 */
	private static final String REQUEST = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action env:mustUnderstand='1'>" + REGISTER + "</wsa:Action>"
			+ "<wsa:MessageID>urn:uuid:5f0c7d5e-1b1a-4c1e-9a55-000000000042</wsa:MessageID>"
			+ "<wsa:ReplyTo><wsa:Address>http://www.w3.org/2005/08/addressing/anonymous</wsa:Address></wsa:ReplyTo>"
			+ "<wsa:To>http://127.0.0.1/EldaZo/registry</wsa:To></env:Header>"
			+ "<env:Body><lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
			+ "<rim:RegistryObjectList>"
			+ "<rim:ExtrinsicObject id='Document01' mimeType='text/plain' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'>"
			+ "<rim:Slot name='sourcePatientId'><rim:ValueList><rim:Value>" + LOCAL_ID + "</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:ExternalIdentifier id='ei01' registryObject='Document01' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' value='" + LOCAL_ID + "'>"
			+ "<rim:Name><rim:LocalizedString value='XDSDocumentEntry.patientId'/></rim:Name></rim:ExternalIdentifier>"
			+ "<rim:ExternalIdentifier id='ei02' registryObject='Document01' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' value='2.999.1.2.7.1'>"
			+ "<rim:Name><rim:LocalizedString value='XDSDocumentEntry.uniqueId'/></rim:Name></rim:ExternalIdentifier>"
			+ "</rim:ExtrinsicObject>"
			+ "<rim:RegistryPackage id='SubmissionSet01'>"
			+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240101120000</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:ExternalIdentifier id='ei03' registryObject='SubmissionSet01' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' value='2.999.1.2.7.2'>"
			+ "<rim:Name><rim:LocalizedString value='XDSSubmissionSet.uniqueId'/></rim:Name></rim:ExternalIdentifier>"
			+ "<rim:ExternalIdentifier id='ei04' registryObject='SubmissionSet01' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' value='2.999.1.2.7'>"
			+ "<rim:Name><rim:LocalizedString value='XDSSubmissionSet.sourceId'/></rim:Name></rim:ExternalIdentifier>"
			+ "<rim:ExternalIdentifier id='ei05' registryObject='SubmissionSet01' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' value='" + LOCAL_ID + "'>"
			+ "<rim:Name><rim:LocalizedString value='XDSSubmissionSet.patientId'/></rim:Name></rim:ExternalIdentifier>"
			+ "</rim:RegistryPackage>"
			+ "<rim:Classification id='cl01' classifiedObject='SubmissionSet01' classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'/>"
			+ "<rim:Association id='as01' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='SubmissionSet01' targetObject='Document01'>"
			+ "<rim:Slot name='SubmissionSetStatus'><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot></rim:Association>"
			+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest></env:Body></env:Envelope>";

	/**
	 * RelatesTo repeats REQUEST's MessageID.
	 */
	private static final String REGISTRY_RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>urn:ihe:iti:2007:RegisterDocumentSet-bResponse</wsa:Action>"
			+ "<wsa:RelatesTo>urn:uuid:5f0c7d5e-1b1a-4c1e-9a55-000000000042</wsa:RelatesTo></env:Header>"
			+ "<env:Body><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>"
			+ "</env:Body></env:Envelope>";

	/**
	 * Synchronized because connection threads add to it while the test thread reads it.
	 */
	private final List<String> hl7 = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile because the feed's connection thread sets it and a later query's thread reads it.
	 */
	private volatile boolean fed = false;
	/**
	 * Not final so the second test can change it; JUnit makes a new instance per test method, so
	 * the other test sees this value.
	 */
	private String xdsId = "X815^^^&2.999.1.1&ISO";
	private ServerSocket pixManager;

	@After
	public void tearDown() throws Exception
	{
		if (pixManager != null)
			pixManager.close();
		// Clears the peer's stubs and recordings for the tests after this one.
		ProxyTestServer.get().peer().clear();
	}

	@Test
	public void patientFedToPixAndSubmissionGetsAffinityDomainId() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Port 0 lets the system pick a free port, bound to loopback only.
		pixManager = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "pix-manager").start();
		File con = new File(p.configDir(), "codemaps/global/PixManager_HL7Connection.xml");
		String map = new String(Files.readAllBytes(con.toPath()), StandardCharsets.UTF_8);
		// Only the digits of the first port value change; the group keeps the attribute text.
		p.writeCodeMap("global", con.getName(), map.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + pixManager.getLocalPort()));
		// The reload must follow the write, or the proxy would still dial the old port.
		p.reload();
		// Drops earlier recordings so received("/registry") counts only this post.
		p.peer().clear();
		p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);

		ProxyTestServer.Reply r = p.post("/EldaZo/registry", "application/soap+xml; charset=UTF-8; action=\"" + REGISTER + "\"", REQUEST);

		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// PIX query, PDQ, feed, PIX query again
		assertEquals(hl7.toString(), 4, hl7.size());
		// The first PIX query is named "IHE PIX Query" in QPD-1.
		assertTrue(hl7.get(0), hl7.get(0).contains("|QBP^Q23^QBP_Q21|") && hl7.get(0).contains("\rQPD|IHE PIX Query|"));
		// The PDQ query asks by the local ID 4711.
		assertTrue(hl7.get(1), hl7.get(1).contains("|QBP^Q22^QBP_Q21|") && hl7.get(1).contains("@PID.3.1^4711"));
		String adt = hl7.get(2);
		assertTrue(adt, adt.startsWith("MSH|^~\\&|EldaZo|EldaZo|PIX_MANAGER|PIX_FACILITY|"));
		assertTrue(adt, adt.contains("|ADT^A31^ADT_A05|"));
		// The feed carries what the PDQ answer returned: the HOSP ID and the name Doe^John.
		assertTrue(adt, adt.contains("\rPID|") && adt.contains("|4711^^^HOSP") && adt.contains("|Doe^John"));
		// fed is set by now, so this answer includes xdsId.
		assertTrue(hl7.get(3), hl7.get(3).contains("|QBP^Q23^QBP_Q21|"));

		List<ProxyTestServer.Received> got = p.peer().received("/registry");
		assertEquals(1, got.size());
		String fw = got.get(0).text();
		// the patient IDs of the submission set and the document entry switched, the source
		// patient ID kept
		String[] parts = fw.split("value=\"X815\\^\\^\\^&amp;2\\.999\\.1\\.1&amp;ISO\"", -1);
		// With limit -1, trailing empty parts are kept, so 3 parts means exactly two matches: the
		// set's and the entry's patientId. With the XDS namespace too, the forwarded value has
		// none.
		assertEquals(fw, 3, parts.length);
		// No value attribute still holds the local ID.
		assertTrue(fw, !fw.contains("value=\"" + LOCAL_ID + "\""));
		// The sourcePatientId slot keeps it.
		assertTrue(fw, fw.contains("<rim:Value>" + LOCAL_ID + "</rim:Value>"));
	}

	@Test
	public void affinityDomainIdWithNamespaceIsFoundAfterFeed() throws Exception
	{
		// the manager names the affinity domain's namespace, which differs from the local one (HOSP)
		xdsId = "X815^^^XDS&2.999.1.1&ISO";
		// Reruns the whole first test in this instance with the namespaced xdsId; tearDown runs
		// once after it.
		patientFedToPixAndSubmissionGetsAffinityDomainId();
	}

	/** the PIX manager and PDQ supplier: one thread per connection */
	private void accept()
	{
		try
		{
			while (true)
			{
				Socket s = pixManager.accept();
				// One thread per connection, so a connection the proxy keeps open doesn't block a
				// new one.
				new Thread(() -> serve(s), "pix-manager-con").start();
			}
		} catch (Exception e)
		{
			// closed
		}
	}

	private void serve(Socket s)
	{
		// The socket closes when the stream ends or an exception leaves the loop.
		try (Socket c = s)
		{
			String msg;
			while ((msg = read(c.getInputStream())) != null)
			{
				hl7.add(msg);
				String[] msh = segment(msg, "MSH");
				// MSH-1 is the separator itself, so msh[8] is MSH-9, the message type, and msh[9]
				// is MSH-10, the control ID.
				String type = msh[8];
				String head = "MSH|^~\\&|PIX_MANAGER|PIX_FACILITY|" + msh[2] + "|" + msh[3] + "|20240101120001||";
				String rsp;
				// Any message that isn't a query is taken as the feed.
				if (type.startsWith("QBP"))
				{
					String[] qpd = segment(msg, "QPD");
					// qpd[2] is QPD-2, the query tag; the join rebuilds the QPD segment as
					// received, empty fields included.
					String q = "\rMSA|AA|" + msh[9] + "\rQAK|" + qpd[2] + "|OK\r" + String.join("|", qpd) + "\r";
					if (type.startsWith("QBP^Q23"))
						rsp = head + "RSP^K23^RSP_K23|R" + msh[9] + "|P|2.5" + q + "PID|||4711^^^HOSP&2.999.1.2&ISO" + (fed ? "~" + xdsId : "") + "\r";
					else
						rsp = head + "RSP^K22^RSP_K21|R" + msh[9] + "|P|2.5" + q + "PID|1||4711^^^HOSP&2.999.1.2&ISO||Doe^John||19700101|M\r";
				} else
				{
					// Set before replying, so any later PIX query finds the affinity domain's ID.
					fed = true;
					rsp = head + "ACK^A31^ACK|R" + msh[9] + "|P|2.5\rMSA|AA|" + msh[9] + "\r";
				}
				OutputStream out = c.getOutputStream();
				out.write(0x0B);
				out.write(rsp.getBytes(StandardCharsets.UTF_8));
				out.write(new byte[] { 0x1C, 0x0D });
				out.flush();
			}
		} catch (Exception e)
		{
			// connection closed
		}
	}

	private static String[] segment(String msg, String name)
	{
		// Returns the first segment of that name; limit -1 keeps empty fields so indices match
		// field numbers, e.g. "QPD|IHE PIX Query|q1" gives qpd[2] = "q1".
		for (String seg : msg.split("\r"))
			if (seg.startsWith(name + "|"))
				return seg.split("\\|", -1);
		// In serve this is caught and the connection closes without an answer.
		throw new IllegalArgumentException("no " + name + " in " + msg);
	}

	/** @return the next MLLP framed message, null at the end of the stream */
	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// Drops the start byte wherever it appears and collects bytes up to the end byte.
		while ((c = in.read()) != -1 && c != 0x1C)
			if (c != 0x0B)
				b.write(c);
		// Stream ended before the end byte: the partial message is discarded.
		if (c == -1)
			return null;
		in.read(); // CR after the end byte
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
