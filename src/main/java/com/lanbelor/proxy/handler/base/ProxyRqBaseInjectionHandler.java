/*
 * Base for injection handlers that act only in the request phase: the response and dispatch hooks
 * throw an exception naming the transaction and service. Subclasses implement handleRq, while
 * handleError defaults to returning false through ProxyBaseInjectionHandler.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyRqBaseInjectionHandler extends ProxyBaseInjectionHandler {

    public ProxyRqBaseInjectionHandler() throws Exception, ClassNotFoundException {
        super();
    }

     protected boolean handleRsp(ProxyTransaction dspInfo,ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a RQ handler but handleRsp was called ProxyService :"+dspInfo+"\n service:"+service);
     }
    protected void handleDispatch(ProxyTransaction dspInfo,ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a RQ handler but handleDispatch was called ProxyService :"+dspInfo+"\n service:"+service);
    }
}
