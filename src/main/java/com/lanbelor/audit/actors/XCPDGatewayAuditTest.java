/*
 * Builds the ITI-55 audit message once for the initiating and once for the responding gateway from
 * the same shared participants, patient list and Base64-encoded query. Each audit is turned into a
 * DOM element, printed, and validated twice with TestHelper: first against the general Gazelle
 * check, then against the role-specific one. Both builders take the outcome first, then
 * RESPONDING, then INITIATING. The responding-gateway test differs only in setting no human
 * requestor.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.xcpd.XCPDInitiatingGatewayAudit;
import com.lanbelor.audit.dicomsupp95.xcpd.XCPDRespondingGatewayAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * ITI-55 Cross Gateway Patient Discovery audits of the initiating and the responding gateway.
 */
public class XCPDGatewayAuditTest {

	private static final ActiveParticipant INITIATING = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", "4711", null, "127.0.0.1", "2");
	private static final ActiveParticipant RESPONDING = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/XCPDRespondingGateway", "4712", null, "127.0.0.1", "2");
	/**
	 * Encoded once at class load from the UTF-8 bytes of the query XML, so both tests hand the
	 * same Base64 text, not raw XML, to the query participant object.
	 */
	private static final String QUERY = Base64.getEncoder().encodeToString("<queryByParameter xmlns=\"urn:hl7-org:v3\"><queryId root=\"1.2.840.114350.1.13.28.1.18.5.999\" extension=\"1840997084\"/><statusCode code=\"new\"/></queryByParameter>".getBytes(StandardCharsets.UTF_8));

	/**
	 * Returns a new list on each call, so the two tests never share one list instance; the single
	 * entry is an HL7 CX patient ID with an ISO assigning authority.
	 */
	private static LinkedList<String> patients() {
		LinkedList<String> li = new LinkedList<String>();
		li.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		return li;
	}

	@Test
	public void testInitiatingGateway() throws Exception {
		// The message ID is passed as bytes from getBytes() without a charset, so it is encoded
		// with the platform default charset.
		XCPDInitiatingGatewayAudit audit = new XCPDInitiatingGatewayAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, RESPONDING, INITIATING)
				.setAuditSourceID("TestAuditSourceID")
				.setAuditSourceType("4")
				.setHumanRequestor(new ActiveParticipant("jdoe", null, "John Doe", "127.0.0.1", "2"))
				.setMessageIdObject("1.2.840.114350.1.13.0.1.7.1.1^22a0f9e2".getBytes())
				.setPatients(patients())
				.setQuery(new ParticipantObject("1.2.840.114350.1.13.28.1.18.5.999^1840997086", null, QUERY, null, null))
				.build();
		Assert.assertNotNull(audit);
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-55 Initiating Gateway audit message [DICOM extension compatible]", el);
	}

	@Test
	public void testRespondingGateway() throws Exception {
		XCPDRespondingGatewayAudit audit = new XCPDRespondingGatewayAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, RESPONDING, INITIATING)
				.setAuditSourceID("TestAuditSourceID")
				.setAuditSourceType("4")
				.setMessageIdObject("1.2.840.114350.1.13.0.1.7.1.1^22a0f9e2".getBytes())
				.setPatients(patients())
				.setQuery(new ParticipantObject("1.2.840.114350.1.13.28.1.18.5.999^1840997086", null, QUERY, null, null))
				.build();
		Assert.assertNotNull(audit);
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-55 Responding Gateway audit message [DICOM extension compatible]", el);
	}
}
