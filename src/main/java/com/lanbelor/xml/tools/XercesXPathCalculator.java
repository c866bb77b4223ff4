/*
 * Builds a positional XPath such as /a[1]/b[2]/c[1] for a Xerces DOM element, which the validators
 * attach to schema messages. getElementXPath climbs from the element to the document node. At each
 * level getElementCountInParentElement counts same-named siblings, and when there is more than
 * one, getElementIndexInParentElement finds the element's position. That position comes from a
 * structural comparison (equals and contains, which call each other recursively) rather than
 * identity, matching name, node value, attribute map, child count and element children.
 */
package com.lanbelor.xml.tools;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XercesXPathCalculator {
	/**
	 * Returns an empty string for null. Example: for c in <a><b/><b><c/></b></a>, c is the only
	 * child and gives /c[1]; its parent b is the second of two b siblings, giving /b[2]/c[1]; a,
	 * whose parent is the document, gives /a[1]/b[2]/c[1]. Every ancestor must be an element until
	 * the document node is reached, because each parent is cast to ElementImpl.
	 */
	public final static String getElementXPath(ElementImpl elt){
		String result = "";
		if(elt == null)
			return result;
		ElementImpl currentElement = elt;
		boolean isElementParent = false;
		while(!isElementParent){
			int count = 1;
			Node parent = currentElement.getParentNode();
			// The top element is not compared against siblings, so it always gets [1].
			if(parent.getNodeType() != Node.DOCUMENT_NODE)
				count = getElementCountInParentElement(currentElement);			
			if(count == 1)
				result = "/" + currentElement.getNodeName() + "[1]" + result;
			else
				result = "/" + currentElement.getNodeName() + "[" + getElementIndexInParentElement(currentElement) + "]" + result;
			if(parent.getNodeType() == Node.DOCUMENT_NODE)
				isElementParent = true;
			else
				currentElement = (ElementImpl) parent;
		}		
		return result;
	}
		
	/**
	 * Returns the 1-based position, among same-named element siblings, of the first sibling that
	 * compares equal to elt. Returns 1 when elt is the only one, and -1 when the parent is not an
	 * element.
	 */
	private final static int getElementIndexInParentElement(ElementImpl elt){
		Node parentElement = elt.getParentNode();
		if(parentElement != null && parentElement.getNodeType() == Node.ELEMENT_NODE){
			NodeList elements = parentElement.getChildNodes(); 
			int count = getElementCountInParentElement(elt);
			if(count == 1)
				return 1;
			int index = 0;
			for(int i = 0;  i < elements.getLength(); i++){
				Node element = elements.item(i);
				if(element.getNodeType() == Node.ELEMENT_NODE){
					if(element.getNodeName().equals(elt.getNodeName()))
						index++;
					 if(equals(elt, (ElementImpl) element))
						return index;
				}
			}
			
		}
		return -1;
	}
	
	/**
	 * Counts same-named element children of the parent, the element itself included. Returns 0
	 * when the parent is not an ElementImpl.
	 */
	private final static int getElementCountInParentElement(ElementImpl elt){
		int count = 0;
		Node parent = elt.getParentNode();
		if(parent instanceof ElementImpl){
			NodeList elements = parent.getChildNodes();
			for(int i = 0;  i < elements.getLength(); i++){
				Node element = elements.item(i);
				if(element.getNodeType() == Node.ELEMENT_NODE && element.getNodeName().equals(elt.getNodeName()))
					count++;
			}
		}
		return count;
	}
	
	/**
	 * Element children of elt1 are looked up anywhere among elt2's children, so their order is
	 * ignored. Text and other children count only toward the length check.
	 */
	private static boolean equals(ElementImpl elt1, ElementImpl elt2){
		if(elt1 == null)
			return false;
		if(elt2 == null)
			return false;
		if(!elt1.getNodeName().equals(elt2.getNodeName()))
			return false;
		if(elt1.getNodeValue() == null){
			if(elt2.getNodeValue() != null)
				return false;
		} else{
			if(!elt1.getNodeValue().equals(elt2.getNodeValue()))
				return false;
		}
		
		NamedNodeMap attributes1 = elt1.getAttributes();
		NamedNodeMap attributes2 = elt2.getAttributes();
		if(attributes1 != null){
			if(attributes2 == null)
				return false;
			if(!attributes1.equals(attributes2))
				return false;
		} else if(attributes2 != null)
			return false;
		
		NodeList children1 = elt1.getChildNodes();
		NodeList children2 = elt2.getChildNodes();
		if(children1 != null){
			if(children2 == null)
				return false;
			if(children1.getLength() != children2.getLength())
				return false;
			for(int i = 0;  i < children1.getLength(); i++){
				Node child = children1.item(i);
				if(child.getNodeType() == Node.ELEMENT_NODE){
					if(!contains(children2, (ElementImpl) child))
						return false;
				}
			}
		} else if(children2 != null)
			return false;
		return true;
	}
	
	/**
	 * True when any element in list compares structurally equal to element; false for a null list
	 * or a null element.
	 */
	public static boolean contains(NodeList list, ElementImpl element){
		if(element == null)
			return false;
		if(list == null)
			return false;
		for(int i = 0;  i < list.getLength(); i++){ 
			Node child = list.item(i);
			if(child.getNodeType() == Node.ELEMENT_NODE){
				if(equals((ElementImpl) child, element))
					return true;
			}
		}
		return false;		
	}
}
