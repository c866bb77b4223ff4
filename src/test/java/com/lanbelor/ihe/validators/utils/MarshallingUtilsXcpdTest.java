/*
 * Exercises MarshallingUtils on XCPD messages. readRequest parses a sample PRPA_IN201305UV02 into
 * its bound object. One test reads the request's fields through FindCandidatesExtractor and the
 * holder classes, writes the object back to a JDOM document and parses that again. The other test
 * builds a PRPA_IN201306UV02 answer from the request's ids and query, writes it, checks the order
 * of the root's children, and reads it back. The expected values (query id, names, address, ids,
 * the target message id 4711) all come from the sample resource, so both tests depend on its
 * contents.
 */
package com.lanbelor.ihe.validators.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.FindCandidatesExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.messages.creators.CrossGatewayPatientResponseCreator;
import com.lanbelor.hl7v3.messages.patient.creators.FindCandidatesResponsePatientCreator;
import com.lanbelor.hl7v3.ws.common.CS;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201306UV02QueryByParameter;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.common.QueryResponse;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * An XCPD request (PRPA_IN201305UV02) read and written, and an XCPD answer (PRPA_IN201306UV02) made
 * from it, written and read back, through MarshallingUtils.
 */
public class MarshallingUtilsXcpdTest {

    /**
     * Every test starts from a fresh parse of the same resource, so edits made in one test never
     * reach another.
     */
    private static PRPAIN201305UV02 readRequest() throws Exception {
        Document doc = new SAXBuilder().build(MarshallingUtilsXcpdTest.class.getResourceAsStream("/hl7v3/XCPD_PRPA_IN201305UV02.xml"));
        return MarshallingUtils.getPRPAIN201305UV02fromDocument(doc);
    }

    @Test
    public void requestReadAndWritten() throws Exception {
        PRPAIN201305UV02 rq = readRequest();
        PRPAMT201306UV02QueryByParameter q = FindCandidatesExtractor.extractQueryByParameter(rq);
        assertEquals("q-99", q.getQueryId().getExtension());
        assertEquals("P-1234", FindCandidatesExtractor.extractLivingSubjectId(rq).get(0).getExtension());
        // Each getValue unwraps one layer of the nested wrappers around the match algorithm's
        // text.
        assertEquals("LINK", q.getMatchCriterionList().getValue().getMatchAlgorithm().getValue().getValue().getValue());
        // The holder wraps the first name of the first livingSubjectName; getGiven().get(1) is the
        // second given name, so the sample must hold at least two.
        EntityNameHolder name = new EntityNameHolder(q.getParameterList().getLivingSubjectName().get(0).getValue().get(0));
        assertEquals("Muster", name.getFamily().get(0).getValue());
        assertEquals("Anna", name.getGiven().get(1).getValue());
        assertEquals("Wien", new AddressHolder(q.getParameterList().getPatientAddress().get(0).getValue().get(0)).getCity());
        assertEquals("1.3.6.1.4.1.21367.2010.1.2.200", FindCandidatesExtractor.extractSenderOrganizationID(rq).getRoot());

        // The written root must be PRPA_IN201305UV02 in the HL7 v3 namespace, otherwise reading it
        // back below would not bind.
        Document written = MarshallingUtils.getDocumentFromPRPAIN201305UV02(rq);
        Element root = written.getRootElement();
        assertEquals("PRPA_IN201305UV02", root.getName());
        assertEquals("urn:hl7-org:v3", root.getNamespaceURI());
        // Reading birth time and street line from the reparsed copy proves those fields survive
        // the write, not only the fields read from the original.
        PRPAIN201305UV02 again = MarshallingUtils.getPRPAIN201305UV02fromDocument(written);
        assertEquals("19630804", FindCandidatesExtractor.extractQueryByParameter(again).getParameterList().getLivingSubjectBirthTime().get(0)
                .getValue().get(0).getValue());
        assertEquals("Hauptstrasse 1", new AddressHolder(FindCandidatesExtractor.extractQueryByParameter(again).getParameterList().getPatientAddress()
                .get(0).getValue().get(0)).getStreetAddressLine());
    }

