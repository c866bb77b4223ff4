/*
 * Validates the token's TRC assertion. Its patient ID must be a valid XDS patient ID and, except
 * for retrieve actions, must equal the patient ID of the XDS request. TRCValidator then checks the
 * TRC and authentication assertions against the trusted certificates of the global XUA
 * configuration, which init reloads when the handler is initialised again. Every inner failure is
 * logged and mapped to a TRC-specific expired or validate error, and useSoapFault decides between
 * a SOAP fault response and rethrowing.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.validators.epsos.TRCValidator;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.cert.X509Certificate;

import org.opensaml.saml2.core.Assertion;

public class ValidateTRCAssertionHandler extends ProxyRqBaseInjectionHandler {

  public ValidateTRCAssertionHandler() throws Exception, ClassNotFoundException {  }
  
  /**
   * Stays false until the first init, so the first initialisation keeps the configuration as
   * already loaded and only later ones reload it.
   */
  boolean cfgLoaded = false;

  @Override
  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception, ClassNotFoundException 
  {
        super.init(handlerCfgMap, index, log);
        if (cfgLoaded)
        {
            // reload the global XUA configuration on every re-initialisation
            ServerXUAConfiguration.getInstance().reloadConfiguration();
        }
        cfgLoaded = true;
  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    
    trans.log().addInfo("ValidateTRCAssertionHandler, START to validate TRC assertion for proxyService :"+ service.getProxyServiceName());

    try
    {
        MXUAToken token = trans.getMXUAToken();

        if (token == null || !token.hasAssertion())
          throw ProxyException.createProxyErroAssertionIsNullForValidate("ValidateTRCAssertionHandler");

        try
        {
            Assertion trc = token.getSamResult().getTrcAssertionOpensaml();
            if (trc == null)
                throw new Exception("TRC == NULL");
            
            // The patient ID is read as the TRC's resource ID and must be present before its
            // format is checked.
            String trcPatID = SAML2Utils.getResourceID(trc);
            
            if (trcPatID == null)
                throw new Exception("PID in TRC == NULL");
            
            Hl7PatId.validateXdsPID(trcPatID, "TRC assertion");
            
            trans.log().addFine("ValidateTRCAssertionHandler, TRCPatID :" + trcPatID);
            
            // The action is compared in lower case, so any action whose name contains "retrieve"
            // skips the patient comparison, and only the TRC's own ID is checked.
            if (trans.getAction().getRqAction().toLowerCase().indexOf("retrieve") == -1)
            {
                String patIDFromRq = XdsUtil.getPatIDFromRq(trans);
                
                // Outside retrieve actions, the request must carry a patient ID, and it must pass
                // the same format check as the TRC's ID before the exact string comparison.
                if (patIDFromRq == null)
                    throw new Exception("PID in XdsRequest == NULL");
                
                Hl7PatId.validateXdsPID(patIDFromRq, "XdsPatID");
                
                trans.log().addFine("ValidateTRCAssertionHandler, XdsRqPatID :" + patIDFromRq);
            
                // the patient of the TRC must match the patient of the xds request
                if (!trcPatID.equals(patIDFromRq))
                    throw new Exception("TRCPatID '" + trcPatID + "' is different from XdsPatID '" + patIDFromRq + "'");
            }

            // When the configuration does not enable the TRC validator, an exception is thrown
            // here and reported as a TRC validate error.
            if (!ServerXUAConfiguration.getInstance().isTrcValidator())
                 throw new Exception("not impl");
            
            TRCValidator validate = new TRCValidator(trans.log());

            // trusted certificates come from the global configuration
            X509Certificate[] certs = ServerXUAConfiguration.getInstance().getVal_trusted_certs();
            // The same trusted certificate array is passed for both certificate parameters,
            // together with the OpenSAML forms of the authentication and TRC assertions.
            validate.validate(token.getSamResult().getAuthnAssertionOpensaml(), token.getSamResult().getTrcAssertionOpensaml(), certs, certs);
            
            trans.log().addInfo("ValidateTRCAssertionHandler, END validate TRC assertion");
        }
        catch(Exception ex)
        {
            // Every inner failure is logged with its exception before it is mapped.
            trans.log().error("ValidateTRCAssertionHandler ERROR", ex);
            
            // This uses the same null-safe "expired" test as the other validators, but maps to
            // TRC-specific error types.
            if (((ex.getMessage() + "").toLowerCase()).indexOf("expired") != -1)
                throw ProxyException.createProxyErroTRCAssertionExpired(ex);
            else
                throw ProxyException.createProxyErroAssertionTRCValidateError(ex);
        }

        return false;
    }
    catch(Exception ex)
    {
        // A missing token or assertion arrives here directly, without the TRC-specific mapping.
        if (getCfgValueBool("useSoapFault"))
        {
            trans.log().addError("ValidateTRCAssertionHandler, useSoapFault == TRUE setSoapFault as RspMsg ...");
            ProxyException.setSoapFaultRsp(ex, trans);
            return true;
        }
        else
        {
            trans.log().addError("ValidateTRCAssertionHandler, useSoapFault == FALSE throw Exception ...");
            throw ex;
        }
    }
  }
}
