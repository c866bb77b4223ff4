/*
 * Serves a SOAP 1.2 policy endpoint at /EldaZo/PolRep and sends every request through the shared
 * handleMessage pipeline of SProxyBaseSoapServer. getReadableRqAction names each request from its
 * action. The committee-security action becomes QueryPolicy. The WS-Trust Issue action becomes
 * FeedPolicy_ followed by the TokenType read from the body, and createTransaction later splits
 * that suffix off as the transaction's specific action.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SPolRepProxyService extends SProxyBaseSoapServer {
                
	public static final String serviceName = "PolRepProxy"; 

	public SPolRepProxyService() {
		super(serviceName, "ws-trust-1.3.wsdl", "http://www.oasis-open.org/committees/security");
		
		this.mapPortContextPath.put("InitiatingGateway_Port_Soap12", "/EldaZo/PolRep");
				
		// Both supported actions map to themselves, so the response action equals the request
		// action.
		this.mapRequestResponseActions.put("http://www.oasis-open.org/committees/security",
				"http://www.oasis-open.org/committees/security");
		
		this.mapRequestResponseActions.put("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue",
				"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue");		
	}
	
	@Override
	protected SOAPMessage soap12Request(SOAPMessage requestMessage,
			HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}
	
	@Override
	protected ProxyTransaction createTransaction(String requestAction, String readableAction, HttpServletRequest httpRequest,
			SOAPMessage requestMessage, ArchiveLogMessage log) throws Exception {
		ProxyTransaction trans = super.createTransaction(requestAction, readableAction, httpRequest, requestMessage, log);
		// Everything after the first underscore becomes the specific action: FeedPolicy_Foo yields
		// Foo, while QueryPolicy has no underscore and is kept whole.
		int i = readableAction.indexOf("_");
		if (i != -1) {
			trans.setSpecificAction(readableAction.substring(i+1));
		} else {
			trans.setSpecificAction(readableAction);
		}
		return trans;
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log,
			String requestAction, Exception e, SOAPMessage requestMessage,
			String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		// Returning null makes the base handleError fall back to a generic fault built by
		// ProxyException.createSoapFault.
		return  null;
	}

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		if (fullRequestAction.equals("http://www.oasis-open.org/committees/security")) {
			return "QueryPolicy";
		} else if (fullRequestAction.equals("http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue")) {
			return "FeedPolicy_" + getSpecificAction(requestMessage);
		}
		// Any other action yields null, and the readableAction.indexOf call in createTransaction
		// would then throw a NullPointerException, which handleMessage catches and routes to
		// handleError.
		return null;
	}
	
	private String getSpecificAction(SOAPMessage requestMessage) {
		try {
			// For TokenType text urn:epsos:acs:acs:2010:Foo, stripping the prefix leaves Foo. A
			// missing element leaves null, which the caller concatenates as the text null.
			String action = ProxyUtil.getElemTextContent(requestMessage.getSOAPBody(), "http://docs.oasis-open.org/ws-sx/ws-trust/200512", "TokenType");
			if (action != null) {
				action = action.replaceAll("urn:epsos:acs:acs:2010:", "");
			}
			return action;
		} catch (Exception e) {
			// Checked SOAP or lookup errors are wrapped as unchecked because getReadableRqAction
			// declares no exceptions.
			throw new RuntimeException(e);
		}
	}
}