    @Test
    public void answerWrittenAndRead() throws Exception {
        PRPAIN201305UV02 rq = readRequest();
        PRPAMT201306UV02QueryByParameter q = FindCandidatesExtractor.extractQueryByParameter(rq);
        // the answer as the XCPD responding gateway builds it (HL7V3Util.createXCPDRspXml), with one patient
        CrossGatewayPatientResponseCreator creator = new CrossGatewayPatientResponseCreator();
        // Roles are swapped: the answer comes from the request's receiver and goes to its sender,
        // each with its organisation id.
        creator.setSender(FindCandidatesExtractor.extractReceiverID(rq), FindCandidatesExtractor.extractReceiverOrganizationID(rq));
        creator.addReceiver(FindCandidatesExtractor.extractSenderID(rq), FindCandidatesExtractor.extractSenderOrganizationID(rq));
        // The acknowledgement targets the request's id, which is read back below as extension
        // 4711, so that must be the sample request's id extension.
        creator.addINFOAcknowledgement(rq.getId());
        FindCandidatesResponsePatientCreator patient = new FindCandidatesResponsePatientCreator();
        // The patient id with extension XC-77 under its assigning-authority root; it is read back
        // as the first grouped ID.
        patient.addPatientId("XC-77", "1.3.6.1.4.1.21367.2010.1.2.300", null);
        patient.addPersonName("Muster", "Maria", null, null);
        patient.setPersonBirthTime("19630804");
        patient.setPersonAdministrativeGender("F");
        // A second identifier, expected back as the second grouped ID after the patient id.
        patient.addPersonOtherIDs(IdentifierCreator.createIdentifier("1.2.40.0.10.1.4.3.1", "1234010180"), null, null, null);
        creator.addPatient(patient.getPatient());
        // Query response code OK with the request's query id. The read-back below expects
        // resultTotalQuantity 1 for the single patient added.
        creator.setQueryAck(CodeCreator.createCode(QueryResponse.OK.value(), CS.class), q.getQueryId(), 0, 0, 0);
        // These three setters copy the request's parameter list, match criteria and query id into
        // the answer's queryByParameter echo, which the read-back checks via the query id q-99.
        creator.setqueryByParameterParameterList(q.getParameterList());
        creator.setqueryByParameterMatchCriterionList(q.getMatchCriterionList().getValue());
        creator.setqueryByParameterQueryId(q.getQueryId());
        PRPAIN201306UV02 rsp = creator.getMessage(true);

        Document written = MarshallingUtils.getDocumentFromPRPAIN201306UV02(rsp);
        List<String> names = new ArrayList<String>();
        // In this JDOM version getChildren returns a raw List, hence the cast of each entry.
        for (Object o : written.getRootElement().getChildren()) {
            names.add(((Element) o).getName());
        }
        // Compared as one joined string, so any reordering, extra element or missing element of
        // the written root fails the test.
        assertEquals("[id, creationTime, interactionId, processingCode, processingModeCode, acceptAckCode, receiver, sender, acknowledgement, controlActProcess]",
                names.toString());

        PRPAIN201306UV02 back = MarshallingUtils.getPRPAIN201306UV02fromDocument(written);
        // The addINFOAcknowledgement call above must yield typeCode AA.
        assertEquals("AA", back.getAcknowledgement().get(0).getTypeCode().getCode());
        assertEquals("4711", back.getAcknowledgement().get(0).getTargetMessage().getId().getExtension());
        // The answer's receiver id is the one taken from the request's sender, checked by its
        // root.
        assertEquals("1.3.6.1.4.1.21367.2010.1.2.200.1", FindCandidatesResponseExtractor.extractReceiverID(back).getRoot());
        assertEquals("OK", back.getControlActProcess().getQueryAck().getQueryResponseCode().getCode());
        // The count is the number of patients added above, which is one.
        assertEquals(1, back.getControlActProcess().getQueryAck().getResultTotalQuantity().getValue().intValue());
        assertEquals("q-99", back.getControlActProcess().getQueryByParameter().getValue().getQueryId().getExtension());
        PRPAMT201310UV02Patient p = FindCandidatesResponseExtractor.extractPatient(back, 0);
        assertNotNull(p);
        // The test expects the patient id first and the added other ids after it, in the order
        // they were added.
        List<II> ids = PatientExtractor.extractGroupedIDs(p);
        assertEquals("XC-77", ids.get(0).getExtension());
        assertEquals("1234010180", ids.get(1).getExtension());
        assertEquals("F", PatientExtractor.extractAdministrativeGenderCode(p));
        assertEquals("Muster", new EntityNameHolder(p.getPatientPerson().getValue().getName().get(0)).getFamily().get(0).getValue());
    }
}
