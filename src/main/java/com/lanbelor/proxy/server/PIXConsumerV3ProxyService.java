/*
 * Exposes a SOAP 1.2 endpoint that receives HL7 v3 patient identifier update notifications through
 * SProxyBaseSoapServer. Its single accepted action is paired with a general acknowledgement
 * response. Messages go to the inherited handleMessage, and failures become a PIX consumer error
 * response built by HL7V3Util.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class PIXConsumerV3ProxyService extends SProxyBaseSoapServer {
	
	public static final String serviceName = "PixConsumerV3Proxy"; 
	
	public PIXConsumerV3ProxyService() {
		super(serviceName, "PIXConsumer.wsdl", "urn:ihe:iti:pixv3:2007");
		mapPortContextPath.put("PIXConsumer_Port_Soap12", "/SpiritProxy/PIXConsumerV3");
		mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201302UV02", "urn:hl7-org:v3:MCCI_IN000002UV01");

	}


	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		// As in the other v3 services, the request's message ID and shortened action feed into the
		// error response.
		return HL7V3Util.createPIXConsumerErrorRsp(requestMessage, e, requestAddr, ProxyUtil.getAction(requestAction), requestUrl, getRequestMessageID(requestMessage), log);
	}
	
	
	
///////////////////// JUST for more readable log //////////
	
	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {
		// Gives the only accepted action a short log label; anything else is logged as the full
		// action string.
		if ("urn:hl7-org:v3:PRPA_IN201302UV02".equals(fullRequestAction)) {
			return "PixUpdNotify";
		} else return fullRequestAction;
	}
	
}
