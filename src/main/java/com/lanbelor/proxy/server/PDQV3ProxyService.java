/*
 * Exposes a SOAP 1.2 endpoint for HL7 v3 patient demographics queries on top of
 * SProxyBaseSoapServer. The constructor registers the port's context path and pairs each accepted
 * request action with the response action to answer it. Requests are handed to the inherited
 * handleMessage, and failures become a PDQ query error response built by HL7V3Util. Query,
 * continuation and cancel are the three accepted actions.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class PDQV3ProxyService extends SProxyBaseSoapServer {

	public static final String serviceName = "PdqV3Proxy";
	
	public PDQV3ProxyService() {
		super(serviceName, "PDQSupplier.wsdl", "urn:ihe:iti:pdqv3:2007");
		mapPortContextPath.put("PDQSupplier_Port_Soap12", "/SpiritProxy/PDQV3");
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201305UV02", "urn:hl7-org:v3:PRPA_IN201306UV02");
		mapRequestResponseActions.put("urn:hl7-org:v3:QUQI_IN000003UV01_Continue", "urn:hl7-org:v3:PRPA_IN201306UV02");
		// A cancel is answered with a general acknowledgement action instead of the query response
		// action used by the other two.
		mapRequestResponseActions.put("urn:hl7-org:v3:QUQI_IN000003UV01_Cancel", "urn:hl7-org:v3:MCCI_IN000002UV01");
	}


	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		// The error response reuses the request's message ID and the short action name returned by
		// ProxyUtil.getAction.
		return HL7V3Util.createPDQQueryErrorRsp(requestMessage, e, requestAddr, ProxyUtil.getAction(requestAction), requestUrl, getRequestMessageID(requestMessage), log);
	}
	
	
	
///////////////////// JUST for more readable log //////////
	
	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		// Short labels are used only in logs; any action outside the three is returned unchanged.
		if ("urn:hl7-org:v3:PRPA_IN201305UV02".equals(fullRequestAction)) {
			return "Pdq";
		} else if ("urn:hl7-org:v3:QUQI_IN000003UV01_Continue".equals(fullRequestAction)) {
			return "PdqContinue";
		} else if ("urn:hl7-org:v3:QUQI_IN000003UV01_Cancel".equals(fullRequestAction)) {
			return "PdqCancel";
		} else return fullRequestAction;
	}

}
