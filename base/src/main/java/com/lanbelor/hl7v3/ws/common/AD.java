/*
 * Binds an HL7 address whose content is a single mixed list. The list holds free text as String
 * and each address part as a JAXBElement named after its element, so the order of text and parts
 * matches the XML exactly. The use codes and the isNotOrdered flag are attributes. Getters create
 * the lists lazily and return them live, so callers fill an address by adding to getContent() and
 * getUse() rather than through setters.
 */
package com.lanbelor.hl7v3.ws.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>AD</code> (postal address). The content is mixed: text and
 * the address parts as JAXBElements (ObjectFactory.createADCity etc.), in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AD", propOrder = {
    "content"
})
public class AD extends ANY {

    // Only the element names listed here are mapped into content; an element with any other name
    // is not part of this binding. Each of them is optional and may repeat.
    @XmlElementRefs({
        @XmlElementRef(name = "delimiter", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "country", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "state", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "county", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "city", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "postalCode", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "streetAddressLine", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "houseNumber", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "streetName", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "additionalLocator", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "unitID", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "postBox", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "careOf", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false),
        @XmlElementRef(name = "useablePeriod", namespace = "urn:hl7-org:v3", type = javax.xml.bind.JAXBElement.class, required = false)
    })
    @XmlMixed
    protected List<Serializable> content;
    // A list-valued attribute, written as one attribute with the codes separated by spaces.
    @XmlAttribute(name = "use")
    protected List<String> use;
    // Null leaves the attribute out of the XML.
    @XmlAttribute(name = "isNotOrdered")
    protected Boolean isNotOrdered;

    /**
     * The live list of text and address parts.
     */
    public List<Serializable> getContent() {
        // Created on first access and never null after that; an untouched list writes no content.
        if (content == null) {
            content = new ArrayList<Serializable>();
        }
        return this.content;
    }

    /**
     * The address use codes (H, HP, WP, PST ...), live list.
     */
    public List<String> getUse() {
        // Changes to the returned list go straight into the attribute written for this address.
        if (use == null) {
            use = new ArrayList<String>();
        }
        return this.use;
    }

    public Boolean isIsNotOrdered() {
        return isNotOrdered;
    }

    public void setIsNotOrdered(Boolean value) {
        this.isNotOrdered = value;
    }
}
