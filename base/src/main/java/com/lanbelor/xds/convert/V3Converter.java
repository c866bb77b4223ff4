/*
 * Recursively reorders a DOM tree in place to fit the element order that the ebRIM/ebRS schemas
 * require. For each element it snapshots the child elements and reorders them if the element is a
 * rim registry object or a query or registry response. It then recurses into the snapshot, so
 * every descendant is visited once, whatever moved.
 */
package com.lanbelor.xds.convert;

import com.lanbelor.xds.metadata.Identifier;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Brings an ebRIM 3.0 message built piece by piece into the element order of the ebRIM/ebRS 3.0
 * schemas: in every registry object Slot, Name, Description, VersionInfo, Classification,
 * ExternalIdentifier, ContentVersionInfo; in a response the RegistryErrorList before the
 * RegistryObjectList.
 */
public class V3Converter
{
	/**
	 * Rank order for children of registry objects; only rim-namespace children with these names
	 * are ranked.
	 */
	private static final String[] ORDER = { "Slot", "Name", "Description", "VersionInfo", "Classification", "ExternalIdentifier", "ContentVersionInfo" };

	public void makeItSchemaConform(Document doc)
	{
		Element root = doc.getDocumentElement();
		if (root != null)
			conform(root);
	}

	private void conform(Element e)
	{
		// Snapshot taken before any move; text and comment nodes are left out and so are never
		// repositioned.
		List<Element> children = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
				children.add((Element) n);
		}
		if (Identifier.NS_RIM.equals(e.getNamespaceURI()) && isRegistryObject(e.getLocalName()))
		{
			List<Element> sorted = new ArrayList<Element>();
			for (String name : ORDER)
			{
				for (Element c : children)
				{
					if (name.equals(c.getLocalName()) && Identifier.NS_RIM.equals(c.getNamespaceURI()))
						sorted.add(c);
				}
			}
			// Unranked children keep their relative order and go after the ranked ones.
			for (Element c : children)
			{
				if (!sorted.contains(c))
					sorted.add(c);
			}
			// appendChild on a node already in e moves it to the end, so re-appending in sorted
			// order rebuilds the sequence. For example, Classification, Slot, Name becomes Slot,
			// Name, Classification, with any text nodes left in front.
			for (Element c : sorted)
				e.appendChild(c);
		}
		else if (isResponse(e))
		{
			Element errors = null;
			Element objects = null;
			for (Element c : children)
			{
				if ("RegistryErrorList".equals(c.getLocalName()) && errors == null)
					errors = c;
				if ("RegistryObjectList".equals(c.getLocalName()) && objects == null)
					objects = c;
			}
			// Moves only the first RegistryErrorList, and only when it sits after the first
			// RegistryObjectList; all other children stay put.
			if (errors != null && objects != null && children.indexOf(errors) > children.indexOf(objects))
				e.insertBefore(errors, objects);
		}
		for (Element c : children)
			conform(c);
	}

	private static boolean isRegistryObject(String name)
	{
		return name.equals("ExtrinsicObject") || name.equals("RegistryPackage") || name.equals("Association") || name.equals("Classification")
				|| name.equals("ExternalIdentifier");
	}

	private static boolean isResponse(Element e)
	{
		return (Identifier.NS_QUERY.equals(e.getNamespaceURI()) && "AdhocQueryResponse".equals(e.getLocalName()))
				|| (Identifier.NS_RS.equals(e.getNamespaceURI()) && "RegistryResponse".equals(e.getLocalName()));
	}
}
