/*
 * Finds the HL7 v3 payload in a SOAP body and reads identifiers from it for log indexing.
 * extractMessage is the single way into the body: it unmarshalls the first child element in the
 * HL7 v3 namespace. Every other public method calls it and then works on the returned message by
 * its concrete type. extractMessageIds returns an empty list when there is no message, while the
 * patient and donor methods return null, so callers must handle both. The class holds no state
 * apart from its logger.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201303UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPBody;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads identifiers from the HL7 v3 message in a SOAP body (for indexing log entries).
 */
public class SoapExtractor {

    /**
     * Used here only to note, at debug level, bodies whose v3 element cannot be unmarshalled.
     */
    private static final Logger logger = Logger.getLogger(SoapExtractor.class);

    /**
     * @return the message in the body, null if the body holds no HL7 v3 message
     */
    public static Message extractMessage(SOAPBody body) {
        if (body == null) {
            return null;
        }
        // Walks the direct children in document order and skips text nodes such as whitespace.
        // Only the first element in the v3 namespace is tried, so a later v3 sibling is never
        // reached.
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "urn:hl7-org:v3".equals(n.getNamespaceURI())) {
                try {
                    return MessageUnmarshaller.unmarshall(n);
                } catch (Exception e) {
                    logger.debug("no HL7 v3 message in SOAP body: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return the id of the message and the ids of the messages its acknowledgements answer, each
     *         as root or root^extension; an empty list for a body without HL7 v3 message
     */
    public static List<String> extractMessageIds(SOAPBody body) {
        List<String> ret = new ArrayList<String>();
        Message m = extractMessage(body);
        if (m == null) {
            return ret;
        }
        // The message's own id comes first, then the targets of its acknowledgements in list
        // order; ids without a root are dropped by add.
        add(ret, m.getId());
        if (m instanceof ResponseMessage) {
            for (MCCIMT000300UV01Acknowledgement ack : ((ResponseMessage) m).getAcknowledgement()) {
                if (ack.getTargetMessage() != null) {
                    add(ret, ack.getTargetMessage().getId());
                }
            }
        }
        return ret;
    }

    /**
     * Formats an II as root, or as root^extension when an extension is set; for example, root
     * 1.2.3 with extension 42 gives 1.2.3^42. A null II or a null root adds nothing.
     */
    private static void add(List<String> l, II id) {
        if (id != null && id.getRoot() != null) {
            l.add(id.getExtension() == null ? id.getRoot() : id.getRoot() + "^" + id.getExtension());
        }
    }

    /**
     * @return the patient identifiers of the message: of the patient (with its other ids) of a feed,
     *         of all patients of a PDQ response, the queried ids of a PDQ or PIX query, the ids of a
     *         PIX response; null if the body holds none of these
     */
    public static List<II> extractPatientGroupedIds(SOAPBody body) {
        // Picks the extraction by the message's concrete class; a null message fails every
        // instanceof test and falls through to null.
        Message m = extractMessage(body);
        if (m instanceof PRPAIN201301UV02) {
            return PatientExtractor.extractGroupedIDs(RecordAddedExtractor.extractPatient((PRPAIN201301UV02) m));
        } else if (m instanceof PRPAIN201302UV02) {
            return PatientExtractor.extractGroupedIDs(RecordRevisedExtractor.extractPatient((PRPAIN201302UV02) m));
        } else if (m instanceof PRPAIN201303UV02) {
            return PatientExtractor.extractGroupedIDs(RecordNullifiedExtractor.extractPatient((PRPAIN201303UV02) m));
        } else if (m instanceof PRPAIN201304UV02) {
            return PatientExtractor.extractGroupedIDs(DuplicatesResolvedExtractor.extractPatient((PRPAIN201304UV02) m));
        } else if (m instanceof PRPAIN201305UV02) {
            return FindCandidatesExtractor.extractLivingSubjectId((PRPAIN201305UV02) m);
        } else if (m instanceof PRPAIN201306UV02) {
            // A PDQ response can carry several patients, so their grouped ids are joined in
            // patient order; a response without patients gives an empty list, not null.
            List<II> ret = new ArrayList<II>();
            for (PRPAMT201310UV02Patient p : FindCandidatesResponseExtractor.extractPatients((PRPAIN201306UV02) m)) {
                ret.addAll(PatientExtractor.extractGroupedIDs(p));
            }
            return ret;
        } else if (m instanceof PRPAIN201309UV02) {
            return GetIdentifiersQueryExtractor.extractPatientIdentifier((PRPAIN201309UV02) m);
        } else if (m instanceof PRPAIN201310UV02) {
            return PatientExtractor.extractGroupedIDs(GetIdentifiersResponseExtractor.extractPatient((PRPAIN201310UV02) m));
        }
        return null;
    }

    /**
     * @return the ids of the replaced patient of a merge (PRPA_IN201304UV02), null for other
     *         messages
     */
    public static List<II> extractDonorIds(SOAPBody body) {
        Message m = extractMessage(body);
        if (m instanceof PRPAIN201304UV02) {
            // Copied into a new list, so callers can change the result without touching the list
            // the extractor returned.
            return new ArrayList<II>(DuplicatesResolvedExtractor.extractReplacementIDs((PRPAIN201304UV02) m));
        }
        return null;
    }
}
