/*
 * When the incoming request brought no token, this request handler creates a dummy MXUAToken from
 * the handler configuration. It gets the token from the MXUADummyTokenHolder singleton and caches
 * both the token and its Authn assertion under the group "assertions". If a token with an
 * assertion is already present, or the endpoint has security tokens, it logs a warning and leaves
 * everything as it is. A missing endpoint causes an exception before any cache entry is written.
 * The handler always returns false.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUADummyTokenCfg;
import com.lanbelor.adapter.xua.MXUADummyTokenHolder;
import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;

public class CreateDummyTokenHandler  extends ProxyRqBaseInjectionHandler {

    public CreateDummyTokenHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        ArchiveLogMessage log = trans.log();
        log.addInfo("CreateDummyTokenHandler,start to create dummyToken " );
       
        // The endpoint is required because its security tokens are checked next.
        if(trans.getEndPoint() == null) {
            throw new Exception("unable to create dummyToken, UsedSoapEndPoint == null");
        }

        MXUAToken token = trans.getMXUAToken();

        //******************************************************
        //found a token received from proxy endpoint
        //******************************************************
        if((token != null && token.hasAssertion()) ||
           (trans.getEndPoint().getSecurityTokens() != null && trans.getEndPoint().getSecurityTokens().length > 0)) 
        {
            // Either condition counts as a received token. A token without an assertion, together
            // with an endpoint that has zero security tokens, does not count, and in that case the
            // dummy token is created.
            log.addWarn("unable to create dummyToken, ProxyTransaction has received token -> do not overwrite ");
            return false;
        }
        
        //******************************************************
        //NO token passed from incoming soapRQ
        //   -> create dummy token
        //******************************************************
        CodeMap hCfg = getHandlerCfgMap();
        // usr, org, orgID, role, liveTime and audienceList must all be configured through
        // getCIValueNotNull. liveTime must parse as an int, otherwise Integer.parseInt throws a
        // NumberFormatException.
        MXUADummyTokenCfg tokenCfg = new MXUADummyTokenCfg(true,
                                                           getCIValueNotNull(hCfg,"usr"),
                                                           getCIValueNotNull(hCfg,"org"),
                                                           getCIValueNotNull(hCfg,"orgID"),
                                                           getCIValueNotNull(hCfg,"role"),
                                                           Integer.parseInt(getCIValueNotNull(hCfg,"liveTime")),
                                                           getCIValueNotNull(hCfg,"audienceList")     
                                                           );
      
        //GET token via holder
        token = MXUADummyTokenHolder.instnace().getDummyMXUAToken(tokenCfg,log);
        
        //add MXUAToken to transactionCache
        TransactionCache.addCacheElem(trans,
                                        "assertions","MXUAToken",false,
                                        new TransactionCacheElement(token));

        //JUST add AUTHN here, no need for other assertions
        TransactionCache.addCacheElem(trans,
                                          "assertions","Authn",false,
                                          new TransactionCacheElement(token.getSamResult().getAuthnAssertion()));
        
        // Only Authn is cached for the dummy token; Authz, TRC and POT keys are not written.
        log.addInfo("CreateDummyTokenHandler, set created MXUAToken to SoapEndpoint and to ProxyTransaction, endPoint :"+trans.getEndPoint());
        // Returning false lets the request continue with the dummy token in the cache.
        return false;
    }
}
