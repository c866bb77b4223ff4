/*
 * Enumerates the six acknowledgement type codes and maps each to and from its XML text by constant
 * name. fromValue("AE") returns AE. An unknown or differently cased string makes valueOf throw
 * IllegalArgumentException, and null makes it throw NullPointerException.
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Acknowledgement type codes (MCCI_MT000300UV01.Acknowledgement/typeCode).
 */
@XmlType(name = "AcknowledgementType")
@XmlEnum
public enum AcknowledgementType {

    /** application acknowledgement accept */
    AA,
    /** application acknowledgement error */
    AE,
    /** application acknowledgement reject */
    AR,
    /** accept acknowledgement commit accept */
    CA,
    /** accept acknowledgement commit error */
    CE,
    /** accept acknowledgement commit reject */
    CR;

    public String value() {
        return name();
    }

    public static AcknowledgementType fromValue(String v) {
        return valueOf(v);
    }
}
