/*
 * Collects the outcome of evaluating one response: an error flag, a status, a detail code and a
 * running list of error texts. Setters and addError fill them in, and toString summarises them.
 */
package com.lanbelor.adapter.forward.proxy;

/**
 * Result of ProxyRspHandler.evaluateRsp: whether a response reports an error, with its status,
 * the (first) detail/error code and the error texts found.
 */
public class ProxyRspEvaluation
{
	private String rspHandler;
	private boolean error = false;
	private String status = null;
	private String detailCode = null;
	/**
	 * Error texts joined with "; "; empty until the first non-blank text is added.
	 */
	private StringBuffer errors = new StringBuffer();

	public ProxyRspEvaluation(String rspHandler)
	{
		this.rspHandler = rspHandler;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDetailCode()
	{
		return detailCode;
	}

	public void setDetailCode(String detailCode)
	{
		this.detailCode = detailCode;
	}

	public String getErrors()
	{
		return errors.toString();
	}

	public void addError(String text)
	{
		// Null or blank texts are dropped and the rest are trimmed, so addError(" a ") followed by
		// addError("b") gives "a; b".
		if (text == null || text.trim().length() == 0)
			return;
		if (errors.length() > 0)
			errors.append("; ");
		errors.append(text.trim());
	}

	public String getRspHandler()
	{
		return rspHandler;
	}

	public String toString()
	{
		// The detail code and the errors appear only when set or non-empty.
		return "ProxyRspEvaluation[" + rspHandler + "] error=" + error + ", status=" + status + (detailCode != null ? ", detailCode=" + detailCode : "")
				+ (errors.length() > 0 ? ", errors=" + errors : "");
	}
}
