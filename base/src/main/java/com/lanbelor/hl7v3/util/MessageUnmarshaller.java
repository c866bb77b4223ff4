/*
 * Unmarshals a DOM node with the PIX manager unmarshaller and accepts only results that implement
 * Message.
 */
package com.lanbelor.hl7v3.util;

import com.lanbelor.hl7v3.ws.interfaces.Message;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Node;

/**
 * Reads an HL7 v3 message of any kind this library knows; the root element decides the class.
 */
public class MessageUnmarshaller {

    /**
     * @param root the message element (PRPA_IN201301UV02, MCCI_IN000002UV01, QUQI_IN000003UV01 ...)
     *            or a document holding it
     * @throws JAXBException if the element is no HL7 v3 message known here
     */
    public static Message unmarshall(Node root) throws JAXBException {
        Object o = MarshallerProvider.getPixManagerUnmarshaller().unmarshal(root);
        // Root elements bound without @XmlRootElement come back wrapped in a JAXBElement, so the
        // value is unwrapped first.
        if (o instanceof JAXBElement) {
            o = ((JAXBElement<?>) o).getValue();
        }
        // A known type that is not a Message is rejected too; the text names its class, or null.
        if (!(o instanceof Message)) {
            throw new JAXBException("not an HL7 v3 message: " + (o == null ? null : o.getClass().getName()));
        }
        return (Message) o;
    }
}
