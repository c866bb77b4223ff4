package com.melvitro.archive.webservice.tsystems.scn.client;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IshmedDicomScnOp.RfcExceptions.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="IshmedDicomScnOp.RfcExceptions"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="EAccessDenied"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */

@XmlType(name = "IshmedDicomScnOp.RfcExceptions")
@XmlEnum
public enum IshmedDicomScnRfcExceptions {

	/**
	 * The wire string EAccessDenied differs from the constant name, so convert with value() and
	 * fromValue(), not name() or valueOf().
	 */
	@XmlEnumValue("EAccessDenied")
	E_ACCESS_DENIED("EAccessDenied");
	private final String value;

	IshmedDicomScnRfcExceptions(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * The match is exact and case-sensitive; any other string, null included, throws
	 * IllegalArgumentException carrying that string.
	 */
	public static IshmedDicomScnRfcExceptions fromValue(final String v) {
		for (IshmedDicomScnRfcExceptions c : IshmedDicomScnRfcExceptions.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
