/*
 * Builds one ITI-36 Form Archiver audit and checks its XML against the general rules and the
 * ITI-36 rules. FormArchiverAudit.Builder takes the outcome, destination and source in its
 * constructor, and the setters add the audit source, patient, source ID code and form ID before
 * build turns them into an audit with XML.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.forms.FormArchiverAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * ITI-36 Archive Form audit of the Form Archiver, built the way the proxy's form archiver service
 * (SFormArchiverService.createAudit) builds it with its default settings.
 */
public class FormArchiverTest {

	@Test
	public void test() throws Exception {
		// The source is the archiver endpoint, and the destination is a form filler endpoint with
		// its own host and access point type.
		ActiveParticipant source = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormArchiver", null, null, "127.0.0.1", "2");
		ActiveParticipant destination = new ActiveParticipant("http://127.0.0.1:9090/FormFiller", null, "19", "localhost", "1");
		FormArchiverAudit.Builder builder = new FormArchiverAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, destination, source);
		builder.setAuditSourceID("Spirit Form Archiver");
		builder.setAuditSourceType("1.3.6.1.4.1.21367.13.50.300142");
		builder.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		builder.setSourceIdCode("SFormArchiver");
		builder.setFormID("1.2.40.0.34.99.4613.1.2.5");
		// The XML is printed before both checks, so the message can be seen even when a check
		// fails.
		Element el = builder.build().getXML();
		System.out.println(AuditLib.toString(el));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-36 Form Archiver audit message [DICOM extension compatible]", el);
	}
}
