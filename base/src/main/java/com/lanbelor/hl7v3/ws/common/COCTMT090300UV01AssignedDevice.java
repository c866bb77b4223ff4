/*
 * Binds an assigned device role that carries only a repeating id list and a classCode attribute.
 * Identifiers are added through the list that getId creates on its first call, and a null
 * classCode is left out.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>COCT_MT090300UV01.AssignedDevice</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT090300UV01.AssignedDevice", propOrder = {
    "id"
})
public class COCTMT090300UV01AssignedDevice {

    protected List<II> id;
    // A plain string, so any text is accepted and written unchanged.
    @XmlAttribute(name = "classCode")
    protected String classCode;

    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
