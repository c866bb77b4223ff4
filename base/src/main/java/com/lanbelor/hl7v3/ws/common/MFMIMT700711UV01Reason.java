/*
 * Binds a reason holding an optional detectedIssueEvent and two attributes. The event is a
 * JAXBElement so the runtime can match it to the ObjectFactory declaration scoped to this class.
 * Build it with createMFMIMT700711UV01ReasonDetectedIssueEvent and pass it to the setter.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MFMI_MT700711UV01.Reason</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MFMI_MT700711UV01.Reason", propOrder = {
    "detectedIssueEvent"
})
public class MFMIMT700711UV01Reason {

    @XmlElementRef(name = "detectedIssueEvent", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<MCAIMT900001UV01DetectedIssueEvent> detectedIssueEvent;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;
    // This is a wrapper Boolean, not a boolean: null means the attribute is absent and is not
    // written. isContextConductionInd() can therefore return null, and unboxing that result
    // straight into a boolean throws NullPointerException.
    @XmlAttribute(name = "contextConductionInd")
    protected Boolean contextConductionInd;

    public JAXBElement<MCAIMT900001UV01DetectedIssueEvent> getDetectedIssueEvent() {
        return detectedIssueEvent;
    }

    public void setDetectedIssueEvent(JAXBElement<MCAIMT900001UV01DetectedIssueEvent> value) {
        this.detectedIssueEvent = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }

    public Boolean isContextConductionInd() {
        return contextConductionInd;
    }

    public void setContextConductionInd(Boolean value) {
        this.contextConductionInd = value;
    }
}
