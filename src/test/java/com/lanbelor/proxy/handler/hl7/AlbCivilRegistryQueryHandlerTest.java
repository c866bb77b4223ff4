/*
 * Makes the peer's PDQ supplier answer with no patient and its civil registry answer with one
 * person. It then posts a PDQ v3 query carrying a national id. The test checks the single registry
 * request and the PDQ response the proxy builds from the registry's data.
 */
package com.lanbelor.proxy.handler.hl7;

import static com.lanbelor.proxy.Hl7V3TestMessages.answer;
import static com.lanbelor.proxy.Hl7V3TestMessages.message;
import static com.lanbelor.proxy.Hl7V3TestMessages.soap;
import static com.lanbelor.proxy.Hl7V3TestMessages.xpath;
import static org.junit.Assert.assertEquals;

import com.lanbelor.proxy.ProxyTestServer;

import java.util.List;

import org.junit.Test;

/**
 * The shipped service PDQV3CivilRegistry (/SpiritProxy/PDQV3/civilregistry): the PDQ supplier finds
 * no patient, so the handler AlbCivilRegistry asks the civil registry for the national id
 * (domain 2.999.7.1) of the query and answers the person it returns.
 */
public class AlbCivilRegistryQueryHandlerTest
{
	/**
	 * SOAP action of the PDQ query; it goes into both the content type and the envelope.
	 */
	private static final String PDQ = "urn:hl7-org:v3:PRPA_IN201305UV02";

	/**
	 * Canned registry reply: a GovTalk envelope wrapping a SOAP 1.2 GetPersonByNID response with
	 * one table row. The nid, MBIEMRI and GJINIA values reappear below as patient id, family name
	 * and gender.
	 */
	private static final String REGISTRY_RSP = "<GovTalkMessage xmlns='http://www.govtalk.gov.uk/CM/envelope'><EnvelopeVersion>2.0</EnvelopeVersion>"
			+ "<Header><MessageDetails><Class>TRA_GETPERSONALDATA</Class><Qualifier>response</Qualifier><Function>submit</Function></MessageDetails></Header>"
			+ "<GovTalkDetails><Keys/></GovTalkDetails><Body><soap12:Envelope xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'><soap12:Body>"
			+ "<GetPersonByNIDResponse xmlns='http://eDPGJC.org/'><GetPersonByNIDResult><NewDataSet><Table><nid>J12345678A</nid>"
			+ "<MBIEMRI>Hoxha</MBIEMRI><EMRI>Arta</EMRI><ATESIA>Petrit</ATESIA><GJINIA>F</GJINIA><datalindja>19800115</datalindja><GjCiv>M</GjCiv>"
			+ "<RRUGA>Rruga e Durresit 12</RRUGA><EmQarku>Tirane</EmQarku><VENDLINDJA>Tirane</VENDLINDJA></Table></NewDataSet></GetPersonByNIDResult>"
			+ "</GetPersonByNIDResponse></soap12:Body></soap12:Envelope></Body></GovTalkMessage>";

	@Test
	public void emptyPdqAnswerIsFilledFromTheCivilRegistry() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		answer(p, "/pdqv3", "urn:hl7-org:v3:PRPA_IN201306UV02", "PRPA_IN201306UV02_empty");
		p.peer().answer("/civilregistry", "application/soap+xml; charset=UTF-8", REGISTRY_RSP);
		String rq = message("PRPA_IN201305UV02").replace("<livingSubjectName>",
				"<livingSubjectId><value root=\"2.999.7.1\" extension=\"J12345678A\"/><semanticsText>LivingSubject.id</semanticsText></livingSubjectId><livingSubjectName>");

		ProxyTestServer.Reply r = p.post("/SpiritProxy/PDQV3/civilregistry", "application/soap+xml; charset=UTF-8; action=\"" + PDQ + "\"",
				soap(PDQ, p.baseUrl() + "/SpiritProxy/PDQV3/civilregistry", rq));

		List<ProxyTestServer.Received> got = p.peer().received("/civilregistry");
		assertEquals(1, got.size());
		// Matching by local names only keeps the check independent of namespace prefixes; the
		// V_NID element must hold the query's id.
		assertEquals(got.get(0).text(), "J12345678A", xpath(got.get(0).text(), "//*[local-name()='GetPersonByNID']/*[local-name()='V_NID']"));
		// The response code is OK and a patient is present even though the supplier found none,
		// which shows the answer was built from the registry reply.
		assertEquals(r.body, "OK", xpath(r.body, "//v3:queryAck/v3:queryResponseCode/@code"));
		assertEquals(r.body, "J12345678A", xpath(r.body, "//v3:subject1/v3:patient/v3:id[@root='2.999.7.1']/@extension"));
		assertEquals(r.body, "Hoxha", xpath(r.body, "//v3:patientPerson/v3:name/v3:family"));
		assertEquals(r.body, "F", xpath(r.body, "//v3:patientPerson/v3:administrativeGenderCode/@code"));
	}
}
