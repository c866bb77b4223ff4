/*
 * Builds one ITI-8 patient identity feed audit and passes it through TestHelper. validate is run
 * with the GENERAL schema checks and with named rule sets that must match the event, and
 * sendAndReceive runs over each transport and syslog format. Each check starts from a new feed
 * because some tests change the element in place.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.ActorStartStop;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The checks of the audit tests reject wrong messages, and an audit arrives intact over each
 * transport and syslog format the audit repository configuration offers.
 */
public class TestHelperTest {

	/**
	 * The name under which TestHelper looks up the ITI-8 source rules.
	 */
	private static final String ITI8_SOURCE = "IHE - ITI-8 Patient Identity Source Actor audit message (Create or Update) [DICOM extension compatible]";

	/**
	 * Each call builds a new element: success outcome, the manager and the source as participants,
	 * a fixed source id, a message id and one patient.
	 */
	private static Element feed() {
		return new PatientIdentitySourceAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("PIXManager|Facility", null, null, "127.0.0.1", "2"),
				new ActiveParticipant("PIXSource|Facility", null, null, "127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setMessageIdObject("MSG-1".getBytes())
				.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").build().getXML();
	}

	@Test
	public void testSchemaRejectsBrokenMessage() throws Exception {
		Element el = feed();
		Assert.assertTrue(TestHelper.validate(TestHelper.GENERAL, el).isEmpty());
		// The test expects the schema to reject the value 3 for the outcome indicator, while the
		// unchanged feed passed.
		el.getElementsByTagName("EventIdentification").item(0).getAttributes().getNamedItem("EventOutcomeIndicator").setNodeValue("3");
		List<String> failures = TestHelper.validate(TestHelper.GENERAL, el);
		Assert.assertFalse(failures.isEmpty());
		// The wording of the failure is not fixed, so either the attribute name or the bad value
		// counts as proof.
		Assert.assertTrue(failures.toString(), failures.get(0).contains("EventOutcomeIndicator") || failures.get(0).contains("'3'"));
	}

	@Test
	public void testRulesRejectWrongEvent() throws Exception {
		Assert.assertTrue(TestHelper.validate(ITI8_SOURCE, feed()).isEmpty());
		// a start audit is no ITI-8 audit
		Element start = new ActorStartStop.Builder(true, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "PIX_MANAGER", "PIX_MANAGER").build().getXML();
		Assert.assertTrue(TestHelper.validate(TestHelper.GENERAL, start).isEmpty());
		// A start audit passes the general schema but not the ITI-8 rules, which shows that the
		// rules check the event and not only the structure.
		Assert.assertFalse(TestHelper.validate(ITI8_SOURCE, start).isEmpty());
		// a feed without patient
		Element el = feed();
		el.removeChild(el.getElementsByTagName("ParticipantObjectIdentification").item(0));
		Assert.assertFalse(TestHelper.validate(ITI8_SOURCE, el).isEmpty());
		// a stop audit is no start audit
		Element stop = new ActorStartStop.Builder(false, EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, "PIX_MANAGER", "PIX_MANAGER").build().getXML();
		Assert.assertFalse(TestHelper.validate("IHE - DICOM - Application Entity Start [DICOM extension compatible]", stop).isEmpty());
		Assert.assertTrue(TestHelper.validate("IHE - DICOM - Application Entity Stop [DICOM extension compatible]", stop).isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void testUnknownValidator() throws Exception {
		// An unknown validator name must raise an argument error rather than return an empty or
		// failing list.
		TestHelper.validate("no such validator", feed());
	}

	@Test
	public void testTransports() throws Exception {
		Element el = feed();
		// Tries all four combinations of transport and syslog format; the received element must
		// serialize to the same text as the sent one.
		for (String transport : new String[] { "UDP", "TCP" }) {
			for (String format : new String[] { "RFC5424", "RFC3164" }) {
				Element received = TestHelper.sendAndReceive(el, transport, format);
				Assert.assertEquals(transport + " " + format, AuditLib.toString(el), AuditLib.toString(received));
			}
		}
	}
}
