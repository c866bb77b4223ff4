/*
 * Wraps the birthplace element, which holds a COCTMT710007UVPlace inside a JAXBElement, together
 * with a classCode that JAXB writes as an XML attribute rather than as a child element.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * The birth place of a person, type <code>PRPA_MT201310UV02.BirthPlace</code>. The patient models 201301 to
 * 201310 carry it the same way.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.BirthPlace", propOrder = {
    "birthplace"
})
public class PRPAMT201310UV02BirthPlace {

    // Null leaves the birthplace element out; a JAXBElement keeps the element name and can
    // represent a nil element.
    @XmlElementRef(name = "birthplace", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT710007UVPlace> birthplace;
    // A plain string that is not checked against any code list here; null leaves the attribute
    // off.
    @XmlAttribute(name = "classCode")
    protected String classCode;

    public JAXBElement<COCTMT710007UVPlace> getBirthplace() {
        return birthplace;
    }

    public void setBirthplace(JAXBElement<COCTMT710007UVPlace> value) {
        this.birthplace = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
