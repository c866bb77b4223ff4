/*
 * This request handler answers a PIX consumer request locally. It builds an HL7 V3 success
 * response from the request and returns true, so the request is not forwarded.
 */
package com.lanbelor.proxy.handler.pun;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.melvitro.archive.log.ArchiveLogMessage;

public class PixConsumerSuccessAckHandler extends ProxyRqBaseInjectionHandler {

    public PixConsumerSuccessAckHandler() throws Exception, ClassNotFoundException {
        super();
    }

    
    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        
        ArchiveLogMessage log = trans.log();
        log.addInfo("PixConsumerSuccessAckHandler, start to create SUCCESS rsp for action :" + trans.getAction().getRqAction());
        
        // The response is built from the request message, the sending host, the action, the
        // request URI and the sender's message ID. It is stored on the transaction before the
        // handler returns, so the response is in place when processing stops.
        trans.setRspMessage(HL7V3Util.createPIXConsumerSuccessRsp(trans.getRqMessage(),
                                                                trans.getSndHost(),
                                                                trans.getAction(),
                                                                trans.getRqUri(),
                                                                trans.getSndMsgID(),
                                                                trans.log()));
        
        // true ends the processing with this response, the request is not forwarded
        return true;
    }
}
