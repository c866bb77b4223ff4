/*
 * Builds XACML 2.0 PolicySet documents by wrapping copies of existing Policy or PolicySet elements
 * under a new root, and re-parses hand-built DOMs so that their namespaces are declared and
 * resolved. Every createPolicySet overload ends in the four-argument one. That method creates a
 * fresh namespace-aware document through newDocument(). workaround writes a document out with a
 * default Transformer and parses the text back through newDocument(String). The optional log is
 * used only for a fine-level trace.
 */
package com.lanbelor.xacml.utils;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XACML 2.0 policy helpers: combining policies and policy sets into one new PolicySet, and making a
 * DOM usable for OpenSAML and the PDP.
 */
public class PolicyUtils
{
	public static final String XACML2_POLICY_NS = "urn:oasis:names:tc:xacml:2.0:policy:schema:os";

	/**
	 * May be null; every log call checks for that first.
	 */
	private final ArchiveLogMessage l;

	public PolicyUtils(ArchiveLogMessage log)
	{
		this.l = log;
	}

	public Document createPolicySet(List<Element> policies, String policySetId, String policyCombiningAlgorithm) throws XACMLUtilsException
	{
		// A null list fails here with a NullPointerException, before the array overload's null
		// check is reached.
		return createPolicySet(policies.toArray(new Element[policies.size()]), policySetId, null, policyCombiningAlgorithm);
	}

	public Document createPolicySet(Element[] policies, String policySetId, String policyCombiningAlgorithm) throws XACMLUtilsException
	{
		return createPolicySet(policies, policySetId, null, policyCombiningAlgorithm);
	}

	/**
	 * A new PolicySet with an empty target (applies to every request) holding copies of the given
	 * Policy and PolicySet elements, combined by the algorithm (e.g.
	 * urn:oasis:names:tc:xacml:1.0:policy-combining-algorithm:deny-overrides).
	 */
	public Document createPolicySet(Element[] policies, String policySetId, String description, String policyCombiningAlgorithm)
			throws XACMLUtilsException
	{
		if (policies == null)
			throw new XACMLUtilsException("No policies to combine");
		if (policyCombiningAlgorithm == null)
			throw new XACMLUtilsException("No policy combining algorithm");
		try
		{
			// Each call gets its own document, so the input elements are never moved, only copied
			// by importNode below.
			Document doc = newDocument();
			Element ps = doc.createElementNS(XACML2_POLICY_NS, "PolicySet");
			// The default namespace is written as an explicit xmlns attribute, so serialising the
			// tree declares it on the root.
			ps.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", XACML2_POLICY_NS);
			ps.setAttributeNS(null, "PolicySetId", policySetId);
			ps.setAttributeNS(null, "PolicyCombiningAlgId", policyCombiningAlgorithm);
			doc.appendChild(ps);
			if (description != null)
			{
				Element d = doc.createElementNS(XACML2_POLICY_NS, "Description");
				d.setTextContent(description);
				ps.appendChild(d);
			}
			// The empty Target comes after the optional Description and before the child policies,
			// the order the XACML 2.0 schema gives PolicySet content.
			ps.appendChild(doc.createElementNS(XACML2_POLICY_NS, "Target"));
			for (Element p : policies)
			{
				// Null slots are skipped, so an array holding only nulls yields a PolicySet with
				// just its Target.
				if (p == null)
					continue;
				// A deep import copies the whole subtree into this document; the caller's elements
				// stay unchanged in their own documents.
				ps.appendChild(doc.importNode(p, true));
			}
			if (l != null && l.shouldLogFine())
				l.addFine("PolicyUtils.createPolicySet '" + policySetId + "' with " + policies.length + " policies, " + policyCombiningAlgorithm);
			return doc;
		}
		catch (Exception e)
		{
			// Any DOM or parser failure is wrapped, and the message lists the input elements
			// through Arrays.toString.
			throw new XACMLUtilsException("Unable to create PolicySet " + policySetId + " of " + Arrays.toString(policies), e);
		}
	}

	/**
	 * The document written out and read again: a DOM built by hand (attributes set without
	 * namespace, xmlns given as plain attributes) becomes one whose namespaces are all declared
	 * and resolved, as OpenSAML's unmarshallers need it.
	 */
	public static Document workaround(Document doc) throws Exception
	{
		StringWriter sw = new StringWriter();
		// The identity Transformer turns the DOM into text; parsing that text namespace-aware is
		// what resolves every prefix and xmlns attribute.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return newDocument(sw.toString());
	}

	static Document newDocument() throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().newDocument();
	}

	static Document newDocument(String xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness the parsed elements would carry no namespace URI, and
		// namespace lookups such as those in XACMLPolicyStatement.getPolicy would not find them.
		f.setNamespaceAware(true);
		// The serialised text is handed to the parser as UTF-8 bytes.
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
