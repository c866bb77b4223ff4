/*
 * Top of the replacement chain, with one priorRegistration child and a typeCode attribute, both
 * null until set and accessed by JAXB through the fields.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700701UV01.ReplacementOf</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700701UV01.ReplacementOf", propOrder = {
    "priorRegistration"
})
public class MFMIMT700701UV01ReplacementOf {

    // A null priorRegistration leaves this element with no child content when it is written.
    // Setting it links the whole PriorRegistration subtree below.
    protected MFMIMT700701UV01PriorRegistration priorRegistration;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public MFMIMT700701UV01PriorRegistration getPriorRegistration() {
        return priorRegistration;
    }

    public void setPriorRegistration(MFMIMT700701UV01PriorRegistration value) {
        this.priorRegistration = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
