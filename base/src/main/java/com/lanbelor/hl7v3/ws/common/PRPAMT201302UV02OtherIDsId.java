/*
 * Extends the II identifier with an updateMode attribute, for the identifiers inside
 * PRPA_MT201302UV02 OtherIDs associations.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201302UV02.OtherIDs.id</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201302UV02.OtherIDs.id")
public class PRPAMT201302UV02OtherIDsId extends II {

    /**
     * Held as free text, unlike Patient.id, whose updateMode is an enum. Any string is therefore
     * kept and written back unchanged, and null leaves the attribute out.
     */
    @XmlAttribute(name = "updateMode")
    protected String updateMode;

    public String getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(String value) {
        this.updateMode = value;
    }
}
