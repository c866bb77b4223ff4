/*
 * Holds a code and the classCode and moodCode attributes of the act order that an
 * MCAIMT900001UV01Requires points to. Every field is optional, and a null one is not written.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCAI_MT900001UV01.ActOrderRequired</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCAI_MT900001UV01.ActOrderRequired", propOrder = {
    "code"
})
public class MCAIMT900001UV01ActOrderRequired {

    protected CE code;
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "moodCode")
    protected String moodCode;

    // Returns null when the code element was absent from the unmarshalled XML, so callers must
    // check before reading it.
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

    public String getMoodCode() {
        return moodCode;
    }

    public void setMoodCode(String value) {
        this.moodCode = value;
    }
}
