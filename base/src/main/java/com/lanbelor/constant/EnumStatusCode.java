/*
 * Maps the single act status constant to its code; toString returns completed, so concatenation
 * writes the code rather than Completed.
 */
package com.lanbelor.constant;

/**
 * HL7 v3 act status codes; {@link #toString()} gives the code written into statusCode/@code.
 */
public enum EnumStatusCode {
	Completed("completed");

	private final String code;

	private EnumStatusCode(String code) {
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
