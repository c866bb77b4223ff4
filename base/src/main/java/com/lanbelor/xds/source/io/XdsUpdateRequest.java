/*
 * Sends metadata built elsewhere as an Update Document Set request to the configured XDS source,
 * through the same register path as XdsSourceRequest.
 */
package com.lanbelor.xds.source.io;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.metadata.Identifier;
import com.lanbelor.xds.query.exception.SoapRequestException;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * The document administrator: Update Document Set (ITI-57) with the metadata of a
 * MetadataUpdateCreator; the outcome goes to the listeners as with XdsSourceRequest.
 */
public class XdsUpdateRequest extends XdsSourceRequest
{
	public XdsUpdateRequest(XdsSource source)
	{
		super(source);
	}

	/**
	 * @param metadata the SubmitObjectsRequest
	 * @return the answer, null after a connection error
	 */
	public SOAPMessage updateDocumentSet(XdsAuditParameter audit, Document metadata, SoapSecurityEndpoint endpoint) throws SoapRequestException
	{
		// Only the action differs from a normal register, so audit, security and error handling
		// all come from registerMetadata, including the null result after a connection error.
		return registerMetadata(audit, metadata, endpoint, Identifier.Action_UpdateDocumentSet);
	}
}
