/*
 * Builds a reply to a request directly, with no backend call. It creates a SOAP 1.2 response whose
 * root element echoes the request's message ID and stores it on the transaction as the response
 * message. The endpoint address falls back to "localhost" when the transaction has no sender
 * address.
 */
package com.lanbelor.proxy.handler.test;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

public class SoapMessageThreadTest extends ProxyRqBaseInjectionHandler {

	public SoapMessageThreadTest() throws Exception, ClassNotFoundException {
	}

	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		trans.log().info("SoapMessageThreadTest handleRq received MsgId :"+trans.getSndMsgID());
		//create the soap message header
		SoapParameter soap_parameter = new SoapParameter(
			new SoapEndpoint(
				(trans.getSndAddress() == null ? "localhost" : trans.getSndAddress()),
				"SOAP 1.2 Protocol"), trans.getAction().getRspAction(), trans.getSndMsgID(), null, null, null);
		DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
		// The namespace and root element of the empty response document come from the action's
		// response settings, so the reply's root always matches the configured response type.
		Document response = document_factory.newDocumentBuilder().getDOMImplementation().createDocument(trans.getAction().getNsRsp(),trans.getAction().getRootElemRsp(), null);
		// The sender's message ID is copied onto the root so the caller can pair this reply with
		// its request.
		response.getDocumentElement().setAttribute("ReceivedMsgID", trans.getSndMsgID());
		SOAPMessage soapMsg = new SoapMessageCreator().createSoap(soap_parameter, response);
		// Setting the response here, during request handling, is what makes the transaction carry
		// a reply built by this handler.
		trans.setRspMessage(soapMsg);
		trans.log().info("SoapMessageThreadTest handleRq set ReceivedMsgID to SoapRspMsg :"+trans.getSndMsgID());
		return true;
	}
}
