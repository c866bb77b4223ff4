/*
 * Checks that registering a document through the cdr registry service leads to exactly one JSON
 * Notification at the peer's /cdr/Notification, carrying the document's metadata and the patient
 * id the PIX manager returned for the CDR domain. The test opens an MLLP listener on a free
 * loopback port and runs answerPixQuery on a daemon thread. It writes that port into the
 * PixManager_HL7Connection code map and reloads, so the proxy's PIX query reaches the listener.
 * answerPixQuery reads each framed message with readMllp and writes back a framed response that
 * lists two identifiers for the patient, one of them CDR-88 in domain 2.999.7.1. The assertions
 * parse the new notification and compare it with the values in REGISTER.
 */
package com.lanbelor.proxy.handler.cdr;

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

import org.json.JSONObject;
import org.junit.Test;

/**
 * The clinical data repository notification (handler CdrNotification, CDRNewDocumentNotification,
 * of the registry proxy service RegistryCDR, /EldaZo/registry/cdr): after the registry has accepted
 * a RegisterDocumentSet-b, the proxy asks the PIX manager (HL7 v2 QBP^Q23 over MLLP, a listener of
 * the test) for the patient's identifiers and posts one Notification (JSON) for the document to the
 * CDR (the peer's /cdr/Notification) with the patient's identifier of the CDR domain 2.999.7.1.
 */
public class CDRNewDocumentNotificationTest
{
	static final String DOC = "urn:uuid:0d2f1c3b-1111-4222-8333-444455556666";
	static final String PID = "4711^^^&amp;2.999.1.2&amp;ISO";

	/**
	 * Complete SOAP 1.2 request with its WS-Addressing header. It carries one document with class
	 * code 18842-5, title Discharge letter and uniqueId 2.999.1.2.7.1, and the assertions expect
	 * exactly these values in the notification.
	 */
	static final String REGISTER = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'><env:Header>"
			+ "<wsa:Action env:mustUnderstand='1'>urn:ihe:iti:2007:RegisterDocumentSet-b</wsa:Action><wsa:MessageID>urn:uuid:5f0c7d5e-1b1a-4c1e-9a55-000000000077</wsa:MessageID>"
			+ "<wsa:To>http://127.0.0.1/EldaZo/registry/cdr</wsa:To></env:Header><env:Body>"
			+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
			+ "<rim:ExtrinsicObject id='" + DOC + "' mimeType='text/xml' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'>"
			+ "<rim:Slot name='creationTime'><rim:ValueList><rim:Value>20240312101500</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Slot name='languageCode'><rim:ValueList><rim:Value>de-AT</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Name><rim:LocalizedString value='Discharge letter'/></rim:Name>"
			+ "<rim:Classification id='cl10' classificationScheme='urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a' classifiedObject='" + DOC + "' nodeRepresentation='18842-5'>"
			+ "<rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:Name><rim:LocalizedString value='Discharge summary'/></rim:Name></rim:Classification>"
			+ "<rim:ExternalIdentifier id='ei01' registryObject='" + DOC + "' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' value='" + PID + "'/>"
			+ "<rim:ExternalIdentifier id='ei02' registryObject='" + DOC + "' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' value='2.999.1.2.7.1'/>"
			+ "</rim:ExtrinsicObject><rim:RegistryPackage id='SubmissionSet01'>"
			+ "<rim:Slot name='submissionTime'><rim:ValueList><rim:Value>20240312101600</rim:Value></rim:ValueList></rim:Slot>"
			+ "<rim:ExternalIdentifier id='ei03' registryObject='SubmissionSet01' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' value='2.999.1.2.7.2'/>"
			+ "<rim:ExternalIdentifier id='ei05' registryObject='SubmissionSet01' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' value='" + PID + "'/>"
			+ "</rim:RegistryPackage><rim:Classification id='cl01' classifiedObject='SubmissionSet01' classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'/>"
			+ "<rim:Association id='as01' associationType='urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember' sourceObject='SubmissionSet01' targetObject='" + DOC + "'/>"
			+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest></env:Body></env:Envelope>";

