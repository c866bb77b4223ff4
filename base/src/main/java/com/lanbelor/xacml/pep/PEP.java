/*
 * Holds the state of one authorization. setRequest must come first; decide then sends the request
 * and a policy set to an EnforcePolicy and stores the response and its first Decision. After that,
 * isAllowed, getDecision and getResponse report the outcome. The bias flag only changes how
 * isAllowed reads the stored decision, so it can be set before or after decide.
 */
package com.lanbelor.xacml.pep;

import com.melvitro.archive.log.ArchiveLogMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Policy enforcement point for one XACML 2.0 request: hands request and policy set to a PDP
 * (EnforcePolicy) and keeps the response and its decision (Permit, Deny, NotApplicable,
 * Indeterminate). Permit-biased: only Permit counts as allowed; otherwise only Deny refuses.
 */
public class PEP
{
	private final ArchiveLogMessage l;
	/**
	 * Defaults to true, under which NotApplicable and Indeterminate count as not allowed.
	 */
	private boolean permitBiased = true;
	private Element request;
	private Element response;
	/**
	 * Null until decide has run, and isAllowed returns false while it is null.
	 */
	private String decision;
	private String subject;
	private String caller;
	private String resourceID;

	public PEP(ArchiveLogMessage log)
	{
		this.l = log;
	}

	public void setPermitBiased(boolean permitBiased)
	{
		this.permitBiased = permitBiased;
	}

	public boolean isPermitBiased()
	{
		return permitBiased;
	}

	/**
	 * @param schemaCheck the request must be an XACML 2.0 context Request element
	 */
	public void setRequest(Element request, boolean schemaCheck) throws Exception
	{
		if (request == null)
			throw new Exception("PEP: no XACML request");
		// Compares getLocalName, so an element from a DOM without namespace support, whose local
		// name is null, fails the check.
		if (schemaCheck && !(EnforcePolicySunXACML.XACML2_CONTEXT_NS.equals(request.getNamespaceURI())
				&& "Request".equals(request.getLocalName())))
			throw new Exception("PEP: request is not an XACML 2.0 Request: {" + request.getNamespaceURI() + "}" + request.getLocalName());
		this.request = request;
	}

	/**
	 * Who asks for what, for the log.
	 * @param subject the requesting user (NameID of the assertion)
	 * @param caller the component that asks
	 * @param resourceID the resource asked for
	 */
	public void setStringSubject(String subject, String caller, String resourceID)
	{
		this.subject = subject;
		this.caller = caller;
		this.resourceID = resourceID;
	}

	/**
	 * Evaluates the request against the policy set.
	 * @param logDecision write the decision to the log at info level (finest otherwise)
	 */
	public void decide(Element policySet, EnforcePolicy enforcer, boolean schemaCheck, boolean logDecision) throws Exception
	{
		if (request == null)
			throw new Exception("PEP: setRequest must be called before decide");
		if (policySet == null)
			throw new Exception("PEP: no policy set");
		// The enforcer gets the same schemaCheck flag and may reject either element itself.
		response = enforcer.enforce(policySet, request, schemaCheck);
		decision = readDecision(response);
		// Subject, caller and resource appear as null in the message unless setStringSubject was
		// called first.
		String msg = "PEP decision '" + decision + "' for subject '" + subject + "', resource '" + resourceID + "' (" + caller + ")";
		if (l != null)
		{
			// With a log present, the decision is written at info when logDecision is set;
			// otherwise it is written at finest, and only if that level is enabled.
			if (logDecision)
				l.addInfo(msg);
			else if (l.shouldLogFinest())
				l.addFinest(msg);
		}
	}

	/** the decision of the first Result ("Permit", "Deny", "NotApplicable", "Indeterminate") */
	public String getDecision()
	{
		return decision;
	}

	/** allowed by the decision under the bias */
	public boolean isAllowed()
	{
		if (decision == null)
			return false;
		// Permit-biased, only "Permit" allows; otherwise anything but "Deny" allows, for example
		// "NotApplicable" or "Indeterminate". Case is ignored in both.
		return permitBiased ? decision.equalsIgnoreCase("Permit") : !decision.equalsIgnoreCase("Deny");
	}

	/** the XACML context Response element */
	public Element getResponse()
	{
		return response;
	}

	public Element getRequest()
	{
		return request;
	}

	static String readDecision(Element response) throws Exception
	{
		// The wildcard finds Decision in any namespace; the unqualified search is a second try for
		// responses from a DOM without namespace support, whose local names are null.
		NodeList nl = response.getElementsByTagNameNS("*", "Decision");
		if (nl.getLength() == 0)
			nl = response.getElementsByTagName("Decision");
		if (nl.getLength() == 0)
			throw new Exception("PEP: no Decision in XACML response");
		// Only the first Decision in document order is used, which belongs to the first Result
		// when there are several.
		Node n = nl.item(0);
		return n.getTextContent().trim();
	}
}
