/*
 * Holds a detected issue: a code, an ED text, and two lazily created lists of links. triggerFor
 * leads through MCAIMT900001UV01Requires to an ActOrderRequired, and mitigatedBy leads through
 * MCAIMT900001UV01SourceOf to a DetectedIssueManagement. propOrder fixes the XML order as code,
 * text, triggerFor, mitigatedBy.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An issue detected in a query (XCPD error responses: answer not available, responder busy ...), type
 * <code>MCAI_MT900001UV01.DetectedIssueEvent</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCAI_MT900001UV01.DetectedIssueEvent", propOrder = {
    "code",
    "text",
    "triggerFor",
    "mitigatedBy"
})
public class MCAIMT900001UV01DetectedIssueEvent {

    protected CD code;
    // Read the issue text with getText().getValue(), after checking getText() for null.
    protected ED text;
    protected List<MCAIMT900001UV01Requires> triggerFor;
    protected List<MCAIMT900001UV01SourceOf> mitigatedBy;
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

    public ED getText() {
        return text;
    }

    public void setText(ED value) {
        this.text = value;
    }

    // Both list getters return live lists created on first use and never null; with no setter,
    // links are added to the returned list, and an empty list writes no element.
    public List<MCAIMT900001UV01Requires> getTriggerFor() {
        if (triggerFor == null) {
            triggerFor = new ArrayList<MCAIMT900001UV01Requires>();
        }
        return this.triggerFor;
    }

    public List<MCAIMT900001UV01SourceOf> getMitigatedBy() {
        if (mitigatedBy == null) {
            mitigatedBy = new ArrayList<MCAIMT900001UV01SourceOf>();
        }
        return this.mitigatedBy;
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
