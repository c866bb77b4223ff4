/*
 * Builds a successful ITI-34 Form Manager audit from fixed participants and values, then prints
 * its XML. It runs the message through two TestHelper validators: first the general format check
 * (schema plus a loopback syslog round trip), then the XPath rule set named for the Form Manager
 * event.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.forms.FormManagerAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * ITI-34 Retrieve Form audit of the Form Manager, built the way the proxy's form manager service
 * (SFormManagerService.createAudit) builds it with its default settings.
 */
public class FormManagerTest {

	@Test
	public void test() throws Exception {
		ActiveParticipant source = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormManager", null, null, "127.0.0.1", "2");
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:9090/FormFiller", null, "17", "localhost", "1");
		// The builder takes the outcome, then the destination, then the source, so the form filler
		// URL is passed before the form manager's own URL.
		FormManagerAudit audit = new FormManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, destination, source)
				.setAuditSourceID("Spirit Form Manager")
				.setAuditSourceType("1.3.6.1.4.1.21367.13.50.300140")
				.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
				.setSourceIdCode("SFormManager")
				.setPrepopID("1.2.40.0.34.99.4613.1.2.3")
				.build();
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));
		// The second validator is looked up by exact name, so a misspelt name throws
		// IllegalArgumentException instead of passing.
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-34 Form Manager audit message [DICOM extension compatible]", el);
	}
}
