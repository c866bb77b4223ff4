/*
 * Registers the security module's configuration type names with the shared COBClassModel, pairing
 * each name with the Java class bound to it. After that it triggers COBClassModelSoap's own
 * initialization. All of the work sits in the static initializer, which the JVM runs once per
 * class loader when the class is first initialized. Calling the empty init() is enough to cause
 * that. Every registration here is issued before COBClassModelSoap.init() runs.
 */
package com.lanbelor.susi.security;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

/**@COBClasses */
public final class COBClassModelSecurity {

   static {
    // Each call passes the name that configuration uses and the class bound to it. The name need
    // not equal the class's simple name, so configuration must use the string given here.
    COBClassModel.instance().addClassDef("SoapSecurityTransaction" ,
					          com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction.class);    

	/** wstService */
	COBClassModel.instance().addClassDef("WSTService", com.lanbelor.susi.security.wst.WSTService.class);  

	/** OpenSAMLBootstrap */
	COBClassModel.instance().addClassDef("OpenSAMLBootstrap", com.lanbelor.susi.security.saml.OpenSAMLBootstrap.class);

	/** SAML Attributes */
	COBClassModel.instance().addClassDef("SAMLAssertionXmlFilter",
		               com.lanbelor.susi.security.cfg.SAMLAssertionXmlFilter.class);

	COBClassModel.instance().addClassDef("SAMLAssertionIdentification",
		               com.lanbelor.susi.security.cfg.SAMLAssertionIdentification.class);

	COBClassModel.instance().addClassDef("SAMLAttributeReadValue",
		               com.lanbelor.susi.security.cfg.SAMLAttributeReadValue.class);

	COBClassModel.instance().addClassDef("SAMLClonedCodedAttribute" ,
		    	            com.lanbelor.susi.security.cfg.values.SAMLClonedCodedAttribute.class);

	COBClassModel.instance().addClassDef("SAMLStringAttribute",
		    	               com.lanbelor.susi.security.cfg.values.SAMLStringAttribute.class);

	COBClassModel.instance().addClassDef("SAMLStringListAttribute",
		    		com.lanbelor.susi.security.cfg.values.SAMLStringListAttribute.class);

	COBClassModel.instance().addClassDef("SAMLUriAttribute",
		    		com.lanbelor.susi.security.cfg.values.SAMLUriAttribute.class);

	COBClassModel.instance().addClassDef("SAMLDateAttribute",
		               com.lanbelor.susi.security.cfg.values.SAMLDateAttribute.class);

	COBClassModel.instance().addClassDef("SAMLUriListAttribute",
		               com.lanbelor.susi.security.cfg.values.SAMLUriListAttribute.class);

	// SAMLHl7RoleAttribute, SAMLCodedAttribute and SAMLPOUAttribute are bound to classes with
	// other names: SAMLCodedHl7RoleAttribute, SAMLGenericCodedAttribute and
	// SAMLCodedPurposeOfUseAttribute.
	COBClassModel.instance().addClassDef("SAMLHl7RoleAttribute",
		    		com.lanbelor.susi.security.cfg.values.SAMLCodedHl7RoleAttribute.class);

	COBClassModel.instance().addClassDef("SAMLCodedAttribute",
		    		com.lanbelor.susi.security.cfg.values.SAMLGenericCodedAttribute.class);

	COBClassModel.instance().addClassDef("SAMLPOUAttribute",
		    		com.lanbelor.susi.security.cfg.values.SAMLCodedPurposeOfUseAttribute.class);

	/** SAML CI */
	COBClassModel.instance().addClassDef("SAMLCfgValue",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLCfgValue.class);

	COBClassModel.instance().addClassDef("SAMLSchemaSetValue",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLSchemaSetValue.class);

	COBClassModel.instance().addClassDef("AssertionTypeValuesResolver",
		    		com.lanbelor.susi.security.cfg.resolver.AssertionTypeValuesResolver.class);

	COBClassModel.instance().addClassDef("AssertionTypeValuesResolverItem",
		    		com.lanbelor.susi.security.cfg.resolver.AssertionTypeValuesResolverItem.class);

	COBClassModel.instance().addClassDef("SAMLAssertionValue",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLAssertionValue.class);

	COBClassModel.instance().addClassDef("SAMLAssertionValueResolver",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLAssertionValueResolver.class);

	COBClassModel.instance().addClassDef("SAMLAssertionItem",
		    		com.lanbelor.susi.security.cfg.SAMLAssertionItem.class);

	/** Combined SAML values */
	COBClassModel.instance().addClassDef("CombinedSAMLValue",
		    		com.lanbelor.susi.security.cfg.resolver.CombinedSAMLValue.class);

	COBClassModel.instance().addClassDef("SAMLCfgValueList",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLCfgValueList.class);

	// SAMLResourceContainer is bound to SAMLResourceContainerValue, and TokenIssuer further down
	// to TokenIssuerCfg; the registered string, not the class name, is what counts.
	COBClassModel.instance().addClassDef("SAMLResourceContainer",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLResourceContainerValue.class);

	COBClassModel.instance().addClassDef("SAMLTokenIssuerValue",
		    		com.lanbelor.susi.security.cfg.resolver.SAMLTokenIssuerValue.class);

	/** Token Issuer */
	COBClassModel.instance().addClassDef("TokenIssuer",
		    		com.lanbelor.susi.security.cfg.TokenIssuerCfg.class);

	/** SAMLAssertionLifeTimeCalculator */
	COBClassModel.instance().addClassDef("AssertionLifeTimeCalculator",
		    		com.lanbelor.susi.security.cfg.AssertionLifeTimeCalculator.class);

	/** SAMLAssertionUserLogger */
	COBClassModel.instance().addClassDef("SAMLAssertionUserLogger",
		    		com.lanbelor.susi.security.cfg.SAMLAssertionUserLogger.class, true);

	/** ActDate resolver */
	COBClassModel.instance().addClassDef("ActDateValue",
		    		com.lanbelor.susi.security.cfg.resolver.ActDateValue.class);

	COBClassModel.instance().addClassDef("ActDateMillisValue",
		    		com.lanbelor.susi.security.cfg.resolver.ActDateMillisValue.class);

	/** Assertion Type Filter */
	COBClassModel.instance().addClassDef("AssertionTypeFilter", 
	    		    com.lanbelor.susi.security.handler.AssertionTypeFilter.class);

	// Placed last, so the SOAP initialization starts only after every security registration above
	// has been issued. Because it runs inside this static block, initializing this class also
	// initializes COBClassModelSoap.
	COBClassModelSoap.init();
   }

    /**
     * The private constructor prevents instances; the class carries only static behaviour.
     */
    private COBClassModelSecurity() { }

    /**
     * Invoking this static method forces the class to initialize, which runs the static block
     * above once per class loader. Repeated calls therefore add nothing.
     */
    public static void init() { }
}
