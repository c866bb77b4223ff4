/*
 * Maps null flavor constants to their HL7 codes; toString returns the code, so string
 * concatenation yields NI or UNK rather than the constant name.
 */
package com.lanbelor.constant;

/**
 * HL7 v3 null flavors; {@link #toString()} gives the code written into nullFlavor attributes.
 */
public enum EnumNullFlavor {
	NoInformation("NI"), Unknown("UNK");

	private final String code;

	private EnumNullFlavor(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code;
	}
}
