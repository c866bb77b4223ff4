/*
 * Builds a DICOM Instance Transferred audit message with one patient, one study and three other
 * known participants. It prints the XML, writes it to a file and checks it against the general
 * message format validator only.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.DICOMInstanceTransferred;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.UUID;

import org.junit.Test;

public class DICOMInstanceTransferredTest {

	@Test
	public void test() throws Exception {

		LinkedList<String> patients = new LinkedList<String>();
		patients.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
		// Studies here are plain urn:uuid strings rather than ParticipantObjects. The value is
		// random, so each run produces different XML.
		LinkedList<String> studies = new LinkedList<String>();
		studies.add("urn:uuid:"+UUID.randomUUID().toString());
		LinkedList<ActiveParticipant> otherKnownAP= new LinkedList<ActiveParticipant>();
		
		otherKnownAP.add(new ActiveParticipant("jdoe","john"));
		otherKnownAP.add(new ActiveParticipant("jdoe1","john1"));
		otherKnownAP.add(new ActiveParticipant("jdoe2","john2"));
		
		// Same two required participants as the begin-transfer test, plus an explicit event action
		// code "C" set through setEventActionCode.
		DICOMInstanceTransferred ass = new DICOMInstanceTransferred.Builder(
				EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, new ActiveParticipant("Remote Dicom", "Remote Dicom Process",
						null, "192.168.10.1", "2"), new ActiveParticipant("Sample DCM", "Sample DCM",
								null, "192.168.10.2", "2"))
		.setAuditSourceID("Sample Vendor Corp").setAuditSourceType("2").setEventActionCode("C").setPatients(patients)
		.setSourceIdCode("Soruce ID Code").setStudyInstanceUID(studies).setOtherKnownParticipants(otherKnownAP).build();

		
		System.out.println(AuditLib.toString(ass.getXML()));
		
		// This file name is shared with BeginTransferringDICOMInstancesTest, so the later run
		// overwrites it.
		File f = new File("test/testData/auditGenerated/DICOMInstanceTransferred.xml");
		ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(ass.getXML()).getBytes());
		FileOutputStream fos = new FileOutputStream(f);
		FileChannel chan = fos.getChannel();
		chan.write(bb);
		chan.close();
		fos.close();
		
		// Only the general format check is applied; no event-specific validator is called for this
		// message.
		TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",ass.getXML());
		
	}

}
