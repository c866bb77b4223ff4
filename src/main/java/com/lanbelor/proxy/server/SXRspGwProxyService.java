/*
 * Declares the SOAP proxy endpoint for cross-gateway query and retrieve, plus the 2009
 * multi-patient query, published on the initiating gateway ports. Requests go to the inherited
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

public class SXRspGwProxyService extends SProxyBaseSoapServer 
{
	public final static String serviceName = "XcaRspGwProxy";
	
	public SXRspGwProxyService( )
	{
		super(serviceName, "RspGW.wsdl", "urn:ihe:iti:xds-b:2007");		

		// The SOAP 1.1 and SOAP 1.2 ports share the "/EldaZo/RspGW" context path.
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap11", "/EldaZo/RspGW");
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap12", "/EldaZo/RspGW");
		
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:CrossGatewayQuery", "urn:ihe:iti:2007:CrossGatewayQueryResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2007:CrossGatewayRetrieve", "urn:ihe:iti:2007:CrossGatewayRetrieveResponse");
		this.mapRequestResponseActions.put("urn:ihe:iti:2009:MultiPatientStoredQuery", "urn:ihe:iti:2009:MultiPatientStoredQueryResponse");
	}

	protected SOAPMessage soap12Request( SOAPMessage objSoapRq, HttpServletRequest objHttpRequest, String strRqAction ) throws IOException
	{
		return this.handleMessage(objSoapRq, objHttpRequest, strRqAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String strRqAction, Exception e, SOAPMessage requestMessage, String requestUrl, String replyAddress, ProxyTransaction trans) throws Exception 
	{
		// The XDS error reply is addressed to the reply address of the failed request.
		return XdsUtil.createXDSErrorRsp(replyAddress, ProxyUtil.getAction(strRqAction), requestUrl, getRequestMessageID(requestMessage), e, log);
	}

	@Override
	protected String getReadableRqAction(String rqAction, SOAPMessage requestMessage) 
	{
		// The 2007 prefix is stripped from both cross-gateway actions, giving "CrossGatewayQuery"
		// and "CrossGatewayRetrieve", while the 2009 multi-patient action keeps its full URN.
		return rqAction.replaceAll("urn:ihe:iti:2007:", "");
	}

}
