/*
 * Builds a Begin Transferring DICOM Instances audit message through its Builder. The message has
 * one patient, three extra known participants and three study objects. It is printed, written to a
 * file and checked against both the event-specific validator and the general message format
 * validator.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.BeginTransferringDICOMInstancesAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.UUID;

import org.junit.Test;

public class BeginTransferringDICOMInstancesTest {

	@Test
	public void test() throws Exception {

		LinkedList<String> patients = new LinkedList<String>();
		// The patient id is an HL7 CX value whose fourth component carries an assigning authority
		// OID qualified as ISO.
		patients.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		LinkedList<ActiveParticipant> otherKnownAP= new LinkedList<ActiveParticipant>();
		
		// These three participants reach the message only through setOtherKnownParticipants in the
		// Builder chain.
		otherKnownAP.add(new ActiveParticipant("jdoe","john"));
		otherKnownAP.add(new ActiveParticipant("jdoe1","john1"));
		otherKnownAP.add(new ActiveParticipant("jdoe2","john2"));
		
		// Each study is a ParticipantObject whose id is a fresh random urn:uuid, so the generated
		// XML differs on every run. Each one also carries the type string "ContainsSOPClass" and a
		// byte value.
		LinkedList<ParticipantObject> studies = new LinkedList<ParticipantObject>();
		studies.add(new ParticipantObject("urn:uuid:"+UUID.randomUUID().toString(), null, null,
				"ContainsSOPClass",
				("urn:uuid:1.2.3.4.5").getBytes()));		
		studies.add(new ParticipantObject("urn:uuid:"+UUID.randomUUID().toString(), null, null,
				"ContainsSOPClass",
				("urn:uuid:1.2.3.4.6").getBytes()));		
		studies.add(new ParticipantObject("urn:uuid:"+UUID.randomUUID().toString(), null, null,
				"ContainsSOPClass",
				("urn:uuid:1.2.3.4.7").getBytes()));
		
		BeginTransferringDICOMInstancesAudit ass = new BeginTransferringDICOMInstancesAudit.Builder(
				EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, new ActiveParticipant("Remote Dicom", "Remote Dicom Process",
						null, "192.168.10.1", "2"), new ActiveParticipant("Sample DCM", "Sample DCM",
								null, "192.168.10.2", "2"))
		.setAuditSourceID("Sample Vendor Corp").setAuditSourceType("2").setPatients(patients)
		.setSourceIdCode("Soruce ID Code").setStudyInstanceUID(studies).setOtherKnownParticipants(otherKnownAP).build();

		
		System.out.println(AuditLib.toString(ass.getXML()));
		
		// DICOMInstanceTransferredTest writes to this same file, so the one that runs later
		// overwrites the other's output.
		File f = new File("test/testData/auditGenerated/DICOMInstanceTransferred.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		
		// Here the event-specific validator runs before the general format one.
		TestHelper.checkAgainstGazelle("IHE - DICOM - Begin Transferring DICOM Instances [DICOM extension compatible]",ass.getXML());
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",ass.getXML());
		
	}

}
