/*
 * Exercises four ITI-8 patient identity audit builders: cross-reference manager create or update,
 * identity source create or update, identity source merge and cross-reference manager merge. Each
 * test passes NOMINAL_SUCCESS and the same two ActiveParticipants, in the same order, to its
 * Builder, then sets the audit source, a message id of the bytes of "123", one patient and a
 * source id code. Each test asserts the audit is non-null, calls getXML once and reuses that
 * element for printing, for writing a per-test file, and for two checks: the general format
 * validator and the matching ITI-8 validator.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerAudit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceAudit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourcePatientIdentityMerge;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class PDQQueryTest {

	@Test
	public void testPatIdCrossRefManagerOrDocRegActor() throws Exception {
		// The first participant's id joins "HL7DestinationID" and "Destination" with a '|', and
		// the second does the same for the source. All four tests repeat this pair in this order.
		PatientIdentifierCrossReferenceManagerAudit audit = new PatientIdentifierCrossReferenceManagerAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId","127.0.0.1", "2"),
				new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId","127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType").setMessageIdObject("123".getBytes()).setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setSourceIdCode("sourceIDCode").build();
		
		// This assertion only rules out a null result from build(); the message content is judged
		// by the validators below.
		Assert.assertNotNull(audit);

		// getXML is called once and the same element is used for printing, the file and both
		// validations.
		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));

		// Each test in this class writes a distinct file name, so no test here overwrites
		// another's output.
		File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceManager.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();

		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				el);
		// The ITI-8 validator named here is for the cross-reference manager or document registry
		// create or update message, matching the Builder used above.
		TestHelper.checkAgainstGazelle(
				"IHE - ITI-8 Patient Identifier Cross-reference Manager or Document Registry Actor audit message (Create or Update) [DICOM extension compatible]",
				el);
	}

	@Test
	public void testSource() throws Exception {
		
		LinkedList<String> patList = new LinkedList<String>();
		patList.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		
		// Unlike the manager builders, the identity source builder also sets a human requestor
		// participant at 127.0.0.1.
		PatientIdentitySourceAudit audit = new PatientIdentitySourceAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId","127.0.0.1", "2"),
				new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId","127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setAuditSourceType("4").setHumanRequestor(new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2")).setMessageIdObject("123".getBytes()).setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setSourceIdCode("sourceIDCode").build();

		Assert.assertNotNull(audit);

		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));

		File f = new File("test/testData/auditGenerated/PatientIdentitySource.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();

		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				el);
		// The source create or update message is checked against the Patient Identity Source ITI-8
		// validator.
		TestHelper.checkAgainstGazelle(
				"IHE - ITI-8 Patient Identity Source Actor audit message (Create or Update) [DICOM extension compatible]",
				el);
	}

	@Test
	public void testMerge() throws Exception {
		// The merge message from the identity source also carries a human requestor, with the
		// free-string source type used by the manager tests.
		PatientIdentitySourcePatientIdentityMerge audit = new PatientIdentitySourcePatientIdentityMerge.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId","127.0.0.1", "2"),
				new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId","127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType").setHumanRequestor(new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2")).setMessageIdObject("123".getBytes()).setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setSourceIdCode("sourceIDCode").build();
		
		Assert.assertNotNull(audit);

		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));

		File f = new File("test/testData/auditGenerated/PatientIdentitySourcePatientIdentityMerge.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();

		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				el);
		// Merge messages use the Merge Patient ID validators rather than the Create or Update
		// ones.
		TestHelper.checkAgainstGazelle(
				"IHE - ITI-8 Patient Identity Source Actor audit message (Merge Patient ID) [DICOM extension compatible]",
				el);
	}

	@Test
	public void testPatientIdentifierCrossRefManagerMerge() throws Exception {
		// Like the create or update manager test, the manager merge builder gets no human
		// requestor.
		PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit audit = new PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit.Builder(EventOutcomeIndicatorCodes.NOMINAL_SUCCESS,
				new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId","127.0.0.1", "2"),
				new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId","127.0.0.1", "2"))
				.setAuditSourceID("TestAuditSourceID").setAuditSourceType("testAuditSourceType").setMessageIdObject("123".getBytes()).setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO").setSourceIdCode("sourceIDCode").build();
		
		Assert.assertNotNull(audit);

		Element el = audit.getXML();
		System.out.println(AuditLib.toString(el));

		File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceManagerPatientIdentityMerge.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();

		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",
				el);
		// This is the cross-reference manager or document registry Merge Patient ID validator.
		TestHelper.checkAgainstGazelle(
				"IHE - ITI-8 Patient Identity Cross-reference Manager or Document Registry audit message (Merge Patient ID) [DICOM extension compatible]",
				el);
	}

}
