/*
 * Serves a SOAP 1.2 patient discovery endpoint at /EldaZo/XCPD through the base handleMessage
 * pipeline. It accepts patient discovery and patient location queries, each mapped to its own
 * response action. On failure it answers with an HL7 V3 XCPD response built from the request and
 * the exception.
 */
package com.lanbelor.proxy.server;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyUtil;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;

public class SXCPDRspGwProxyService extends SProxyBaseSoapServer {

	public static final String serviceName = "XcpdRspGwProxy"; 

	public SXCPDRspGwProxyService() {
		super(serviceName, "XCPDRspGw.wsdl", "urn:ihe:iti:xcpd:2009");

		this.mapPortContextPath.put("RespondingGateway_Port_Soap12", "/EldaZo/XCPD");

		// Unlike the other services here, the response action differs from the request action, for
		// example PRPA_IN201305UV02 maps to PRPA_IN201306UV02.
		this.mapRequestResponseActions.put("urn:hl7-org:v3:PRPA_IN201305UV02:CrossGatewayPatientDiscovery", "urn:hl7-org:v3:PRPA_IN201306UV02:CrossGatewayPatientDiscovery");
		this.mapRequestResponseActions.put("urn:ihe:iti:2009:PatientLocationQuery", "urn:ihe:iti:2009:PatientLocationQueryResponse");
	}

	@Override
	protected SOAPMessage soap12Request(SOAPMessage requestMessage, HttpServletRequest httpRequest, String requestAction) throws IOException {
		return handleMessage(requestMessage, httpRequest, requestAction);
	}

	@Override
	protected SOAPMessage handleSpecificError(ArchiveLogMessage log, String requestAction, Exception e, SOAPMessage requestMessage, String requestUrl, String requestAddr, ProxyTransaction trans) throws Exception {
		// Unlike the XDS services, this fault builder receives the original request message.
		return  HL7V3Util.createXCPDRsp(
				requestMessage
				, e
				, requestAddr
				, ProxyUtil.getAction(requestAction)
				, getRequestMessageID(requestMessage)
				, log);
	}

	@Override
	protected String getReadableRqAction(String fullRequestAction, SOAPMessage requestMessage) {

		// Both prefixes are stripped in turn: the discovery action becomes
		// CrossGatewayPatientDiscovery, and urn:ihe:iti:2009:PatientLocationQuery becomes
		// PatientLocationQuery.
		fullRequestAction = fullRequestAction.replaceAll("urn:hl7-org:v3:PRPA_IN201305UV02:", "");
		fullRequestAction = fullRequestAction.replaceAll("urn:ihe:iti:2009:", "");

		return fullRequestAction;
	}
}
