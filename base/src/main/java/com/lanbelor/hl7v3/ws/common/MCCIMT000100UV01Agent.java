/*
 * Holds the classCode attribute of an agent and its represented organization. The organization is
 * kept as a JAXBElement through an element reference, so the element name and nil state travel
 * with the value.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000100UV01.Agent</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.Agent", propOrder = {
    "representedOrganization"
})
public class MCCIMT000100UV01Agent {

    @XmlElementRef(name = "representedOrganization", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<MCCIMT000100UV01Organization> representedOrganization;
    @XmlAttribute(name = "classCode")
    protected String classCode;

    // Returns the wrapper itself: null when the element is absent; otherwise call getValue on it
    // to reach the organization.
    public JAXBElement<MCCIMT000100UV01Organization> getRepresentedOrganization() {
        return representedOrganization;
    }

    // Takes a wrapper, so a caller must build a JAXBElement rather than pass the organization
    // directly.
    public void setRepresentedOrganization(JAXBElement<MCCIMT000100UV01Organization> value) {
        this.representedOrganization = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
