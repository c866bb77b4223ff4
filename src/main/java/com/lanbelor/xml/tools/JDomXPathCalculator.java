package com.lanbelor.xml.tools;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;

/**
 * Builds positional XPath expressions for JDOM elements and compares elements by content.
 */
public class JDomXPathCalculator {

	/**
	 * Returns the XPath the given XMLElement in it's document.
	 * @param element is the element to get it's XPath
	 * @return XPath expression
	 */
	public static final String getElementXPath(Element element) {
		// Climbs from the element to the root, prepending one step per level. A position predicate
		// is added only when the parent holds several children of that name; the second of two b
		// under a gives /a/b[2]. Names are local, without prefix. The element must belong to a
		// Document, since the climb stops only there.
		String path="";
		Element currentElement = element;
		boolean isElementParent = false;
		while (!isElementParent) {
			int count=1;
			if(!currentElement.isRootElement())
				count = getElementCountInParentElement(currentElement);
			if (count == 1)
				path = '/' + currentElement.getName() + path;
			else
				path = '/' + currentElement.getName() + '[' + getElementIndexInParentElement(currentElement) + ']' + path;
			Parent parent = currentElement.getParent();
			if (parent instanceof Document){
				isElementParent = true;
			}
			else
				currentElement = (Element) parent;
		}
		return (path);
	}

	/**
	 * Returns the 1-based position among same-named siblings: 1 when it is the only one, and -1
	 * without a parent element.
	 */
	public static final int getElementIndexInParentElement(Element element) {
		Element parentElement = element.getParentElement();
		if(parentElement!=null){
			List<Element> elements = element.getParentElement().getChildren();
			int count = getElementCountInParentElement(element),index=0;
			if(count==1)
				return 1;
			for (Element element1 : elements) {
				if (element1.getName().equals(element.getName())){
					++index;
				}
				// The sibling is found by its position in the parent, and the running count
				// already includes it.
				if(parentElement.indexOf(element1) == parentElement.indexOf(element) && JDomXPathCalculator.equals(element, element1)){
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Counts the element and its same-named siblings. Returns 0 for the root element.
	 */
	public static final int getElementCountInParentElement(Element element){
		int count=0;
		Parent parent = element.getParent();
		if(parent instanceof Element){
			List<Element> elements = ((Element)parent).getChildren();
			for (int i=0;i<elements.size();i++) {
				Element element1 = elements.get(i);
				if (element1.getName().equals(element.getName())){
					++count;
				}
			}
			return count;
		}
		return 0;
	}

	/**
	 * Returns {@code true} if {@code element1} and {@code element2} have
	 * the same description otherwise returns {@code false}. 
	 * @param element1 first Element to compare
	 * @param element2 second Element to compare
	 * @return a boolean containing {@code true} or {@code false}
	 */
	public static boolean equals(Element element1, Element element2) {
		if(element1 ==null)
			return false;
		if(element2 ==null)
			return false;
		// Names are compared without namespace, and text is compared untrimmed.
		if(!element1.getName().equals(element2.getName()))
			return false;
		if(!element1.getText().equals(element2.getText()))
			return false;

		List<Attribute> attributes1=element1.getAttributes();
		List<Attribute> attributes2=element2.getAttributes();
		if(attributes1!=null){
			if(attributes2==null)
				return false;
			if(attributes1.size()!=attributes2.size())
				return false;
			for(Attribute attribute : attributes1)
				if(!attribute.getValue().equals(element2.getAttributeValue(attribute.getName(), attribute.getNamespace())))
					return false;
		}
		else if(attributes2!=null)
			return false;

		List<Element> children1 = element1.getChildren();
		List<Element> children2 = element2.getChildren();
		if(children1!=null){
			if(children2==null)
				return false;
			if(children1.size()!=children2.size())
				return false;
			// Children match regardless of order and not one-to-one; only their counts must agree.
			for(Element element : children1)
				if(!contains(children2, element))
					return false;
		}
		else if(children2!=null)
			return false;
		return true;
	}

	/**
	 * Returns {@code true} if {@code elements} contains an element which is equal to {@code element}.
	 * @param elements the element list
	 * @param element element to test if it is contained in {@code elements}
	 * @return a boolean containing {@code true} or {@code false}
	 */
	public static boolean contains(List<Element> elements, Element element){
		if(element==null)
			return false;
		if(elements==null)
			return false;
		for(Element tmpElement:elements)
			if(equals(tmpElement, element))
				return true;
		return false;	
	}
}
