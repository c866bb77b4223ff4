/*
 * Validates the transaction's authentication assertion through the token's remote validation,
 * passing the request message and the sender address. A missing token or assertion, and every
 * validation failure, end in the outer catch. There, useSoapFault decides between setting a SOAP
 * fault as the response and rethrowing.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;

public class ValidateAuthnAssertionRemoteHandler extends ProxyRqBaseInjectionHandler {

  public ValidateAuthnAssertionRemoteHandler() throws Exception, ClassNotFoundException {  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().addInfo("ValidateAuthnAssertionRemoteHandler, start to validate MXUAToken for proxyService :"+ service.getProxyServiceName());
    
    try
    {
        MXUAToken token = trans.getMXUAToken();

        if (token == null || !token.hasAssertion())
          throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidateAuthnAssertionHandlerRemote");

        try
        {
            token.validateAuthnAssertionRemote(trans.getRqMessage(), trans.getSndAddress(), true, trans.log());
        }
        catch(Exception ex)
        {
            // A null message becomes "null" before lowercasing; messages containing "expired" in
            // any case map to the expired error, all others to the general validate error.
            if (((ex.getMessage() + "").toLowerCase()).indexOf("expired") != -1)
                throw ProxyException.createProxyErroAssertionExpired(ex);
            else
                throw ProxyException.createProxyErroAssertionValidateError(ex);
        }

        return false;
    }
    catch(Exception ex)
    {
        if (getCfgValueBool("useSoapFault"))
        {
            trans.log().addError("ValidateAuthnAssertionRemoteHandler, useSoapFault == TRUE setSoapFault as RspMsg ...");
            ProxyException.setSoapFaultRsp(ex, trans);
            return true;
        }
        else
        {
            trans.log().addError("ValidateAuthnAssertionRemoteHandler, useSoapFault == FALSE throw Exception ...");
            throw ex;
        }
    }
  }
}
