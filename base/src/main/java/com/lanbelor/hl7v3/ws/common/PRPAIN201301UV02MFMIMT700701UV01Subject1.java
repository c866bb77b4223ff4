/*
 * Wraps one registration event inside the add message's control act, adding the typeCode and
 * contextConductionInd attributes. The control act's subject list holds these, and each one points
 * down to a RegistrationEvent whose subject1 carries the patient.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>PRPA_IN201301UV02.MFMI_MT700701UV01.Subject1</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_IN201301UV02.MFMI_MT700701UV01.Subject1", propOrder = {
    "registrationEvent"
})
public class PRPAIN201301UV02MFMIMT700701UV01Subject1 {

    protected PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent registrationEvent;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;
    // Boolean wrapper rather than boolean, so null is possible and means the attribute is left
    // out. isContextConductionInd can therefore return null, and unboxing it without a check
    // throws.
    @XmlAttribute(name = "contextConductionInd")
    protected Boolean contextConductionInd;

    public PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent getRegistrationEvent() {
        return registrationEvent;
    }

    public void setRegistrationEvent(PRPAIN201301UV02MFMIMT700701UV01RegistrationEvent value) {
        this.registrationEvent = value;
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
