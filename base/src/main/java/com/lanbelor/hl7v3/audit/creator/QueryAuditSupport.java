/*
 * Turns the query id and the queryByParameter of a query message into the participant object
 * shared by the PIX and XCPD query audits. The id becomes root, or root^extension when an
 * extension is present. The query is marshalled to XML and Base64 encoded. A marshalling failure
 * is only logged and leaves the query out, so the audit is still built.
 */
package com.lanbelor.hl7v3.audit.creator;

import com.lanbelor.audit.ParticipantObject;
import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.II;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * The query participant object of query audits: the query id and the query (queryByParameter) as
 * Base64 of its XML.
 */
class QueryAuditSupport {

    private static final Logger logger = Logger.getLogger(QueryAuditSupport.class);

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static ParticipantObject query(II queryId, Object queryByParameter, byte[] messageId) {
        // For example, root 1.2.3 with extension 45 gives "1.2.3^45", and root 1.2.3 without an
        // extension gives "1.2.3". A null queryId gives a null id.
        String id = queryId == null ? null : (queryId.getExtension() == null ? queryId.getRoot() : queryId.getRoot() + "^" + queryId.getExtension());
        String query = null;
        if (queryByParameter != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The object is wrapped in a JAXBElement named queryByParameter in the HL7 v3
                // namespace, which gives the XML its element name. The raw type lets the runtime
                // class of the object serve as the declared type. The same marshaller is used for
                // every query kind that calls this method.
                MarshallerProvider.getPdqSupplierMarshaller().marshal(
                        new JAXBElement(new QName("urn:hl7-org:v3", "queryByParameter"), queryByParameter.getClass(), queryByParameter), out);
                query = Base64.getEncoder().encodeToString(out.toByteArray());
            } catch (Exception e) {
                logger.warn("cannot write query for audit: " + e.getMessage());
            }
        }
        // The id and the encoded query fill the first and third constructor arguments and the rest
        // stay null. When marshalling failed or no queryByParameter was given, the query is null.
        return new ParticipantObject(id, null, query, null, null);
    }
}
