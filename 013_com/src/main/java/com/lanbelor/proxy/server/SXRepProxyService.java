/*
 * Declares the SOAP proxy endpoint for document repository transactions. The constructor fills the
 * inherited port-to-path map and the request-to-response action map, SOAP 1.2 requests go straight
 * to the inherited handleMessage, and failures become XDS error responses built from the reply
 * address, request action, URL and request message ID.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SXRepProxyService extends SProxyBaseSoapServer 
{
	public final static String serviceName = "XdsRepositoryProxy";
	
	public SXRepProxyService( )
	{
		super(serviceName, "repository.wsdl", "urn:ihe:iti:xds-b:2007");		

		// The SOAP 1.1 and SOAP 1.2 ports are bound to the same context path.
		this.mapPortContextPath.put("DocumentRepository_Port_Soap11", "/EldaZo/repository");
		this.mapPortContextPath.put("DocumentRepository_Port_Soap12", "/EldaZo/repository");
		
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:RetrieveDocumentSet", "urn:ihe:iti:2007:RetrieveDocumentSetResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse");
	}

	protected SOAPMessage soap12Request( SOAPMessage objSoapRq, HttpServletRequest objHttpRequest, String strRqAction ) throws IOException
	{
		return this.handleMessage(objSoapRq, objHttpRequest, strRqAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String strRqAction, Exception e, SOAPMessage requestMessage, String requestUrl, String replyAddress, ProxyTransaction trans) throws Exception 
	{
		return XdsUtil.createXDSErrorRsp(replyAddress, ProxyUtil.getAction(strRqAction), requestUrl, getRequestMessageID(requestMessage), e, log);
	}

	@Override
	protected String getReadableRqAction(String rqAction, SOAPMessage requestMessage) 
	{
		// Only the 2007 prefix is removed, so "urn:ihe:iti:2007:RetrieveDocumentSet" becomes
		// "RetrieveDocumentSet"; any other action is returned unchanged.
		return rqAction.replaceAll("urn:ihe:iti:2007:", "");
	}
}
