/*
 * Holds one query match observation: a coded code element and a value of any HL7 data type, plus
 * the classCode and moodCode attributes. JAXB reads and writes the fields directly, putting code
 * before value.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_MT201310UV02.QueryMatchObservation</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.QueryMatchObservation", propOrder = {
    "code",
    "value"
})
public class PRPAMT201310UV02QueryMatchObservation {

    protected CD code;
    // Typed as ANY, so any of its subclasses, such as TS or TEL, can be stored here.
    protected ANY value;
    // Attributes are plain strings with no default: null when absent from the XML and left out on
    // output when null.
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "moodCode")
    protected String moodCode;

    public CD getCode() {
        return code;
    }

    public void setCode(CD value) {
        this.code = value;
    }

    public ANY getValue() {
        return value;
    }

    public void setValue(ANY value) {
        this.value = value;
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
