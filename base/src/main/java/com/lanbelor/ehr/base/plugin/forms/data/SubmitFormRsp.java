/*
 * Carries the response code of a submit, which XmlConverter writes as the responseCode element;
 * toString appends the code to the base response text.
 */
package com.lanbelor.ehr.base.plugin.forms.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * RFD Submit Form response: the response code (e.g. "200").
 */
public class SubmitFormRsp extends EhrResponseBase
{
	private static final long serialVersionUID = -8131526401923061127L;

	private String responseCode;

	/**
	 * Leaves the code null, in which case the converter writes an empty responseCode element.
	 */
	public SubmitFormRsp()
	{
	}

	public SubmitFormRsp(String responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseCode() { return responseCode; }
	public void setResponseCode(String responseCode) { this.responseCode = responseCode; }

	@Override
	public String toString()
	{
		return toStringBaseResponse(getClass()).append("responseCode= " + responseCode + "\n").toString();
	}
}
