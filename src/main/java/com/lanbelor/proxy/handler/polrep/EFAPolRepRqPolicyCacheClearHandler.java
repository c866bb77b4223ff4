/*
 * For every action except QueryPolicy, this request handler reads the PolicySet elements from the
 * SOAP request body and removes each one from the shared EFAPatientCache singleton, keyed by its
 * PolicySetId attribute. Extracting the PolicySets is timed on its own transaction timer. The
 * handler returns false in every case, so the request always continues and is never answered here.
 */
package com.lanbelor.proxy.handler.polrep;

import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.handler.intercept.efa.EFAPatientCache;
import com.lanbelor.proxy.util.ProxyPolRepUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.TransactionTimer;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class EFAPolRepRqPolicyCacheClearHandler extends ProxyRqBaseInjectionHandler {

    public EFAPolRepRqPolicyCacheClearHandler() throws Exception, ClassNotFoundException {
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
            // The check is guarded so the message string is only built when fine logging is on.
            if(trans.log().shouldLogFine()) {
                trans.log().addFine("EFAPolRepRqPolicyCacheClearHandler: ignore action 'QueryPolicy' for PolRepRqPolicyCacheHandler ");
            }
            return false; //skip, nothing to clear from cache
        }
        
        trans.log().addInfo("EFAPolRepRqPolicyCacheClearHandler: handleRq start for Action=" + strAction);
        
        //GET all PolicySets from the request body
        TransactionTimer tm = trans.log().addOrCreateTransactionTimer("ProxyPolRepUtil.getPolicySets");
        
        // The timer covers only the extraction of the PolicySets, not the cache clearing that
        // follows.
        ArrayList<Element> polSets = ProxyPolRepUtil.getPolicySets(trans.getRqMessage().getSOAPBody(), true);
        tm.stopTimer();
        
        
        trans.log().info("EFAPolRepRqPolicyCacheClearHandler found '"+polSets.size()+"' store to cache");
        for(int i=0;i<polSets.size();i++) {
            // DOM getAttribute returns an empty string when the attribute is absent, so a
            // PolicySet without an id still leads to a clearPolicy call.
            String policySetId = polSets.get(i).getAttribute("PolicySetId");
            EFAPatientCache.instance().clearPolicy(policySetId,trans.log());
        }
        // False is returned even after clearing, so the request moves on.
        return false;
    }
}
