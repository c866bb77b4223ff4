/*
 * Binds a person with repeating identifiers and names, an optional gender code and birth time, and
 * classCode and determinerCode attributes kept as free strings. Element order in the XML follows
 * propOrder, so any new element field must be added there as well, or JAXB rejects the class when
 * the context is built. List fields are exposed only through lazy getters that return the live
 * list.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>COCT_MT030007UV.Person</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "COCT_MT030007UV.Person", propOrder = {
    "id",
    "name",
    "administrativeGenderCode",
    "birthTime"
})
public class COCTMT030007UVPerson {

    // Null until getId first runs or unmarshalling fills it. JAXB binds the field directly, so
    // getId creates the list on demand and callers add to it.
    protected List<II> id;
    protected List<PN> name;
    protected CE administrativeGenderCode;
    protected TS birthTime;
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

    public List<PN> getName() {
        if (name == null) {
            name = new ArrayList<PN>();
        }
        return this.name;
    }

    public CE getAdministrativeGenderCode() {
        return administrativeGenderCode;
    }

    public void setAdministrativeGenderCode(CE value) {
        this.administrativeGenderCode = value;
    }

    public TS getBirthTime() {
        return birthTime;
    }

    public void setBirthTime(TS value) {
        this.birthTime = value;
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
