/*
 * Binds a single address part: string content from ST plus an optional partType attribute, which
 * is left out while null.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>ADXP</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADXP")
public class ADXP extends ST {

    @XmlAttribute(name = "partType")
    protected String partType;

    public String getPartType() {
        return partType;
    }

    public void setPartType(String value) {
        this.partType = value;
    }
}
