/*
 * Checks that a ProvideAndRegister request to the repository service is queued rather than
 * forwarded while the queue is stopped, and that it is delivered after a restart. The test stops
 * ForwardManag first, posts the request and expects an immediate success, no repository call and
 * exactly one CREATED ProxySoap order aimed at the peer's /repository. Then it calls
 * /EldaZo/reload?fq and polls for up to 20 seconds until the peer has the submission and order
 * returns an empty string. The stop must happen before the post, or the running queue could
 * deliver the order before it is inspected.
 */
package com.lanbelor.proxy.handler.fq.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.log.base.Action;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

/**
 * The forward queue of the running proxy: a submission to the repository proxy
 * (ProvideAndRegisterDocumentSet-b, LDIF Proxy-Service-Repository cn=1 with the handler XdsSubmitFq)
 * is answered at once and written to table PFW; the queue inside the proxy (FQ_DEFAULT_CFG
 * RunFQInProxy), started again by the reload servlet's ?fq, hands it to ProxySoapFwHandler, which
 * sends it through the proxy's FQ service (/EldaZo/FQService) to the repository at
 * $PEER_URL/repository, and removes the order once delivered.
 */
public class XdsSubmitFqHandlerTest
{
	private static final String PNR = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
	private static final String SUBSET = "urn:uuid:3b0c3c5e-0000-4000-8000-00000000f0a1";

	/**
	 * A submission holding only a submission set and its classification, with no documents; SUBSET
	 * is what the test later looks for in the delivered request.
	 */
	private static final String REQUEST = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action env:mustUnderstand='1'>" + PNR + "</wsa:Action>"
			+ "<wsa:MessageID>urn:uuid:3b0c3c5e-0000-4000-8000-00000000f0a2</wsa:MessageID>"
			+ "<wsa:To>http://127.0.0.1/EldaZo/repository</wsa:To></env:Header>"
			+ "<env:Body><xdsb:ProvideAndRegisterDocumentSetRequest xmlns:xdsb='urn:ihe:iti:xds-b:2007'>"
			+ "<lcm:SubmitObjectsRequest xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'>"
			+ "<rim:RegistryObjectList><rim:RegistryPackage id='" + SUBSET + "'/>"
			+ "<rim:Classification classificationScheme='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd' classifiedObject='" + SUBSET + "' id='urn:uuid:3b0c3c5e-0000-4000-8000-00000000f0a3'/>"
			+ "</rim:RegistryObjectList></lcm:SubmitObjectsRequest></xdsb:ProvideAndRegisterDocumentSetRequest></env:Body></env:Envelope>";

	private static final String REPOSITORY_RSP = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope' xmlns:wsa='http://www.w3.org/2005/08/addressing'>"
			+ "<env:Header><wsa:Action>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse</wsa:Action></env:Header>"
			+ "<env:Body><rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>"
			+ "</env:Body></env:Envelope>";

	/**
	 * Lists the XdsSubmit rows as type|status|destination, each row followed by ";". For one new
	 * order this is HANDLER:ProxySoap|CREATED|<peer>/repository;, and the empty string means no
	 * order is left.
	 */
	private static String order(ProxyTestServer p) throws Exception
	{
		try (Connection c = p.db(); PreparedStatement st = c.prepareStatement("SELECT PFW_TYPE, PFW_STATUS, PFW_DST FROM PFW WHERE PFW_GROUP = 'XdsSubmit'"))
		{
			ResultSet rs = st.executeQuery();
			String s = "";
			while (rs.next())
				s += rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + ";";
			return s;
		}
	}

	@Test
	public void submissionQueuedAndDelivered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().answer("/repository", "application/soap+xml", REPOSITORY_RSP);
		// the queue stopped, so the order stays in PFW until ?fq starts it again
		ForwardManag.getInstance().stop(new ArchiveLogMessage(new Action("test"), "stop forward queue"));

		ProxyTestServer.Reply r = p.post("/EldaZo/repository", "application/soap+xml; charset=UTF-8; action=\"" + PNR + "\"", REQUEST);
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// While the queue is stopped, the immediate success answer must come from the proxy and
		// not from the repository.
		assertEquals(0, p.peer().received("/repository").size());
		assertEquals("HANDLER:ProxySoap|CREATED|" + p.peer().url() + "/repository;", order(p));

		// Restarts the forward queue, which then picks up the order left in PFW.
		assertEquals(200, p.get("/EldaZo/reload?fq").status);
		long end = System.currentTimeMillis() + 20000;
		// Waits until the repository has been called and the order removed, because either can
		// happen first.
		while ((p.peer().received("/repository").isEmpty() || order(p).length() > 0) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		List<ProxyTestServer.Received> got = p.peer().received("/repository");
		assertEquals(1, got.size());
		assertTrue(got.get(0).text(), got.get(0).text().contains(SUBSET));
		// Delivery must remove the order; a row still present would show it was kept despite the
		// success answer.
		assertEquals("", order(p));
	}
}
