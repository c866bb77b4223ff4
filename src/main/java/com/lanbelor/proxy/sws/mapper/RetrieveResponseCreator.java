/*
 * Builds the SOAP response for an XDS.b document retrieve from one EhrXdsRetrRsp.
 * createRetrieveRsp first calls _createSuccessRsp, which builds a DOM body: a
 * RetrieveDocumentSetResponse holding a RegistryResponse and a single DocumentResponse. It then
 * passes that body to SoapMessageCreator. The _useXOP flag, fixed at construction, drives both
 * steps. When it is off, the document bytes go inline in the body as Base64 text. When it is on,
 * they become a SoapAttachment backed by the in-memory ByteArrayDataSource. SoapContainer carries
 * the body and the optional attachment from the first step to the second.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.ehr.base.common.xds.XdsQPartialError;
import com.lanbelor.ehr.base.plugin.xdsCons.data.EhrXdsRetrRsp;
import com.lanbelor.generalpurpose.utils.base64.Base64Util;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RetrieveResponseCreator
{
	/**
	 * Read both in _createSuccessRsp and in createRetrieveRsp, so the shape of the body and the
	 * kind of message built always agree for one instance.
	 */
	private boolean _useXOP = false;
	
	public RetrieveResponseCreator(boolean useXOP)
	{
		_useXOP = useXOP;	
	}	
	
	public SOAPMessage createRetrieveRsp(EhrXdsRetrRsp wsRsp, SoapParameter param) throws Exception
	{
		SOAPMessage soapRsp = null;
		SoapContainer soapContainer = null;
		
		soapContainer = _createSuccessRsp(wsRsp);
		
		if (!_useXOP)
		{
			// In this branch the container's attachment is null and is not passed on.
			soapRsp = new SoapMessageCreator().createSoap(param, soapContainer.body);
		}
		else
		{
			// The attachment array always holds exactly one entry, built earlier in
			// _createSuccessRsp because _useXOP was true there too.
			soapRsp = new SoapMessageCreator().createSoapAttachment(param, soapContainer.body, new SoapAttachment[] {soapContainer.attachment});
		}
		
		return soapRsp;
	}
	
	private SoapContainer _createSuccessRsp(EhrXdsRetrRsp wsRsp) throws Exception 
	{
		SoapAttachment att = null;
		Document body = null;
		
		DocumentBuilderFactory fac = DocumentBuilderFactoryImpl.newInstance();
		// Namespace awareness is needed so the elements made with createElementNS keep their
		// namespace URIs in the output.
		fac.setNamespaceAware(true);
		// The qualified name has no prefix, so the root element lives in the xds-b namespace as
		// the default namespace; the null argument means no doctype.
		body = fac.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
		
		Element RetrieveDocumentSetResponse = body.getDocumentElement();
		
		Element RegistryResponse =  body.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
		// The status depends on whether any error element was written. For example, a list of two
		// errors gives PartialSuccess, while a null or empty list gives Success.
		boolean hasErrors = _addPartialErrors(RegistryResponse, wsRsp.getPartialErros());	
		if (hasErrors)
		{
			RegistryResponse.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");	
		}
		else
		{
			RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		}
		// The order of the appendChild calls fixes the order of the children: RegistryResponse
		// comes first, then DocumentResponse.
		RetrieveDocumentSetResponse.appendChild(RegistryResponse);
		
		Element DocumentResponse = body.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
		RetrieveDocumentSetResponse.appendChild(DocumentResponse);
		
		// HomeCommunityId is written only when it is non-blank, so null and whitespace-only values
		// are left out. It uses the xds-b namespace, like its siblings.
		if (wsRsp.getHomeCommunityId() != null && wsRsp.getHomeCommunityId().trim().length() > 0)
		{
			Element HomeCommunityId = body.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
			HomeCommunityId.setTextContent(wsRsp.getHomeCommunityId());
			DocumentResponse.appendChild(HomeCommunityId);
		}
		
		// RepositoryUniqueId and DocumentUniqueId are written unconditionally, unlike the optional
		// ids around them, which need a non-blank value.
		Element RepositoryUniqueId = body.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
		RepositoryUniqueId.setTextContent(wsRsp.getRepositoryUniqueId());
		DocumentResponse.appendChild(RepositoryUniqueId);
		
		Element DocumentUniqueId = body.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
		DocumentUniqueId.setTextContent(wsRsp.getDocumentUniqueId());
		DocumentResponse.appendChild(DocumentUniqueId);
		
		// NewRepositoryUniqueId and NewDocumentUniqueId follow the same non-blank rule as
		// HomeCommunityId.
		if (wsRsp.getNewRepositoryUniqueId() != null && wsRsp.getNewRepositoryUniqueId().trim().length() > 0)
		{
			Element val = body.createElementNS("urn:ihe:iti:xds-b:2007", "NewRepositoryUniqueId");
			val.setTextContent(wsRsp.getNewRepositoryUniqueId());
			DocumentResponse.appendChild(val);
		}
		
		if (wsRsp.getNewDocumentUniqueId() != null && wsRsp.getNewDocumentUniqueId().trim().length() > 0)
		{
			Element val = body.createElementNS("urn:ihe:iti:xds-b:2007", "NewDocumentUniqueId");
			val.setTextContent(wsRsp.getNewDocumentUniqueId());
			DocumentResponse.appendChild(val);
		}
		
		// mimeType is written in both modes; in XOP mode the same value also becomes the
		// attachment's content type.
		Element mimeType = body.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");
		mimeType.setTextContent(wsRsp.getMimeType());
		DocumentResponse.appendChild(mimeType);
		
		if (!_useXOP)
		{
			// Appended after mimeType, so Document is the last child of DocumentResponse.
			Element documentElement = body.createElementNS("urn:ihe:iti:xds-b:2007", "Document");
			DocumentResponse.appendChild(documentElement);
			// The whole byte array is encoded in memory into a single text node.
			documentElement.setTextContent(Base64Util.encodeB64(wsRsp.getDocument()));
		}
		else
		{
			// In XOP mode the body gets no Document element. The attachment instead carries the
			// xds-b namespace, the element name Document and the parent name DocumentResponse, for
			// SoapMessageCreator to use.
			att = _createAttachment(wsRsp.getDocument(), wsRsp.getMimeType(), wsRsp.getDocumentUniqueId());
		}
		
		return new SoapContainer(body, att);
	}
	
	
	private SoapAttachment _createAttachment(byte[] docBytes, String mimeType, String contentId)
	{
		// The DataHandler reads the bytes through ByteArrayDataSource.getInputStream, so a null
		// document only fails once the attachment is actually read.
		DataHandler dh = new DataHandler(new ByteArrayDataSource(docBytes, mimeType));
		SoapAttachment att = new SoapAttachment(dh, mimeType, null, "urn:ihe:iti:xds-b:2007", "Document", false, "DocumentResponse");
		
		return att;
	}
	
	private boolean _addPartialErrors(Element RegistryResponse, ArrayList<XdsQPartialError> partialErrors)
	{
		if (partialErrors != null && partialErrors.size() > 0)
		{
			// Built only when there is at least one error, so a null or empty list adds no
			// RegistryErrorList and returns false.
			Element RegistryErrorList = RegistryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
			for (XdsQPartialError partialError : partialErrors)
			{
				Element RegistryError = RegistryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");
				// Each attribute is set only when its value is non-null; the stacktrace, if
				// present, becomes the element's text.
				if (partialError.getLocation() != null) RegistryError.setAttribute("location", partialError.getLocation());
				if (partialError.getCodeContext() != null) RegistryError.setAttribute("codeContext", partialError.getCodeContext());
				if (partialError.getErrorCode() != null) RegistryError.setAttribute("errorCode", partialError.getErrorCode());
				if (partialError.getSeverity() != null) RegistryError.setAttribute("severity", partialError.getSeverity());
				if (partialError.getStacktrace() != null) RegistryError.setTextContent(partialError.getStacktrace());
				
				RegistryErrorList.appendChild(RegistryError);
			}
			// The list is attached only after all of its RegistryError children have been added.
			RegistryResponse.appendChild(RegistryErrorList);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pairs the DOM body with the attachment; the attachment stays null when XOP is off.
	 */
	private class SoapContainer
	{
		Document body = null;
		SoapAttachment attachment = null;
		public SoapContainer(Document body, SoapAttachment attachment) 
		{
			this.body = body;
			this.attachment = attachment;
		}
		
		
	}
	
/**
 * A read-only DataSource over a byte array held in memory, with a fixed name and the content type
 * given at construction.
 */
private class ByteArrayDataSource implements DataSource
{

	private byte[] bytes;
	private String contentType;

	public ByteArrayDataSource(byte[] bytes, String type)
	{
		contentType = type;
		this.bytes = bytes;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		if (bytes == null) throw new IOException("NO_DATA");
		// Each call returns a new stream that starts at the first byte, so the data can be read
		// more than once.
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		// Writing is never supported; any caller that asks for an output stream gets an exception.
		throw new IOException("NOT_IMPLEMENTED");
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

	@Override
	public String getName()
	{
		return "xdsDocument";
	}

}
	
}
