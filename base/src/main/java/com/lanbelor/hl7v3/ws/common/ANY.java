/*
 * Root of the data-type hierarchy, holding only nullFlavor. Its @XmlSeeAlso list is what makes a
 * JAXB context built from these classes know every concrete data type, so that a field declared as
 * ANY can be written and read with xsi:type.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of all HL7 v3 data types: only the nullFlavor attribute. Fields typed ANY (e.g. attentionLine/value)
 * are written with xsi:type, so the concrete data types are listed here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ANY")
@XmlSeeAlso({
    // A data type missing from this list is unknown to such a context and cannot appear in an
    // ANY-typed field.
    II.class,
    CD.class,
    CE.class,
    CV.class,
    CS.class,
    ED.class,
    ST.class,
    SC.class,
    AD.class,
    EN.class,
    PN.class,
    ON.class,
    TEL.class,
    TS.class,
    SXCMTS.class,
    IVXBTS.class,
    IVLTS.class,
    INT.class,
    BL.class
})
public abstract class ANY {

    // Null leaves the attribute out.
    @XmlAttribute(name = "nullFlavor")
    protected String nullFlavor;

    public String getNullFlavor() {
        return nullFlavor;
    }

    public void setNullFlavor(String value) {
        this.nullFlavor = value;
    }
}
