/*
 * Pairs a keyWordText with a value. The value is typed as ANY, so any subclass of ANY known to the
 * JAXB context can be stored, and it is written with an xsi:type attribute.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>MCCI_MT000100UV01.AttentionLine</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MCCI_MT000100UV01.AttentionLine", propOrder = {
    "keyWordText",
    "value"
})
public class MCCIMT000100UV01AttentionLine {

    protected SC keyWordText;
    protected ANY value;

    public SC getKeyWordText() {
        return keyWordText;
    }

    public void setKeyWordText(SC value) {
        this.keyWordText = value;
    }

    public ANY getValue() {
        return value;
    }

    public void setValue(ANY value) {
        this.value = value;
    }
}
