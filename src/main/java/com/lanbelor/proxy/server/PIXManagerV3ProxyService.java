/*
 * Exposes a SOAP 1.2 endpoint for the HL7 v3 patient identifier manager: feed, update, delete and
 * merge messages plus identifier queries. These are received through SProxyBaseSoapServer and
 * dispatched via the inherited handleMessage. Failures are answered with a PIX manager error
 * response from HL7V3Util. The constructor's maps give the base class the context path serving the
 * port and the response action belonging to each request action.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class PIXManagerV3ProxyService extends SProxyBaseSoapServer {
	
	public static final String serviceName = "PixManagerV3Proxy";
	
	public PIXManagerV3ProxyService() {
		super(serviceName, "PIXManager.wsdl", "urn:ihe:iti:pixv3:2007");
		mapPortContextPath.put("PIXManager_Port_Soap12", "/SpiritProxy/PIXManagerV3");
		// The four identity messages (feed, update, delete and merge) are all answered with the
		// same general acknowledgement action.
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201301UV02", "urn:hl7-org:v3:MCCI_IN000002UV01");
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201302UV02", "urn:hl7-org:v3:MCCI_IN000002UV01");
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201303UV02", "urn:hl7-org:v3:MCCI_IN000002UV01");
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201304UV02", "urn:hl7-org:v3:MCCI_IN000002UV01");
		// Only the identifier query has its own distinct response action.
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201309UV02", "urn:hl7-org:v3:PRPA_IN201310UV02");
	}


	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		return HL7V3Util.createPIXManagerErrorRsp(requestMessage, e, requestAddr, ProxyUtil.getAction(requestAction), requestUrl, getRequestMessageID(requestMessage), log);
	}
	
	
	
///////////////////// JUST for more readable log //////////
	
	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		// Each branch compares a distinct constant, so their order does not matter, and an unknown
		// action passes through unchanged as its own label.
		if ("urn:hl7-org:v3:PRPA_IN201301UV02".equals(fullRequestAction)) {
			return "Feed";
		} else if ("urn:hl7-org:v3:PRPA_IN201302UV02".equals(fullRequestAction)) {
			return "Update";
		} else if ("urn:hl7-org:v3:PRPA_IN201303UV02".equals(fullRequestAction)) {
			return "Delete";
		} else if ("urn:hl7-org:v3:PRPA_IN201304UV02".equals(fullRequestAction)) {
			return "Merge";
		} else if ("urn:hl7-org:v3:PRPA_IN201309UV02".equals(fullRequestAction)) {
			return "PixQuery";
		} else return fullRequestAction;
	}

}
