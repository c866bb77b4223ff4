/*
 * Keeps the content of an ED as one list in document order, text strings mixed with DOM elements,
 * beside three optional attributes. getValue and setValue work only on the String entries of that
 * same list, so text can be read or replaced without touching the child elements.
 */
package com.lanbelor.hl7v3.ws.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>ED</code> (encapsulated data): mixed content, text and any child
 * elements (reference, thumbnail) kept as DOM elements, and the media attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ED")
public class ED extends ANY {

    @XmlAttribute(name = "mediaType")
    protected String mediaType;
    @XmlAttribute(name = "language")
    protected String language;
    @XmlAttribute(name = "representation")
    protected String representation;

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String value) {
        this.mediaType = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public String getRepresentation() {
        return representation;
    }

    public void setRepresentation(String value) {
        this.representation = value;
    }

    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;

    /**
     * The live list of the content: text (String) and child elements (org.w3c.dom.Element).
     */
    public List<Object> getContent() {
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    /**
     * The text of the data (the concatenated text content).
     *
     * @return null if there is no text
     */
    public String getValue() {
        // sb stays null until a String is seen, so content holding only elements, or nothing,
        // yields null rather than an empty string; e.g. ["ab", element, "cd"] gives "abcd".
        StringBuilder sb = null;
        for (Object o : getContent()) {
            if (o instanceof String) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append((String) o);
            }
        }
        return (sb == null) ? null : sb.toString();
    }

    /**
     * Replaces the text content by value; child elements are kept.
     */
    public void setValue(String value) {
        // All text entries are removed wherever they stood, and the new text goes to index 0, so
        // after setValue("x") the content is ["x", elements...] and getValue returns "x"; with
        // null only elements remain and getValue returns null.
        getContent().removeIf(o -> o instanceof String);
        if (value != null) {
            getContent().add(0, value);
        }
    }
}
