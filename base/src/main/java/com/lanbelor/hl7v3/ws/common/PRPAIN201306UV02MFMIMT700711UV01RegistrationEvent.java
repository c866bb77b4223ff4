/*
 * Registration event inside a 201306 response subject. It holds ids, status, effective time, the
 * subject1 link to the patient and the custodian, plus classCode and moodCode attributes. Unlike
 * the 201304 event, it has no replacementOf list. Only id repeats and is created lazily; the other
 * children use get/set pairs, where null leaves the element out.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201306UV02.MFMI_MT700711UV01.RegistrationEvent</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201306UV02.MFMI_MT700711UV01.RegistrationEvent", propOrder = {
    "id",
    "statusCode",
    "effectiveTime",
    "subject1",
    "custodian"
})
public class PRPAIN201306UV02MFMIMT700711UV01RegistrationEvent {

    protected List<II> id;
    protected CS statusCode;
    protected IVLTS effectiveTime;
    // Named subject1, but typed as the Subject2 wrapper that holds the PRPAMT201310UV02 patient.
    protected PRPAIN201306UV02MFMIMT700711UV01Subject2 subject1;
    // Custodian type from the MFMI_MT700711UV01 model, not the 700701 model used by the 201304
    // event.
    protected MFMIMT700711UV01Custodian custodian;
    // Attribute values. If they are null, the attributes are left off the event.
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "moodCode")
    protected String moodCode;

    // Live list created on the first call. It is the only way to populate ids, which are written
    // in the order added.
    public List<II> getId() {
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

    public PRPAIN201306UV02MFMIMT700711UV01Subject2 getSubject1() {
        return subject1;
    }

    public void setSubject1(PRPAIN201306UV02MFMIMT700711UV01Subject2 value) {
        this.subject1 = value;
    }

    public MFMIMT700711UV01Custodian getCustodian() {
        return custodian;
    }

    public void setCustodian(MFMIMT700711UV01Custodian value) {
        this.custodian = value;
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
