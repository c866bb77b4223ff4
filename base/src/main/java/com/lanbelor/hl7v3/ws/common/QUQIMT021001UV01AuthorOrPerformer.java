/*
 * Binds the author or performer participation of a control act. It can hold an assigned device and
 * an assigned person, each wrapped as a JAXBElement, plus a typeCode attribute. The
 * ControlActProcess interface returns lists of this type, so control acts of different messages
 * share it.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>QUQI_MT021001UV01.AuthorOrPerformer</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QUQI_MT021001UV01.AuthorOrPerformer", propOrder = {
    "assignedDevice",
    "assignedPerson"
})
public class QUQIMT021001UV01AuthorOrPerformer {

    // Device and person are independent and optional; no code here requires exactly one of them.
    // The device is written before the person, and each must carry its element name in
    // urn:hl7-org:v3, with null leaving that element out.
    @XmlElementRef(name = "assignedDevice", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT090300UV01AssignedDevice> assignedDevice;
    @XmlElementRef(name = "assignedPerson", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT090100UV01AssignedPerson> assignedPerson;
    // Null when absent; no default is filled in.
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public JAXBElement<COCTMT090300UV01AssignedDevice> getAssignedDevice() {
        return assignedDevice;
    }

    public void setAssignedDevice(JAXBElement<COCTMT090300UV01AssignedDevice> value) {
        this.assignedDevice = value;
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
}
