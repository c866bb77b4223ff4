/*
 * Static helpers for JDOM documents, with no shared state: one moves a whole element tree into a
 * single unprefixed namespace, one prefixes the name steps of a plain XPath, and one normalises
 * layout by reparsing pretty-printed output.
 */
package com.lanbelor.xml.tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLTools {
	/**
	 * Moves the root and every descendant element into the given namespace URI, with no prefix.
	 */
	public static void addNamespace(Document inDocument, String namespace) {
		if (inDocument != null && inDocument.getRootElement() != null) {
			inDocument.getRootElement().setNamespace(Namespace.getNamespace(namespace));
			// The iterator excludes the root itself, which is why the root is set separately
			// above.
			Iterator it = inDocument.getRootElement().getDescendants();
			while (it.hasNext()) {
				Object tmp = it.next();
				if (tmp instanceof Element){
					((Element) tmp).setNamespace(Namespace.getNamespace(namespace));
				}
				if (tmp instanceof Attribute)
					((Attribute) tmp).setNamespace(Namespace.getNamespace(namespace));
			}
		}
	}

	public static String addNamespacePrefixInXPath(String xpath, String namespacePrefix){
		// A path with any colon, whether a prefix or an axis such as child::, is returned
		// unchanged, so a second call does nothing.
		if(xpath != null && xpath.contains(":"))
			return xpath;
		if(xpath != null & namespacePrefix != null){
			StringTokenizer st = new StringTokenizer(xpath, "/", true);
			String result="";
			while(st.hasMoreElements()){
				String token = st.nextToken();
				// Wildcards, attributes, dot steps and function calls stay bare; predicates are
				// ignored for the "(" test, so with ns, /a/b[2]/text() becomes
				// /ns:a/ns:b[2]/text().
				if(token.equals("/") || token.startsWith("*") || token.startsWith("@") || token.startsWith(".") || token.replaceAll("\\[.*", "").contains("("))
					result += token;
				else
					result += namespacePrefix+":"+token;
			}
			return result;
		}	
		// Reached when the path or the prefix is null.
		return null;
	}

	/**
	 * Round-trips through pretty-printed text and returns a new document whose whitespace follows
	 * the pretty format.
	 */
	public static Document reformatDocument(Document inDocument) throws JDOMException, IOException { 
		SAXBuilder builder = new SAXBuilder(); 
		return builder.build(new StringReader(new XMLOutputter(Format.getPrettyFormat()).outputString(inDocument))); }



}
