/*
 * Checks the token's PoT assertion together with its authentication assertion, using PoTValidator
 * and the trusted certificates from the global XUA configuration. Errors whose message contains
 * "expired" become an expired error and all others a validate error. useSoapFault then decides
 * whether that error becomes a SOAP fault response or is rethrown.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.saml.validators.PoTValidator;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;

import java.security.cert.X509Certificate;

public class ValidatePOTAssertionHandler extends ProxyRqBaseInjectionHandler {

  public ValidatePOTAssertionHandler() throws Exception, ClassNotFoundException {  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().addInfo("ValidatePOTAssertionHandler, start to validate MXUAToken for proxyService :"+ service.getProxyServiceName());

    try
    {
        MXUAToken token = trans.getMXUAToken();

        if (token == null || !token.hasAssertion())
          throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidatePOTAssertionHandler");

        try
        {
            // The same trusted certificate array is passed for both certificate parameters of
            // validate.
            X509Certificate[] certs = ServerXUAConfiguration.getInstance().getVal_trusted_certs();
            PoTValidator val = new PoTValidator(trans.log());

            // The OpenSAML forms of both assertions are used; validate reports failure by
            // throwing, and the catch below maps that exception.
            val.validate(token.getSamResult().getAuthnAssertionOpensaml(), token.getSamResult().getPoTAssertionOpensaml(), certs, certs);
        }
        catch(Exception ex)
        {
            if (((ex.getMessage() + "").toLowerCase()).indexOf("expired") != -1)
                throw ProxyException.createProxyErroAssertionExpired(ex);
            else
                throw ProxyException.createProxyErroAssertionValidateError(ex);
        }

        return false;
    }
    catch(Exception ex)
    {
        // A missing token lands here as well, so it also becomes a fault response when
        // useSoapFault is set.
        if (getCfgValueBool("useSoapFault"))
        {
            trans.log().addError("ValidatePOTAssertionHandler, useSoapFault == TRUE setSoapFault as RspMsg ...");
            ProxyException.setSoapFaultRsp(ex, trans);
            return true;
        }
        else
        {
            trans.log().addError("ValidatePOTAssertionHandler, useSoapFault == FALSE throw Exception ...");
            throw ex;
        }
    }
  }
}
