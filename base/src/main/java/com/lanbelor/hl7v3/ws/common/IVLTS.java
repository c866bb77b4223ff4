/*
 * Holds an interval of time stamps as up to three optional children. propOrder makes JAXB write
 * them as low, center, high, whatever order they were set in, and any child left null is omitted.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of the HL7 v3 type <code>IVL_TS</code> (namespace urn:hl7-org:v3).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IVL_TS", propOrder = {
    "low",
    "center",
    "high"
})
public class IVLTS extends SXCMTS {

    protected IVXBTS low;
    protected TS center;
    protected IVXBTS high;

    public IVXBTS getLow() {
        return low;
    }

    public void setLow(IVXBTS value) {
        this.low = value;
    }

    public TS getCenter() {
        return center;
    }

    public void setCenter(TS value) {
        this.center = value;
    }

    public IVXBTS getHigh() {
        return high;
    }

    public void setHigh(IVXBTS value) {
        this.high = value;
    }
}
