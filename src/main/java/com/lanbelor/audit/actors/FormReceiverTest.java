/*
 * Builds a successful ITI-35 Form Receiver audit from fixed participants and values, then prints
 * its XML. It checks the message first with TestHelper's general format validator and then with
 * the XPath rules for the Form Receiver event.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.forms.FormReceiverAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * ITI-35 Submit Form audit of the Form Receiver, built the way the proxy's form receiver service
 * (SFormReceiverService.createAudit) builds it with its default settings.
 */
public class FormReceiverTest {

	@Test
	public void test() throws Exception {
		ActiveParticipant source = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormReceiver", null, null, "127.0.0.1", "2");
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:9090/FormFiller", null, "18", "localhost", "1");
		// Argument order is outcome, destination, source; the form receiver URL is the last
		// argument, and setFormID sets the form identifier the form rules allow at most once.
		FormReceiverAudit audit = new FormReceiverAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, destination, source)
				.setAuditSourceID("Spirit Form Receiver")
				.setAuditSourceType("1.3.6.1.4.1.21367.13.50.300141")
				.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
				.setSourceIdCode("SFormReceiver")
				.setFormID("1.2.40.0.34.99.4613.1.2.4")
				.build();
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		// Each check fails with an AssertionError that lists every broken rule and the whole
		// message.
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-35 Form Receiver audit message [DICOM extension compatible]", el);
	}
}
