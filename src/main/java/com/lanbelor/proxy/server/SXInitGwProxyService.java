/*
 * Serves an initiating gateway endpoint at /EldaZo/InitGW for SOAP 1.1 and 1.2 ports. It routes
 * stored queries, document set retrievals and multi-patient queries through the base handleMessage
 * pipeline. It answers failures with an XDS error response addressed to the caller.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SXInitGwProxyService extends SProxyBaseSoapServer {

	public static final String serviceName = "XcaInitGwProxy"; 

	public SXInitGwProxyService() {
		super(serviceName, "InitGW.wsdl", "urn:ihe:iti:xds-b:2007");
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap11", "/EldaZo/InitGW");
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap12", "/EldaZo/InitGW");
		// Each request action is answered with the same action plus the suffix Response.
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:RegistryStoredQuery", "urn:ihe:iti:2007:RegistryStoredQueryResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:RetrieveDocumentSet", "urn:ihe:iti:2007:RetrieveDocumentSetResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2009:MultiPatientStoredQuery", "urn:ihe:iti:2009:MultiPatientStoredQueryResponse");
	}

	@Override
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}
	
	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		// The fault is built from the short action name, the request URL and the message ID, so
		// the caller can correlate it with its request.
		return  XdsUtil.createXDSErrorRsp(
				requestAddr
				, ProxyUtil.getAction(requestAction)
				, requestUrl
				, getRequestMessageID(requestMessage)
				, e
				, log);
	}

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		// urn:ihe:iti:2007:RetrieveDocumentSet becomes RetrieveDocumentSet, but the 2009
		// multi-patient action keeps its full URN because only the 2007 prefix is removed.
		return fullRequestAction.replaceAll("urn:ihe:iti:2007:", "");
	}
}
