/*
 * Holds a telecom address as a value attribute together with a list of use codes.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>TEL</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEL")
public class TEL extends ANY {

    @XmlAttribute(name = "value")
    protected String value;
    /**
     * JAXB writes a List-typed attribute as a single attribute whose entries are separated by
     * spaces, and reads it back by splitting on whitespace.
     */
    @XmlAttribute(name = "use")
    protected List<String> use;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Created on first call, so it is never null; add codes to the returned list.
     */
    public List<String> getUse() {
        if (use == null) {
            use = new ArrayList<String>();
        }
        return this.use;
    }
}
