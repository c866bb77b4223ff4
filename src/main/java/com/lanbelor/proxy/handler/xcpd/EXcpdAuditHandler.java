/*
 * Audit handler that acts only on responses and errors. handleRsp and handleError both pass the
 * transaction to handleAudit and then return false. handleDispatch and handleRq throw a plain
 * Exception naming the transaction and service if they are ever called.
 */
package com.lanbelor.proxy.handler.xcpd;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;

public class EXcpdAuditHandler extends ProxyBaseInjectionHandler
{

  public EXcpdAuditHandler() throws Exception, ClassNotFoundException
  {
    super();
  }

  protected void handleDispatch(ProxyTransaction trans, ProxyService service) throws Exception
  {
    throw new Exception( "EXcpdAuditHandler is a RSP,ERROR handler but " +
        "handleDispatch was called ProxyService :" + trans + "\n service:" + service );
  }

  protected boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
  {
    handleAudit( trans, service );
    return false;
  }

  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
  {
    throw new Exception( "EXcpdAuditHandler is a RSP,ERROR handler but handleRq was called ProxyService :" + trans + "\n service:" + service );
  }

  public boolean handleError(ProxyTransaction trans, ProxyService service) throws Exception
  {
    // handleError requires the transaction to carry a ProxyException. Without one it throws before
    // logging or auditing, because the info line reads that exception's message.
    if( trans.getProxyException( ) == null )
      throw new Exception( "EXcpdAuditHandler handleError was called but trans.getProxyException == NULL :" + trans + "\n service:" + service );

    trans.log( ).addInfo( "EXcpdAuditHandler handleError called, start create audit for XCPD, error :" + trans.getProxyException( ).getMessage( ) );
    handleAudit( trans, service );
    return false;
  }

  public void handleAudit(ProxyTransaction trans, ProxyService service) throws Exception
  {
    throw new Exception( "handleAudit not impl" );
  }
}
