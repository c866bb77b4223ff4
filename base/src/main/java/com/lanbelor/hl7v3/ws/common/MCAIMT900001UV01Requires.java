/*
 * Links a detected issue to the act order it requires. It holds one optional
 * MCAIMT900001UV01ActOrderRequired child plus the typeCode attribute, which JAXB omits when null.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCAI_MT900001UV01.Requires</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCAI_MT900001UV01.Requires", propOrder = {
    "actOrderRequired"
})
public class MCAIMT900001UV01Requires {

    protected MCAIMT900001UV01ActOrderRequired actOrderRequired;
    @XmlAttribute(name = "typeCode")
    protected String typeCode;

    // Null when the message carried no actOrderRequired element, so a caller walking triggerFor
    // must check each link.
    public MCAIMT900001UV01ActOrderRequired getActOrderRequired() {
        return actOrderRequired;
    }

    public void setActOrderRequired(MCAIMT900001UV01ActOrderRequired value) {
        this.actOrderRequired = value;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String value) {
        this.typeCode = value;
    }
}
