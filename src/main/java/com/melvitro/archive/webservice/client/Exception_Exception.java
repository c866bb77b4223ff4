/*
 * Checked web service fault that pairs a message and an optional cause with the Exception fault
 * bean, which getFaultInfo returns as JAX-WS expects for mapped faults.
 */
package com.melvitro.archive.webservice.client;

import javax.xml.ws.WebFault;

/**
 * JAX-WS fault of the archive's web services (WebServicesImpl): wraps the Exception fault bean.
 */
@WebFault(name = "Exception", targetNamespace = "http://server.wsdl.lanbelor.com/")
public class Exception_Exception extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Fully qualified, because the simple name Exception would clash with java.lang.Exception.
	 */
	private final com.melvitro.archive.webservice.client.Exception faultInfo;

	public Exception_Exception(String message, com.melvitro.archive.webservice.client.Exception faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	public Exception_Exception(String message, com.melvitro.archive.webservice.client.Exception faultInfo, Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	public com.melvitro.archive.webservice.client.Exception getFaultInfo() {
		return faultInfo;
	}
}
