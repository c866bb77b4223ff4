/*
 * Builds the four ITI-8 patient identity feed audit messages (cross-reference manager
 * create/update, identity source create/update, identity source merge and cross-reference manager
 * merge), turns each into a DOM element and checks it. Every test follows the same path. A Builder
 * takes the outcome code plus a destination and a source ActiveParticipant, and fluent setters
 * fill the other fields before build() yields the audit. getXML() then produces the Element, which
 * AuditLib.toString serializes for console output and for a file under
 * test/testData/auditGenerated. The same Element goes twice to TestHelper.checkAgainstGazelle,
 * first with a general DICOM format validator name and then with a transaction-specific one. The
 * tests share no state and write different files, but each needs the output directory to exist.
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

public class PIXFeedAuditTest {
    
    /**
     * Builds the cross-reference manager create/update audit with no human requestor. The
     * participants go destination first, then source, and all four tests use the same pair and
     * values, so their outputs differ by audit class and by which optional setters are called.
     */
    @Test
    public void testPatIdCrossRefManagerOrDocRegActor() throws Exception{
        PatientIdentifierCrossReferenceManagerAudit audit = new PatientIdentifierCrossReferenceManagerAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode").build();
        
        // This only checks that build() returned an object; whether its fields are right is left
        // to the two validator calls at the end.
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceManager.xml");
        // Serializes the Element a second time and encodes it with the platform default charset,
        // so the bytes can vary between machines if the XML ever holds non-ASCII text.
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        // Creates the file or truncates one left by an earlier run. The relative path resolves
        // against the working directory, and if test/testData/auditGenerated is absent this throws
        // FileNotFoundException, failing the test before any validation runs.
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        // After wrap the buffer's position is 0 and its limit is the array length, so this write
        // takes the serialized bytes from the start.
        chan.write(bb);
        // Closing the channel also closes the stream it came from, so the fos.close() after it has
        // no further effect.
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        // The name is joined from two literals, and the space ending the first one keeps the words
        // apart in the final string. This call runs only after the general check returns, and an
        // exception from either call fails the test.
        TestHelper.checkAgainstGazelle("IHE - ITI-8 Patient Identifier Cross-reference "
                + "Manager or Document Registry Actor audit message (Create or Update) [DICOM extension compatible]",el);
    }
    
    /**
     * Unlike the manager test, this identity source audit also carries a human requestor
     * participant.
     */
    @Test
    public void testSource() throws Exception{
        
        LinkedList<String> patList = new LinkedList<>();
        patList.add("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO");
        PatientIdentitySourceAudit audit = new PatientIdentitySourceAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setHumanRequestor(new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2"))
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode").build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentitySource.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        // Validated against the identity source create/update profile rather than the manager
        // profile used in the first test.
        TestHelper.checkAgainstGazelle("IHE - ITI-8 Patient Identity Source Actor audit message (Create or Update) [DICOM extension compatible]",el);
    }
    
    /**
     * Uses exactly the setters and values of testSource, including the human requestor, but builds
     * the merge audit class and checks it against the Merge Patient ID profile.
     */
    @Test
    public void testMerge() throws Exception{
        PatientIdentitySourcePatientIdentityMerge audit = new PatientIdentitySourcePatientIdentityMerge.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setHumanRequestor(new ActiveParticipant("UserID", "jdoe", "John Doe", "127.0.0.1", "2"))
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode").build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentitySourcePatientIdentityMerge.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        TestHelper.checkAgainstGazelle("IHE - ITI-8 Patient Identity Source Actor audit message (Merge Patient ID) [DICOM extension compatible]",el);
    }
    
    @Test
    public void testPatientIdentifierCrossRefManagerMerge() throws Exception{
        // Manager merge counterpart of the first test: the same setters and no human requestor,
        // but a different audit class, output file and validator name.
        PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit audit = new PatientIdentifierCrossReferenceManagerPatientIdentityMergeAudit.Builder(
                EventOutcomeIndicatorCodes.NOMINAL_SUCCESS, 
                new ActiveParticipant("HL7DestinationID|Destination", "HL7DestinationName", "DestAltId", "127.0.0.1", "2"), 
                new ActiveParticipant("HL7SourceID|Source", "HL7SourceName", "altId", "127.0.0.1", "2"))
                .setAuditSourceID("TestAuditSourceID")
                .setAuditSourceType("testAuditSourceType")
                .setMessageIdObject("123".getBytes())
                .setPatient("15000^^^&1.3.6.1.4.1.21367.13.20.4000&ISO")
                .setSourceIdCode("sourceIDCode").build();
        
        Assert.assertNotNull(audit);
        //create the XML from the audit object.
        Element el = audit.getXML();
        //print it for the lazy...
        System.out.println(AuditLib.toString(el));
        
        //write the node to a file.
        File f = new File("test/testData/auditGenerated/PatientIdentifierCrossReferenceManagerPatientIdentityMerge.xml");
        ByteBuffer bb = ByteBuffer.wrap(AuditLib.toString(el).getBytes());
        FileOutputStream fos = new FileOutputStream(f);
        FileChannel chan = fos.getChannel();
        chan.write(bb);
        chan.close();
        fos.close();
        
        //verify using the Validation Service
        TestHelper.checkAgainstGazelle("IHE - DICOM - General Message Format Conventions [DICOM extension compatible]",el);

        // As in the first test, the validator name is split over two literals, and the trailing
        // space of the first literal is part of the joined name.
        TestHelper.checkAgainstGazelle("IHE - ITI-8 Patient Identity Cross-reference "
                + "Manager or Document Registry audit message (Merge Patient ID) [DICOM extension compatible]",el);
    }

}
