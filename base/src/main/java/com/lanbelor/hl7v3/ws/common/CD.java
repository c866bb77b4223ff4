/*
 * Maps a coded concept. The code and its coding-system details are XML attributes, while
 * originalText and a repeating translation list are child elements written in that order.
 * translation holds further CD instances, so a code can nest alternative codings to any depth.
 * getValue exposes the code under a second name without creating another XML property.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>CD</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CD", propOrder = {
    "originalText",
    "translation"
})
public class CD extends ANY {

    protected ED originalText;
    // Holds nested CD elements and is created lazily by getTranslation, so callers add
    // alternatives to the returned live list. An empty list marshals to no translation elements.
    protected List<CD> translation;
    @XmlAttribute(name = "code")
    protected String code;
    @XmlAttribute(name = "codeSystem")
    protected String codeSystem;
    @XmlAttribute(name = "codeSystemName")
    protected String codeSystemName;
    @XmlAttribute(name = "codeSystemVersion")
    protected String codeSystemVersion;
    @XmlAttribute(name = "displayName")
    protected String displayName;

    public ED getOriginalText() {
        return originalText;
    }

    public void setOriginalText(ED value) {
        this.originalText = value;
    }

    public List<CD> getTranslation() {
        if (translation == null) {
            translation = new ArrayList<CD>();
        }
        return this.translation;
    }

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

    /**
     * The coded value of this concept descriptor, that is its code (the HL7 data type has no separate
     * value). Not an XML property.
     */
    public String getValue() {
        // Reads the same field as getCode, so setCode is the only way to change it. Both return
        // null when the code attribute was absent.
        return code;
    }
}
