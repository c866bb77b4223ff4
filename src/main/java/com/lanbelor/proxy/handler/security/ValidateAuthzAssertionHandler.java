/*
 * Validates the authorization assertion of the transaction's token and requires it to carry an
 * XACML policy. A missing token, assertion or authorization assertion is reported as a
 * null-assertion error before validation starts. Validation failures and a missing policy map to
 * expired or validate errors. The outer catch then either sets a SOAP fault as the response or
 * rethrows, depending on useSoapFault.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xacml.utils.XACMLPolicyStatement;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;

public class ValidateAuthzAssertionHandler extends ProxyRqBaseInjectionHandler {

  public ValidateAuthzAssertionHandler() throws Exception, ClassNotFoundException {  }

  /**
   * Only delegates to the base class; no further setup happens here.
   */
  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
    super.init(handlerCfgMap, index, log);
  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().addInfo("ValidateAuthzAssertionHandler, start to validate MXUAToken for proxyService :"+ service.getProxyServiceName());

    try
    {
        MXUAToken token = trans.getMXUAToken();

        if (token == null || !token.hasAssertion())
          throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidateAuthzAssertionHandler IDA is NULL");

        // This check sits outside the inner try, so it surfaces as a null-assertion error, not a
        // validate error.
        if (token.getSamResult().getAuthzAssertion() == null)
            throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidateAuthzAssertionHandler Authz Assertion == NULL");

        try
        {
            token.validateAuthzAssertion(trans.getRqMessage(), trans.getSndAddress(), true, trans.log());
            // the AuthzAssertion must carry an XACML policy
            Element polFromToken = XACMLPolicyStatement.getPolicy(token.getSamResult().getAuthzAssertion());

            // This is thrown inside the inner try, so a missing policy is reported as a validate
            // error, because its message contains no "expired".
            if (polFromToken == null)
                throw new Exception("XACMLPolicy is NULL in AuthzAssertion");
            
            trans.log().addInfo("PolicyResolverHandler resolvePolicies, policy from token is NOT NULL !!!");

        }
        catch(Exception ex)
        {
            // A null message becomes "null" before the case-insensitive search, so the mapping
            // itself cannot throw.
            if (((ex.getMessage() + "").toLowerCase()).indexOf("expired") != -1)
                throw ProxyException.createProxyErroAssertionExpired(ex);
            else
                throw ProxyException.createProxyErroAssertionValidateError(ex);
        }

        trans.log().addInfo("ValidateAuthzAssertionHandler, AuthzAssertion is valid");
        return false;
    }
    catch(Exception ex)
    {
        // True is returned only here, after the fault has been set as the response; a successful
        // validation returns false above.
        if (getCfgValueBool("useSoapFault"))
        {
            trans.log().addError("ValidateAuthzAssertionHandler, useSoapFault == TRUE setSoapFault as RspMsg ...");
            ProxyException.setSoapFaultRsp(ex, trans);
            return true;
        }
        else
        {
            trans.log().addError("ValidateAuthzAssertionHandler, useSoapFault == FALSE throw Exception ...");
            throw ex;
        }
    }

  }
}
