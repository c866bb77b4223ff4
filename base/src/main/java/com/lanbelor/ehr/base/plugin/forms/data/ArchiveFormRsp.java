/*
 * Carries the response code of an archive, which XmlConverter writes as the responseCode element;
 * toString appends the code to the base response text.
 */
package com.lanbelor.ehr.base.plugin.forms.data;

import com.lanbelor.ehr.shared.transfer.base.EhrResponseBase;

/**
 * RFD Archive Form response: the response code (e.g. "200").
 */
public class ArchiveFormRsp extends EhrResponseBase
{
	private static final long serialVersionUID = 5526271780151393119L;

	private String responseCode;

	/**
	 * Leaves the code null, in which case the converter writes an empty responseCode element.
	 */
	public ArchiveFormRsp()
	{
	}

	public ArchiveFormRsp(String responseCode)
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
