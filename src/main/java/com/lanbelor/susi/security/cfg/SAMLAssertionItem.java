/*
 * Holds one configured SAML assertion item that delegates value resolution to its single child
 * resolver, which is found and checked when the configuration is initialized. afterInitCS must run
 * first, since both resolve methods read the resolver it stores. Both also pass the raw result
 * through that same resolver's mapValue.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;

public class SAMLAssertionItem extends CI {

    private static final long serialVersionUID = 1L;
    private ValueResolverBase samlValueResolver = null;
    
    @Override
    public void afterInitCS() throws CodeSystemException {

        super.afterInitCS();
        // Counts the children that pass the SusiValuesResolver filter, and exactly one is
        // required. Zero children or several fail initialization, with the item's key in the
        // message.
        IteratorCOB<ValueResolverBase> it = new IteratorCOBImpl<ValueResolverBase>(SAMLAttributeResource.COB_FILTER_VALUE_RESOLVER_BASE, getChilds()) { };
        int cnt = it.calculateCount();
        if (cnt == 0)throw new CodeSystemException("NO SAMLCfgValue value found for SAMLAttributeResource :" + getKey());
        if (cnt >  1)throw new CodeSystemException("Multiple SAMLCfgValue value found for SAMLAttributeResource :" + getKey());
        samlValueResolver = it.next();
    }
    
    public ValueResolverBase getValueResover() {
    	
    	return samlValueResolver;
    }
    
   /**
    * The raw value is passed through the resolver's mapValue before being returned, so callers
    * receive the mapped form, not the resolved one.
    */
   public String resolveValue(SusiTransactionData trans,
			                       SAMLResolverRq rq, STL stl) throws SException {
	  
      String val  = samlValueResolver.resolveValue(trans, rq, stl);
      return samlValueResolver.mapValue(val, stl);
   }

   /**
    * Same two steps for multi-valued results, with the whole list mapped in one call.
    */
   public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq,
				     STL stl) throws SException {

      List<String> val = samlValueResolver.resolveValueList(trans, rq, stl);
      return samlValueResolver.mapValue(val, stl);
   }
}
