/*
 * Carries the minimum degree of match for a query's match criteria as one INT value plus an
 * optional ST semanticsText, both nullable and bound by JAXB straight through the fields.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201306UV02.MinimumDegreeMatch</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201306UV02.MinimumDegreeMatch", propOrder = {
    "value",
    "semanticsText"
})
public class PRPAMT201306UV02MinimumDegreeMatch {

    protected INT value;
    protected ST semanticsText;

    public INT getValue() {
        return value;
    }

    // No range check is made here; whatever INT is set is marshalled as it is.
    public void setValue(INT value) {
        this.value = value;
    }

    public ST getSemanticsText() {
        return semanticsText;
    }

    public void setSemanticsText(ST value) {
        this.semanticsText = value;
    }
}
