/*
 * JAX-WS SOAP handler that copies each passing message into the archive logs, labelled with a
 * caller-given context string and its direction. The message context's outbound property selects
 * the direction. The static ArchiveLogMessage switches decide whether STL and AL logging happen at
 * all. Outbound messages also get a callback run on the STL log before their content is added.
 * Without a log the handler does nothing. Normal messages always continue, handleFault returns
 * false and no headers are claimed.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.translog.soap.QuareTecMsgCreatorCallBack;
import com.lanbelor.translog.soap.QuareTecUtil;
import com.lanbelor.translog.soap.contents.QuareTecTxtContent;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
SOAP logger interceptor
 */
public class ZPISoapLogger implements SOAPHandler<SOAPMessageContext> {
	private ArchiveLogMessage log = null;
	private String loggingContext = null;
	
	/**
	Create new interceptor
	*/
	public ZPISoapLogger(ArchiveLogMessage log, String loggingContext){
		this.log = log;
		this.loggingContext = loggingContext;
	}

    /**
	JAXWS handler callback
	@param context The SOAP message context for this interceptor
	@return true for continue handling 
	*/
	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		// A null log turns the handler into a pass-through that still returns true.
		if(log != null){
		    SOAPMessage sm = context.getMessage();	
		    Boolean outboundProperty = (Boolean)context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
		    try{
			    if (outboundProperty){
					if(ArchiveLogMessage.useSTL()){
						// Runs only for outbound messages, and before the outbound content is
						// recorded in the STL log.
						new QuareTecMsgCreatorCallBack(log.stl(), true).beforeSaveChanges(sm);
					    log.stl().addRequestContent(new QuareTecTxtContent(sm, loggingContext + " Outbound Message", true));
					}
					if(ArchiveLogMessage.useAL()){
					    // Serializes the whole message to bytes and decodes them with the platform
					    // default charset for the info line.
					    log.addInfo("Outbound Message:" + new String(QuareTecUtil.soapToByteA(sm)));
					}
			    }else{
				    if(ArchiveLogMessage.useSTL()){
				    	log.stl().addRequestContent(new QuareTecTxtContent(sm, loggingContext + " Inbound Message", false));
				    }
				    if(ArchiveLogMessage.useAL()){
					    log.addInfo("Inbound Message:" + new String(QuareTecUtil.soapToByteA(sm)));
				    }
			    }
		    }catch (Exception x){
		    	// handleMessage cannot throw checked exceptions, so a logging failure is wrapped
		    	// unchecked and surfaces as a runtime error in the handler chain rather than being
		    	// ignored.
		    	throw new RuntimeException(x);
		    }
		}
		return true;
	}
    
	/**
	Callback on Error
	@param context MessageContext for this Callback
	@return false
	*/
	@Override
	public boolean handleFault(SOAPMessageContext context){
		// Faults are not logged by this handler.
		return false;
	}

	/**
	Callback on close
	@param context MessageContext to close
	*/
	@Override
	public void close(MessageContext context) {
	}
	
	/**
	SOAP headers handled by this interceptor
	@return null
	*/
	@Override
	public Set<QName> getHeaders() {
		// Returning null declares no understood header QNames.
		return null;
	}
	
}
