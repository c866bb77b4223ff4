/*
 * Builds the two ITI-44 feed audit messages, one for the patient identity source and one for the
 * cross-reference manager, and validates their XML. Each test fills its Builder with the same
 * outcome, participants and fields as the ITI-8 feed tests, plus setUpdate(true). It then turns
 * the audit into a DOM Element and writes its serialized text to the console and to a file under
 * test/testData/auditGenerated. Finally it hands the Element to TestHelper.checkAgainstGazelle
 * twice, general DICOM format first, then the ITI-44 profile for that actor.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceManagerV3Audit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentitySourceV3Audit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class PIXV3FeedTest {
    
    @Test
    public void testSource() throws Exception{
        // setUpdate(true) is the only setter absent from the ITI-8 feed tests. Neither test here
        // passes false or leaves it unset, so that case is never validated in this class.
        PatientIdentitySourceV3Audit audit = new PatientIdentitySourceV3Audit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode")
                .setUpdate(true).build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentitySourceV3.xml");
        // Second serialization of the Element, encoded with the platform default charset.
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        // Creates or truncates the output file; a missing output directory throws here and fails
        // the test before either validator call.
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        TestHelper.checkAgainstGazelle("IHE - ITI-44 Patient Identity Source audit message [DICOM extension compatible]",el);
    }    
    
    @Test
    public void testPatientIdentifierCrossReferenceManagerV3() throws Exception{
        // Mirror of testSource built with the manager V3 audit class; neither V3 test sets a human
        // requestor.
        PatientIdentifierCrossReferenceManagerV3Audit audit = new PatientIdentifierCrossReferenceManagerV3Audit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode")
                .setUpdate(true).build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceManagerV3.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        // Profile-specific check for the manager; an exception here or in the general check above
        // fails the test.
        TestHelper.checkAgainstGazelle("IHE - ITI-44 Patient Identity Cross-reference Manager audit message [DICOM extension compatible]",el);
    }    
    
}
