/*
 * Describes one relationship of a person: ids, a CE code, and the related person as a
 * COCTMT030007UVPerson inside a JAXBElement, plus a classCode attribute. JAXB binds the fields
 * directly and writes id, then code, then relationshipHolder1.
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
 * A personal relationship of a person (e.g. the father, code FTH, or the mother, code MTH), type
 * <code>PRPA_MT201310UV02.PersonalRelationship</code>. The patient models 201301 to 201310 carry it the same way.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PRPA_MT201310UV02.PersonalRelationship", propOrder = {
    "id",
    "code",
    "relationshipHolder1"
})
public class PRPAMT201310UV02PersonalRelationship {

    protected List<II> id;
    protected CE code;
    // Null leaves relationshipHolder1 out of the XML; a JAXBElement keeps the element name and can
    // stand for a nil holder.
    @XmlElementRef(name = "relationshipHolder1", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    protected JAXBElement<COCTMT030007UVPerson> relationshipHolder1;
    @XmlAttribute(name = "classCode")
    protected String classCode;

    // Lazily creates the id list so that it is never null; callers add ids to the returned list
    // directly.
    public List<II> getId() {
        if (id == null) {
            id = new ArrayList<II>();
        }
        return this.id;
    }

    public CE getCode() {
        return code;
    }

    public void setCode(CE value) {
        this.code = value;
    }

    public JAXBElement<COCTMT030007UVPerson> getRelationshipHolder1() {
        return relationshipHolder1;
    }

    public void setRelationshipHolder1(JAXBElement<COCTMT030007UVPerson> value) {
        this.relationshipHolder1 = value;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setClassCode(String value) {
        this.classCode = value;
    }
}
