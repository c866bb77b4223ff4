/*
 * Links a PriorRegistration to its PriorRegisteredRole: the registration's subject1 field holds
 * this object, which in turn holds the role as its only child, with typeCode written as an
 * attribute.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700701UV01.Subject3</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700701UV01.Subject3", propOrder = {
    "priorRegisteredRole"
})
public class MFMIMT700701UV01Subject3 {

    // Null here writes an empty subject1 element; to omit the element, leave the parent's subject1
    // null instead.
    protected MFMIMT700701UV01PriorRegisteredRole priorRegisteredRole;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public MFMIMT700701UV01PriorRegisteredRole getPriorRegisteredRole() {
        return priorRegisteredRole;
    }

    public void setPriorRegisteredRole(MFMIMT700701UV01PriorRegisteredRole value) {
        this.priorRegisteredRole = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
