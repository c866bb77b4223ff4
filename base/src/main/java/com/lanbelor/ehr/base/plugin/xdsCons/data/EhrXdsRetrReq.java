/*
 * Wraps the single document description that a retrieve request needs, so it can travel as a
 * transfer object. The value is null until setRequestData is called.
 */
package com.lanbelor.ehr.base.plugin.xdsCons.data;

import com.lanbelor.ehr.shared.transfer.base.TransferObjBase;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

/**
 * Request to retrieve a document (unique id, repository and home community of the document entry).
 */
public class EhrXdsRetrReq extends TransferObjBase
{
	private static final long serialVersionUID = 80386739993365421L;

	/**
	 * Held by reference and never checked, so a null or incomplete description passes through
	 * unchanged.
	 */
	private DocumentClientDto requestData;

	public DocumentClientDto getRequestData()
	{
		return this.requestData;
	}

	public void setRequestData(DocumentClientDto requestData)
	{
		this.requestData = requestData;
	}

	@Override
	public String toString()
	{
		return "EhrXdsRetrReq[" + "requestData=" + requestData + "]";
	}
}
