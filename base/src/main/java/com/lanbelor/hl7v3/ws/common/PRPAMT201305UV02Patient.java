/*
 * Binds the patient role of the PRPA_MT201305UV02 message type, sharing the element layout of the
 * other Patient classes and using plain II identifiers. JAXB accesses the fields directly, and
 * elements are written in propOrder order. Repeating elements are lazily created lists that
 * callers edit in place. The person and the provider organization are wrapped in JAXBElement, so
 * an absent element (null field) stays distinct from a nil one.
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
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201305UV02.Patient</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201305UV02.Patient", propOrder = {
    "id",
    "addr",
    "telecom",
    "statusCode",
    "effectiveTime",
    "confidentialityCode",
    "veryImportantPersonCode",
    "patientPerson",
    "providerOrganization"
})
public class PRPAMT201305UV02Patient implements com.lanbelor.hl7v3.ws.interfaces.Patient {

    // Like the other lists here, this one has no setter; callers add to the list the getter
    // returns.
    protected List<II> id;
    protected List<AD> addr;
    protected List<TEL> telecom;
    protected CS statusCode;
    protected IVLTS effectiveTime;
    protected List<CE> confidentialityCode;
    protected CE veryImportantPersonCode;
    // A null field writes no patientPerson element; a JAXBElement with its nil flag set writes the
    // element as nil.
    @XmlElementRef(name = "patientPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<PRPAMT201305UV02Person> patientPerson;
    // Must be set with a JAXBElement named providerOrganization in urn:hl7-org:v3 rather than the
    // organization itself.
    @XmlElementRef(name = "providerOrganization", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT150003UV03Organization> providerOrganization;
    // Null leaves the attribute out of the output.
    @XmlAttribute(name = "classCode")
    protected String classCode;

    // Returns the same list every time, creating it empty on the first call.
    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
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

    public CS getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(CS value) {
        this.statusCode = value;
    }

    public IVLTS getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(IVLTS value) {
        this.effectiveTime = value;
    }

    public List<CE> getConfidentialityCode() {
        if (confidentialityCode == null) {
            confidentialityCode = new ArrayList<CE>();
        }
        return this.confidentialityCode;
    }

    public CE getVeryImportantPersonCode() {
        return veryImportantPersonCode;
    }

    public void setVeryImportantPersonCode(CE value) {
        this.veryImportantPersonCode = value;
    }

    // Returns null for an absent element; on a non-null result, getValue gives the person.
    public JAXBElement<PRPAMT201305UV02Person> getPatientPerson() {
        return patientPerson;
    }

    public void setPatientPerson(JAXBElement<PRPAMT201305UV02Person> value) {
        this.patientPerson = value;
    }

    // Null when the element was absent, so check before calling getValue.
    public JAXBElement<COCTMT150003UV03Organization> getProviderOrganization() {
        return providerOrganization;
    }

    public void setProviderOrganization(JAXBElement<COCTMT150003UV03Organization> value) {
        this.providerOrganization = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
