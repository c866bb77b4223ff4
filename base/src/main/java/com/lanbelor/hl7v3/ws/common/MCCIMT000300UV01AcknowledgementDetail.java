/*
 * Carries one acknowledgement detail and implements the AcknowledgementDetail interface, so code
 * written against that interface can use it. Code and text are single child elements and location
 * repeats, all in propOrder sequence. typeCode is written as an XML attribute of the element
 * itself, not as a child.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000300UV01.AcknowledgementDetail</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000300UV01.AcknowledgementDetail", propOrder = {
    "code",
    "text",
    "location"
})
public class MCCIMT000300UV01AcknowledgementDetail implements com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail {

    protected CE code;
    protected ED text;
    protected List<ST> location;
    @XmlAttribute(name = "typeCode")
    protected AcknowledgementDetailType typeCode;

    public CE getCode() {
        return code;
    }

    public void setCode(CE value) {
        this.code = value;
    }

    public ED getText() {
        return text;
    }

    public void setText(ED value) {
        this.text = value;
    }

    public List<ST> getLocation() {
        // The list is created lazily and is live: each ST added to the returned list becomes one
        // location element, in list order.
        if (location == null) {
            location = new ArrayList<ST>();
        }
        return this.location;
    }

    public AcknowledgementDetailType getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(AcknowledgementDetailType value) {
        this.typeCode = value;
    }
}
