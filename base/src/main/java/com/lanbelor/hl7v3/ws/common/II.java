/*
 * Holds the four attributes of an II and nothing else, and each one left null is omitted when
 * marshalled. The XmlSeeAlso entries make the JAXB context bind those two subclasses as well.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>II</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "II")
@XmlSeeAlso({
    PRPAMT201302UV02PatientId.class,
    PRPAMT201302UV02OtherIDsId.class
})
public class II extends ANY {

    @XmlAttribute(name = "root")
    protected String root;
    @XmlAttribute(name = "extension")
    protected String extension;
    @XmlAttribute(name = "assigningAuthorityName")
    protected String assigningAuthorityName;
    // A Boolean rather than a boolean, so that null can mean the attribute is absent, which is
    // distinct from false.
    @XmlAttribute(name = "displayable")
    protected Boolean displayable;

    public String getRoot() {
        return root;
    }

    public void setRoot(String value) {
        this.root = value;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public String getAssigningAuthorityName() {
        return assigningAuthorityName;
    }

    public void setAssigningAuthorityName(String value) {
        this.assigningAuthorityName = value;
    }

    // Returns the raw Boolean, so callers must test for null before unboxing.
    public Boolean isDisplayable() {
        return displayable;
    }

    public void setDisplayable(Boolean value) {
        this.displayable = value;
    }
}
