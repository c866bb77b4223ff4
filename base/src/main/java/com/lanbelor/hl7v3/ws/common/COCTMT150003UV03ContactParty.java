/*
 * Binds a contact party of an organization. Ids, a role code, addresses and telecoms are elements,
 * an optional contact person is an element reference, and classCode is an attribute typed as
 * RoleClassContact rather than a plain string. Lists are created lazily by their getters, and
 * propOrder fixes the element order.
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
 * JAXB binding of the HL7 v3 type <code>COCT_MT150003UV03.ContactParty</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT150003UV03.ContactParty", propOrder = {
    "id",
    "code",
    "addr",
    "telecom",
    "contactPerson"
})
public class COCTMT150003UV03ContactParty {

    protected List<II> id;
    protected CE code;
    protected List<AD> addr;
    protected List<TEL> telecom;
    // A null wrapper omits contactPerson. A wrapper also allows a nil element, and its QName
    // decides the element name written.
    @XmlElementRef(name = "contactPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT150003UV03Person> contactPerson;
    // A typed attribute, so its text is converted through RoleClassContact's XML mapping in both
    // directions instead of being copied as a string.
    @XmlAttribute(name = "classCode")
    protected RoleClassContact classCode;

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

    public JAXBElement<COCTMT150003UV03Person> getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(JAXBElement<COCTMT150003UV03Person> value) {
        this.contactPerson = value;
    }

    public RoleClassContact getClassCode() {
        return classCode;
    }

    public void setClassCode(RoleClassContact value) {
        this.classCode = value;
    }
}
