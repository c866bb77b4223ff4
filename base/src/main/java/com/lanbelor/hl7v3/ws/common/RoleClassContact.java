/*
 * Maps the three contact role class codes to enum constants whose names equal the XML values.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Role class codes of a contact party (COCT_MT150003UV03.ContactParty/@classCode).
 */
@XmlType(name = "RoleClassContact")
@XmlEnum
public enum RoleClassContact {

    /** contact */
    CON,
    /** emergency contact */
    ECON,
    /** next of kin */
    NOK;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive: any other code throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static RoleClassContact fromValue(String v) {
        return valueOf(v);
    }
}
