/*
 * Parses value as an XML fragment and adds a copy to each element that xpath selects, at the
 * position getInsertionIndex gives. Nothing happens when the inherited condition check fails, when
 * value is null, or when the first selected node is not an element. Equality and hash codes extend
 * Operation's with value only, so previousElements takes no part in them.
 */
package com.lanbelor.xml.tools.operation;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * The InsertElementOperation inserts the element given as value into every
 * element referenced by xpath, right after the last child named by the first
 * matching entry of previousElements, or as first child otherwise.
 *
 */
public class InsertElementOperation extends Operation {
	private String value;
	/**
	 * Child names tried in order when placing the new element; null or empty puts it first. The
	 * constructor replaces this initial list.
	 */
	private List<String> previousElements = new ArrayList<String> ();
	
	public InsertElementOperation(String xpath, String condition, String value, List<String> previousElements){
		this.xpath = xpath;
		this.condition = condition;
		this.value = value;
		this.previousElements = previousElements;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<String> getPreviousElements() {
		return previousElements;
	}

	public void setPreviousElements(List<String> previousElements) {
		this.previousElements = previousElements;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if(!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		InsertElementOperation other = (InsertElementOperation) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public void process(Element parentElement, Namespace namespace)
			throws Exception {
		if(!isConditionSatisfied(parentElement, namespace))
			return;
		if(value == null)
			return;
		
		XPath eltXPath = XPath.newInstance(xpath);
		eltXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
		List nodes = eltXPath.selectNodes(parentElement);		
		SAXBuilder builder = new SAXBuilder();
		// keep external entities out of the parsed fragment
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A parse failure ends process with an exception before any target changes. The root is
		// detached from its throwaway Document, and each target gets its own clone, because a JDOM
		// element can have only one parent.
		Element newElt = (Element) builder.build(new StringReader(value)).getRootElement().detach();		
		if(nodes != null && nodes.size() > 0){
			if(nodes.get(0) instanceof Element){
				for(Object obj : nodes){
					Element elt = (Element)obj;
					elt.addContent(getInsertionIndex(elt, namespace), (Element) newElt.clone());					
				}
			}
		}		
	}	
	
	/**
	 * Example: with previousElements [x, y] and content [a, y, b, y, c], there is no x child and
	 * the last y sits at content index 3, so 4 is returned and the new element follows it. With no
	 * match, index stays -1 and 0 is returned. Only children in the given namespace are matched.
	 */
	private int getInsertionIndex(Element parentElement, Namespace namespace){
		if(previousElements == null || previousElements.size() == 0)
			return 0;
		int index = -1;
		for (String elt : previousElements) {
			List<Element> tmp = parentElement.getChildren(elt, namespace);
			if(tmp != null && tmp.size() > 0){
				index = parentElement.indexOf(tmp.get(tmp.size() - 1));
				break;
			}
		}
		return index + 1;
	}
}
