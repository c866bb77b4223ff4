/*
 * Adds an optional operator attribute to a timestamp so it can take part in a set expression.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>SXCM_TS</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SXCM_TS")
public class SXCMTS extends TS {

    /**
     * A free string: no code here limits it to particular values, and null leaves it out of the
     * XML.
     */
    @XmlAttribute(name = "operator")
    protected String operator;

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }
}
