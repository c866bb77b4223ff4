/*
 * Sends a RetrieveForm for DischargeForm to the form manager, reads the form URL from the answer
 * and follows the prepopURL it carries. The form URL must start at the test peer's /rfd with
 * formID, instanceID and archiveURL in that order. The decoded prepop URL must point back at the
 * proxy's own form manager. Fetching it once returns the prepop patient data; fetching it again
 * gives status 500.
 */
package com.lanbelor.proxy.server.rfd;

import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.net.URLDecoder;

import org.junit.Test;

/**
 * The RFD form manager (/EldaZo/FormManager, ITI-34, LDIF Proxy-Service-FormManager, code map
 * FormManager): a RetrieveForm for the known form DischargeForm is answered with the form's URL
 * (the service's destination) carrying the URLs of the stored prepop and context data; the prepop
 * data is then served once by GET and is gone the second time.
 */
public class SFormManagerServiceTest
{
	/**
	 * The prepop data is the patient element. workflowData carries the formID, instanceID and
	 * archive URL that the answer's form URL must echo.
	 */
	static final String RETRIEVE_FORM = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:rfd=\"urn:ihe:iti:rfd:2007\">"
			+ "<soap:Header><wsa:MessageID>urn:uuid:5b1f3c2a-9d7e-4e61-8a0b-1c2d3e4f5a6b</wsa:MessageID><wsa:Action>urn:ihe:iti:2007:RetrieveForm</wsa:Action>"
			+ "<wsa:To>http://127.0.0.1/EldaZo/FormManager</wsa:To></soap:Header>"
			+ "<soap:Body><rfd:RetrieveFormRequest><rfd:prepopData><patient xmlns=\"urn:example:prepop\"><id>4711</id><name>Anna Muster</name></patient></rfd:prepopData>"
			+ "<rfd:workflowData><rfd:formID>DischargeForm</rfd:formID><rfd:encodedResponse>false</rfd:encodedResponse>"
			+ "<rfd:archiveURL>http://127.0.0.1/EldaZo/FormArchiver</rfd:archiveURL><rfd:context><ward>3B</ward></rfd:context>"
			+ "<rfd:instanceID>inst-1</rfd:instanceID></rfd:workflowData></rfd:RetrieveFormRequest></soap:Body></soap:Envelope>";

	@Test
	public void retrievedFormsPrepopDataIsServedOnce() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();

		ProxyTestServer.Reply r = p.post("/EldaZo/FormManager", "application/soap+xml; charset=utf-8; action=\"urn:ihe:iti:2007:RetrieveForm\"", RETRIEVE_FORM);

		assertEquals(r.body, 200, r.status);
		assertEquals(r.body, "200", xpath(r.body, "//*[local-name()='RetrieveFormResponse']/*[local-name()='responseCode']"));
		String url = xpath(r.body, "//*[local-name()='form']/*[local-name()='URL']");
		assertTrue(url, url.startsWith(p.peer().url() + "/rfd?formID=DischargeForm&instanceID=inst-1&archiveURL="));
		// The regex keeps the value of the prepopURL query parameter up to the next & and
		// URL-decodes it. The value is percent-encoded because it sits inside the form URL; for
		// example, %2F becomes /.
		String prepopUrl = URLDecoder.decode(url.replaceFirst(".*[?&]prepopURL=([^&]*).*", "$1"), "UTF-8");
		assertTrue(prepopUrl, prepopUrl.startsWith(p.baseUrl() + "/EldaZo/FormManager?prepopURL="));

		// p.get takes a path, so the proxy's base URL is cut off the front of the decoded absolute
		// URL.
		ProxyTestServer.Reply first = p.get(prepopUrl.substring(p.baseUrl().length()));
		assertEquals(first.body, 200, first.status);
		assertEquals(first.body, "Anna Muster", xpath(first.body, "//*[local-name()='name']"));
		// The prepop data is served only once, so the same URL now fails; the test pins that
		// failure to status 500.
		assertEquals(500, p.get(prepopUrl.substring(p.baseUrl().length())).status);
	}
}
