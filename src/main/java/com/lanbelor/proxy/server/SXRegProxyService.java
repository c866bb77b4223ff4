/*
 * Declares the SOAP proxy endpoint for document registry transactions. The constructor fills the
 * inherited port-to-path and action maps, SOAP 1.2 requests are passed to the inherited
 * handleMessage, and failures become XDS error responses.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SXRegProxyService extends SProxyBaseSoapServer 
{
	public final static String serviceName = "XdsRegistryProxy";
	
	public SXRegProxyService( )
	{
		super(serviceName, "registry.wsdl", "urn:ihe:iti:xds-b:2007");

		// Both SOAP versions share one context path.
		this.mapPortContextPath.put("DocumentRegistry_Port_Soap11", "/EldaZo/registry");
		this.mapPortContextPath.put("DocumentRegistry_Port_Soap12", "/EldaZo/registry");
		
		// Each entry pairs a request action with the response action expected for it. Besides the
		// 2007 XDS actions, the registry also takes the 2009 multi-patient query, the
		// WS-Notification subscribe and unsubscribe requests, and the 2010 delete, update and
		// on-demand actions.
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:RegistryStoredQuery", "urn:ihe:iti:2007:RegistryStoredQueryResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2009:MultiPatientStoredQuery", "urn:ihe:iti:2009:MultiPatientStoredQueryResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:RegisterDocumentSet-b", "urn:ihe:iti:2007:RegisterDocumentSet-bResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse");
		this.mapRequestResponseActions.put("http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeRequest", "http://docs.oasis-open.org/wsn/bw-2/NotificationProducer/SubscribeResponse");
		this.mapRequestResponseActions.put("http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest", "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2010:DeleteDocumentSet", "urn:ihe:iti:2010:DeleteDocumentSetResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2010:UpdateDocumentSet", "urn:ihe:iti:2010:UpdateDocumentSetResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2010:RegisterOnDemandDocumentEntry", "urn:ihe:iti:2010:RegisterOnDemandDocumentResponse");
	}

	protected SOAPMessage soap12Request( SOAPMessage objSoapRq, HttpServletRequest objHttpRequest, String strRqAction ) throws IOException
	{
		return this.handleMessage(objSoapRq, objHttpRequest, strRqAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String strRqAction, Exception e, SOAPMessage requestMessage, String requestUrl, String replyAddress, ProxyTransaction trans) throws Exception 
	{
		// The action passed on is derived from the full request action by ProxyUtil.getAction, and
		// the message ID is read from the SOAP request itself.
		return XdsUtil.createXDSErrorRsp(replyAddress, ProxyUtil.getAction(strRqAction), requestUrl, getRequestMessageID(requestMessage), e, log);
	}

	@Override
	protected String getReadableRqAction(String rqAction, SOAPMessage requestMessage) 
	{
		// Only the 2007 prefix is stripped: "urn:ihe:iti:2007:RegistryStoredQuery" becomes
		// "RegistryStoredQuery", while "urn:ihe:iti:2010:DeleteDocumentSet" and the
		// WS-Notification URLs stay as they are.
		return rqAction.replaceAll("urn:ihe:iti:2007:", "");
	}

}
