package com.lanbelor.xacml.pep;

import org.w3c.dom.Element;

/**
 * An XACML 2.0 policy decision point the PEP hands a policy (set) and a request context to.
 */
public interface EnforcePolicy
{
	/**
	 * @param policySet an XACML 2.0 PolicySet (or Policy) element
	 * @param request an XACML 2.0 context Request element
	 * @param schemaCheck check that both are of the XACML 2.0 namespaces before evaluating
	 * @return the XACML 2.0 context Response element (Result children with Decision, Status and
	 *         Obligations)
	 */
	Element enforce(Element policySet, Element request, boolean schemaCheck) throws Exception;
}
