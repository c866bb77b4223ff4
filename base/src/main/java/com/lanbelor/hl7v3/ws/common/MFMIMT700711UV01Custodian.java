/*
 * Has the same shape as the MFMI_MT700701UV01 custodian but is bound to the 711 type name. It has
 * one assignedEntity child plus typeCode and contextControlCode attributes, all accessed by field.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700711UV01.Custodian</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700711UV01.Custodian", propOrder = {
    "assignedEntity"
})
public class MFMIMT700711UV01Custodian {

    protected COCTMT090003UV01AssignedEntity assignedEntity;
    // Every entry goes into the single typeCode attribute as space-separated tokens, so a list
    // holding A and B is written as typeCode="A B". Entries therefore must not contain spaces.
    @XmlAttribute(name = "typeCode")
    protected List<String> typeCode;
    @XmlAttribute(name = "contextControlCode")
    protected String contextControlCode;

    public COCTMT090003UV01AssignedEntity getAssignedEntity() {
        return assignedEntity;
    }

    public void setAssignedEntity(COCTMT090003UV01AssignedEntity value) {
        this.assignedEntity = value;
    }

    public List<String> getTypeCode() {
        // The list is created on first access and is live; with no setter, callers change it by
        // editing the returned list.
        if (typeCode == null) {
            typeCode = new ArrayList<String>();
        }
        return this.typeCode;
    }

    public String getContextControlCode() {
        return contextControlCode;
    }

    public void setContextControlCode(String value) {
        this.contextControlCode = value;
    }
}
