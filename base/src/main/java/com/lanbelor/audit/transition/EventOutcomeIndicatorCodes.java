/*
 * Maps the four outcome constants to the numeric strings written as the event outcome. toString
 * returns the same string, so concatenating SERIOUS_FAILURE yields "8", not its name.
 */
package com.lanbelor.audit.transition;

/**
 * RFC 3881 / DICOM event outcome indicator (EventIdentification/@EventOutcomeIndicator).
 */
public enum EventOutcomeIndicatorCodes {

	NOMINAL_SUCCESS("0"),
	MINOR_FAILURE("4"),
	SERIOUS_FAILURE("8"),
	MAJOR_FAILURE("12");

	private final String code;

	private EventOutcomeIndicatorCodes(String code) {
		this.code = code;
	}

	/**
	 * @return the value written into the message ("0", "4", "8" or "12")
	 */
	public String getCode() {
		return code;
	}

	public String toString() {
		return code;
	}
}
