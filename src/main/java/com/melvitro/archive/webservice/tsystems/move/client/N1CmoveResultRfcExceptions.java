package com.melvitro.archive.webservice.tsystems.move.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for N1CmoveResult.RfcExceptions.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="N1CmoveResult.RfcExceptions">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="EAccessDenied"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "N1CmoveResult.RfcExceptions")
@XmlEnum
public enum N1CmoveResultRfcExceptions
{

    /**
     * The XML value "EAccessDenied" maps to this constant, and value() returns the same string.
     */
    @XmlEnumValue("EAccessDenied")
    E_ACCESS_DENIED("EAccessDenied");
    private final String value;

    N1CmoveResultRfcExceptions(String v)
    {
        value = v;
    }

    public String value()
    {
        return value;
    }

    /**
     * Linear search over values(). An unknown string, null included, throws
     * IllegalArgumentException with that string as its message.
     */
    public static N1CmoveResultRfcExceptions fromValue(String v)
    {
        for (N1CmoveResultRfcExceptions c : N1CmoveResultRfcExceptions.values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
