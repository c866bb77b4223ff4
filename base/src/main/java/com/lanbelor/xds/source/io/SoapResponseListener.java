package com.lanbelor.xds.source.io;

import com.lanbelor.xds.metadata.SourceDocumentItem;

import org.w3c.dom.Document;

/**
 * Told the outcome of a submission (XdsSourceRequest and its kinds): success, an error answer of
 * the registry or repository, or a request that could not be sent or answered.
 */
public interface SoapResponseListener
{
	/**
	 * @param response the answer as text
	 */
	public void onSoapSuccessResponse(String response);

	/**
	 * @param e names the registry errors
	 * @param response the answer as text
	 */
	public void onSoapErrorResponse(Exception e, String response);

	/**
	 * @param submissionSet the metadata that was to be sent
	 * @param items the documents that were to be sent, may be null
	 */
	public void onSoapConnectionError(Exception e, Document submissionSet, SourceDocumentItem[] items);
}
