/*
 * Wraps the patient of a 201304 registration event, pairing one patient child element with a
 * typeCode attribute. It is the type held by the event's subject1 field.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201304UV02.MFMI_MT700701UV01.Subject2</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201304UV02.MFMI_MT700701UV01.Subject2", propOrder = {
    "patient"
})
public class PRPAIN201304UV02MFMIMT700701UV01Subject2 {

    // Typed as PRPAMT201303UV02Patient. The 201303 wrapper holds a PRPAMT201305UV02Patient
    // instead, so the two wrappers are not interchangeable.
    protected PRPAMT201303UV02Patient patient;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public PRPAMT201303UV02Patient getPatient() {
        return patient;
    }

    public void setPatient(PRPAMT201303UV02Patient value) {
        this.patient = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
