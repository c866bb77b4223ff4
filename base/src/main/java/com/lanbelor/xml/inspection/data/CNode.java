/*
 * Compiles a list of path steps into a chain of nodes, one per step, and tests DOM elements
 * against a single step. The public constructor hands the steps to the private one, which builds
 * its own node and then recurses to build the next. Namespace declarations written as xmlns or
 * xmlns: attributes on a step are merged into a map that is copied down the chain, so a
 * declaration applies to its own step and every later step but never to earlier ones. matches and
 * attributeValue read only fields fixed at construction.
 */
package com.lanbelor.xml.inspection.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One step of a compiled SPath expression (see {@link CExpression}) linked to the step after it.
 * The node built from an expression is the first step; {@link #getSelectedNode()} is the last,
 * the one whose elements {@link com.lanbelor.xml.inspection.XmlInspector#compareNodes} returns.
 * A CNode holds no evaluation state, so one instance may be shared by threads.
 */
public class CNode {

	/** what a step selects relative to the elements of the step before it */
	public enum Kind {
		/** an element name (or *) */
		ELEMENT,
		/** "." or an empty name: the element itself */
		SELF,
		/** "..": the parent element */
		PARENT
	}

	private final Kind kind;
	private final String name;
	private final String prefix;
	private final String localName;
	/** namespace the element must be in; null = any namespace, "" = no namespace */
	private final String namespaceURI;
	/**
	 * Attribute tests in step order, with namespace declarations kept out; an entry with a null
	 * value only demands that the attribute exist.
	 */
	private final List<CAttribute> attributes = new ArrayList<CAttribute>();
	/**
	 * Prefix to URI map in scope for this step, with the empty string as the key of the default
	 * namespace; each node owns its own copy.
	 */
	private final Map<String, String> namespaces;
	private CAttribute selectedAttribute = null;
	private CExpression.Start start = null;
	private CNode child = null;
	private CNode parent = null;

	public CNode(CExpression expression) throws Exception {
		this(expression.getSteps(), 0, new HashMap<String, String>(), null);
		// Set after the whole chain is built, so only the head node carries the start; the private
		// constructor never sets it.
		this.start = expression.getStart();
	}

	private CNode(List<CExpression.Step> steps, int index, Map<String, String> inheritedNs, CNode parent) throws Exception {
		CExpression.Step step = steps.get(index);
		this.parent = parent;
		// Copied rather than shared so declarations on this step don't leak back into the parent's
		// map; the child receives this copy as its inherited map and copies it again.
		this.namespaces = new HashMap<String, String>(inheritedNs);
		for (CAttribute a : step.getAttributes()) {
			// "xmlns:" is six characters, so substring(6) is the prefix: xmlns:hl7="urn:x" maps
			// hl7 to urn:x. A null value is stored as "", meaning no namespace.
			if (a.getName().equals("xmlns"))
				namespaces.put("", a.getValue() == null ? "" : a.getValue());
			else if (a.getName().startsWith("xmlns:"))
				namespaces.put(a.getName().substring(6), a.getValue() == null ? "" : a.getValue());
			else {
				attributes.add(a);
				// If a step names several valueless attributes, the last one becomes the selected
				// attribute.
				if (a.getValue() == null)
					selectedAttribute = a;
			}
		}
		this.name = step.getName();
		// An empty name or "." keeps the previous step's element; SELF and PARENT steps get no
		// name or namespace test in matches, only the attribute tests.
		if (name.length() == 0 || name.equals(".")) {
			kind = Kind.SELF;
			prefix = null;
			localName = null;
			namespaceURI = null;
		} else if (name.equals("..")) {
			kind = Kind.PARENT;
			prefix = null;
			localName = null;
			namespaceURI = null;
		} else {
			kind = Kind.ELEMENT;
			// Splits at the first colon: "hl7:id" gives prefix hl7 and local name id, while "*"
			// stays an unprefixed local name.
			int i = name.indexOf(':');
			prefix = i < 0 ? null : name.substring(0, i);
			localName = i < 0 ? name : name.substring(i + 1);
			if (prefix != null) {
				// an undeclared prefix is compared literally with the element's own prefix
				namespaceURI = namespaces.get(prefix);
			} else {
				// An unprefixed name takes the default namespace declared on this or an earlier
				// step; with none declared, namespaceURI stays null and any namespace matches.
				namespaceURI = namespaces.get("");
			}
		}
		// The recursion goes as deep as there are steps.
		if (index + 1 < steps.size())
			child = new CNode(steps, index + 1, namespaces, this);
	}

	public Kind getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public String getLocalName() {
		return localName;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * @return where the path starts; set on the first node only (null on the others)
	 */
	public CExpression.Start getStart() {
		return start;
	}

	public CNode getChild() {
		return child;
	}

	public CNode getParent() {
		return parent;
	}

	public List<CAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * @return the last step of the expression, whose elements are the result
	 */
	public CNode getSelectedNode() {
		CNode n = this;
		while (n.child != null)
			n = n.child;
		return n;
	}

	/**
	 * @return the attribute this step names without a value (e.g. <code>[@code]</code>), or null
	 */
	public CAttribute getSelectedAttribute() {
		return selectedAttribute;
	}

	/**
	 * Tests the element against the name and attribute tests of this step (not the steps around it).
	 */
	public boolean matches(Element e) {
		// The name test runs only for named elements; "*", SELF and PARENT go straight to the
		// attribute tests. A DOM parsed without namespace awareness has null local names, hence
		// the fallback to the qualified name with its prefix cut off.
		if (kind == Kind.ELEMENT && !"*".equals(name)) {
			String eLocal = e.getLocalName() != null ? e.getLocalName() : stripPrefix(e.getNodeName());
			if (!localName.equals(eLocal))
				return false;
			// A missing element namespace becomes "", so a step under xmlns="" matches only
			// elements in no namespace.
			String eNs = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
			// Undeclared prefix: the element passes if its own prefix or its whole qualified name
			// equals the step's, so step a:b matches <a:b> whatever URI a is bound to.
			if (prefix != null && namespaceURI == null) {
				if (!prefix.equals(e.getPrefix()) && !name.equals(e.getNodeName()))
					return false;
			} else if (namespaceURI != null && !namespaceURI.equals(eNs)) {
				return false;
			}
		}
		for (CAttribute a : attributes) {
			String v = attributeValue(e, a);
			// Every listed attribute must be present, and a value, when given, must equal the
			// element's value exactly.
			if (v == null)
				return false;
			if (a.getValue() != null && !a.getValue().equals(v))
				return false;
		}
		return true;
	}

	/**
	 * @return the value of the attribute on the element, or null if it has none
	 */
	public String attributeValue(Element e, CAttribute a) {
		String p = a.getPrefix();
		// A prefix declared on this or an earlier step is looked up by namespace URI and local
		// name; a declared empty URI means no namespace and is passed as null.
		if (p != null && namespaces.containsKey(p)) {
			String ns = namespaces.get(p);
			Attr attr = e.getAttributeNodeNS(ns.length() == 0 ? null : ns, a.getLocalName());
			return attr == null ? null : attr.getValue();
		}
		// Otherwise the attribute is looked up by its literal qualified name, which is how
		// undeclared prefixes are found.
		Attr attr = e.getAttributeNode(a.getName());
		if (attr != null)
			return attr.getValue();
		if (p == null) {
			// an unprefixed test also finds an unprefixed attribute created with setAttributeNS
			NamedNodeMap map = e.getAttributes();
			for (int i = 0; i < map.getLength(); i++) {
				Node n = map.item(i);
				if (n.getPrefix() == null && a.getName().equals(n.getLocalName()))
					return n.getNodeValue();
			}
		}
		return null;
	}

	private static String stripPrefix(String n) {
		int i = n.indexOf(':');
		return i < 0 ? n : n.substring(i + 1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the head node prints a start marker, since start is null on all the others.
		if (start == CExpression.Start.CHILDREN)
			sb.append("./");
		else if (start == CExpression.Start.ROOT)
			sb.append("/");
		CNode n = this;
		while (n != null) {
			sb.append(n.name);
			// A resolved namespace is shown in braces after the name, e.g. id{urn:x}.
			if (n.namespaceURI != null && n.kind == Kind.ELEMENT)
				sb.append("{").append(n.namespaceURI).append("}");
			for (CAttribute a : n.attributes)
				sb.append(a);
			n = n.child;
			if (n != null)
				sb.append("/");
		}
		return sb.toString();
	}
}
