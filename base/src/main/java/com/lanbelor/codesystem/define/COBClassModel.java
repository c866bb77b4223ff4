/*
 * Maps element names to COB subclasses and turns an XML element tree into a tree of COB objects.
 * Classes are registered in the shared singleton before loading. load walks the DOM depth first:
 * it creates each node, initializes it, links it to its parent, loads its children and then calls
 * afterInitCS.
 */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COB;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Which class implements which configuration element, and the loader that builds a COB tree
 * from XML with it: each element becomes an instance of its registered class (an unregistered
 * element a plain CI), its attributes and text its attributes and value, its child elements its
 * children; afterInitCS() runs on the children before their parent.
 */
public final class COBClassModel
{
	private static final COBClassModel instance = new COBClassModel();

	private final Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
	private final Map<String, Boolean> singletons = new LinkedHashMap<String, Boolean>();

	public static COBClassModel instance()
	{
		return instance;
	}

	public synchronized void addClassDef(String elementName, Class<?> cls)
	{
		addClassDef(elementName, cls, false);
	}

	/**
	 * @param singleton at most one element of this name per configuration tree
	 */
	public synchronized void addClassDef(String elementName, Class<?> cls, boolean singleton)
	{
		// Registering a name again replaces both its class and its singleton flag.
		classes.put(elementName, cls);
		singletons.put(elementName, singleton);
	}

	public synchronized Class<?> getClassDef(String elementName)
	{
		return classes.get(elementName);
	}

	public COB load(File file) throws CodeSystemException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return load(f.newDocumentBuilder().parse(file).getDocumentElement());
		}
		catch (CodeSystemException e)
		{
			// Errors of the model itself pass through unwrapped; parser and I/O errors are wrapped
			// with the file name.
			throw e;
		}
		catch (Exception e)
		{
			throw new CodeSystemException("Unable to read configuration " + file, e);
		}
	}

	public COB load(Element elem) throws CodeSystemException
	{
		// A fresh count map per call makes the singleton rule hold per loaded tree, not across
		// trees.
		return load(elem, null, new LinkedHashMap<String, Integer>());
	}

	private COB load(Element elem, COB parent, Map<String, Integer> counts) throws CodeSystemException
	{
		String name = (elem.getLocalName() != null) ? elem.getLocalName() : elem.getNodeName();
		Class<?> cls = getClassDef(name);
		// The second element of a singleton name anywhere in the tree throws, whatever its parent.
		if (Boolean.TRUE.equals(singletons.get(name)))
		{
			Integer n = counts.get(name);
			if (n != null)
				throw new CodeSystemException("Element '" + name + "' may be configured only once");
			counts.put(name, 1);
		}
		COB cob;
		try
		{
			// Unregistered names become a plain CI. A registered class needs a no-argument
			// constructor, and a class that is not a COB fails the cast, which the catch turns
			// into a CodeSystemException.
			cob = (cls == null) ? new CI() : (COB) cls.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new CodeSystemException("Unable to create " + cls + " for element '" + name + "'", e);
		}
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		NamedNodeMap nm = elem.getAttributes();
		for (int i = 0; i < nm.getLength(); i++)
		{
			Node a = nm.item(i);
			// Namespace declarations are not kept as attributes.
			if (!a.getNodeName().startsWith("xmlns"))
				attrs.put((a.getLocalName() != null) ? a.getLocalName() : a.getNodeName(), a.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		// Only the element's own text and CDATA nodes are joined; text inside child elements is
		// not part of this value.
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		cob.initCOB(name, attrs, text.toString());
		// The child is linked before its own children load, so buildCfgHierarchyInfo in an error
		// deeper down already shows the full path.
		if (parent != null)
			parent.addChild(cob);
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				load((Element) n, cob, counts);
		// Runs after every child has loaded and run its own afterInitCS, which gives a post-order
		// sequence.
		cob.afterInitCS();
		return cob;
	}
}
