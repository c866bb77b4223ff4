/*
 * Binds an organization with a repeating name list and classCode and determinerCode attributes.
 * Names are added through the live list getName returns, and null attributes are left out of the
 * XML.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>COCT_MT090003UV01.Organization</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT090003UV01.Organization", propOrder = {
    "name"
})
public class COCTMT090003UV01Organization {

    protected List<EN> name;
    @XmlAttribute(name = "classCode")
    protected String classCode;
    @XmlAttribute(name = "determinerCode")
    protected String determinerCode;

    // Creates the list on the first call and returns the same instance afterwards. A caller that
    // reads without adding leaves an empty list, which marshals to no name elements.
    public List<EN> getName() {
        if (name == null) {
            name = new ArrayList<EN>();
        }
        return this.name;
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
