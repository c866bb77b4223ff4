/*
 * Wraps a single optional query match observation in a subject participation with a typeCode
 * attribute. The observation is kept as a JAXBElement rather than as the bare type.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201310UV02.Subject</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.Subject", propOrder = {
    "queryMatchObservation"
})
public class PRPAMT201310UV02Subject {

    // Held as a JAXBElement so the element name and namespace travel with the value. A value
    // passed to the setter must be wrapped with the name queryMatchObservation in urn:hl7-org:v3,
    // and null means the element is absent.
    @XmlElementRef(name = "queryMatchObservation", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201310UV02QueryMatchObservation> queryMatchObservation;
    // Null when the attribute is absent; no default is filled in.
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public JAXBElement<PRPAMT201310UV02QueryMatchObservation> getQueryMatchObservation() {
        return queryMatchObservation;
    }

    public void setQueryMatchObservation(JAXBElement<PRPAMT201310UV02QueryMatchObservation> value) {
        this.queryMatchObservation = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
