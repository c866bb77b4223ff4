/*
 * Queues an HL7 V3 SOAP message as soon as it is constructed. A fresh HL7V3FqHandler gets the
 * extra properties, is initialised with the caller's handler configuration at index 0, and then
 * queues the message.
 */
package com.lanbelor.proxy.handler.fq.hl7;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;

import java.util.Map;

import javax.xml.soap.SOAPMessage;

/**
 * Can be used in any proxy-handler which intends to queue a HL7-V3 message.
 */

public class QueueHL7V3Message {

	public QueueHL7V3Message(ProxyBaseInjectionHandler yourHandler, ProxyTransaction trans, SOAPMessage soapToQueue, Map<String, String> additionalProps) throws Throwable {
		HL7V3FqHandler handler = new HL7V3FqHandler();
		handler.setAdditionalProps(additionalProps);
		handler.init(yourHandler.getHandlerCfgMap(), 0, trans.log());
		handler.queueMessage(trans, "queueMessage", soapToQueue);
	}
}
