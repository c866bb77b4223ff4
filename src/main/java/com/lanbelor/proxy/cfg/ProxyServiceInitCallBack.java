/*
 * Abstract hook with one method, afterInitService, that receives a ProxyService and may throw any
 * Exception.
 */
package com.lanbelor.proxy.cfg;

/**
 * SPIRIT Proxy
 */
public abstract class ProxyServiceInitCallBack {

  public abstract void afterInitService(ProxyService pxyService)throws Exception;
  
  
}
