/*
 * Abstract base for a configured SAML attribute. It holds the attribute's name, an optional
 * friendly name and name format, and exactly one child resolver that supplies values. afterInitCS
 * builds these from the configuration. The create methods ask the subclass's createAttributeValue
 * for a value and wrap it, with the stored naming data, in a FixedAttribute. The resolve methods
 * hand requests straight to the child resolver, passing null when no request is given.
 */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resource.SusiResourceImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.resolver.SAMLResolverRq;
import com.lanbelor.susi.security.cfg.resolver.SAMLValueResolverBase;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;

public abstract class SAMLAttributeResource extends SusiResourceImpl {

    /**
     * Accepts any child implementing SusiValuesResolver; SAMLAssertionItem uses this same filter
     * to find its single resolver.
     */
    public static final COBIteratorFilter COB_FILTER_VALUE_RESOLVER_BASE =
	new COBIteratorFilter() {
	    public boolean matches(CodeObject c) {
	    	return (c instanceof SusiValuesResolver);
	    }
	};
    
    private static final long serialVersionUID = 1L;
    private com.lanbelor.saml.assertion.builders.attributes.Name name;
    private com.lanbelor.saml.assertion.builders.attributes.FriendlyName friendlyName;
    private com.lanbelor.saml.assertion.builders.attributes.NameFormat nameFormat;
    /**
     * Set by afterInitCS. Every resolve method reads it, so none of them may be called before
     * initialization.
     */
    private SusiValuesResolver samlValueResolver = null;
    /**
     * Holds name as the alternative key for this resource, returned by alternativeKeyAttribute.
     */
    private static final List<String> ALT_KEYS = new ArrayList<String>();

    static {
	ALT_KEYS.add("name");
    }

    @Override
    public void afterInitCS() throws CodeSystemException {
        
        // name is read with getAttrValNotNull. friendlyName and nameFormat are read with a null
        // default and stay null when the attribute is absent.
        name = new com.lanbelor.saml.assertion.builders.attributes.Name(getAttrValNotNull("name"));
        String fn = getAttrVal("friendlyName", null);
        if (fn != null) friendlyName =
    		new com.lanbelor.saml.assertion.builders.attributes.FriendlyName(fn);
        // Only the NameFormat construction is wrapped: its SAMLGenerationException is rethrown as
        // CodeSystemException, so initialization fails.
        try { 

  	    String nf = getAttrVal("nameFormat", null);
            if (nf != null) nameFormat = 
    		new com.lanbelor.saml.assertion.builders.attributes.NameFormat(nf);
        
        } catch (SAMLGenerationException ex) {

  	    throw new CodeSystemException(ex);
        }
        IteratorCOB<SAMLValueResolverBase> it = new IteratorCOBImpl<SAMLValueResolverBase>(COB_FILTER_VALUE_RESOLVER_BASE, getChilds()) { };
        int cnt = it.calculateCount();
        // Exactly one resolver child is allowed. As the error text says, several values must be
        // grouped under a single CombinedSAMLValue child.
        if (cnt == 0)throw new CodeSystemException("NO SAMLCfgValue value found for SAMLAttributeResource :" + buildCfgHierarchyInfo());
        if (cnt >  1)throw new CodeSystemException("Multiple SAMLCfgValue value found for SAMLAttributeResource :" + buildCfgHierarchyInfo() + ", you should use 'CombinedSAMLValue'");
        samlValueResolver = (SusiValuesResolver)it.next();
    }
    
    /**
     * Builds a log-friendly description in which an absent friendly name or format prints as null,
     * for example "X [urn:a] FriendlyName:null, NameFormat :null".
     */
    public String toStringNameFriendlyNameFormat() {
    	
 	   String nFormat = "null";
 	   if (nameFormat != null) nFormat = nameFormat.getNameFormat() + "";
 	   String fName = "null";
	   if (friendlyName != null)fName = friendlyName.getFriendlyName() + "";
 	   return SUtil.classNameFromClass(getClass()) +" [" + name.getName() +"] FriendlyName:" + fName +
 	   			", NameFormat :" + nFormat;
    }
    
    public List<String> alternativeKeyAttribute() {
	return ALT_KEYS;
    }
    
    public com.lanbelor.saml.assertion.builders.attributes.Name getName() {
       return name;
    }
    
    public com.lanbelor.saml.assertion.builders.attributes.FriendlyName getFriendlyName() {
       return friendlyName;
    }

    public com.lanbelor.saml.assertion.builders.attributes.NameFormat getNameFormat() {
       return nameFormat;
    }

    /**
     * Passes no request, so createAttributeValue receives null. A null value means no attribute is
     * produced and null is returned.
     */
    public com.lanbelor.saml.assertion.builders.attributes.Attribute create(SusiTransactionData trans, STL stl) throws SException {

       GenericAttributeValue val = createAttributeValue(trans, null, stl);
       if (val == null) return null;
       return new FixedAttribute(name, friendlyName, nameFormat, val);
    }

   /**
    * Same as above, but the given request is handed on to createAttributeValue.
    */
   public com.lanbelor.saml.assertion.builders.attributes.Attribute create(SusiTransactionData trans, SAMLResolverRq issuer, STL stl) throws SException {

      GenericAttributeValue val = createAttributeValue(trans, issuer, stl);
      if (val == null) return null;
      return new FixedAttribute(name, friendlyName, nameFormat, val);
    }    

   /**
    * Wraps a value supplied by the caller without consulting the resolver.
    */
   public com.lanbelor.saml.assertion.builders.attributes.Attribute create(GenericAttributeValue value) throws SException {
	   
	   return new FixedAttribute(name, friendlyName, nameFormat, value);
   } 

    /**
     * Subclasses turn resolved values into a typed attribute value. Returning null suppresses the
     * attribute in both create overloads that call this method.
     */
    public abstract com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue
    createAttributeValue(SusiTransactionData trans, SAMLResolverRq issuer,
			 STL stl) throws SException;
    
   public SusiValuesResolver<?> valueResover() {
	   
	   return samlValueResolver;
   }
    
    
   /**
    * Unlike SAMLAssertionItem, results are returned exactly as resolved, with no mapValue step.
    */
   public String resolveValue(SusiTransactionData trans,
			                       SAMLResolverRq rq, STL stl) throws SException {
	   
	   return samlValueResolver.resolveValue(trans, rq, stl);
   }

   public List<String> resolveValueList(SusiTransactionData trans, SAMLResolverRq rq,
				     STL stl) throws SException {
	   
	   return samlValueResolver.resolveValueList(trans, rq, stl);
   }

   
   /**
    * Overloads without a request pass null as the request to the resolver.
    */
   public String resolveValue(SusiTransactionData trans,
			                       STL stl) throws SException {
	   
	   return samlValueResolver.resolveValue(trans, null, stl);
   }

   public List<String> resolveValueList(SusiTransactionData trans,
				     STL stl) throws SException {
	   
	   return samlValueResolver.resolveValueList(trans, null, stl);
   }

}
