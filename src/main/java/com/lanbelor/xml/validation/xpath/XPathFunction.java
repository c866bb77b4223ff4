/*
 * Immutable holder that pairs a Jaxen Function with the namespace and name it is meant to be
 * registered under. It does no registration itself.
 */
package com.lanbelor.xml.validation.xpath;

import org.jaxen.Function;

/**
 * A custom XPath function registered with the validator's expressions under a namespace and a
 * name.
 */
public class XPathFunction {

	private String namespace;
	private String name;
	private Function function;

	public XPathFunction(String namespace, String name, Function function) {
		this.namespace = namespace;
		this.name = name;
		this.function = function;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Function getFunction() {
		return function;
	}
}
