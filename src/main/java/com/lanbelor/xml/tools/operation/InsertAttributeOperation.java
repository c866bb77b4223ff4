/*
 * An Operation that sets one attribute on the elements an XPath selects below a root node. process
 * first checks the inherited condition and then that name and value are set. It then compiles
 * xpath with the optional namespace and writes the attribute to each selected node. equals and
 * hashCode extend those of Operation with name and value.
 */
package com.lanbelor.xml.tools.operation;

import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

/**
 * Sets the attribute name to value on every element xpath selects (an existing attribute of
 * that name gets the new value). Nothing is done without a name or a value, or when the first
 * selected node is not an element.
 */
public class InsertAttributeOperation extends Operation {
	private String value;
	private String name;

	public InsertAttributeOperation(String xpath, String condition, String value, String name) {
		this.xpath = xpath;
		this.condition = condition;
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Continues from Operation's hash with the same multiplier, so operations that are equal
		// also hash alike.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		// super.equals returns true only for the same class, so this cast holds.
		InsertAttributeOperation other = (InsertAttributeOperation) obj;
		if (name == null ? other.name != null : !name.equals(other.name))
			return false;
		if (value == null ? other.value != null : !value.equals(other.value))
			return false;
		return true;
	}

	@Override
	public void process(Element parentElement, Namespace namespace) throws Exception {
		if (!isConditionSatisfied(parentElement, namespace))
			return;
		if (name == null || value == null)
			return;
		XPath eltXPath = XPath.newInstance(xpath);
		// Binds the namespace under its prefix, so xpath can use prefixed steps such as "hl7:id".
		if (namespace != null)
			eltXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
		List nodes = eltXPath.selectNodes(parentElement);
		// Only the first node's type is checked: once the list starts with an element, every node
		// in it is written.
		if (nodes != null && nodes.size() > 0 && nodes.get(0) instanceof Element) {
			for (Object obj : nodes)
				((Element) obj).setAttribute(name, value);
		}
	}
}
