package com.lanbelor.proxy.handler.cdr;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.stableEntry;
import static com.lanbelor.proxy.server.XdsMessages.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.TestPixManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The registry proxy service RegistryNotify (/EldaZo/registry/notify, handlers XdsRecipientMailNotify
 * and CdrExtractor): a provided and registered CDA with two vital signs goes to the repository;
 * then its intended recipient gets a mail (SMTP on 127.0.0.1:25, global SndMailCfg) and the CDR
 * gets both observations as FHIR JSON for the patient's ID of its domain (PIX manager).
 */
public class SubmissionNotificationHandlersTest
{
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	private static final String DOC = "urn:uuid:5d1e0c2a-7b3f-4c8d-9e0f-000000000201";

	@Test
	public void recipientMailedAndVitalSignsPostedToCdr() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		StringBuilder mail = new StringBuilder();
		// Binding port 25 fails if the port is taken or not permitted, and then the test fails
		// before anything is posted.
		try (TestPixManager pix = new TestPixManager(p, PID + "~P-4711^^^&2.999.7.1&ISO"); ServerSocket smtp = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.1")))
		{
			// The mail thread returns after QUIT or when the socket closes; the test joins it
			// later, with a limit.
			Thread t = new Thread(() -> receiveMail(smtp, mail));
			t.start();
			p.peer().answer("/repository", SOAP12, registryAnswer(PNR + "Response"));
			p.peer().answer("/cdr/Observation", "application/json", "{}");
			String ss = "urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000201";
			byte[] cda = Files.readAllBytes(Paths.get("src/test/resources/cda/VitalSigns.xml"));
			String pnr = "<xds:ProvideAndRegisterDocumentSetRequest xmlns:xds='urn:ihe:iti:xds-b:2007'>"
					+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><rim:RegistryObjectList>"
					+ stableEntry(20, PID, "2.999.1.7.20", null).replace("<rim:Slot name='creationTime'>",
							"<rim:Slot name='sourcePatientInfo'><rim:ValueList><rim:Value>PID-5|Muster^Max</rim:Value></rim:ValueList></rim:Slot>"
									+ "<rim:Name><rim:LocalizedString value='Vitalparameter'/></rim:Name><rim:Description><rim:LocalizedString value='Puls und Gewicht'/></rim:Description>"
									+ code("f0306f51-975f-434e-a61c-c59651d33983", "34133-9", "Summary of episode note")
									+ code("a09d5840-386c-46f2-b5ad-9c3699a4309d", "urn:ihe:pcc:xphr:2007", "Exchange of Personal Health Records")
									+ "<rim:Slot name='creationTime'>")
					+ "<rim:RegistryPackage id='" + ss + "'><rim:Slot name='intendedRecipient'><rim:ValueList><rim:Value>"
					+ xml("Klinikum Test^^^^^^^^^2.999.7|^Arzt^Eva|^^Internet^eva.arzt@clinic.localhost") + "</rim:Value></rim:ValueList></rim:Slot>"
					+ "<rim:ExternalIdentifier id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000202' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='"
					+ ss + "' value='" + xml(PID) + "'/></rim:RegistryPackage>"
					+ "<rim:Classification classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + ss + "' id='urn:uuid:3c9f1d2e-4a5b-4c6d-8e7f-000000000203'/>"
					+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest><xds:Document id='" + DOC + "'>" + Base64.getEncoder().encodeToString(cda)
					+ "</xds:Document></xds:ProvideAndRegisterDocumentSetRequest>";

			ProxyTestServer.Reply r = p.post("/EldaZo/registry/notify", contentType(PNR), request(PNR, null, pnr));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			assertEquals(1, p.peer().received("/repository").size());
			List<ProxyTestServer.Received> cdr = p.peer().received("/cdr/Observation");
			// The CDA holds two vital signs, so exactly two Observation posts are expected.
			assertEquals(2, cdr.size());
			JSONObject o = new JSONObject(cdr.get(0).text());
			assertEquals("Observation", o.getString("resourceType"));
			assertEquals("Patient/P-4711", o.getJSONObject("subject").getString("reference"));
			assertEquals("8867-4", o.getJSONObject("code").getJSONArray("coding").getJSONObject(0).getString("code"));
			// The first post must be the observation coded 8867-4 with value 72, given as a JSON
			// string.
			assertEquals("72", o.getJSONObject("valueQuantity").getString("value"));
			// Waits up to ten seconds for QUIT. If the wait times out, the assertion sees whatever
			// lines have arrived so far.
			t.join(10000);
			assertTrue(mail.toString(), mail.toString().contains("RCPT TO:<eva.arzt@clinic.localhost>") && mail.toString().contains("received a new document"));
		} finally
		{
			p.peer().clear();
		}
	}

	/**
	 * Builds a classification of DOC whose id is the scheme itself, so each scheme may be used
	 * only once per message; the codingScheme slot is always 2.16.840.1.113883.6.1.
	 */
	private static String code(String scheme, String code, String display)
	{
		return "<rim:Classification classificationScheme='urn:uuid:" + scheme + "' classifiedObject='" + DOC + "' id='urn:uuid:" + scheme + "' nodeRepresentation='" + code
				+ "'><rim:Slot name='codingScheme'><rim:ValueList><rim:Value>2.16.840.1.113883.6.1</rim:Value></rim:ValueList></rim:Slot><rim:Name><rim:LocalizedString value='"
				+ display + "'/></rim:Name></rim:Classification>";
	}

	/** a mail server taking one mail: the client's commands and the message end up in mail */
	private static void receiveMail(ServerSocket smtp, StringBuilder mail)
	{
		try (Socket s = smtp.accept())
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// The greeting must come first, since an SMTP client waits for it before sending
			// anything.
			out.print("220 mail.localhost\r\n");
			out.flush();
			boolean data = false;
			for (String l; (l = in.readLine()) != null;)
			{
				synchronized (mail)
				{
					mail.append(l).append('\n');
				}
				// Chosen from the state before this line: inside DATA, lines get no reply until
				// the lone ".", which gets 250. Outside DATA, DATA gets 354, QUIT gets 221 and
				// every other command gets 250. For example, DATA gives 354 and enters data mode,
				// Subject: x gives no reply, and "." gives 250 queued.
				String reply = data ? (l.equals(".") ? "250 queued" : null) : l.startsWith("DATA") ? "354 go on" : l.startsWith("QUIT") ? "221 bye" : "250 ok";
				// Must follow the reply choice, which depends on the old state.
				data = data ? !l.equals(".") : l.startsWith("DATA");
				if (reply != null)
				{
					out.print(reply + "\r\n");
					out.flush();
				}
				if (l.startsWith("QUIT"))
					return;
			}
		} catch (Exception e)
		{
			// closed
		}
	}
}
