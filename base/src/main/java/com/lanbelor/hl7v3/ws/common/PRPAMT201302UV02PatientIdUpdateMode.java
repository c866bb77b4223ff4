/*
 * Lists the allowed updateMode values for a revised patient identifier. With no per-constant XML
 * values given, JAXB maps each constant to its own name.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Update modes of a revised patient identifier (PRPA_MT201302UV02.Patient.id/@updateMode).
 */
@XmlType(name = "PRPAMT201302UV02PatientIdUpdateMode")
@XmlEnum
public enum PRPAMT201302UV02PatientIdUpdateMode {

    /** add */
    A,
    /** add or replace */
    AR,
    /** remove */
    D,
    /** key */
    K,
    /** no change */
    N,
    /** replace */
    R,
    /** reference */
    REF,
    /** unknown */
    U;

    /**
     * Returns the constant's name, so AR yields "AR".
     */
    public String value() {
        return name();
    }

    /**
     * Delegates to valueOf, which is case-sensitive: "R" returns R, while "r" or an unlisted code
     * throws IllegalArgumentException and null throws NullPointerException.
     */
    public static PRPAMT201302UV02PatientIdUpdateMode fromValue(String v) {
        return valueOf(v);
    }
}
