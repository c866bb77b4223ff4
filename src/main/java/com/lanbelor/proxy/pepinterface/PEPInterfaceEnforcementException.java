/*
 * Checked exception for enforcement failures at the PEP interface, offering the usual message and
 * cause constructors.
 */
package com.lanbelor.proxy.pepinterface;

public class PEPInterfaceEnforcementException extends Exception {

	private static final long serialVersionUID = 5480889213539979238L;

	public PEPInterfaceEnforcementException() {}

	public PEPInterfaceEnforcementException(String message) {
		super(message);
	}

	public PEPInterfaceEnforcementException(Throwable cause) {
		super(cause);
	}

	public PEPInterfaceEnforcementException(String message, Throwable cause) {
		super(message, cause);
	}
}
