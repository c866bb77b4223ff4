/*
 * Maps the four query response codes to enum constants whose names equal the XML values.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Query response codes (MFMI_MT700711UV01.QueryAck/queryResponseCode).
 */
@XmlType(name = "QueryResponse")
@XmlEnum
public enum QueryResponse {

    /** application error */
    AE,
    /** no data found */
    NF,
    /** data found */
    OK,
    /** query parameter error */
    QE;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive. An unknown code throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static QueryResponse fromValue(String v) {
        return valueOf(v);
    }
}
