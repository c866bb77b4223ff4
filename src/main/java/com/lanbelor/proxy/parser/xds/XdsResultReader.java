/*
 * Reads values out of a registry object's DOM element: slot values, external identifier values,
 * localized Name-style strings and classifications. Public lookups collect candidate descendants
 * by local tag name through getElementByName and cache the Slot, ExternalIdentifier and
 * Classification lists on the XdsObjBase, so later lookups on the same object skip the DOM scan.
 * The node each result came from is recorded on the given XdsValue through setXmlRef: a single
 * node for single values, and a list of text nodes for multi values. When the object's
 * configuration enables it, quote markers are stripped from the returned strings.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValue;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassification;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsResultReader {

	// Getter of Slot values
	public static String getSpecifiedSlotValue(XdsObjBase objBase, XdsValue<?> xdsValue, String slot_name) {
		// The cache holds every Slot descendant whatever its name, so single-value and multi-value
		// slot lookups share it.
		ArrayList<Node> slots = objBase.getSlots_cache();

		if (slots == null) {
			slots = XdsResultReader.getElementByName(objBase.getXmlRef(), "Slot");
			objBase.setSlots_cache(slots);
		}

		// The first Slot whose name attribute equals slot_name wins, and later duplicates are
		// ignored.
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i) != null) {
				Element e = XdsResultReader.getSpecifiedSlot((Element) slots.get(i), slot_name);
				if (e != null) {
					String val = getSlotValue(e, xdsValue);
					// With quote cutting enabled, "'abc'" comes back as "abc".
					val = cutQMarkers(objBase, val);
					return val;
				}

			}
		}

		// Also reached when the object has no Slot elements at all.
		return null;
	}

	public static String getSpecifiedExternalIdentifierValue(XdsObjBase objBase, XdsValue<?> xdsValue, String id) {
		ArrayList<Node> externalIdentifiers = objBase.getExternalIdentifiers_cache();

		if (externalIdentifiers == null) {
			externalIdentifiers = XdsResultReader.getElementByName(objBase.getXmlRef(), "ExternalIdentifier");
			objBase.setExternalIdentifiers_cache(externalIdentifiers);
		}

		for (int i = 0; i < externalIdentifiers.size(); i++) {
			if (externalIdentifiers.get(i) != null) {
				Element e = XdsResultReader.getIdentificationScheme((Element) externalIdentifiers.get(i), id);
				// The reference is overwritten on every pass. On a match it holds the matching
				// element; otherwise it is left at null from the last non-matching identifier, and
				// it stays untouched when there are no identifiers.
				if (xdsValue != null)
					xdsValue.setXmlRef(e);
				if (e != null) {
					String val = e.getAttribute("value");
					val = cutQMarkers(objBase, val);
					return val;
				}
			}
		}

		return null;
	}

	// Getter of Slot multi values
	public static ArrayList<String> getSpecifiedSlotMultiValue(XdsObjBase objBase, XdsValue<?> xdsValue,
			String slot_name) {
		ArrayList<Node> slots = objBase.getSlots_cache();

		if (slots == null) {
			slots = XdsResultReader.getElementByName(objBase.getXmlRef(), "Slot");
			objBase.setSlots_cache(slots);
		}

		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i) != null) {
				Element e = XdsResultReader.getSpecifiedSlot((Element) slots.get(i), slot_name);
				if (e != null) {
					// Only the first matching slot is read, and xdsValue's reference becomes the
					// list of text nodes behind the returned values.
					return getSlotMultiValue(objBase, xdsValue, e);
				}
			}
		}
		// Null means no slot matched; a matching slot without values yields an empty list instead.
		return null;
	}

	public static XdsValueClassificationList getMultiClassificationFromSlotList(XdsObjBase objBase,
			XdsValue<?> xdsValue, String slot_name) throws Exception {
		// xdsValue must be an XdsValueClassificationList, or the cast throws ClassCastException.
		XdsValueClassificationList list = (XdsValueClassificationList) xdsValue;
		// This call also sets xdsValue's reference to one text node per value, so index i below
		// lines up with listSlots.
		ArrayList<String> listSlots = getSpecifiedSlotMultiValue(objBase, xdsValue, slot_name);
		list.setXmlRef(xdsValue.getXmlRef());

		if (listSlots != null) {
			for (int i = 0; i < listSlots.size(); i++) {
				String s = listSlots.get(i);
				s = cutQListMarkers(objBase, s);
				// Each value may hold several comma-separated entries of the form
				// code^name^scheme. For example "('A^B^C')" becomes "A^B^C", giving code A, name B
				// and scheme list [C].
				String[] stra = s.split(",");
				for (String classification : stra) {
					String[] slotValue = classification.split("\\^");
					// split drops trailing empty strings, so "A^B^" gives 2 parts and throws, just
					// like "A^B" or "A^B^C^D".
					if (slotValue.length != 3) {
						throw new Exception("countTokens of slot Classification is NOT 3, is :" + slotValue.length);
					}

					ArrayList<String> shemas = new ArrayList<String>();
					shemas.add(slotValue[2]);

					XdsValueClassification cl = new XdsValueClassification(slotValue[0], slotValue[1], shemas);

					// All entries split from one value share that value's text node as their
					// reference.
					cl.setXmlRef(((ArrayList<?>) xdsValue.getXmlRef()).get(i));

					list.add(cl);
				}
			}
		}
		return list;
	}

	// Getter of Name, Comment and Descriptor values

	public static String getLocalizedStringValue(Element elem, XdsValue<?> xdsValue, String tag) {
		Element e = XdsResultReader.getLocalizedStringValue(elem, tag);

		// xdsValue must not be null; its reference is set to null when no LocalizedString is
		// found.
		xdsValue.setXmlRef(e);

		if (e != null) {
			return e.getAttribute("value");
		} else
			return null;
	}

	// Getter of other classifications
	public static XdsValueClassification getClassification(XdsObjBase objBase, String id) {
		ArrayList<Node> classifications = objBase.getClassificationCache_cache();

		if (classifications == null) {
			classifications = XdsResultReader.getElementByName(objBase.getXmlRef(), "Classification");
			objBase.setClassificationCache_cache(classifications);
		}

		// Only the first Classification whose classificationScheme equals id is returned.
		for (int i = 0; i < classifications.size(); i++) {
			Node clas = classifications.get(i);
			if (clas != null && ((Element) clas).getAttribute("classificationScheme").equals(id)) {
				return getClassification(objBase, (Element) clas);
			}
		}

		return null;
	}

	public static XdsValueClassificationList getMultiClassification(XdsObjBase objBase, String id) {

		XdsValueClassificationList list = new XdsValueClassificationList();

		ArrayList<Node> classifications = objBase.getClassificationCache_cache();
		ArrayList<Node> xmlRefs = new ArrayList<Node>();
		// xmlRefs is filled in the same order as the entries added to list.
		list.setXmlRef(xmlRefs);

		if (classifications == null) {
			classifications = XdsResultReader.getElementByName(objBase.getXmlRef(), "Classification");
			objBase.setClassificationCache_cache(classifications);
		}

		for (int i = 0; i < classifications.size(); i++) {
			Node clas = classifications.get(i);

			if (clas != null && ((Element) clas).getAttribute("classificationScheme").equals(id)) {
				xmlRefs.add(clas);
				list.add(getClassification(objBase, (Element) clas));
			}
		}
		return list;
	}

	// Private Getter

	private static Element getLocalizedStringValue(Element elem, String tag) {

		// The result is the first LocalizedString under the first non-null matching element. If
		// that element has none, null is returned without looking at later matches.
		ArrayList<Node> name = XdsResultReader.getElementByName(elem, tag);
		int i = 0;
		while (i < name.size()) {
			if (name.get(i) == null) {
				i++;
				continue;
			}

			ArrayList<Node> localizedStrings = XdsResultReader.getElementByName((Element) name.get(i),
					"LocalizedString");

			for (int a = 0; a < localizedStrings.size(); a++) {
				Node n = localizedStrings.get(a);
				if (n != null && n instanceof Element) {
					Element elem2 = (Element) n;
					return elem2;

				}
			}
			return null;
		}
		return null;
	}

	private static XdsValueClassification getClassification(XdsObjBase objBase, Element element) {
		String node_repesentation = element.getAttribute("nodeRepresentation");

		if (node_repesentation == null)
			node_repesentation = "";

		// get name
		String name = null;
		Element elem = getLocalizedStringValue(element, "Name");
		if (elem != null) {
			name = elem.getAttribute("value");
		}

		// The schemas start as null and are filled from the classification's Value elements below.
		XdsValueClassification xdsClass = new XdsValueClassification(node_repesentation, name, null);

		ArrayList<String> values = getSlotMultiValue(objBase, xdsClass, element);

		// An empty list keeps the schemas non-null.
		if (values == null)
			values = new ArrayList<String>();

		xdsClass.setSchemas(values);

		// This replaces the text-node list that getSlotMultiValue stored, so the classification
		// points at its own element.
		xdsClass.setXmlRef(element);

		return xdsClass;
	}

	private static ArrayList<String> getSlotMultiValue(XdsObjBase objBase, XdsValue<?> xdsValue, Element element) {

		ArrayList<String> vs = new ArrayList<String>();
		ArrayList<Node> values = XdsResultReader.getElementByName(element, "Value");

		ArrayList<Node> xmlRefs = new ArrayList<Node>();
		xdsValue.setXmlRef(xmlRefs);

		for (int i = 0; i < values.size(); i++) {
			Node n = values.get(i);
			if (n != null && n.getNodeName().indexOf("ValueList") == -1) {
				// Only the first child is read as the text. A Value without children is skipped,
				// which keeps vs and xmlRefs the same length.
				Node nl = n.getFirstChild();

				if (nl != null) {
					xmlRefs.add(nl);
					String val = nl.getNodeValue();
					val = cutQListMarkers(objBase, val);
					vs.add(val);
				}
			}
		}
		return vs;

	}

	private static ArrayList<Node> getElementByName(Element element, String nodeName) {

		ArrayList<Node> v = new ArrayList<Node>();

		// "*" returns all descendants in document order, not only direct children.
		NodeList node_list = element.getElementsByTagName("*");
		int length = node_list.getLength();
		for (int i = 0; i < length; i++) {
			Node child = node_list.item(i);

			String node_name = child.getNodeName();
			// Matching works on the part from the first occurrence of nodeName onward. "rim:Slot"
			// gives "Slot" and matches, while "rim:SlotList" gives "SlotList" and does not.
			if (node_name.indexOf(nodeName) != -1) {
				String node_name_without_namespace = node_name.substring(node_name.indexOf(nodeName),
						node_name.length());
				if (node_name_without_namespace.equals(nodeName)) {
					v.add(child);
				}
			}

		}

		return v;
	}

	private static String getSlotValue(Element element, XdsValue<?> xdsValue) {
		ArrayList<Node> values = XdsResultReader.getElementByName(element, "Value");
		int i = 0;
		while (i < values.size()) {
			Node n = values.get(i);
			if (n != null && n.getNodeName().indexOf("ValueList") == -1) {
				Node nl = n.getFirstChild();

				// The reference is set even when the first Value has no child, in which case it
				// becomes null.
				xdsValue.setXmlRef(nl);

				if (nl == null)
					return null;
				else
					return nl.getNodeValue();
			}

			i++;
		}
		return null;
	}

	private static Element getSpecifiedSlot(Element element, String name) {
		// The name comparison is exact and case-sensitive.
		if (element.getAttribute("name").equals(name))
			return element;
		else
			return null;
	}

	private static Element getIdentificationScheme(Element element, String id) {
		return getSpecifiedNode(element, "identificationScheme", id);
	}

	private static Element getSpecifiedNode(Element element, String item, String id) {
		if (element.getAttribute(item).equals(id)) {
			return element;
		} else
			return null;
	}

	private static String cutQMarkers(XdsObjBase objBase, String val) {
		if (objBase.getCfg().isCutSQMarkers() && val != null) {
			// The first two single quotes are removed wherever they sit. "'a'b'" becomes "a'b'"
			// and then "ab'".
			val = val.replaceFirst("'", "");
			val = val.replaceFirst("'", "");
		}
		return val;
	}

	private static String cutQListMarkers(XdsObjBase objBase, String val) {
		if (objBase.getCfg().isCutSQMarkers() && val != null) {
			// "('x')" becomes "x')" after the first replacement and "x" after the second.
			val = val.replaceFirst("\\('", "");
			val = val.replaceFirst("'\\)", "");
		}
		return val;
	}
}
