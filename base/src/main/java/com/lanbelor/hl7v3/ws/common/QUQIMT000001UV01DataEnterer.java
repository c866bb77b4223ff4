/*
 * Binds the data enterer participation of the continuation control act: an optional time interval,
 * an optional assigned person, and the typeCode and contextControlCode attributes. It implements
 * the DataEnterer interface, so code handling data enterers of different message models can read
 * and set it without knowing this class. Its members match QUQIMT021001UV01DataEnterer one for
 * one.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>QUQI_MT000001UV01.DataEnterer</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_MT000001UV01.DataEnterer", propOrder = {
    "time",
    "assignedPerson"
})
public class QUQIMT000001UV01DataEnterer implements com.lanbelor.hl7v3.ws.interfaces.DataEnterer {

    protected IVLTS time;
    // Wrapped in a JAXBElement named assignedPerson in urn:hl7-org:v3. A value passed to
    // setAssignedPerson must carry that name, and null leaves the element out.
    @XmlElementRef(name = "assignedPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT090100UV01AssignedPerson> assignedPerson;
    // Both attributes are null when absent; no default is supplied.
    @XmlAttribute(name = "typeCode")
    protected String typeCode;
    @XmlAttribute(name = "contextControlCode")
    protected String contextControlCode;

    public IVLTS getTime() {
        return time;
    }

    public void setTime(IVLTS value) {
        this.time = value;
    }

    public JAXBElement<COCTMT090100UV01AssignedPerson> getAssignedPerson() {
        return assignedPerson;
    }

    public void setAssignedPerson(JAXBElement<COCTMT090100UV01AssignedPerson> value) {
        this.assignedPerson = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }

    public String getContextControlCode() {
        return contextControlCode;
    }

    public void setContextControlCode(String value) {
        this.contextControlCode = value;
    }
}
