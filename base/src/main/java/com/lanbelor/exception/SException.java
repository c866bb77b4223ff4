/*
 * Checked exception built from a catalogue info plus an optional detail text and location. Its
 * message is assembled once in the constructor. getCode, getReason and getFaultCode read the SOAP
 * fault parts from the info each time they are called. A flag set after construction tells
 * handlers to skip the error call back.
 */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;

/**
 * Exception of the platform's coded catalogue. It carries an info (level, code, text, whether the
 * client or the server is at fault and whether it may be returned to the caller), an optional
 * detail text and the location it happened at (a transaction part, a configuration path, the
 * location attribute of an XDS RegistryError ...).
 * <p>
 * A SOAP fault is built from {@link #getFaultCode()} (Client or Server), {@link #getCode()} (the
 * sub code) and {@link #getReason()}.
 */
public class SException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SExceptionInfoBase info;
	private final String text;
	private final String location;
	/**
	 * Starts false and is the only mutable state; it is not part of the message.
	 */
	private boolean errorCallBackSuppressed = false;

	public SException(SExceptionInfoBase info, String location) {
		this(info, null, location, (Throwable) null);
	}

	public SException(SExceptionInfoBase info, String location, Throwable cause) {
		this(info, null, location, cause);
	}

	public SException(SExceptionInfoBase info, String text, String location) {
		this(info, text, location, (Throwable) null);
	}

	/**
	 * All other constructors end here, passing null for the missing text or cause.
	 */
	public SException(SExceptionInfoBase info, String text, String location, Throwable cause) {
		super(buildMessage(info, text, location), cause);
		this.info = info;
		this.text = text;
		this.location = location;
	}

	/**
	 * An XDS info with code C and text T, plus detail d and location L, gives "[XDS:C] T - d @ L".
	 * With a null info the same call gives "d @ L". The dash is added only when something comes
	 * before the detail.
	 */
	private static String buildMessage(SExceptionInfoBase info, String text, String location) {
		StringBuilder sb = new StringBuilder();
		if (info != null)
			sb.append("[").append(info.getPrefixedCode()).append("] ").append(info.getText());
		if (text != null)
			sb.append(sb.length() > 0 ? " - " : "").append(text);
		if (location != null)
			sb.append(" @ ").append(location);
		return sb.toString();
	}

	public SExceptionInfoBase getInfo() {
		return info;
	}

	/** @return the detail text given with this occurrence, or null */
	public String getText() {
		return text;
	}

	public String getLocation() {
		return location;
	}

	/** @return the info's code, e.g. "XDSRegistryError" or "NZ-2" */
	public String getCode() {
		return info == null ? null : info.getCode();
	}

	/** @return the fault reason: the info's text, followed by the detail text if there is one */
	public String getReason() {
		if (info == null)
			return text;
		// For info text T, no detail gives "T" and detail d gives "T - d". Without an info, the
		// reason is the detail alone, which may be null.
		return text == null ? info.getText() : info.getText() + " - " + text;
	}

	/** @return the SOAP 1.1 fault code, "Client" or "Server" (Server unless the info names the client) */
	public String getFaultCode() {
		// A null info or one marked SERVER yields "Server"; only CLIENT yields "Client".
		return info != null && info.getClientServerFault() == SExceptionInfo.ClientServerFault.CLIENT ? "Client" : "Server";
	}

	/**
	 * Marks that the error call back (the ERROR handler chain) must not be run for this
	 * exception, e.g. because it was only logged.
	 */
	public void suppressErrorCallBack(boolean suppress) {
		this.errorCallBackSuppressed = suppress;
	}

	public boolean isErrorCallBackSuppressed() {
		return errorCallBackSuppressed;
	}
}
