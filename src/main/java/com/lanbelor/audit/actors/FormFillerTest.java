/*
 * Checks that the form audits stay valid when patient and form or prefill IDs are null. It builds
 * Form Manager, Form Receiver and Form Archiver audits with the same form filler participant and
 * checks each against the general rules, the ITI-34 rules or the ITI-36 rules.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.dicomsupp95.forms.FormArchiverAudit;
import com.lanbelor.audit.dicomsupp95.forms.FormManagerAudit;
import com.lanbelor.audit.dicomsupp95.forms.FormReceiverAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import org.junit.Test;

/**
 * Audits of a Form Filler's requests that carry no CDA document: the form services then know
 * neither patient nor document ID (both null) and the sender gave no ReplyTo, so the destination
 * is the anonymous address. The messages must still be valid.
 */
public class FormFillerTest {

	/**
	 * One participant is shared by all audits. Its address is the anonymous WS-Addressing one and
	 * it uses the same network address as the services.
	 */
	private static final ActiveParticipant FILLER = new ActiveParticipant(
			"http://www.w3.org/2005/08/addressing/anonymous", null, "20", "127.0.0.1", "2");

	@Test
	public void testWithoutDocument() throws Exception {
		ActiveParticipant manager = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormManager", null, null, "127.0.0.1", "2");
		// This manager audit sets the patient and the prefill ID to null explicitly and is checked
		// against the general rules.
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, new FormManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				FILLER, manager).setAuditSourceID("Spirit Form Manager").setAuditSourceType("1.3.6.1.4.1.21367.13.50.300140")
				.setPatient(null).setSourceIdCode("SFormManager").setPrepopID(null).build().getXML());
		// The ITI-34 check uses a builder that sets only the audit source ID, so every other value
		// keeps the builder's default.
		TestHelper.checkAgainstGazelle("IHE - ITI-34 Form Manager audit message [DICOM extension compatible]",
				new FormManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, FILLER, manager)
						.setAuditSourceID("Spirit Form Manager").build().getXML());

		ActiveParticipant receiver = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormReceiver", null, null, "127.0.0.1", "2");
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, new FormReceiverAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				FILLER, receiver).setAuditSourceID("Spirit Form Receiver").setPatient(null).setFormID(null).build().getXML());

		ActiveParticipant archiver = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/FormArchiver", null, null, "127.0.0.1", "2");
		// The archiver audit uses the serious failure outcome instead of nominal success, which
		// checks the ITI-36 rules on a failed request too.
		TestHelper.checkAgainstGazelle("IHE - ITI-36 Form Archiver audit message [DICOM extension compatible]",
				new FormArchiverAudit.Builder(EventOutcomeIndicatorCodes.SERIOUS_FAILURE, FILLER, archiver)
						.setAuditSourceID("Spirit Form Archiver").setPatient(null).setFormID(null).build().getXML());
	}
}
