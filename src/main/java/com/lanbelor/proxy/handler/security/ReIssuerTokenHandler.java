/*
 * Issues a new authentication assertion, and with it an authorization assertion, from the
 * authentication assertion already on the transaction. The handler's code map supplies the
 * settings: lifetime in minutes, a pipe-separated list of audiences, the principal, and whether to
 * embed a policy. When configured, a policy and a single patient ID are read from the transaction
 * cache, which must already hold them. The new assertions are issued by a local request and stored
 * back in the transaction cache under the "assertions" group.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.saml.SAML2Utils;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.ws.trust.client.RequestSecurityToken;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;
import java.util.logging.Level;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

public class ReIssuerTokenHandler extends ProxyRqBaseInjectionHandler {

  public ReIssuerTokenHandler() throws Exception, ClassNotFoundException {  }

  @Override
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
    ArchiveLogMessage log = trans.log();
    MXUAToken token = trans.getMXUAToken();
    String orgID;
    boolean addPolicyToToken;
    String patID;
        
    // A token without an assertion is rejected before any configuration is read, so nothing is
    // timed or cached for it.
    if (token == null || !token.hasAssertion())
      throw new Exception("ReIssuerTokenHandler, original XuaToken is NULL -> unable to reissuer new token");
      
    log.addInfo("ReIssuerTokenHandler, start to reissuer new token");

    CodeMap cmCfg = getHandlerCfgMap();
    
    // liveTime must parse as an integer; a non-numeric value throws NumberFormatException.
    int assertionValidityInMin = Integer.parseInt(getCIValueNotNull(cmCfg, "liveTime"));
    // The pipe is escaped because split takes a regular expression; "a|b" yields two audiences,
    // and split drops trailing empty entries.
    String[] appliesToList = getCIValueNotNull(cmCfg, "appliesToList").split("\\|");
    String principal = getCIValueNotNull(cmCfg, "principal");
    // Boolean.parseBoolean yields true only for "true" in any case, so any other text turns the
    // policy step off.
    addPolicyToToken = Boolean.parseBoolean(getCIValueNotNull(cmCfg, "createAuthzAssertion"));
    boolean useLastPatContactInfo = getCfgValueBool("useLastPatContactInfo");
    
    // The nested timer is made current for the whole re-issue, and the finally block restores the
    // caller's timer even when an exception escapes.
    TransactionTimer tmM = log.addOrCreateTransactionTimer("setUpNewToken");
    TransactionTimer tmOrg = log.getTransactionTimer();
    try {
      log.setTransactionTimer(tmM);

      log.addInfo("ReIssuerTokenHandler, setAppliesTo :" + getCIValueNotNull(cmCfg, "appliesToList"));
      
      ArrayList<String> listAppliesTo = new ArrayList<String>();

	  for (int i = 0; i < appliesToList.length; i++)
		listAppliesTo.add(appliesToList[i]);
      
      // The OpenSAML form of the assertion is used only to read the organization values; the
      // request below receives the token's other assertion form.
      Assertion assertion = token.getSamResult().getAuthnAssertionOpensaml();
      orgID = SAML2Utils.getOrganizationID(assertion);
      log.addInfo("ReIssuerTokenHandler, setOrganizationID :" + orgID);

      String org = SAML2Utils.getOrganization(assertion);
      log.addInfo("ReIssuerTokenHandler, setOrganization :" + org);

      // When the assertion has no organization ID, the organization name is used instead.
      if (orgID == null)
      {
          log.addWarn("ReIssuerTokenHandler, addPolicyToToken, orgID == null, use org as orgID !");
          orgID = org;
      }

      String usedPrincipal;

      // principal is either a keyword or a literal: RQ_URI takes the request URI, RQ_URL takes the
      // request URL, and any other configured value is used as given.
      if ("RQ_URI".equals(principal))
      {
          log.addFine("ReIssuerTokenHandler, use RQ_URI as principal");
          usedPrincipal = trans.getRqUri();
      }
      else if ("RQ_URL".equals(principal))
      {
          log.addFine("ReIssuerTokenHandler, use RQ_URL as principal");
          usedPrincipal = trans.getRqUrl();
      }
      else
        usedPrincipal = principal;

      log.addInfo("ReIssuerTokenHandler, usedPrincipal :" + usedPrincipal);

      // Converting to UTC keeps the same instant and changes only the zone; adding liveTime gives
      // the expiry, so 10:00 UTC with liveTime 60 gives 11:00 UTC.
      DateTime dtNowUTC = new DateTime().toDateTime(DateTimeZone.forID("UTC"));
      dtNowUTC = dtNowUTC.plusMinutes(assertionValidityInMin);

      log.addInfo("ReIssuerTokenHandler, setAssertionValidity :" + assertionValidityInMin + " / validityDate :" + dtNowUTC);

      String policyTransCacheGroup = getCfgValueStr("policyTransCacheGroup");
      
      // Without a configured group, "default" is used, which also makes the patient ID group
      // "PolicyResolver_default".
      if (policyTransCacheGroup == null)
        policyTransCacheGroup = "default";
      
      Element policySet = null;
      
      if (addPolicyToToken)
      {
          // get AuthzPolicy from TransactionCache if exist
          log.addInfo("ReIssuerTokenHandler, addPolicyToToken == true, start to getPolicyForToken, orgID :" + orgID);
          // The policy must already be in the transaction cache for this group; a null result
          // stops the handler rather than issuing a token without it.
          policySet = PolicyResolverHandler.getSinglePolicyFromTransactionCache(trans, policyTransCacheGroup);
          if (policySet == null)
            throw new Exception("ReIssuerTokenHandler, policySet == NULL ");

      }

      
      patID = null;
      if (getCfgValueBool("addPatIDToAssertion", false))
      {
          // The element under key PAT_IDS_TRANS must exist, and its list may hold at most one
          // patient ID.
          TransactionCacheElement<ArrayList<String>> elemPatIds = (TransactionCacheElement<ArrayList<String>>) TransactionCache.getCacheElem(trans, "PolicyResolver_" + policyTransCacheGroup, "PAT_IDS_TRANS");

          if (elemPatIds == null)
            throw new Exception("ReIssuerTokenHandler - PAT_IDS_TRANS from TransactionCache are NULL but addPatIDToAssertion == TRUE");
          
          if (elemPatIds.getElem().size() > 1)
            throw new Exception("ReIssuerTokenHandler - multiple PAT_IDS_TRANS found :" + elemPatIds.getElem());
          
          patID = elemPatIds.getElem().get(0);
          log.info("ReIssuerTokenHandler addPatIDToAssertion == true - PatID from TransactionCache is :" + patID);
      }

      // This timer covers only the token request and is stopped only when the request completes
      // without an exception.
      TransactionTimer tm = log.addOrCreateTransactionTimer("createRequestSecurityToken");

      log.addInfo("ReIssuerTokenHandler, create new RequestSecurityToken useLastPatContactInfo :" + useLastPatContactInfo);
      RequestSecurityToken rst = new RequestSecurityToken();
      // policySet is null when no policy is requested, and patID is null when no patient ID is
      // wanted; both new assertions come back in one container.
      SAMLResultsContainer newTokens = rst.doRequestLocal(token.getSamResult().getAuthnAssertion(), policySet, listAppliesTo, usedPrincipal, dtNowUTC, useLastPatContactInfo, patID, log);

      // The guard keeps both assertions from being serialized when FINEST logging is off.
      if (log.shouldLog(Level.FINEST))
      {
          log.addFinest("new AuthnAssertion:\n" + ProxyUtil.elemToString(newTokens.getAuthnAssertion()));
          log.addFinest("new AuthzAssertion:\n" + ProxyUtil.elemToString(newTokens.getAuthzAssertion()));
      }

      TransactionCache.addCacheElem(trans, "assertions", "ReIssuedAuthn", false, new TransactionCacheElement((newTokens.getAuthnAssertion())));
      TransactionCache.addCacheElem(trans, "assertions", "ReIssuedAuthz", false, new TransactionCacheElement((newTokens.getAuthzAssertion())));

      trans.setUsedSoapEndPoint(null);

      tm.stopTimer();
    }
    finally {
      tmM.stopTimer();
      log.setTransactionTimer(tmOrg);
    }

    // False is returned on success, as in the validating handlers, which return true only after a
    // SOAP fault has been set as the response.
    return false;
  }
}
