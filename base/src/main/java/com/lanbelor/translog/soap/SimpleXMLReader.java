/*
 * Walks a DOM element along a small comma-and-slash path language. Each step descends into the
 * first matching child, and the namespace filter switches whenever an NS: part appears. The walk
 * returns the text content at the end, or an attribute value when a step starts with @.
 */
package com.lanbelor.translog.soap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads single values from a DOM element with a simple path: comma separated parts, where a
 * part "NS:&lt;namespace&gt;" sets the namespace of the following steps and every other part is a
 * '/' separated list of child element names, the last step may be "@attribute".
 * Example: "NS:urn:oasis:names:tc:SAML:2.0:assertion,Subject/NameID".
 */
public class SimpleXMLReader {

	/**
	 * @return the text (or attribute value) at the path below the element, null if not found;
	 *         the first matching child is taken at every step
	 */
	public String getSinglePathValue(String path, Element elem) {
		String ns = null;
		Element act = elem;
		// The namespace set by an NS: part stays in force for all later parts until another NS:
		// part replaces it.
		for (String part : path.split(",")) {
			part = part.trim();
			if (part.length() == 0) continue;
			if (part.startsWith("NS:")) {
				ns = part.substring(3);
				continue;
			}
			for (String step : part.split("/")) {
				if (step.length() == 0) continue;
				// Once a step finds no child, act is null and the next step returns null.
				if (act == null) return null;
				if (step.startsWith("@")) {
					String a = step.substring(1);
					// An attribute step ends the walk at once, ignoring any remaining steps;
					// getAttribute matches the attribute name without a namespace.
					return act.hasAttribute(a) ? act.getAttribute(a) : null;
				}
				act = child(act, ns, step);
			}
		}
		return act == null ? null : act.getTextContent();
	}

	private static Element child(Element parent, String ns, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			// Elements built without namespace support have a null local name, so the node name,
			// with any prefix, is compared instead.
			String ln = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			if (!ln.equals(name)) continue;
			// A null ns accepts a name match in any namespace, or in none.
			if (ns == null || ns.equals(n.getNamespaceURI())) return (Element) n;
		}
		return null;
	}
}
