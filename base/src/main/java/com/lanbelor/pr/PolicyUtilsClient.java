/*
 * Builds XACML-over-SAML requests as DOM, sends them in a SOAP 1.2 envelope and reads the body of
 * the answer. Three flows share the same helpers. retrieve builds a policy query and checks that
 * every id came back; requestAuthorization sends a policy set with a request context and parses
 * the decision; feed wraps policies in a WS-Trust request. Each flow starts a fresh document with
 * newDocument and fills it through query or append; call sends it and returns the answer body, and
 * checkStatus rejects a SAML status other than success. The configuration is fetched from the
 * global code mapper on every use, so an instance keeps no connection state.
 */
package com.lanbelor.pr;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.soap.SoapClient;
import com.lanbelor.xacml.utils.PolicyUtils;
import com.lanbelor.xacml.utils.XACMLUtilsException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.joda.time.DateTime;
import org.opensaml.xacml.ctx.DecisionType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of a policy repository (and its PDP) over SOAP 1.2, by the XACML SAML 2.0 profile:
 * <ul>
 * <li>query (SOAP action http://www.oasis-open.org/committees/security): an
 * xacml-samlp:XACMLPolicyQuery with PolicyIdReference / PolicySetIdReference elements; the answer
 * is a samlp:Response whose assertion holds an XACMLPolicyStatement with the policies;</li>
 * <li>authorization (same action): an xacml-samlp:XACMLAuthzDecisionQuery with the policy set and
 * the request context; the answer holds an XACMLAuthzDecisionStatement with the decision;</li>
 * <li>submit, update, discard (WS-Trust 1.3 RST/Issue, TokenType
 * urn:epsos:acs:acs:2010:submitpolicy, ...updatepolicy, ...discardpolicy): the policies in an
 * XACMLPolicyStatement of an assertion in OnBehalfOf; the user's token goes in the WS-Security
 * header.</li>
 * </ul>
 * The repository is configured by a global code map named after the instance (e.g.
 * SPIRIT_POLICY_REPOSITORY): url (endpoint; CfgMapper variables such as $PEER_URL are replaced), issuer (Issuer of the queries, default
 * "PolicyUtilsClient"), connectionTimeout, readTimeout (ms).
 */
public class PolicyUtilsClient
{
	public static final String ACTION_QUERY = "http://www.oasis-open.org/committees/security";
	public static final String ACTION_ISSUE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue";
	public static final String WST_NS = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	public static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String SAMLP_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String XACML_SAMLP_NS = "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:protocol";
	public static final String XACML_SAML_NS = "urn:oasis:names:tc:xacml:2.0:profile:saml2.0:v2:schema:assertion";
	public static final String XACML_POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";
	public static final String XACML_CTX_NS = "urn:oasis:names:tc:xacml:2.0:context:schema:os";
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String TOKEN_TYPE_PREFIX = "urn:epsos:acs:acs:2010:";

	/**
	 * Optional log of the caller; every use checks it for null, so a client without a log works.
	 */
	private final ArchiveLogMessage l;
	private final String cfgName;

	public PolicyUtilsClient(ArchiveLogMessage log, String cfgName)
	{
		this.l = log;
		this.cfgName = cfgName;
	}

	public static PolicyUtilsClient getInstance(ArchiveLogMessage log, String cfgName)
	{
		return new PolicyUtilsClient(log, cfgName);
	}

	private CodeMap cfg() throws ConversationException
	{
		// Looked up anew on every call, so edits to the code map take effect on the next request;
		// an absent map is a ConversationException.
		CodeMap cm = GlobalCodeMapper.getCodeMapper().getCodeMap(cfgName);
		if (cm == null)
			throw new ConversationException("No configuration (global code map) for policy repository '" + cfgName + "'");
		return cm;
	}

	// ----------------------------------------------------------------------- query

	public Element[] retrievePolicies(String[] policyIds) throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		return retrieve(policyIds, "PolicyIdReference", "Policy", "PolicyId");
	}

	public Element[] retrievePolicySets(String[] policySetIds) throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		return retrieve(policySetIds, "PolicySetIdReference", "PolicySet", "PolicySetId");
	}

	public Document retrievePoliciesAndCreatePolicySet(String[] policyIds, String policyCombiningAlgorithm, String policySetId)
			throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		// PolicyUtils combines the retrieved policies under the given id and combining algorithm;
		// this only happens once retrievePolicies has found every id.
		return new PolicyUtils(l).createPolicySet(retrievePolicies(policyIds), policySetId, policyCombiningAlgorithm);
	}

	public Document retrievePolicySetsAndCreatePolicySet(String[] policySetIds, String policyCombiningAlgorithm, String policySetId)
			throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		return new PolicyUtils(l).createPolicySet(retrievePolicySets(policySetIds), policySetId, policyCombiningAlgorithm);
	}

	private Element[] retrieve(String[] ids, String refName, String resultName, String idAttr)
			throws XACMLUtilsException, ConversationException, UnableToRetrievePolicyException
	{
		// An empty id list is rejected before any network call.
		if (ids == null || ids.length == 0)
			throw new XACMLUtilsException("No " + resultName + " ids to retrieve");
		Document doc = newDocument();
		Element q = query(doc, "XACMLPolicyQuery");
		for (String id : ids)
		{
			// Each id becomes one reference element, in the order given; query declares the xacml
			// prefix on the query element.
			Element ref = doc.createElementNS(XACML_POLICY_NS, "xacml:" + refName);
			ref.setTextContent(id);
			q.appendChild(ref);
		}
		// Queries are sent without a token; only feed passes one.
		Element body = call(ACTION_QUERY, q, null);
		checkStatus(body);
		List<Element> found = new ArrayList<Element>();
		// Policies are collected from Statement elements in any namespace, the form used with
		// xsi:type, and from XACMLPolicyStatement elements. Only direct element children in the
		// XACML policy namespace with the wanted local name count, so policies nested inside a
		// returned PolicySet are not picked up separately.
		NodeList st = body.getElementsByTagNameNS("*", "Statement");
		List<Element> statements = new ArrayList<Element>();
		for (int i = 0; i < st.getLength(); i++)
			statements.add((Element) st.item(i));
		NodeList st2 = body.getElementsByTagNameNS(XACML_SAML_NS, "XACMLPolicyStatement");
		for (int i = 0; i < st2.getLength(); i++)
			statements.add((Element) st2.item(i));
		for (Element s : statements)
			for (Node n = s.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == Node.ELEMENT_NODE && XACML_POLICY_NS.equals(n.getNamespaceURI()) && resultName.equals(n.getLocalName()))
					found.add((Element) n);
		List<String> missing = new ArrayList<String>();
		// Each requested id must equal the id attribute of some returned element. Asking for [a,
		// b] and getting back only a Policy with PolicyId a throws UnableToRetrievePolicyException
		// naming [b]. Extra returned elements are kept.
		for (String id : ids)
		{
			boolean ok = false;
			for (Element e : found)
				ok |= id.equals(e.getAttribute(idAttr));
			if (!ok)
				missing.add(id);
		}
		if (!missing.isEmpty())
			throw new UnableToRetrievePolicyException("Policy repository '" + cfgName + "' returned no " + resultName + " for " + missing);
		if (l != null)
			l.addFine("PolicyUtilsClient retrieved " + found.size() + " " + resultName + "(s) from " + cfgName);
		return found.toArray(new Element[found.size()]);
	}

	// ----------------------------------------------------------------------- remote PDP

	/** the decision of the repository's PDP for the request context under the policy set */
	public DecisionType.DECISION requestAuthorization(Element policySet, Element request)
			throws XACMLUtilsException, ConversationException
	{
		if (policySet == null || request == null)
			throw new XACMLUtilsException("requestAuthorization needs a policy set and a request");
		Document doc = newDocument();
		Element q = query(doc, "XACMLAuthzDecisionQuery");
		// ReturnContext false asks the PDP for the decision without echoing the request context.
		q.setAttribute("ReturnContext", "false");
		// importNode copies policySet and request deeply into the new document, so the caller's
		// elements stay where they are.
		q.appendChild(doc.importNode(policySet, true));
		q.appendChild(doc.importNode(request, true));
		Element body = call(ACTION_QUERY, q, null);
		checkStatus(body);
		// Only the first Decision element in the context namespace is read.
		NodeList d = body.getElementsByTagNameNS(XACML_CTX_NS, "Decision");
		if (d.getLength() == 0)
			throw new ConversationException("No XACML Decision in the answer of '" + cfgName + "'");
		String decision = d.item(0).getTextContent().trim();
		try
		{
			// The trimmed text must equal an enum constant name exactly, case included; any other
			// text becomes a ConversationException that quotes it.
			return DecisionType.DECISION.valueOf(decision);
		}
		catch (IllegalArgumentException e)
		{
			throw new ConversationException("Unknown XACML decision '" + decision + "'", e);
		}
	}

	// ----------------------------------------------------------------------- feed

	public void submitPolicies(Element[] policies, Element token) throws XACMLUtilsException, ConversationException
	{
		feed("submitpolicy", policies, token);
	}

	public void submitPolicy(Element policy, Element token) throws XACMLUtilsException, ConversationException
	{
		feed("submitpolicy", new Element[] { policy }, token);
	}

	public void updatePolicies(Element[] policies, Element token) throws XACMLUtilsException, ConversationException
	{
		feed("updatepolicy", policies, token);
	}

	public void updatePolicy(Element policy, Element token) throws XACMLUtilsException, ConversationException
	{
		feed("updatepolicy", new Element[] { policy }, token);
	}

	public void discardPolicies(Element[] policies, Element token) throws XACMLUtilsException, ConversationException
	{
		feed("discardpolicy", policies, token);
	}

	private void feed(String type, Element[] policies, Element token) throws XACMLUtilsException, ConversationException
	{
		// As in retrieve, an empty list fails before any network call.
		if (policies == null || policies.length == 0)
			throw new XACMLUtilsException("No policies to " + type);
		Document doc = newDocument();
		Element rst = doc.createElementNS(WST_NS, "wst:RequestSecurityToken");
		append(doc, rst, WST_NS, "wst:RequestType", WST_NS + "/Issue");
		append(doc, rst, WST_NS, "wst:TokenType", TOKEN_TYPE_PREFIX + type);
		// OnBehalfOf carries an assertion made for this request. Its ID is prefixed with an
		// underscore because an XML ID may not start with a digit, and a UUID can; it also gets
		// the current time as IssueInstant and the configured issuer.
		Element obo = append(doc, rst, WST_NS, "wst:OnBehalfOf", null);
		Element a = doc.createElementNS(SAML_NS, "saml:Assertion");
		// The xacml-saml and xsi prefixes are declared on the assertion, so the xsi:type value on
		// the statement resolves once serialised.
		a.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xacml-saml", XACML_SAML_NS);
		a.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", XSI_NS);
		a.setAttribute("ID", "_" + UUID.randomUUID());
		a.setAttribute("IssueInstant", new DateTime().toString());
		a.setAttribute("Version", "2.0");
		obo.appendChild(a);
		append(doc, a, SAML_NS, "saml:Issuer", cfg().getCIValue("issuer", "PolicyUtilsClient"));
		Element st = append(doc, a, SAML_NS, "saml:Statement", null);
		st.setAttributeNS(XSI_NS, "xsi:type", "xacml-saml:XACMLPolicyStatementType");
		for (Element p : policies)
			st.appendChild(doc.importNode(p, true));
		// The user's token goes into the WS-Security header; the answer body is only logged, and
		// its content is not checked here.
		Element body = call(ACTION_ISSUE, rst, token);
		if (l != null)
			l.addInfo("PolicyUtilsClient " + type + " of " + policies.length + " policies to " + cfgName + " done, answer "
					+ body.getFirstChild());
	}

	// ----------------------------------------------------------------------- SOAP

	private Element query(Document doc, String name) throws ConversationException
	{
		Element q = doc.createElementNS(XACML_SAMLP_NS, "xacml-samlp:" + name);
		q.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xacml", XACML_POLICY_NS);
		q.setAttribute("ID", "_" + UUID.randomUUID());
		q.setAttribute("Version", "2.0");
		q.setAttribute("IssueInstant", new DateTime().toString());
		// Destination holds the url setting after CfgMapper replacement, the same value call sends
		// to.
		q.setAttribute("Destination", CfgMapper.rplc(cfg().getCIValue("url", "")));
		append(doc, q, SAML_NS, "saml:Issuer", cfg().getCIValue("issuer", "PolicyUtilsClient"));
		// The query becomes the document element, so each document carries exactly one query.
		doc.appendChild(q);
		return q;
	}

	private static Element append(Document doc, Element parent, String ns, String name, String text)
	{
		Element e = doc.createElementNS(ns, name);
		if (text != null)
			e.setTextContent(text);
		parent.appendChild(e);
		return e;
	}

	/** sends the body element, returns the SOAP body of the answer */
	private Element call(String action, Element bodyContent, Element token) throws ConversationException
	{
		CodeMap cm = cfg();
		// Variables are replaced before the blank check, so a url made only of a variable is
		// judged by its replaced value.
		String url = CfgMapper.rplc(cm.getCIValue("url", null));
		if (url == null || url.trim().length() == 0)
			throw new ConversationException("No url configured for policy repository '" + cfgName + "'");
		try
		{
			SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
			// SOAP 1.2 carries the action as a Content-Type parameter; the same action also goes
			// into the WS-Addressing Action header.
			msg.getMimeHeaders().setHeader("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
			Document sd = msg.getSOAPPart();
			Element wsaAction = sd.createElementNS("http://www.w3.org/2005/08/addressing", "wsa:Action");
			wsaAction.setTextContent(action);
			msg.getSOAPHeader().appendChild(wsaAction);
			Element wsaId = sd.createElementNS("http://www.w3.org/2005/08/addressing", "wsa:MessageID");
			// A new MessageID for every request, in urn:uuid form.
			wsaId.setTextContent("urn:uuid:" + UUID.randomUUID());
			msg.getSOAPHeader().appendChild(wsaId);
			if (token != null)
			{
				Element sec = sd.createElementNS(WSSE_NS, "wsse:Security");
				sec.appendChild(sd.importNode(token, true));
				msg.getSOAPHeader().appendChild(sec);
			}
			msg.getSOAPBody().appendChild(sd.importNode(bodyContent, true));
			// saveChanges applies the header and body changes to the message before it is sent.
			msg.saveChanges();
			SoapClient client = new SoapClient("PolicyUtilsClient");
			// Timeouts come from the code map in milliseconds and fall back to SoapClient's
			// defaults.
			client.setConnectionTimeout(cm.getCIValueInt("connectionTimeout", SoapClient.DEFAULT_CONNECTION_TIMEOUT));
			client.setReadTimeout(cm.getCIValueInt("readTimeout", SoapClient.DEFAULT_READ_TIMEOUT));
			if (l != null && l.shouldLogFine())
				l.addFine("PolicyUtilsClient call " + url + " action " + action);
			SOAPMessage rsp = client.request(msg, url.trim());
			return rsp.getSOAPBody();
		}
		catch (Exception e)
		{
			// Every failure inside the block, including building the message, becomes a
			// ConversationException that keeps the original cause.
			throw new ConversationException("Call to policy repository '" + cfgName + "' (" + url + ") failed: " + e.getMessage(), e);
		}
	}

	/** a samlp:Status other than Success is an error */
	private void checkStatus(Element body) throws ConversationException
	{
		// getElementsByTagNameNS returns elements in document order, so the first StatusCode is
		// the top-level one and nested subcodes are not examined; an answer without any StatusCode
		// passes.
		NodeList codes = body.getElementsByTagNameNS(SAMLP_NS, "StatusCode");
		if (codes.getLength() > 0)
		{
			String v = ((Element) codes.item(0)).getAttribute("Value");
			// The suffix check accepts the SAML Success status value and any other value ending in
			// ":Success"; a value ending in ":Requester", for example, throws.
			if (!v.endsWith(":Success"))
				throw new ConversationException("Policy repository '" + cfgName + "' answered status " + v);
		}
	}

	private static Document newDocument() throws XACMLUtilsException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new XACMLUtilsException(e);
		}
	}

}
