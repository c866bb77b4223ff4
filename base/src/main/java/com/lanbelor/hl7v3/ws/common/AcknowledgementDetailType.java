/*
 * Lists the allowed typeCode values of an acknowledgement detail. value and fromValue convert by
 * constant name, and fromValue throws IllegalArgumentException for any other text, such as
 * lowercase "e".
 */
package com.lanbelor.hl7v3.ws.common;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Types of an acknowledgement detail (MCCI_MT000300UV01.AcknowledgementDetail/@typeCode).
 */
@XmlType(name = "AcknowledgementDetailType")
@XmlEnum
public enum AcknowledgementDetailType {

    /** error */
    E,
    /** information */
    I,
    /** warning */
    W;

    public String value() {
        return name();
    }

    public static AcknowledgementDetailType fromValue(String v) {
        return valueOf(v);
    }
}
