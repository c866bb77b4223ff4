/*
 * Runs an XACML 2.0 evaluation with Balana against a single policy. After an optional namespace
 * and name check, it builds the policy object from the element and wires a PDP whose only policy
 * finder module offers that policy when its target matches. It adds the current-environment
 * attribute module and evaluates a request context parsed from a fresh copy of the request. The
 * encoded response is then parsed back into DOM. A new PDP is built on every call, so evaluations
 * share nothing beyond the Balana factories set up once in the static block.
 */
package com.lanbelor.xacml.pep;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.wso2.balana.AbstractPolicy;
import org.wso2.balana.Balana;
import org.wso2.balana.MatchResult;
import org.wso2.balana.PDP;
import org.wso2.balana.PDPConfig;
import org.wso2.balana.Policy;
import org.wso2.balana.PolicySet;
import org.wso2.balana.ctx.AbstractRequestCtx;
import org.wso2.balana.ctx.EvaluationCtx;
import org.wso2.balana.ctx.RequestCtxFactory;
import org.wso2.balana.ctx.ResponseCtx;
import org.wso2.balana.finder.AttributeFinder;
import org.wso2.balana.finder.AttributeFinderModule;
import org.wso2.balana.finder.PolicyFinder;
import org.wso2.balana.finder.PolicyFinderModule;
import org.wso2.balana.finder.PolicyFinderResult;
import org.wso2.balana.finder.impl.CurrentEnvModule;

/**
 * The XACML 2.0 PDP of the "sun" enforcement. Sun's XACML implementation is not served by any
 * package registry; its maintained fork Balana (org.wso2.balana) evaluates the policy here: the
 * given policy (set) is the only policy of the PDP, the request context is evaluated against it
 * and the encoded response is returned as DOM.
 */
public class EnforcePolicySunXACML implements EnforcePolicy
{
	private static final Logger log = Logger.getLogger(EnforcePolicySunXACML.class);

	/**
	 * The XACML 2.0 policy and context namespaces used by the schema check; PEP reuses the context
	 * one.
	 */
	public static final String XACML2_POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	public static final String XACML2_CONTEXT_NS = "urn:oasis:names:tc:xacml:2.0:context:schema:os";

	/**
	 * Runs once when the class is loaded, before any enforce call can use the factories.
	 */
	static
	{
		// sets up Balana's attribute, function and combining algorithm factories
		Balana.getInstance();
	}

	public Element enforce(Element policySet, Element request, boolean schemaCheck) throws Exception
	{
		if (schemaCheck)
		{
			check(policySet, XACML2_POLICY_NS, "PolicySet", "Policy");
			check(request, XACML2_CONTEXT_NS, "Request", null);
		}
		// A root named Policy is loaded as a Policy; anything else, including an unchecked element
		// of another name, is loaded as a PolicySet.
		final AbstractPolicy policy = "Policy".equals(localName(policySet)) ? Policy.getInstance(policySet)
				: PolicySet.getInstance(policySet);

		PolicyFinder policyFinder = new PolicyFinder();
		PolicyFinderModule module = new PolicyFinderModule()
		{
			@Override
			public void init(PolicyFinder finder)
			{
			}

			@Override
			public boolean isRequestSupported()
			{
				// Claims support for every request, so the finder always consults this module.
				return true;
			}

			@Override
			public PolicyFinderResult findPolicy(EvaluationCtx context)
			{
				// The target match decides what the PDP sees: a match returns the policy, an
				// indeterminate match passes its status on, and no match returns an empty result,
				// which the PDP answers with NotApplicable.
				MatchResult match = policy.match(context);
				if (match.getResult() == MatchResult.MATCH)
					return new PolicyFinderResult(policy);
				if (match.getResult() == MatchResult.INDETERMINATE)
					return new PolicyFinderResult(match.getStatus());
				return new PolicyFinderResult();
			}
		};
		Set<PolicyFinderModule> modules = new HashSet<PolicyFinderModule>();
		modules.add(module);
		policyFinder.setModules(modules);
		// init comes after setModules so that it initializes the final module set.
		policyFinder.init();

		AttributeFinder attributeFinder = new AttributeFinder();
		// CurrentEnvModule supplies the current time, date and dateTime when the request does not
		// carry them.
		List<AttributeFinderModule> attrModules = Collections.<AttributeFinderModule> singletonList(new CurrentEnvModule());
		attributeFinder.setModules(new java.util.ArrayList<AttributeFinderModule>(attrModules));

		PDP pdp = new PDP(new PDPConfig(attributeFinder, policyFinder, null, false));
		// The request is reparsed, so Balana reads a namespace-aware element in a document of its
		// own, whatever DOM the caller built it in.
		AbstractRequestCtx requestCtx = RequestCtxFactory.getFactory().getRequestCtx(reparse(request));
		ResponseCtx response = pdp.evaluate(requestCtx);
		// Balana returns the response as an object, so it is encoded to text and parsed again to
		// hand back DOM.
		String encoded = response.encode();
		if (log.isDebugEnabled())
			log.debug("XACML response: " + encoded);
		return parse(encoded).getDocumentElement();
	}

	private static String localName(Element e)
	{
		// Elements from parsers without namespace support have no local name, so the node name,
		// with any prefix, is used instead.
		return (e.getLocalName() != null) ? e.getLocalName() : e.getNodeName();
	}

	private static void check(Element e, String ns, String name1, String name2) throws Exception
	{
		String ln = localName(e);
		// Example: a Policy element passes with name1 PolicySet and name2 Policy, while a Request
		// in the policy namespace fails on its name and a Request in another namespace fails on
		// the namespace.
		if (!ns.equals(e.getNamespaceURI()) || !(ln.equals(name1) || ln.equals(name2)))
			throw new Exception("XACML schema check: expected " + name1 + (name2 != null ? "/" + name2 : "") + " of " + ns
					+ ", found {" + e.getNamespaceURI() + "}" + ln);
	}

	/** a copy of the element in a namespace aware document of its own, read from its text */
	static Element reparse(Element e) throws Exception
	{
		StringWriter sw = new StringWriter();
		// Serializing and parsing again separates the copy from the caller's document and makes it
		// namespace-aware.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(e), new StreamResult(sw));
		return parse(sw.toString()).getDocumentElement();
	}

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// The text is encoded as UTF-8 bytes before parsing.
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
