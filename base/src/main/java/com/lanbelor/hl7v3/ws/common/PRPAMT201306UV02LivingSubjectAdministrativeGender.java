/*
 * Holds one gender parameter of a patient query: a list of CE values and an optional ST
 * semanticsText, which JAXB reads and writes straight through the fields, emitting value elements
 * before semanticsText.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201306UV02.LivingSubjectAdministrativeGender</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.LivingSubjectAdministrativeGender", propOrder = {
    "value",
    "semanticsText"
})
public class PRPAMT201306UV02LivingSubjectAdministrativeGender {

    protected List<CE> value;
    protected ST semanticsText;

    // Never returns null, and there is no setter, so callers add values to the live list this
    // returns.
    public List<CE> getValue() {
        if (value == null) {
            value = new ArrayList<CE>();
        }
        return this.value;
    }

    public ST getSemanticsText() {
        return semanticsText;
    }

    public void setSemanticsText(ST value) {
        this.semanticsText = value;
    }
}
