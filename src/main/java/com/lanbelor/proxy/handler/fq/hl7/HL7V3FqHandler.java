/*
 * Adapts FQBaseHandler to HL7 V3 feeds. Both queue methods pass their work to the base
 * addMessageToQueue under the tag Hl7V3FeedFqHandler: one queues from the transaction, the other
 * queues a SOAP message the caller supplies. The immediate acknowledgement is a PIX manager
 * success response from HL7V3Util, and a later reply is judged by ProxyRspHandler. Fine log text
 * is built only when fine logging is enabled.
 */
package com.lanbelor.proxy.handler.fq.hl7;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.SOAPMessage;

public class HL7V3FqHandler extends FQBaseHandler {

	public HL7V3FqHandler() throws Exception, ClassNotFoundException {
		super();
	}
	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
		super.init(handlerCfgMap, index, log);
	}

	@Override
	protected void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable {
		if (trans.log().shouldLogFine()) {
			trans.log().fine("Hl7V3FeedFqHandler - 'queueMessage' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		}
		addMessageToQueue(trans, triggerMethod, "Hl7V3FeedFqHandler");
	}

	/**
	 * Public overload that queues a SOAP message supplied by the caller; QueueHL7V3Message calls
	 * it after init.
	 */
	public void queueMessage(ProxyTransaction trans, String triggerMethod, SOAPMessage soap) throws Throwable {
		if (trans.log().shouldLogFine()) {
			trans.log().fine("Hl7V3FeedFqHandler - 'queueMessage' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		}
		addMessageToQueue(trans, soap, triggerMethod, "Hl7V3FeedFqHandler");
	}

	/**
	 * The action is not checked, so this always answers with a PIX manager success response.
	 */
	@Override
	protected SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable {
		if (trans.log().shouldLogFine()) {
			trans.log().fine("Hl7V3FeedFqHandler - 'getSuccessAck' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		}
		return HL7V3Util.createPIXManagerSuccessRsp(trans);
	}

	@Override
	protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable {
		return ProxyRspHandler.evaluateRsp("Hl7V3FeedFqHandler", trans.getRspMessage(), trans.log());
	}

}
