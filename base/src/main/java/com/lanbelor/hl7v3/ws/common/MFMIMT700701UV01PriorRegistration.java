/*
 * Binds a prior registration whose children appear in the fixed order id, statusCode,
 * effectiveTime, subject1, with classCode and moodCode as attributes. It sits in the middle of a
 * nesting chain: ReplacementOf holds one of these, its subject1 holds a Subject3, and that holds
 * the PriorRegisteredRole. Walking the chain through getters returns null at any level that was
 * never set, so each step needs a null check.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700701UV01.PriorRegistration</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700701UV01.PriorRegistration", propOrder = {
    "id",
    "statusCode",
    "effectiveTime",
    "subject1"
})
public class MFMIMT700701UV01PriorRegistration {

    protected List<II> id;
    protected CS statusCode;
    protected IVLTS effectiveTime;
    protected MFMIMT700701UV01Subject3 subject1;
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "moodCode")
    protected String moodCode;

    public List<II> getId() {
        // This follows the same lazy, live-list rule as the other repeating elements: add ids to
        // the returned list.
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public CS getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(CS value) {
        this.statusCode = value;
    }

    public IVLTS getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(IVLTS value) {
        this.effectiveTime = value;
    }

    public MFMIMT700701UV01Subject3 getSubject1() {
        return subject1;
    }

    public void setSubject1(MFMIMT700701UV01Subject3 value) {
        this.subject1 = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }

    public String getMoodCode() {
        return moodCode;
    }

    public void setMoodCode(String value) {
        this.moodCode = value;
    }
}
