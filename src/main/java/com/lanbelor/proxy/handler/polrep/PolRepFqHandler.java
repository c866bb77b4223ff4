/*
 * Handles the forward queue for policy-repository traffic through three overrides. queueMessage
 * adds the transaction to the queue under the handler name "PolRepRspHandler". getSuccessAck
 * answers with an XDS register success response. evaluateRsp passes the response to
 * ProxyRspHandler under that same name. The queueing call and the evaluation both use this one
 * name string.
 */
package com.lanbelor.proxy.handler.polrep;

import com.lanbelor.adapter.forward.proxy.ProxyRspEvaluation;
import com.lanbelor.adapter.forward.proxy.ProxyRspHandler;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.fq.FQBaseHandler;
import com.lanbelor.proxy.util.XdsUtil;

import javax.xml.soap.SOAPMessage;

public class PolRepFqHandler  extends FQBaseHandler {

    public PolRepFqHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected void queueMessage(ProxyTransaction trans, String triggerMethod) throws Throwable {
        
        // The fine-level check keeps the service and action lookups and the string concatenation
        // out of the normal path.
        if(trans.log().shouldLogFine()) {
            trans.log().fine("PolRepFqHandler - 'queueMessage' called for service '"+trans.getService().getProxyServiceName()+"' and action '"+trans.getAction().getRqAction()+"'");
        }
        
        //######################
        //add message to FQ
        //######################
        //queue this message
        addMessageToQueue(trans,triggerMethod,"PolRepRspHandler");
        
    }

    @Override
    protected SOAPMessage getSuccessAck(ProxyTransaction trans) throws Throwable {
        
        if(trans.log().shouldLogFine()) {
            trans.log().fine("PolRepFqHandler - 'getSuccessAck' called for service '"+trans.getService().getProxyServiceName()+"' and action '"+trans.getAction().getRqAction()+"'");
        }
        
        //#############################
        //create REGISTRY_RESPONSE ACK
        //#############################
        return XdsUtil.createXDSRegisterSuccessRsp(trans);
        
        
        
    }

    @Override
    protected ProxyRspEvaluation evaluateRsp(ProxyTransaction trans) throws Throwable {
        
        // The evaluation reads the response already stored on the transaction, so it depends on
        // that response having been set.
        return ProxyRspHandler.evaluateRsp("PolRepRspHandler", trans.getRspMessage(),trans.log());
    }

    
}
