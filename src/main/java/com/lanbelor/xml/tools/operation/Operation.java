/*
 * Base of the XML edit operations. It holds the target xpath and an optional condition, and
 * evaluates that condition on the root element before a subclass's process does its work. Its
 * field-based equals and hashCode let equal operations be detected in collections. Subclasses set
 * xpath and condition directly through the protected fields.
 */
package com.lanbelor.xml.tools.operation;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

/**
 * An edit that {@link com.lanbelor.xml.tools.XMLContentManager} applies to each root node of an
 * operation context. xpath selects the nodes to edit (relative to the root node); condition, an
 * optional XPath, must be true on the root node for anything to be done.
 */
public abstract class Operation {

	protected String xpath;
	protected String condition;

	public abstract void process(Element parentElement, Namespace namespace) throws Exception;

	/**
	 * A missing condition is satisfied. Otherwise the condition is evaluated on the element: a
	 * boolean result counts as it is, a number when it is not 0, a string when it is not empty,
	 * and a node when one is found.
	 */
	protected boolean isConditionSatisfied(Element parentElement, Namespace namespace) throws Exception {
		if (condition == null || condition.trim().length() == 0)
			return true;
		// The condition is compiled anew on every call. When a namespace is given, it is bound by
		// its prefix so the expression can use it.
		XPath conditionXPath = XPath.newInstance(condition);
		if (namespace != null)
			conditionXPath.addNamespace(namespace.getPrefix(), namespace.getURI());
		// Only a single result is examined. For example, a number result of 0 fails, and "@id" on
		// an element without an id gives null and also fails.
		Object result = conditionXPath.selectSingleNode(parentElement);
		if (result == null)
			return false;
		if (result instanceof Boolean)
			return ((Boolean) result).booleanValue();
		if (result instanceof Number)
			return ((Number) result).doubleValue() != 0;
		if (result instanceof String)
			return ((String) result).length() > 0;
		// a selected node (element, attribute, text)
		return true;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((condition == null) ? 0 : condition.hashCode());
		result = prime * result + ((xpath == null) ? 0 : xpath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes keeps an Operation from being equal to a subclass that has the
		// same xpath and condition.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Operation other = (Operation) obj;
		if (condition == null ? other.condition != null : !condition.equals(other.condition))
			return false;
		if (xpath == null ? other.xpath != null : !xpath.equals(other.xpath))
			return false;
		return true;
	}
}
