/*
 * Binds a prior registered role: a repeating id element, then one code element, with classCode
 * written as an attribute.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700701UV01.PriorRegisteredRole</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700701UV01.PriorRegisteredRole", propOrder = {
    "id",
    "code"
})
public class MFMIMT700701UV01PriorRegisteredRole {

    // This list is filled only through getId(). Each II added writes one id element before code,
    // in list order, and an element with no ids reads back as an empty list.
    protected List<II> id;
    protected CE code;
    @XmlAttribute(name = "classCode")
    protected String classCode;

    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public CE getCode() {
        return code;
    }

    public void setCode(CE value) {
        this.code = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
