/*
 * Supplies the submit-specific hooks of a queued forwarding handler: it queues the transaction's
 * message, builds an XDS register success response as the acknowledgement, and evaluates the
 * forwarded response. Each hook hands the work to a shared helper and passes this handler's name
 * as a label.
 */
package com.lanbelor.proxy.handler.fq.xds;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.util.XdsUtil;

import javax.xml.soap.SOAPMessage;

public class XdsSubmitFqHandler extends FQBaseHandler {

	@Override
	protected void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable {
		// The fine-level check keeps the concatenated message from being built when fine logging
		// is off.
		if( trans.log().shouldLogFine() ) {
			trans.log().fine("XdsSubmitFqHandler - 'queueMessage' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		}
		// The literal handler name is passed as the last argument, as it is for the response
		// evaluation below.
		addMessageToQueue(trans, triggerMethod, "XdsSubmitFqHandler");
	}


	@Override
	protected SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable {
		if( trans.log().shouldLogFine() ) {
			trans.log().fine("XdsSubmitFqHandler - 'getSuccessAck' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'");
		}
		// The acknowledgement is built from the transaction alone, without looking at any
		// forwarded response.
		return XdsUtil.createXDSRegisterSuccessRsp(trans);
	}


	@Override
	protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable {
		return ProxyRspHandler.evaluateRsp("XdsSubmitFqHandler", trans.getRspMessage(), trans.log());
	}


	public XdsSubmitFqHandler() throws Exception, ClassNotFoundException {
		super();
	}
	

}
