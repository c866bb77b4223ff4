/*
 * Collects the parameters of a patient-identifier query: data sources and patient identifiers,
 * each a list of wrapper objects. JAXB writes all dataSource elements before any patientIdentifier
 * element.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201307UV02.ParameterList</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201307UV02.ParameterList", propOrder = {
    "dataSource",
    "patientIdentifier"
})
public class PRPAMT201307UV02ParameterList {

    protected List<PRPAMT201307UV02DataSource> dataSource;
    protected List<PRPAMT201307UV02PatientIdentifier> patientIdentifier;

    // Both getters create their list on the first call and return the live instance; there are no
    // setters, so callers fill the lists in place.
    public List<PRPAMT201307UV02DataSource> getDataSource() {
        if (dataSource == null) {
            dataSource = new ArrayList<PRPAMT201307UV02DataSource>();
        }
        return this.dataSource;
    }

    public List<PRPAMT201307UV02PatientIdentifier> getPatientIdentifier() {
        if (patientIdentifier == null) {
            patientIdentifier = new ArrayList<PRPAMT201307UV02PatientIdentifier>();
        }
        return this.patientIdentifier;
    }
}
