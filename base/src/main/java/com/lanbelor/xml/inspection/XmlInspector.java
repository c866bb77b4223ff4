package com.lanbelor.xml.inspection;

import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static look-ups on DOM trees: elements by name (and namespace, parent or attribute), attribute
 * and text values, and the evaluation of SPath expressions ({@link CNode}, {@link CExpression}).
 * <p>
 * Names without a namespace argument match the element's qualified name or its local name. The
 * single-element look-ups search the whole subtree level by level (a direct child is found before
 * a grandchild); the list look-ups collect the direct children only unless told otherwise
 * (bolOnlyFirstHierarchy false collects every descendant). A missing element or attribute gives
 * null.
 */
public class XmlInspector {

	// ---------------------------------------------------------------- SPath

	/**
	 * Evaluates an SPath expression on an element (or document).
	 *
	 * @return the elements the last step of the expression selects, in document order per step;
	 *         empty if none
	 */
	public static ArrayList<Node> compareNodes(Node context, CNode cnode) throws Exception {
		ArrayList<Node> result = new ArrayList<Node>();
		if (context == null || cnode == null)
			return result;
		Set<Element> current = new LinkedHashSet<Element>();
		CExpression.Start start = cnode.getStart() == null ? CExpression.Start.ANY_DEPTH : cnode.getStart();
		Element ctxElem = context.getNodeType() == Node.DOCUMENT_NODE ? ((Document) context).getDocumentElement() : (Element) context;
		if (ctxElem == null)
			return result;
		CNode step = cnode;
		if (step.getKind() == CNode.Kind.ELEMENT) {
			// the first element step is tested on the start nodes themselves
			List<Element> startNodes = new ArrayList<Element>();
			if (start == CExpression.Start.CHILDREN)
				addChildElements(startNodes, context);
			else if (start == CExpression.Start.ROOT)
				startNodes.add(ctxElem.getOwnerDocument() != null && ctxElem.getOwnerDocument().getDocumentElement() != null
						? ctxElem.getOwnerDocument().getDocumentElement() : ctxElem);
			else
				addSelfAndDescendants(startNodes, ctxElem);
			for (Element e : startNodes)
				if (step.matches(e))
					current.add(e);
		} else {
			// "." or ".." first: relative to the context element
			Element base = start == CExpression.Start.ROOT && ctxElem.getOwnerDocument() != null
					&& ctxElem.getOwnerDocument().getDocumentElement() != null ? ctxElem.getOwnerDocument().getDocumentElement() : ctxElem;
			current.add(base);
			current = applyStep(current, step);
		}
		for (step = step.getChild(); step != null && !current.isEmpty(); step = step.getChild())
			current = applyStep(current, step);
		result.addAll(current);
		return result;
	}

	/**
	 * @return the first element {@link #compareNodes(Node, CNode)} finds, or null
	 */
	public static Element compareNode(Node context, CNode cnode) throws Exception {
		ArrayList<Node> list = compareNodes(context, cnode);
		return list.isEmpty() ? null : (Element) list.get(0);
	}

	private static Set<Element> applyStep(Set<Element> in, CNode step) {
		Set<Element> out = new LinkedHashSet<Element>();
		for (Element e : in) {
			switch (step.getKind()) {
			case SELF:
				if (step.matches(e))
					out.add(e);
				break;
			case PARENT:
				Node p = e.getParentNode();
				if (p != null && p.getNodeType() == Node.ELEMENT_NODE && step.matches((Element) p))
					out.add((Element) p);
				break;
			default:
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
					if (c.getNodeType() == Node.ELEMENT_NODE && step.matches((Element) c))
						out.add((Element) c);
			}
		}
		return out;
	}

