/*
 * Sets the text of elements, or the value of attributes, that xpath selects under a parent
 * element. The new value is the literal value when set; otherwise it is the first node that
 * valueXPath selects from the same parent. Equality and hash codes extend Operation's with both
 * value and valueXPath.
 */
package com.lanbelor.xml.tools.operation;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

public class UpdateOperation extends Operation {	
	private String value;
	private String valueXPath;
	
	public UpdateOperation(String xpath, String condition, String value, String valueXPath){
		this.xpath = xpath;
		this.condition = condition;
		this.value = value;
		this.valueXPath = valueXPath;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueXPath() {
		return valueXPath;
	}

	public void setValueXPath(String valueXPath) {
		this.valueXPath = valueXPath;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result
				+ ((valueXPath == null) ? 0 : valueXPath.hashCode());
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
		UpdateOperation other = (UpdateOperation) obj;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		if (valueXPath == null) {
			if (other.valueXPath != null)
				return false;
		} else if (!valueXPath.equals(other.valueXPath))
			return false;
		return true;
	}

	@Override
	public void process(Element parentElement, Namespace namespace)
			throws Exception {
		if(!isConditionSatisfied(parentElement, namespace))
			return;
		// With neither source set, there is nothing to write.
		if(value == null && valueXPath == null)
			return;
		
		XPath eltXPath = XPath.newInstance(xpath);
		eltXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
		List nodes = eltXPath.selectNodes(parentElement);
		
		String tmpValue = value;
		// A literal value wins over valueXPath when both are set.
		if(tmpValue == null && valueXPath != null){
			XPath valueXPath2 = XPath.newInstance(valueXPath);
			valueXPath2.addNamespace(namespace.getPrefix(), namespace.getURI());
			Object obj = valueXPath2.selectSingleNode(parentElement);
			// If valueXPath selects nothing, the targets are left untouched.
			if(obj == null)
				return;
			if(obj instanceof Element){
				tmpValue = ((Element)obj).getText();
			} else if(obj instanceof Attribute){
				tmpValue = ((Attribute)obj).getValue();
			} else {
				// Other results, such as a number or a string from an XPath expression, are used
				// in their string form.
				tmpValue = obj.toString();
			} 
		}
		if(nodes != null && nodes.size() > 0){
			// The first node's type picks the loop, and every node is then cast to that type.
			if(nodes.get(0) instanceof Attribute){
				for (Object obj : nodes) {
					Attribute attribute = (Attribute)obj;
					attribute.setValue(tmpValue);					
				}
			} else if(nodes.get(0) instanceof Element){
				for (Object obj : nodes) {					
					Element elt = (Element)obj;
					// setText replaces all of the element's content, child elements included.
					elt.setText(tmpValue);					
				}
			}
		}			
	}
}
