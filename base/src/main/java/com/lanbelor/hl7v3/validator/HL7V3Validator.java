/*
 * Marshals the message to DOM and picks the schema by the root element's local name. The schema is
 * loaded from the class path on first use and cached per root element. The document is then
 * validated with an error handler that writes into a new ValidationReport instead of throwing.
 */
package com.lanbelor.hl7v3.validator;

import com.lanbelor.hl7v3.util.MessageMarshaller;
import com.lanbelor.hl7v3.ws.interfaces.Message;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Validates HL7 v3 messages against the HL7 v3 schema of their interaction. The schemas are read
 * from the class path: /com/lanbelor/ihe/schemas/hl7v3/&lt;root element&gt;.xsd (e.g.
 * PRPA_IN201301UV02.xsd, with the coreschemas it includes beside it).
 */
public class HL7V3Validator {

    public static final String SCHEMA_PATH = "/com/lanbelor/ihe/schemas/hl7v3/";

    /**
     * Cache of compiled schemas by root element name. Two threads may both compile the same
     * schema, and the later put simply replaces the earlier.
     */
    private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<String, Schema>();

    /**
     * @throws Exception if the message cannot be written or there is no schema for it
     */
    public static ValidationReport validate(Message message) throws Exception {
        Document doc = MessageMarshaller.toDocument(message);
        // Local name only, e.g. "PRPA_IN201301UV02"; it is non-null because MessageMarshaller
        // builds a namespace-aware document.
        String root = doc.getDocumentElement().getLocalName();
        Schema schema = SCHEMAS.get(root);
        if (schema == null) {
            URL url = HL7V3Validator.class.getResource(SCHEMA_PATH + root + ".xsd");
            if (url == null) {
                // A missing schema raises an exception rather than producing a report.
                throw new Exception("no HL7 v3 schema for " + root + " on the class path (" + SCHEMA_PATH + root + ".xsd)");
            }
            // Loading from a URL lets relative includes in the schema resolve beside the schema
            // file.
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
            SCHEMAS.put(root, schema);
        }
        final ValidationReport report = new ValidationReport();
        // A new Validator per call, since a Schema may be shared across threads but a Validator
        // may not.
        Validator validator = schema.newValidator();
        // Collecting into the report instead of throwing lets validation go on past the first
        // error.
        validator.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                report.getWarnings().add(e.getMessage());
            }

            public void error(SAXParseException e) {
                report.getErrors().add(e.getMessage());
            }

            public void fatalError(SAXParseException e) {
                report.getErrors().add(e.getMessage());
            }
        });
        validator.validate(new DOMSource(doc));
        return report;
    }
}
