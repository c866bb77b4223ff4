/*
 * Base for injection handlers that act only in the response phase: the request and dispatch hooks
 * throw an exception naming the transaction and service. Subclasses implement handleRsp, and
 * handleError defaults to returning false through ProxyBaseInjectionHandler.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyRspBaseInjectionHandler extends ProxyBaseInjectionHandler {

    public ProxyRspBaseInjectionHandler() throws Exception, ClassNotFoundException {
        super();
    }
    protected void handleDispatch(ProxyTransaction dspInfo, ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a RSP handler but handleDispatch was called ProxyService :"+dspInfo+"\n service:"+service);
    }
    protected boolean handleRq(ProxyTransaction dspInfo, ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a RSP handler but handleRq was called ProxyService :"+dspInfo+"\n service:"+service);
    }
}
