/*
 * Exercises the PIX manager's patient-record audits, reading the EventActionCode back from the
 * built XML before validation. The HL7 v2 update uses pipe-separated application/facility
 * identities, while the v3 tests share the URL-based DESTINATION and SOURCE. Each test runs the
 * general validator and then the rule set for its transaction. The rule sets accept C or U for
 * ITI-8 create/update and C, U or D for ITI-44, so the explicit assertion is what pins the action
 * code.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerAudit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerV3Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceV3Audit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Patient update audits: a revised patient (update "U") and a merged-away patient (delete "D"),
 * HL7 v2 (ITI-8) and HL7 v3 (ITI-44), as the PIX manager records them.
 */
public class PUNTest {

	/**
	 * Used by the v3 tests only; the v2 test builds its own participants inline.
	 */
	private static final ActiveParticipant DESTINATION = new ActiveParticipant("http://127.0.0.1:8080/SpiritProxy/PIXManager", null, null, "127.0.0.1", "2");
	private static final ActiveParticipant SOURCE = new ActiveParticipant("http://www.w3.org/2005/08/addressing/anonymous", "4711", null, "127.0.0.1", "2");

	@Test
	public void testUpdateV2() throws Exception {
		// setUpdate(true) is what should turn the action code into "U"; the v2 message ID is a
		// plain MSH-10 control ID given as bytes.
		Element el = new PatientIdentifierCrossReferenceManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("PIXManager|Facility", null, null, "127.0.0.1", "2"),
				new ActiveParticipant("PIXSource|Facility", null, null, "127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setMessageIdObject("MSG-A08".getBytes())
				.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setUpdate(true).build().getXML();
		System.out.println(AuditLib.toString(el));
		// getElementsByTagName returns descendants in document order; item(0) is the only
		// EventIdentification the rules allow.
		Assert.assertEquals("U", ((Element) el.getElementsByTagName("EventIdentification").item(0)).getAttribute("EventActionCode"));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-8 Patient Identifier Cross-reference Manager or Document Registry Actor audit message (Create or Update) [DICOM extension compatible]", el);
	}

	@Test
	public void testUpdateV3() throws Exception {
		// v3 message IDs are given as root^extension, which the ITI-44 rules need as a non-empty
		// "II" detail on the patient.
		Element el = new PatientIdentifierCrossReferenceManagerV3Audit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, DESTINATION, SOURCE)
				.setAuditSourceID("TestAuditSourceID").setMessageIdObject("1.2.3.4^201302".getBytes())
				.setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setUpdate(true).build().getXML();
		// The ITI-44 rules accept C, U or D, so only this assertion proves that setUpdate(true)
		// took effect.
		Assert.assertEquals("U", ((Element) el.getElementsByTagName("EventIdentification").item(0)).getAttribute("EventActionCode"));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, el);
		TestHelper.checkAgainstGazelle("IHE - ITI-44 Patient Identity Cross-reference Manager audit message [DICOM extension compatible]", el);
	}

	@Test
	public void testMergeV3() throws Exception {
		// the merge of ITI-44: the patient merged away is deleted, the surviving one updated
		Element deleted = new PatientIdentitySourceV3Audit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, DESTINATION, SOURCE)
				.setAuditSourceID("TestAuditSourceID").setMessageIdObject("1.2.3.4^201304".getBytes())
				.setPatient("15001^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setEventActionCode("D").build().getXML();
		// The merged-away patient uses ID 15001 so the record cannot be confused with patient
		// 15000 of the other tests.
		Assert.assertEquals("D", ((Element) deleted.getElementsByTagName("EventIdentification").item(0)).getAttribute("EventActionCode"));
		TestHelper.checkAgainstGazelle(TestHelper.GENERAL, deleted);
		TestHelper.checkAgainstGazelle("IHE - ITI-44 Patient Identity Source audit message [DICOM extension compatible]", deleted);
	}
}
