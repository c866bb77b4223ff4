/*
 * Links a detected issue to a managing act. It holds one optional
 * MCAIMT900001UV01DetectedIssueManagement child and a typeCode attribute, and each is left out of
 * the XML when null.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCAI_MT900001UV01.SourceOf</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCAI_MT900001UV01.SourceOf", propOrder = {
    "detectedIssueManagement"
})
public class MCAIMT900001UV01SourceOf {

    protected MCAIMT900001UV01DetectedIssueManagement detectedIssueManagement;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    // Null when the element was absent, so a caller walking mitigatedBy must test each entry
    // before reading its code.
    public MCAIMT900001UV01DetectedIssueManagement getDetectedIssueManagement() {
        return detectedIssueManagement;
    }

    public void setDetectedIssueManagement(MCAIMT900001UV01DetectedIssueManagement value) {
        this.detectedIssueManagement = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
