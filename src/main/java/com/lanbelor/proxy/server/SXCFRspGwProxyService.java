/*
 * Serves a cross-gateway fetch endpoint at /EldaZo/XCFRspGW for SOAP 1.1 and 1.2 ports. It handles
 * the single CrossGatewayFetch action either synchronously, through the base handleMessage, or
 * asynchronously. In the asynchronous case the response is produced first and then posted to the
 * replyTo address with a ProxyCall. Errors become XDS error responses, and beforeDispatchMessage
 * clears logOnDispatch so that the base pipeline leaves writing the log record to the caller.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyCall;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.proxy.util.XdsUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SXCFRspGwProxyService extends SProxyBaseSoapServer {

	public static final String serviceName = "XcfRspGwProxy"; 

	public SXCFRspGwProxyService() {
		super(serviceName, "RspGW.wsdl", "urn:ihe:iti:xds-b:2007");
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap11", "/EldaZo/XCFRspGW");
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap12", "/EldaZo/XCFRspGW");
		this.mapRequestResponseActions.put("urn:ihe:iti:2011:CrossGatewayFetch", "urn:ihe:iti:2011:CrossGatewayFetch");
	}
	
	/**
	 * The asynchronous path creates its own log so it can record the reply step too and write
	 * everything once in the finally block.
	 */
	@Override
	protected void soap12RequestAsynchrone(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction, String replyTo){
		ArchiveLogMessage log = null;
		try {
		
			String readableAction = getReadableRqAction(requestAction, requestMessage);
			log = createLog(readableAction);
			log.info("SXCFRspGwProxyService soap12RequestAsynchrone - replyTo is :" +replyTo);
			
			// The full HandleMsgRsp is needed, not just the SOAP message, because ProxyCall also
			// takes the transaction.
			HandleMsgRsp rsp = handleMessage(requestMessage, httpRequest, requestAction, readableAction, log);
			
			log.info("SXCFRspGwProxyService soap12RequestAsynchrone - handleMessage is finished - create ProxyCall and replyTo :" +replyTo);
			(new ProxyCall(
					rsp.getTrans(), 
					replyTo, 
					rsp.getSoap(), 
					log, 
					ProxyUtil.getTimeout(replyTo, log, serviceName)
					)).rq();
			
			// A failed reply post lands in the catch below and is only logged.
			log.info("SXCFRspGwProxyService soap12RequestAsynchrone - handleMessage is finished - replyTo '" +replyTo + "' finished");
			
		} catch (Exception e) {
			// If getReadableRqAction or createLog threw, log is still null here and in the finally
			// block.
			log.addError("Error processing action soap12RequestAsynchrone - '" + requestAction + "'", e);			
		} finally {
			log.log();
		}
	}
	
	@Override
	public void beforeDispatchMessage(ProxyTransaction transaction) {
		// Clearing the flag stops handleMessage from calling log.log, for the synchronous path as
		// well as the asynchronous one.
		transaction.setLogOnDispatch(false);
	}
	
	@Override
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}
	
	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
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
		// urn:ihe:iti:2011:CrossGatewayFetch becomes CrossGatewayFetch; the whole action is
		// returned unchanged when it lacks the prefix.
		return fullRequestAction.replaceAll("urn:ihe:iti:2011:", "");
	}

}
