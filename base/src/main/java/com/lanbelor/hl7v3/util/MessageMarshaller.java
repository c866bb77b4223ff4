/*
 * Marshals a message object into a fresh, empty DOM document, which then holds the message as its
 * root element.
 */
package com.lanbelor.hl7v3.util;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Writes HL7 v3 message objects as DOM documents (e.g. to put them into a SOAP body).
 */
public class MessageMarshaller {

    /**
     * @param message a message object (PRPAIN201301UV02, MCCIIN000002UV01 ...)
     * @return a new namespace aware document holding the message
     */
    public static Document toDocument(Object message) throws JAXBException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the HL7 namespace on the nodes; HL7V3Validator relies on
        // getLocalName of this document's root.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        // Always uses the PIX manager marshaller, whatever the message kind.
        MarshallerProvider.getPixManagerMarshaller().marshal(message, doc);
        return doc;
    }
}
