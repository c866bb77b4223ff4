/*
 * This request handler builds an MXUAToken from the SOAP request and stores it in the transaction
 * cache under the group "assertions" with the key "MXUAToken". If the token carries assertions,
 * each non-null one (Authn, Authz, TRC and POT) is cached under its own key.
 * AssertionDelegateHandler in this package expects such a token: when it is missing, that handler
 * either skips or throws. A summary of what was found is built in infoStr and logged once at info
 * level. The handler always returns false.
 */
package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cache.transaction.TransactionCacheElement;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.melvitro.archive.log.ArchiveLogMessage;

/**
 * for configuration
 * ----------------------
 *   
 * <proxyTaskConfig className='com.lanbelor.proxy.handler.security.AssertionExtractorHandler'>
 * 
 * 
 */

public class AssertionExtractorHandler extends ProxyRqBaseInjectionHandler {

    public AssertionExtractorHandler() throws Exception, ClassNotFoundException {
        super();
    }

    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        
        // infoStr collects the summary. Each assertion found adds its name followed by ", ".
        String infoStr = "";
        ArchiveLogMessage log = trans.log();
        
        //now create new mxua token 
        log.addFine("AssertionExtractorHandler, create new MXUAToken with soapRQ");
        // The token is built from the request whether or not the request carries any assertion.
        MXUAToken token = new MXUAToken(trans.getRqMessage(),log);
        
        //add MXUAToken here 
        log.addFine("AssertionExtractorHandler, add MXUAToken to transactionCache");
        // The token is cached even when it has no assertion. This lets later handlers tell "no
        // token" apart from "token without assertion", as AssertionDelegateHandler does.
        TransactionCache.addCacheElem(trans,
                                        "assertions","MXUAToken",false,
                                        new TransactionCacheElement(token));
        
        
        //***************************************************************
        //add all assertions to transaction
        //***************************************************************
        if(token.hasAssertion()) {
            // For example, if only Authn and TRC are present, infoStr ends up as "Assertions
            // found: Authn, TRC, ".
            infoStr="Assertions found: ";
            
            log.addFine("AssertionExtractorHandler, token.hasAssertion == TRUE");
            
            //add AUTHN
            if(token.getSamResult().getAuthnAssertion() != null) {
                infoStr=infoStr+"Authn, ";
                    
                log.addFine("AssertionExtractorHandler, add ASSERTION_Authn to transactionCache");
                // Each assertion goes under a fixed key in the "assertions" group, and a null
                // assertion is left out rather than cached.
                TransactionCache.addCacheElem(trans,
                                              "assertions","Authn",false,
                                              new TransactionCacheElement(token.getSamResult().getAuthnAssertion()));
            
            } else{ log.finest("the 'Authn' assertion from the SamlContainer is null"); }
            
            //add AUTHZ
            if(token.getSamResult().getAuthzAssertion() != null) {
                infoStr=infoStr+"Authz, ";
                    
                log.addFine("AssertionExtractorHandler, add ASSERTION_Authz to transactionCache");
                TransactionCache.addCacheElem(trans,
                                              "assertions","Authz",false,
                                              new TransactionCacheElement(token.getSamResult().getAuthzAssertion()));
            } else{ log.finest("the 'Authz' assertion from the SamlContainer is null"); }
            
            //add TRC
            if(token.getSamResult().getTrcAssertion() != null) {
                infoStr=infoStr+"TRC, ";
                    
                log.addFine("AssertionExtractorHandler, add ASSERTION_TRC to transactionCache");
                TransactionCache.addCacheElem(trans,
                                              "assertions","TRC",false,
                                              new TransactionCacheElement(token.getSamResult().getTrcAssertion()));
            } else{ log.finest("the 'TRC' assertion from the SamlContainer is null"); }
            
            //add POT
            if(token.getSamResult().getPoTAssertion() != null) {
                infoStr=infoStr+"POT, ";
                    
                log.addFine("AssertionExtractorHandler, add ASSERTION_POT to transactionCache");
                TransactionCache.addCacheElem(trans,
                                              "assertions","POT",false,
                                              new TransactionCacheElement(token.getSamResult().getPoTAssertion()));
            } else{ log.finest("the 'POT' assertion from the SamlContainer is null"); }
        }
        else {
            // When there are no assertions, only the token was cached above and no assertion keys
            // are written.
            infoStr="NO assertions found";
            
            log.addFine("AssertionExtractorHandler, token.hasAssertion == FALSE, DO nothing !");
        }
        
        log.addInfo("AssertionExtractorHandler ->"+infoStr);
        // False is returned in every case, so extraction never stops the request.
        return false;
    }
}
