/*
 * Validates the transaction's authentication assertion against the request message and the sender
 * address, and returns false when it passes. Any failure, including a missing token, becomes a
 * proxy error, which useSoapFault either sets as a SOAP fault response or rethrows.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;

public class ValidateAuthnAssertionHandler extends ProxyRqBaseInjectionHandler {

  public ValidateAuthnAssertionHandler() throws Exception, ClassNotFoundException {  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().addInfo("ValidateAuthnAssertionHandler, start to validate MXUAToken for proxyService :"+ service.getProxyServiceName());
    
    try
    {
        MXUAToken token = trans.getMXUAToken();

        if (token == null || !token.hasAssertion())
          throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidateAuthnAssertionHandler");

        try
        {
            token.validateAuthnAssertion(trans.getRqMessage(), trans.getSndAddress(), true, trans.log());
        }
        catch(Exception ex)
        {
            // Appending "" turns a null message into "null", so lowercasing cannot fail; only
            // messages containing "expired" in any case become an expired error.
            if (((ex.getMessage() + "").toLowerCase()).indexOf("expired") != -1)
                throw ProxyException.createProxyErroAssertionExpired(ex);
            else
                throw ProxyException.createProxyErroAssertionValidateError(ex);
        }

        return false;
    }
    catch(Exception ex)
    {
        // With useSoapFault set, the fault becomes the response and true is returned; otherwise
        // the mapped error goes to the caller.
        if (getCfgValueBool("useSoapFault"))
        {
            trans.log().addError("ValidateAuthnAssertionHandler, useSoapFault == TRUE setSoapFault as RspMsg ...");
            ProxyException.setSoapFaultRsp(ex, trans);
            return true;
        }
        else
        {
            trans.log().addError("ValidateAuthnAssertionHandler, useSoapFault == FALSE throw Exception ...");
            throw ex;
        }
    }
  }
}
