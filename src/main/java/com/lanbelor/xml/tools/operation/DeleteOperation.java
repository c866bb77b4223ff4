/*
 * Removes the attributes or elements that xpath selects under a parent element, but only when the
 * inherited condition check passes. The type of the first selected node decides which removal loop
 * runs, and every node in the list is then cast to that type.
 */
package com.lanbelor.xml.tools.operation;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

public class DeleteOperation extends Operation{
	public DeleteOperation(String xpath, String condition){
		this.xpath = xpath;
		this.condition = condition;
	}
	
	@Override
	public void process(Element parentElement, Namespace namespace) throws Exception {
		if(isConditionSatisfied(parentElement, namespace)){	
			XPath eltXPath = XPath.newInstance(xpath);
			// Binds the namespace prefix so that xpath may use prefixed names.
			eltXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
			List nodes = eltXPath.selectNodes(parentElement);
			if(nodes != null && nodes.size() > 0){
				if(nodes.get(0) instanceof Attribute){
					for (Object obj : nodes) {
						Attribute attribute = (Attribute)obj;
						attribute.getParent().removeAttribute(attribute);						
					}
				} else if(nodes.get(0) instanceof Element){
					for (Object obj : nodes) {
						Element elt = (Element)obj;
						elt.getParentElement().removeContent(elt);						
					}
				}
			}				
		}
	}		
}
