/*
 * Injection-configured base for handlers that act on both request and response: only the dispatch
 * hook throws, so subclasses implement handleRq and handleRsp and may override the default
 * handleError.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyRqRspBaseInjectionHandler extends ProxyBaseInjectionHandler {

    public ProxyRqRspBaseInjectionHandler() throws Exception, ClassNotFoundException {
        super();

    }
    
    protected void handleDispatch(ProxyTransaction dspInfo, ProxyService service) throws Exception {
        throw new Exception("ProxyRqBaseInjectionHandler is a RSP handler but handleDispatch was called ProxyService :"+dspInfo+"\n service:"+service);
    }
}
