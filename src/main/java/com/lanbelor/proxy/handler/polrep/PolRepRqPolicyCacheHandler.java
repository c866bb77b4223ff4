/*
 * For every action except QueryPolicy, this request handler extracts the PolicySet elements from
 * the SOAP request body and writes them all in one call to the file-system policy cache singleton.
 * Extraction and storage are measured on two separate transaction timers, and the variable tm is
 * reused for the second one. The handler always returns false, so the request continues on its way
 * whether or not anything was stored.
 */
package com.lanbelor.proxy.handler.polrep;

import com.lanbelor.proxy.cache.PolicyFsCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.util.ProxyPolRepUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class PolRepRqPolicyCacheHandler extends ProxyRqBaseInjectionHandler {

    public PolRepRqPolicyCacheHandler() throws Exception, ClassNotFoundException {
        super();
    }
    
    @Override
    protected void init(CodeMap handlerCfgMap, int order, ArchiveLogMessage log) throws Exception, ClassNotFoundException {
        super.init(handlerCfgMap,order,log);
    }
    
    @Override
    protected boolean handleRq(ProxyTransaction trans,ProxyService service) throws Exception {
        
        //first GET rq or rs ACTION 
        String strAction = trans.getSpecificAction();
        
        //HANDLE this kind of ACTION
        if(strAction.equals("QueryPolicy")) {
            // This check is guarded so no log string is built when fine logging is off.
            if(trans.log().shouldLogFine()) {
                trans.log().addFine("PolRepRqPolicyCacheHandler: ignore action 'QueryPolicy' for PolRepRqPolicyCacheHandler ");
            }
            return false; //skip search store this to cache
        }
        
        // Every action that reaches this line, such as a store or update, is treated as carrying
        // PolicySets to cache.
        trans.log().addInfo("PolRepRqPolicyCacheHandler: handleRq start for Action=" + strAction);
        
        //GET all PolicySets from the request body
        TransactionTimer tm = trans.log().addOrCreateTransactionTimer("ProxyPolRepUtil.getPolicySets");
        
        // The first timer measures only this extraction.
        ArrayList<Element> polSets = ProxyPolRepUtil.getPolicySets(trans.getRqMessage().getSOAPBody(), true);
        tm.stopTimer();
        
        
        trans.log().info("PolRepRqPolicyCacheHandler found '"+polSets.size()+"' store to cache");
        
        //store to FileSystem
        tm = trans.log().addOrCreateTransactionTimer("PolicyFsCache.storePolicySets");
        
        // The list is copied into an array of exactly its size. An empty request gives a
        // zero-length array, and that is still passed to storePolicies.
        PolicyFsCache.instance().storePolicies(polSets.toArray(new Element[polSets.size()]),trans.log());
        tm.stopTimer();
        
        
        // Returning false lets the request go on to the next handlers after caching.
        return false;
    }
}
