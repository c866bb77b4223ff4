/*
 * Holds one optional telecom address and the typeCode attribute, and both are omitted from the XML
 * when null. Unlike MCCIMT000100UV01Sender and MCCIMT000100UV01Receiver, it has no device.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000100UV01.RespondTo</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.RespondTo", propOrder = {
    "telecom"
})
public class MCCIMT000100UV01RespondTo {

    protected TEL telecom;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    public TEL getTelecom() {
        return telecom;
    }

    public void setTelecom(TEL value) {
        this.telecom = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
