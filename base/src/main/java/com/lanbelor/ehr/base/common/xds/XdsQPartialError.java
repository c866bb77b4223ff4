/*
 * Holds one RegistryError of a partly successful XDS answer as five plain strings, filled through
 * the full constructor or the setters.
 */
package com.lanbelor.ehr.base.common.xds;

/**
 * One error of a partly successful XDS answer (ebRS RegistryError): the message (codeContext),
 * the stack trace or detail text (the text of the RegistryError), the error code (e.g.
 * "XDSUnavailableCommunity"), the severity ("Error", "Warning") and the location (e.g. the
 * community or URL that failed).
 */
public class XdsQPartialError
{
	private String codeContext;
	/**
	 * Holds the RegistryError's text, whether that is a stack trace or other detail.
	 */
	private String stacktrace;
	private String errorCode;
	private String severity;
	private String location;

	/**
	 * Leaves every field null.
	 */
	public XdsQPartialError()
	{
	}

	/**
	 * The argument order is message, stack trace, error code, severity, location. All five are
	 * strings, so the compiler does not catch two arguments that are swapped.
	 */
	public XdsQPartialError(String codeContext, String stacktrace, String errorCode, String severity, String location)
	{
		this.codeContext = codeContext;
		this.stacktrace = stacktrace;
		this.errorCode = errorCode;
		this.severity = severity;
		this.location = location;
	}

	public String getCodeContext()
	{
		return codeContext;
	}

	public void setCodeContext(String codeContext)
	{
		this.codeContext = codeContext;
	}

	public String getStacktrace()
	{
		return stacktrace;
	}

	public void setStacktrace(String stacktrace)
	{
		this.stacktrace = stacktrace;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getSeverity()
	{
		return severity;
	}

	public void setSeverity(String severity)
	{
		this.severity = severity;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	@Override
	public String toString()
	{
		// Leaves out the stack trace and shows the error code, severity, location and message, in
		// that order.
		return getClass().getSimpleName() + "[" + errorCode + ", " + severity + ", " + location + ", " + codeContext + "]";
	}
}
