/*
 * Describes the device held by MCCIMT000100UV01Sender and MCCIMT000100UV01Receiver. Identifiers,
 * names and telecom addresses sit in lazily created live lists, next to an optional description,
 * an existence time and two SC names, with classCode and determinerCode as attributes. The
 * optional asAgent link reaches an MCCIMT000100UV01Agent and from there the represented
 * organization.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000100UV01.Device</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.Device", propOrder = {
    "id",
    "name",
    "desc",
    "existenceTime",
    "telecom",
    "manufacturerModelName",
    "softwareName",
    "asAgent"
})
public class MCCIMT000100UV01Device {

    // The three list fields are never set from outside: their getters create them on first call,
    // and callers add to the returned list; an empty list writes no elements.
    protected List<II> id;
    protected List<EN> name;
    // An ED, so its text is read through getDesc().getValue(), which can be null twice over: when
    // there is no desc element, or when the element has no text.
    protected ED desc;
    protected IVLTS existenceTime;
    protected List<TEL> telecom;
    protected SC manufacturerModelName;
    protected SC softwareName;
    // Bound by element reference as a JAXBElement, so unmarshalling sets the wrapper and callers
    // unwrap it with getValue; null means there was no asAgent element.
    @XmlElementRef(name = "asAgent", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<MCCIMT000100UV01Agent> asAgent;
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "determinerCode")
    protected String determinerCode;

    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public List<EN> getName() {
        if (name == null) {
            name = new ArrayList<EN>();
        }
        return this.name;
    }

    public ED getDesc() {
        return desc;
    }

    public void setDesc(ED value) {
        this.desc = value;
    }

    public IVLTS getExistenceTime() {
        return existenceTime;
    }

    public void setExistenceTime(IVLTS value) {
        this.existenceTime = value;
    }

    public List<TEL> getTelecom() {
        if (telecom == null) {
            telecom = new ArrayList<TEL>();
        }
        return this.telecom;
    }

    public SC getManufacturerModelName() {
        return manufacturerModelName;
    }

    public void setManufacturerModelName(SC value) {
        this.manufacturerModelName = value;
    }

    public SC getSoftwareName() {
        return softwareName;
    }

    public void setSoftwareName(SC value) {
        this.softwareName = value;
    }

    public JAXBElement<MCCIMT000100UV01Agent> getAsAgent() {
        return asAgent;
    }

    public void setAsAgent(JAXBElement<MCCIMT000100UV01Agent> value) {
        this.asAgent = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }

    public String getDeterminerCode() {
        return determinerCode;
    }

    public void setDeterminerCode(String value) {
        this.determinerCode = value;
    }
}
