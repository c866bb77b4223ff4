/*
 * Binds an assigned-person role. Identifiers, a role code, addresses and telecoms are plain
 * elements, followed by the person itself and the organization it represents as optional element
 * references. The represented organization uses the COCT_MT150003UV03 organization binding, which
 * can in turn carry contact parties, so a chain of roles, people and organizations can hang off
 * one element. Lists use lazy getters, and element order follows propOrder.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>COCT_MT090100UV01.AssignedPerson</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT090100UV01.AssignedPerson", propOrder = {
    "id",
    "code",
    "addr",
    "telecom",
    "assignedPerson",
    "representedOrganization"
})
public class COCTMT090100UV01AssignedPerson {

    protected List<II> id;
    protected CE code;
    protected List<AD> addr;
    protected List<TEL> telecom;
    // Wrapped in JAXBElement so it can be absent (a null wrapper), present, or present but nil.
    // When marshalling, the wrapper's QName supplies the element name.
    @XmlElementRef(name = "assignedPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT090100UV01Person> assignedPerson;
    // The wrapper should be named representedOrganization in urn:hl7-org:v3. Element references
    // take their name from the JAXBElement, so a wrapper with another name is written under that
    // other name.
    @XmlElementRef(name = "representedOrganization", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT150003UV03Organization> representedOrganization;
    @XmlAttribute(name = "classCode")
    protected String classCode;

    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public CE getCode() {
        return code;
    }

    public void setCode(CE value) {
        this.code = value;
    }

    public List<AD> getAddr() {
        if (addr == null) {
            addr = new ArrayList<AD>();
        }
        return this.addr;
    }

    public List<TEL> getTelecom() {
        if (telecom == null) {
            telecom = new ArrayList<TEL>();
        }
        return this.telecom;
    }

    public JAXBElement<COCTMT090100UV01Person> getAssignedPerson() {
        return assignedPerson;
    }

    public void setAssignedPerson(JAXBElement<COCTMT090100UV01Person> value) {
        this.assignedPerson = value;
    }

    public JAXBElement<COCTMT150003UV03Organization> getRepresentedOrganization() {
        return representedOrganization;
    }

    public void setRepresentedOrganization(JAXBElement<COCTMT150003UV03Organization> value) {
        this.representedOrganization = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
