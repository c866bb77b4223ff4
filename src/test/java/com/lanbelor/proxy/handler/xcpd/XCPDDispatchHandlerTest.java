/*
 * Stubs the peer's /xcpd-de endpoint with an answer that carries two other IDs, posts a query
 * whose patient address names DE, then checks both the request the peer received and the answer
 * the caller got.
 */
package com.lanbelor.proxy.handler.xcpd;

import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The shipped service XCPDDispatch (/EldaZo/XCPD/dispatch): XcpdDispatch sends a Cross Gateway
 * Patient Discovery request naming the country DE in the patient's address to DE's responding
 * gateway (global DE_CFG) with DE's receiver device; XcpdExternalIdentifier keeps only the other
 * identifiers of the home domain 2.999.1.2 in the answer.
 */
public class XCPDDispatchHandlerTest
{
	private static final String XCPD = "urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery";
	private static final String XCPD_RSP = "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery";

	@Test
	public void queryGoesToTheCountrysGatewayAndOtherIdsAreFiltered() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		String rsp = message("PRPA_IN201306UV02").replace("<birthTime value=\"19630804\"/>", "<birthTime value=\"19630804\"/>"
						+ "<asOtherIDs classCode=\"PAT\"><id root=\"2.999.1.2\" extension=\"P-4711\"/></asOtherIDs>"
						+ "<asOtherIDs classCode=\"PAT\"><id root=\"2.999.9.9\" extension=\"S-1001\"/></asOtherIDs>");
		p.peer().answer("/xcpd-de", "application/soap+xml; charset=UTF-8", soap(XCPD_RSP, "http://www.w3.org/2005/08/addressing/anonymous", rsp));
		// The country in this added patientAddress parameter is what selects DE's gateway.
		String rq = message("PRPA_IN201305UV02").replace("<livingSubjectName>",
				"<patientAddress><value><country>DE</country></value><semanticsText>Patient.addr</semanticsText></patientAddress><livingSubjectName>");

		// SOAP 1.2 carries the action as a parameter of the content type.
		ProxyTestServer.Reply r = p.post("/EldaZo/XCPD/dispatch", "application/soap+xml; charset=UTF-8; action=\"" + XCPD + "\"",
				soap(XCPD, p.baseUrl() + "/EldaZo/XCPD/dispatch", rq));

		List<ProxyTestServer.Received> got = p.peer().received("/xcpd-de");
		assertEquals(1, got.size());
		// The receiver device was rewritten to DE's before forwarding.
		assertEquals("2.999.6.5.1", xpath(got.get(0).text(), "//v3:PRPA_IN201305UV02/v3:receiver/v3:device/v3:id/@root"));
		assertEquals(r.body, "OK", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
		assertEquals(r.body, "P-4711", xpath(r.body, "//v3:subject1/v3:patient/v3:id/@extension"));
		assertEquals(r.body, "2.999.1.2", xpath(r.body, "//v3:patientPerson/v3:asOtherIDs/v3:id/@root"));
	}
}
