/*
 * Enumerates the fault names JAXB accepts, each carrying its exact XML string.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "N1GetMpps.RfcExceptions")
@XmlEnum
public enum StoreMPPSDataRfcExceptions {

    @XmlEnumValue("EAccessDenied")
    E_ACCESS_DENIED("EAccessDenied");
    private final String value;

    StoreMPPSDataRfcExceptions(String v) {
        value = v;
    }

    public String value() {
        return value;

    }

    /**
     * Compares v against each constant's value, so "EAccessDenied" returns E_ACCESS_DENIED. Any
     * other string, including null, ends in IllegalArgumentException.
     */
    public static StoreMPPSDataRfcExceptions fromValue(String v) {
        for (StoreMPPSDataRfcExceptions c: StoreMPPSDataRfcExceptions.values()) {
            if (c.value.equals(v)) {
                return c;

            }
        }
        throw new IllegalArgumentException(v);
    }

}
