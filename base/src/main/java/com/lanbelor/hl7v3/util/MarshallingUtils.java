/*
 * Converts an object into another JAXB class by marshalling it into an in-memory DOM element and
 * unmarshalling that element as the target type. No string or file is involved.
 */
package com.lanbelor.hl7v3.util;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Converts between HL7 v3 classes of the same XML structure (e.g. the PDQ response patient
 * PRPAMT201310UV02Patient into the revise patient PRPAMT201302UV02Patient): the object is written as
 * XML and read back as the other class. Elements the target class does not have are left out.
 */
public class MarshallingUtils {

    /**
     * @param source the object to convert
     * @param marshaller writes the source
     * @param unmarshaller reads the target
     * @param targetClass the class to read into
     * @return a new object of the target class, null for a null source
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> T convert(Object source, Marshaller marshaller, Unmarshaller unmarshaller, Class<T> targetClass) throws JAXBException, ParserConfigurationException {
        if (source == null) {
            return null;
        }
        // Namespace aware, so the written elements keep urn:hl7-org:v3 and the unmarshaller can
        // match them.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        Object toWrite = source;
        // A class without @XmlRootElement cannot be marshalled on its own, so it is wrapped in a
        // JAXBElement. The element name "element" is arbitrary because the read below is by
        // declared type.
        if (!(source instanceof JAXBElement) && source.getClass().getAnnotation(javax.xml.bind.annotation.XmlRootElement.class) == null) {
            toWrite = new JAXBElement(new QName("urn:hl7-org:v3", "element"), source.getClass(), source);
        }
        marshaller.marshal(toWrite, doc);
        // unmarshal(Node, Class) reads the element as targetClass whatever the element's name is;
        // getValue drops the wrapper.
        return unmarshaller.unmarshal(doc.getDocumentElement(), targetClass).getValue();
    }
}
