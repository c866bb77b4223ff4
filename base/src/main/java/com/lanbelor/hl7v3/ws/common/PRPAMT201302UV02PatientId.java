/*
 * Extends the II identifier with an enum-typed updateMode attribute, for the identifiers of a
 * PRPA_MT201302UV02 patient.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201302UV02.Patient.id</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201302UV02.Patient.id")
public class PRPAMT201302UV02PatientId extends II {

    /**
     * The value written is the constant's name, so setting AR writes updateMode="AR". Null leaves
     * the attribute out.
     */
    @XmlAttribute(name = "updateMode")
    protected PRPAMT201302UV02PatientIdUpdateMode updateMode;

    public PRPAMT201302UV02PatientIdUpdateMode getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(PRPAMT201302UV02PatientIdUpdateMode value) {
        this.updateMode = value;
    }
}
