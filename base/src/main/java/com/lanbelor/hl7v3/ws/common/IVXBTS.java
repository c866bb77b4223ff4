/*
 * Adds the inclusive flag to a TS bound. The flag is a Boolean, so null leaves the attribute out,
 * and callers must check for null before unboxing.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>IVXB_TS</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IVXB_TS")
public class IVXBTS extends TS {

    @XmlAttribute(name = "inclusive")
    protected Boolean inclusive;

    public Boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(Boolean value) {
        this.inclusive = value;
    }
}
