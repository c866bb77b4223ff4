package com.lanbelor.proxy.handler.fq.hl7;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import javax.xml.soap.SOAPMessage;

/**
 * The HL7 V3 ForwardQueue Handler.
 *
 */
public class HL7V3FqHandler extends FQBaseHandler {

	/**
	 * Constructor 
	 * @throws Exception
	 * @throws ClassNotFoundException
	 */
	public HL7V3FqHandler() throws Exception,ClassNotFoundException {
		// not required
	}
	
	/**
	 * initialize the handler with the given configuration
	 */
	@Override
	protected void init( CodeMap handlerCfgMap, int index, ArchiveLogMessage log )
	throws Exception,ClassNotFoundException {
		// Needs no configuration beyond what the base handler reads.
		super.init(handlerCfgMap, index, log);
	}
	
	// --------------------------------------------------------------------
	// ------------------------ Overridden Methods ------------------------
	// --------------------------------------------------------------------

	/**
	 * Queue the given message
	 *
	 * @param trans The current transaction.
	 * @throws Throwable An exception during processing.
	 */
	@Override
	protected void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable {

		// The guard skips building the message when fine logging is off.
		if(trans.log().shouldLogFine())
			trans.log().fine("Hl7V3FeedFqHandler - 'queueMessage' called for service '" + trans.getService().getProxyServiceName() + "' and action '" + trans.getAction().getRqAction() + "'" );

		// The same label is passed in evaluateRsp, so queueing and response entries share one
		// name.
		addMessageToQueue(trans, triggerMethod, "Hl7V3FeedFqHandler");
	}

	/**
	 * provide a success acknowledge to the sender
	 *
	 * @param trans The current transaction.
	 * @return The response SOAP.
	 * @throws Throwable An exception during processing.
	 */
	@Override
	protected SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable {
		if(trans.log().shouldLogFine()) {
			trans.log().fine("Hl7V3FeedFqHandler - 'getSuccessAck' called for service '" 
						+ trans.getService().getProxyServiceName() 
						+ "' and action '" + trans.getAction().getRqAction() + "'" );
		}
		
		// The sender receives a PIX manager success response built from the transaction.
		return HL7V3Util.createPIXManagerSuccessRsp(trans );
	}
	
	/**
	 * evaluate the given respnse from the external system
	 *
	 * @param trans The current transaction.
	 * @return The evaluation
	 * @throws Throwable An exception during processing.
	 */
	@Override
	protected ProxyRspEvaluation evaluateRsp( ProxyTransaction trans ) throws Throwable {
		// Judges the external system's reply stored on the transaction under the same handler
		// label used for queueing.
		return ProxyRspHandler.evaluateRsp("Hl7V3FeedFqHandler",  trans.getRspMessage(), trans.log() );
	}

}
