package com.melvitro.archive.webservice.tsystems.mwl.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for N1DicomWl.RfcExceptions.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="N1DicomWl.RfcExceptions">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="EAccessDenied"/>
 *     &lt;enumeration value="ESetStudyStatus"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "N1DicomWl.RfcExceptions")
@XmlEnum
public enum IshmedDicomWlRfcExceptions {

    /**
     * The XmlEnumValue string must equal the constructor argument. Otherwise value() and fromValue
     * would disagree with the form JAXB reads and writes.
     */
    @XmlEnumValue("EAccessDenied")
    E_ACCESS_DENIED("EAccessDenied"),
    @XmlEnumValue("ESetStudyStatus")
    E_SET_STUDY_STATUS("ESetStudyStatus");
    private final String value;

    IshmedDicomWlRfcExceptions(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching uses the exact, case-sensitive wire string, not the constant name. Both an unknown
     * value and null end in IllegalArgumentException, never a null return.
     */
    public static IshmedDicomWlRfcExceptions fromValue(String v) {
        for (IshmedDicomWlRfcExceptions c : IshmedDicomWlRfcExceptions.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
