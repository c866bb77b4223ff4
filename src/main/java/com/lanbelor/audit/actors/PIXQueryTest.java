/*
 * Builds the two ITI-9 PIX query audit messages, one with
 * PatientIdentifierCrossReferenceConsumerAudit and one with
 * PIXQueryPatientIdentifierCrossReferenceConsumerAudit, and checks the XML they produce. Both
 * tests give their Builder a one-element patient list through setPatients and a query
 * ParticipantObject through setQuery. They then follow the same path: getXML() to a DOM Element,
 * AuditLib.toString for console output and for a file under test/testData/auditGenerated, and two
 * TestHelper.checkAgainstGazelle calls, the general DICOM format check before the consumer or
 * manager profile check.
 */
package com.lanbelor.audit.actors;

import com.lanbelor.audit.ActiveParticipant;
import com.lanbelor.audit.AuditLib;
import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.audit.dicomsupp95.pix.PIXQueryPatientIdentifierCrossReferenceConsumerAudit;
import com.lanbelor.audit.dicomsupp95.pix.PatientIdentifierCrossReferenceConsumerAudit;
import com.lanbelor.audit.transition.EventOutcomeIndicatorCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class PIXQueryTest {
    
    @Test
    public void testPatientIdentifierCrossRefConsumer() throws Exception{
        // setPatients takes a list, unlike the single setPatient of the feed tests. One entry is
        // used, so an audit naming several patients is never built here.
        LinkedList<String> li = new LinkedList<>();
        li.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
        
        // The query participant gets null as its third argument and the bytes of a fixed string as
        // its last. Both tests pass identical values, so their outputs differ only by audit class.
        PatientIdentifierCrossReferenceConsumerAudit audit = new PatientIdentifierCrossReferenceConsumerAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatients(li)
                .setSourceIdCode("sourceIDCode")
                .setQuery(new ParticipantObject("TransactionID", "PDQUERY", null, "Timestamp", "11,1".getBytes()))
                .build();
        
        // Only a non-null check; the field contents are judged by the validator calls below.
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceConsumer.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        // Overwrites the file from any earlier run, and fails with FileNotFoundException if the
        // output directory does not exist under the working directory.
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        // Closing the channel closes fos as well, so the next close() has no further effect.
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        TestHelper.checkAgainstGazelle("IHE - ITI-9 Patient Identifier Cross-reference Consumer audit message [DICOM extension compatible]",el);
    }
    
    @Test
    public void testPatientIdentifierCrossRefManager() throws Exception{
        LinkedList<String> li = new LinkedList<>();
        li.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
        
        // Although the method name mentions the manager, the audit built here is
        // PIXQueryPatientIdentifierCrossReferenceConsumerAudit with the same inputs as the first
        // test. Its output is checked against the ITI-9 Manager profile below.
        PIXQueryPatientIdentifierCrossReferenceConsumerAudit audit = new PIXQueryPatientIdentifierCrossReferenceConsumerAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatients(li)
                .setSourceIdCode("sourceIDCode")
                .setQuery(new ParticipantObject("TransactionID", "PDQUERY", null, "Timestamp", "11,1".getBytes()))
                .build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PIXQueryPatientIdentifierCrossReferenceConsumer.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        // Manager-side profile check; it runs only if the general format check above returned
        // without throwing.
        TestHelper.checkAgainstGazelle("IHE - ITI-9 Patient Identifier Cross-reference Manager audit message [DICOM extension compatible]",el);
    }  
}
