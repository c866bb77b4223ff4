package com.lanbelor.proxy.handler.security;

import com.lanbelor.adapter.xua.MXUAToken;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 *   proxyTaskConfig className='com.lanbelor.proxy.handler.security.AssertionDelegateHandler'
 * 
 *   paramsInfo:
 *      delegateAssertionCfg - name of the CodeMap listing the assertions to delegate
 *      ignoreNULLAssertion  - if true, a missing token or assertion is ignored
 */

public class AssertionDelegateHandler  extends ProxyRqBaseInjectionHandler {

    public AssertionDelegateHandler() throws Exception, ClassNotFoundException {
        super();
    }

    /**
     * Picks the request assertions listed in the delegateAssertionCfg CodeMap and renews the
     * transaction's assertions with them. If the token or its assertion is missing, this returns
     * false when ignoreNULLAssertion is true and throws otherwise.
     */
    @Override
    protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
        
        ArchiveLogMessage log = trans.log();
        
        MXUAToken token = trans.getMXUAToken();
        boolean boolIgnoreEmptyAssertion = getCfgValueBool("ignoreNULLAssertion");
        
        
        // The token is expected from AssertionExtractorHandler earlier in the chain. A null token
        // and a token without an assertion are logged differently.
        if(token == null) 
        {
            if(boolIgnoreEmptyAssertion) {
                log.addInfo("AssertionDelegateHandler NO MXUAToken found in transactionCache, ?? maybe AssertionExtractorHandler was NOT executed !! boolIgnoreEmptyAssertion == true");
                return false;
            }
            else {
                throw new Exception("AssertionDelegateHandler NO MXUAToken found in transactionCache, ?? maybe AssertionExtractorHandler was NOT executed !! boolIgnoreEmptyAssertion == false");
            }
        }
        else if(token.hasAssertion() == false) {
            if(boolIgnoreEmptyAssertion) {
                log.addInfo("AssertionDelegateHandler MXUAToken found in transactionCache but NO assertion found - maybe AssertionExtractorHandler was executed but NO assertion in message !! boolIgnoreEmptyAssertion == true");
                return false;
            }
            else {
                log.addInfo("AssertionDelegateHandler MXUAToken found in transactionCache but NO assertion found - maybe AssertionExtractorHandler was executed but NO assertion in message !! boolIgnoreEmptyAssertion == false");
                throw new Exception("AssertionDelegateHandler MXUAToken found in transactionCache but NO assertion found !!");
            } 
        }

        //now we have an assertion to
        //delegate
        String assrtionsCfg = this.getCIValueNotNull(this.getHandlerCfgMap(),"delegateAssertionCfg");
        
        //read cfg from proxyCodeMapper
        log.addInfo("AssertionDelegateHandler try to delegateAssertions CFG:" + assrtionsCfg);
        // A missing CodeMap always throws, whatever ignoreNULLAssertion says.
        CodeMap cm = ProxyCodeMapper.getCodeMapper().getCodeMap(assrtionsCfg);

        if(cm == null) {
            throw new Exception("AssertionDelegateHandler CodeMap (delegateAssertionCfg) not found with name :" + assrtionsCfg);
        }
        
        //OK, found the CodeMap, fill all assertions needed
        String keyName      = null;
        String addKey       = null;
        boolean errorIfNull = false;
        String assertionsAndAddValue="";
        
        HashMap addVals = new HashMap();
        
        //take assertions here !!!
        Element assertion = null;
        ArrayList<Element> assertions = new ArrayList<Element>();
        
        // Each CodeItem key names an assertion to fetch. Its display value is the key it is
        // delegated as.
        Iterator<String> it = cm.keySet().iterator();
        while(it.hasNext()) {
            //get the values
            CodeItem ci = (CodeItem)cm.get(it.next());
            
            keyName= ci.getKey();
            addKey = ci.getDisplay();
            // Reset for each entry. Assertions are required unless the key carries the
            // .IF_NOT_NULL suffix.
            errorIfNull = true;
            
            //keyName is CODE  -> now check if keyname has INFO for ERROR if null
            if(keyName.endsWith(".IF_NOT_NULL")) {
                //here is INFO for errorIfNull
                errorIfNull = false;
                // replaceAll takes a regex, so the leading dot matches any character. Example:
                // "Authz.IF_NOT_NULL" becomes "Authz" with errorIfNull false.
                keyName = keyName.replaceAll(".IF_NOT_NULL","");
            }
        
            // With no display value, the assertion is delegated under its own name.
            if(addKey == null) {
                //if none set key to addKey
                addKey = keyName;
            }
            
            //now all values from map CodeItem are set
            if(log.shouldLogFine()) {
                log.addFine("AssertionDelegateHandler, try to access assertion :"+keyName +", errorIfNull :"+errorIfNull+", addKey :"+addKey);
            }
            
            //try to access this key
            assertion = trans.getAssertion(keyName);

            //check if assertion exists
            if(assertion == null) {
                // A required assertion that is missing throws. An optional one is skipped and is
                // never added to the list.
                if(errorIfNull) {
                    throw new Exception("AssertionDelegateHandler, assertion '"+keyName+"' == NULL ");
                }
                else {
                    log.addFine("AssertionDelegateHandler, assertion :"+keyName +" == NULL but errorIfNull :"+errorIfNull+", continue ...");
                    continue;   //DO NOT add key
                }
            }
            
            
            //assertion is valid for delegating
            if(addVals.containsKey(addKey) == false) {
                log.addFine("AssertionDelegateHandler, add assertion :"+keyName +", addKey :"+addKey);
                //collect the 'ADDED' values for the log output
                assertionsAndAddValue = assertionsAndAddValue + keyName + " as '"+addKey+"',";
                
                //add to list to be added to cache
                assertions.add(assertion);
                
                addVals.put(addKey,null);
            }
            else {
                log.addFine("AssertionDelegateHandler, DO NOT add assertion :"+keyName +", addKey :"+addKey + ", already added !!!!!");
            }
            
        }

        // The log text ends with a comma, e.g. "Authn as 'Authn',". The renewal still runs with an
        // empty array when every optional assertion was null.
        log.addInfo("AssertionDelegateHandler, set used assertions to transaction '"+assertionsAndAddValue+"'");
        
        //reNew the used assertions for this transaction
        service.reNewAssertionsForTransaction(assertions.toArray(new Element[assertions.size()]),trans, log);
        
        return false;
        
    }
}
