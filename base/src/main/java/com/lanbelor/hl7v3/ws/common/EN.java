/*
 * Keeps an EN as one mixed list in document order: free text, and name parts wrapped in
 * JAXBElements so each keeps its element name, plus the use codes. getValue flattens that list
 * into a single string, while setValue replaces the whole list with plain text, so a name set
 * through setValue loses its parts.
 */
package com.lanbelor.hl7v3.ws.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>EN</code> (entity name). The content is mixed: text and the
 * name parts as JAXBElements (ObjectFactory.createENFamily etc.), in document order. A name without
 * parts (e.g. an organization name) is its text, see {@link #getValue()}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EN", propOrder = {
    "content"
})
@XmlSeeAlso({
    // Listed so that the JAXB context also binds these subclasses of EN.
    PN.class,
    ON.class
})
public class EN extends ANY {

    // Parts are bound by element reference, so unmarshalling yields JAXBElement wrappers whose
    // name tells family from given and the rest; code that adds parts must add such wrappers too.
    @XmlElementRefs({
        @XmlElementRef(name = "delimiter", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "family", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "given", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "prefix", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "suffix", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "validTime", namespace = "urn:hl7-org:v3", type = JAXBElement.class, required = false)
    })
    @XmlMixed
    protected List<Serializable> content;
    // A list attribute: JAXB writes the codes as one whitespace-separated value.
    @XmlAttribute(name = "use")
    protected List<String> use;

    /**
     * The live list of text and name parts.
     */
    public List<Serializable> getContent() {
        if (content == null) {
            content = new ArrayList<Serializable>();
        }
        return this.content;
    }

    /**
     * The name use codes (L, A, P ...), live list.
     */
    public List<String> getUse() {
        if (use == null) {
            use = new ArrayList<String>();
        }
        return this.use;
    }

    /**
     * The text of the name: its text content and the values of its parts, joined by single blanks.
     *
     * @return null for a name without content
     */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (Serializable s : getContent()) {
            // Text entries are trimmed, and a part counts only when its wrapped value is an ED;
            // any other part, such as validTime, adds nothing.
            String text = null;
            if (s instanceof String) {
                text = ((String) s).trim();
            } else if (s instanceof JAXBElement && ((JAXBElement<?>) s).getValue() instanceof ED) {
                text = ((ED) ((JAXBElement<?>) s).getValue()).getValue();
            }
            // Empty texts are skipped, so no double blanks appear; e.g. ["\n ", family "Alpha", "
            // ", given "Beta"] gives "Alpha Beta".
            if (text != null && text.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(text);
            }
        }
        // null only when the list is empty; content made only of whitespace gives an empty string.
        return (getContent().isEmpty()) ? null : sb.toString();
    }

    /**
     * Replaces the content by the given text (a name without parts).
     */
    public void setValue(String value) {
        getContent().clear();
        if (value != null) {
            getContent().add(value);
        }
    }
}
