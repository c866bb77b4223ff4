/*
 * Gives XdsQPartialError's codeContext and stacktrace the names msg and textContent, passing all
 * five constructor values straight to the superclass.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.ehr.base.common.xds.XdsQPartialError;

/**
 * A partial error of a merged XDS answer (e.g. a community that could not be queried), written by
 * XdsUtil.addPartialError as RegistryError: the message is the codeContext, the text content the
 * stack trace. The same thing as XdsQPartialError under the names the proxy uses.
 */
public class XdsPartialError extends XdsQPartialError
{
	/**
	 * @param msg the message (codeContext)
	 * @param textContent the detail text, e.g. the stack trace
	 * @param errorCode e.g. "XDSUnavailableCommunity"
	 * @param severity "Error" or "Warning"
	 * @param location where the error happened
	 */
	public XdsPartialError(String msg, String textContent, String errorCode, String severity, String location)
	{
		super(msg, textContent, errorCode, severity, location);
	}

	public String getMsg()
	{
		// getMsg and getTextContent only read back what the superclass stores; this class keeps no
		// state of its own.
		return getCodeContext();
	}

	public String getTextContent()
	{
		return getStacktrace();
	}
}
