/*
 * Base for injection handlers that act only in the dispatch phase: the request and response hooks
 * throw, so execRq or execRsp on such a handler fails after the base class's cleanup has run.
 * Subclasses implement handleDispatch, and may override the default handleError.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyDispatchBaseInjectionHandler extends ProxyBaseInjectionHandler {

    public ProxyDispatchBaseInjectionHandler() throws Exception, ClassNotFoundException {
        super();
    }
    
    
     /**
      * The exception text embeds the transaction and service through string concatenation, so
      * their toString output appears in it.
      */
     protected boolean handleRsp(ProxyTransaction dspInfo,ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a DISPATCH handler but handleRsp was called ProxyService :"+dspInfo+"\n service:"+service);
     }
    protected boolean handleRq(ProxyTransaction dspInfo,ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a DISPATCH handler but handleRq was called ProxyService :"+dspInfo+"\n service:"+service);
    }
}
