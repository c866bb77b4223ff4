/*
 * Wraps a single id child element accessed by field; if this object is set but id is left null,
 * the element is still written, only with no children.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000300UV01.TargetMessage</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000300UV01.TargetMessage", propOrder = {
    "id"
})
public class MCCIMT000300UV01TargetMessage {

    protected II id;

    public II getId() {
        return id;
    }

    public void setId(II value) {
        this.id = value;
    }
}