	private static void addChildElements(List<Element> list, Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) c);
	}

	private static void addSelfAndDescendants(List<Element> list, Element e) {
		list.add(e);
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				addSelfAndDescendants(list, (Element) c);
	}

	// ---------------------------------------------------------------- element look-ups

	/** a name/namespace/attribute test */
	private interface Test {
		boolean ok(Element e);
	}

	private static boolean nameMatches(Element e, String name) {
		if (name == null)
			return true;
		if (name.equals(e.getNodeName()))
			return true;
		return name.equals(e.getLocalName());
	}

	private static boolean nameNsMatches(Element e, String name, String ns) {
		if (ns == null)
			return nameMatches(e, name);
		String local = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
		String eLocal = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		String eNs = e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
		return local.equals(eLocal) && ns.equals(eNs);
	}

	/** breadth first: children of the start element, then grandchildren, ... */
	private static Element findFirst(Element start, Test t, boolean onlyFirstHierarchy) {
		if (start == null)
			return null;
		LinkedList<Element> queue = new LinkedList<Element>();
		addChildElementsTo(queue, start);
		while (!queue.isEmpty()) {
			Element e = queue.removeFirst();
			if (t.ok(e))
				return e;
			if (!onlyFirstHierarchy)
				addChildElementsTo(queue, e);
		}
		return null;
	}

	private static void addChildElementsTo(List<Element> list, Element e) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				list.add((Element) c);
	}

	/** depth first, in document order */
	private static void findAll(List<? super Element> list, Element start, Test t, boolean onlyFirstHierarchy) {
		if (start == null)
			return;
		for (Node c = start.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (t.ok((Element) c))
				list.add((Element) c);
			if (!onlyFirstHierarchy)
				findAll(list, (Element) c, t, false);
		}
	}

	public static Element getSpecificElementByName(Element parent, final String name) {
		return findFirst(parent, new Test() {
			public boolean ok(Element e) {
				return nameMatches(e, name);
			}
		}, false);
	}

	public static Element getSpecificElementByName(Element parent, String name, String namespaceURI) {
		return getSpecificElementByName(parent, name, namespaceURI, false);
	}

	public static Element getSpecificElementByName(Element parent, final String name, final String namespaceURI, boolean bolOnlyFirstHierarchy) {
		return findFirst(parent, new Test() {
			public boolean ok(Element e) {
				return nameNsMatches(e, name, namespaceURI);
			}
		}, bolOnlyFirstHierarchy);
	}

	/** collects the direct children with this name */
	public static void getSpecificElementsByName(ArrayList<? super Element> list, Element parent, String name) {
		getSpecificElementsByName(list, parent, name, null, true);
	}

	/** collects the direct children with this name and namespace */
	public static void getSpecificElementsByName(ArrayList<? super Element> list, Element parent, String name, String namespaceURI) {
		getSpecificElementsByName(list, parent, name, namespaceURI, true);
	}

	public static void getSpecificElementsByName(ArrayList<? super Element> list, Element parent, final String name, final String namespaceURI,
			boolean bolOnlyFirstHierarchy) {
		findAll(list, parent, new Test() {
			public boolean ok(Element e) {
				return nameNsMatches(e, name, namespaceURI);
			}
		}, bolOnlyFirstHierarchy);
	}

	private static Test parentTest(final String parentName, final String name, final String namespaceURI) {
		return new Test() {
			public boolean ok(Element e) {
				Node p = e.getParentNode();
				return nameNsMatches(e, name, namespaceURI) && p != null && p.getNodeType() == Node.ELEMENT_NODE
						&& nameNsMatches((Element) p, parentName, namespaceURI);
			}
		};
	}

	/**
	 * @return the first element named name whose parent element is named parentName, searched
	 *         below (and including the children of) the given element
	 */
	public static Element getSpecificElementByNameAndParent(Element elem, String parentName, String name, boolean bolOnlyFirstHierarchy) {
		return getSpecificElementByNameAndParent(elem, parentName, name, null, bolOnlyFirstHierarchy);
	}

	public static Element getSpecificElementByNameAndParent(Element elem, String parentName, String name, String namespaceURI,
			boolean bolOnlyFirstHierarchy) {
		if (elem == null)
			return null;
		Test t = parentTest(parentName, name, namespaceURI);
		if (bolOnlyFirstHierarchy) {
			// the parent is a direct child of elem
			ArrayList<Element> parents = new ArrayList<Element>();
			getSpecificElementsByName(parents, elem, parentName, namespaceURI, true);
			for (Element p : parents) {
				Element e = findFirst(p, t, true);
				if (e != null)
					return e;
			}
			return null;
		}
		return findFirst(elem, t, false);
	}

	public static void getSpecificElementsByNameAndParent(ArrayList<? super Element> list, Element elem, String parentName, String name,
			boolean bolOnlyFirstHierarchy) {
		getSpecificElementsByNameAndParent(list, elem, parentName, name, null, bolOnlyFirstHierarchy);
	}

	/**
	 * Collects every element named name whose parent is named parentName. With
	 * bolOnlyFirstHierarchy the parents must be direct children of elem.
	 */
	public static void getSpecificElementsByNameAndParent(ArrayList<? super Element> list, Element elem, String parentName, String name,
			String namespaceURI, boolean bolOnlyFirstHierarchy) {
		if (elem == null)
			return;
		Test t = parentTest(parentName, name, namespaceURI);
		if (bolOnlyFirstHierarchy) {
			ArrayList<Element> parents = new ArrayList<Element>();
			getSpecificElementsByName(parents, elem, parentName, namespaceURI, true);
			for (Element p : parents)
				findAll(list, p, t, true);
		} else {
			findAll(list, elem, t, false);
		}
	}

	public static Element getSpecificElementByNameAndAttribute(Element elem, String name, String attrName, String attrValue) {
		return getSpecificElementByNameAndAttribute(elem, name, null, attrName, attrValue);
	}

	/**
	 * @return the first element named name (in namespaceURI, if not null) whose attribute attrName
	 *         equals attrValue
	 */
	public static Element getSpecificElementByNameAndAttribute(Element elem, final String name, final String namespaceURI, final String attrName,
			final String attrValue) {
		return findFirst(elem, new Test() {
			public boolean ok(Element e) {
				return nameNsMatches(e, name, namespaceURI) && attrValue != null && attrValue.equals(getAttributeValue(e, attrName));
			}
		}, false);
	}

	/**
	 * @return the first element below elem whose attribute attrName equals attrValue
	 */
	public static Element getSpecificElementByAttribute(Element elem, final String attrName, final String attrValue, boolean bolOnlyFirstHierarchy) {
		return findFirst(elem, new Test() {
			public boolean ok(Element e) {
				return attrValue != null && attrValue.equals(getAttributeValue(e, attrName));
			}
		}, bolOnlyFirstHierarchy);
	}

	// ---------------------------------------------------------------- values

	/**
	 * @return the attribute's value, or null if the node is null, not an element or has no such
	 *         attribute
	 */
	public static String getAttributeValue(Node node, String attrName) {
		if (node == null || node.getNodeType() != Node.ELEMENT_NODE || attrName == null)
			return null;
		Attr a = ((Element) node).getAttributeNode(attrName);
		return a == null ? null : a.getValue();
	}

	public static String getAttributeValue(Element elem, String attrName) {
		return getAttributeValue((Node) elem, attrName);
	}

	public static String getAttributeNSValue(Element elem, String localName, String namespaceURI) {
		if (elem == null)
			return null;
		Attr a = elem.getAttributeNodeNS(namespaceURI, localName);
		return a == null ? null : a.getValue();
	}

	/**
	 * @return true for "true" or "1" (any case), false for any other value, bolDefault if the
	 *         attribute is missing
	 */
	public static boolean getAttributeBooleanValue(Element elem, String attrName, boolean bolDefault) {
		String v = getAttributeValue(elem, attrName);
		if (v == null || v.trim().length() == 0)
			return bolDefault;
		v = v.trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	public static String getAttributeValueFromChildByNameAndAttribute(Element elem, String childName, String namespaceURI, String attrName) {
		return getAttributeValue(getSpecificElementByName(elem, childName, namespaceURI), attrName);
	}

	/**
	 * @return the text content of the first element named name below elem, or null
	 */
	public static String getContentByElementName(Element elem, String name) {
		Element e = getSpecificElementByName(elem, name);
		return e == null ? null : e.getTextContent();
	}

	public static String getContentByElementNameNS(Element elem, String name, String namespaceURI) {
		Element e = getSpecificElementByName(elem, name, namespaceURI);
		return e == null ? null : e.getTextContent();
	}
}
