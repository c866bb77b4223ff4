/*
 * Extends the string type ST with optional code attributes, so a text value can carry a code, its
 * code system, that system's name and version, and a display name. All five are attributes on the
 * same element as the text, and each is null when absent.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>SC</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SC")
public class SC extends ST {

    /**
     * Each attribute is independent. Setting code does not fill codeSystem or displayName, so a
     * caller that needs a complete coded value must set each one.
     */
    @XmlAttribute(name = "code")
    protected String code;
    /**
     * Kept as a plain string; nothing here checks its format.
     */
    @XmlAttribute(name = "codeSystem")
    protected String codeSystem;
    @XmlAttribute(name = "codeSystemName")
    protected String codeSystemName;
    @XmlAttribute(name = "codeSystemVersion")
    protected String codeSystemVersion;
    @XmlAttribute(name = "displayName")
    protected String displayName;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getCodeSystem() {
        return codeSystem;
    }

    public void setCodeSystem(String value) {
        this.codeSystem = value;
    }

    public String getCodeSystemName() {
        return codeSystemName;
    }

    public void setCodeSystemName(String value) {
        this.codeSystemName = value;
    }

    public String getCodeSystemVersion() {
        return codeSystemVersion;
    }

    public void setCodeSystemVersion(String value) {
        this.codeSystemVersion = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }
}
