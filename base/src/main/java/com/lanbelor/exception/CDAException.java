/*
 * Checked exception for CDA building errors that keeps an EnumFaultCode and writes it in front of
 * the message.
 */
package com.lanbelor.exception;

/**
 * Error while building a CDA document, with the fault code that names what was wrong.
 */
public class CDAException extends Exception {

	private static final long serialVersionUID = 1L;

	private final EnumFaultCode faultCode;

	public CDAException(EnumFaultCode faultCode, String text) {
		// The code becomes part of the message text: InvalidCode with "x" gives "InvalidCode: x".
		super(faultCode + ": " + text);
		this.faultCode = faultCode;
	}

	public CDAException(EnumFaultCode faultCode, Throwable cause, String text) {
		super(faultCode + ": " + text, cause);
		this.faultCode = faultCode;
	}

	public EnumFaultCode getFaultCode() {
		return faultCode;
	}
}
