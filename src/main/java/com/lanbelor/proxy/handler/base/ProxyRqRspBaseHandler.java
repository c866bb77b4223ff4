/*
 * Base for handlers that act in the request and response phases without the injection
 * configuration layer: handleDispatch throws, and subclasses supply handleRq, handleRsp,
 * handleError and the three name methods.
 */
package com.lanbelor.proxy.handler.base;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;

public abstract class ProxyRqRspBaseHandler extends ProxyBaseHandler {

    public ProxyRqRspBaseHandler() throws Exception, ClassNotFoundException {
        super();
    }

    protected void handleDispatch(ProxyTransaction dspInfo, ProxyService service) throws Exception {
        throw new Exception("ProxyRqRspBaseHandler is a RQ & RSP handler but handleDispatch was called ProxyService :"+dspInfo+"\n service:"+service);
    }
}