	@Test
	public void registeredDocumentIsNotifiedToTheCdr() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// Port 0 lets the system pick a free port. Closing the socket at the end of the block
		// makes the listener's accept or read throw, which ends its thread.
		try (ServerSocket pix = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
		{
			// Daemon thread, so a listener still blocked on the socket cannot keep the JVM alive.
			Thread t = new Thread(() -> answerPixQuery(pix), "pix-manager");
			t.setDaemon(true);
			t.start();
			File con = new File(p.configDir(), "codemaps/global/PixManager_HL7Connection.xml");
			// Only the first port value is replaced; $1 keeps the matched key="port" value="
			// prefix and the digits after it become the listener's port.
			p.writeCodeMap("global", con.getName(), new String(Files.readAllBytes(con.toPath()), StandardCharsets.UTF_8)
					.replaceFirst("(key=\"port\" value=\")\\d+", "$1" + pix.getLocalPort()));
			p.reload();
			p.peer().answer("/registry", "application/soap+xml; charset=UTF-8", "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
					+ "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/></env:Body></env:Envelope>");
			p.peer().answer("/cdr/Notification", "application/json", "{}");
			// The peer log is not cleared here, so the count taken before the post is the
			// baseline; the new notification is the element at index before.
			int before = p.peer().received("/cdr/Notification").size();

			ProxyTestServer.Reply r = p.post("/EldaZo/registry/cdr", "application/soap+xml; charset=UTF-8; action=\"urn:ihe:iti:2007:RegisterDocumentSet-b\"", REGISTER);

			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			assertEquals(before + 1, p.peer().received("/cdr/Notification").size());
			JSONObject n = new JSONObject(p.peer().received("/cdr/Notification").get(before).text());
			assertEquals("Notification", n.getString("resourceType"));
			assertEquals("newDocument", n.getString("type"));
			// CDR-88 comes from the second identifier in the listener's PID segment, the one in
			// domain 2.999.7.1.
			assertEquals("Patient/CDR-88", n.getJSONObject("subject").getString("reference"));
			JSONObject doc = n.getJSONObject("document");
			assertEquals(DOC, doc.getString("id"));
			assertEquals("2.999.1.2.7.1", doc.getJSONObject("masterIdentifier").getString("value"));
			assertEquals("18842-5", doc.getJSONObject("class").getJSONArray("coding").getJSONObject(0).getString("code"));
			assertEquals("Discharge letter", doc.getString("description"));
		}
	}

	/** the PIX manager: each QBP^Q23 is answered with the patient's identifiers, one of them in the CDR domain */
	private static void answerPixQuery(ServerSocket pix)
	{
		// Accepts a single connection but answers any number of messages on it until readMllp
		// reports end of stream.
		try (Socket c = pix.accept())
		{
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			for (String msg; (msg = readMllp(in)) != null;)
			{
				// The split limit -1 keeps trailing empty fields, so field positions stay fixed.
				// If a message lacks MSH or QPD, the response line throws, and the exception ends
				// the listener.
				String[] msh = null, qpd = null;
				for (String seg : msg.split("\r"))
					if (seg.startsWith("MSH|"))
						msh = seg.split("\\|", -1);
					else if (seg.startsWith("QPD|"))
						qpd = seg.split("\\|", -1);
				// msh[2] and msh[3] are the query's sending application and facility, which become
				// the response's receiver. msh[9] is the query's control id, echoed in MSA, and
				// qpd[2] is the query tag echoed in QAK. The whole QPD is repeated, and PID-3
				// lists both identifiers separated by ~.
				String rsp = "MSH|^~\\&|PIX_MANAGER|PIX_FACILITY|" + msh[2] + "|" + msh[3] + "|20240101120001||RSP^K23^RSP_K23|R" + msh[9] + "|P|2.5\rMSA|AA|" + msh[9]
						+ "\rQAK|" + qpd[2] + "|OK\r" + String.join("|", qpd) + "\rPID|||4711^^^HOSP&2.999.1.2&ISO~CDR-88^^^&2.999.7.1&ISO\r";
				// MLLP framing: a start byte 0x0B, the message, then 0x1C 0x0D.
				out.write(0x0B);
				out.write(rsp.getBytes(StandardCharsets.UTF_8));
				out.write(new byte[] { 0x1C, 0x0D });
				out.flush();
			}
		} catch (Exception e)
		{
			// closed
		}
	}

	/**
	 * Collects bytes up to the 0x1C end byte, dropping 0x0B start bytes, then consumes the
	 * following byte (the 0x0D). For example, 0B 4D 53 48 1C 0D yields "MSH". End of stream before
	 * 0x1C returns null, even if some bytes were read.
	 */
	private static String readMllp(InputStream in) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != 0x1C)
			if (c != 0x0B)
				b.write(c);
		if (c == -1)
			return null;
		in.read();
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}
