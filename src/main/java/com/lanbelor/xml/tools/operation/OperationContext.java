/*
 * Groups the operations for one root XPath under a description. The list starts empty and is
 * handed to callers of getOperations directly, not as a copy.
 */
package com.lanbelor.xml.tools.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations to run, in order, on every node the root XPath selects.
 */
public class OperationContext {

	private String rootXPath;
	private String description;
	private List<Operation> operations = new ArrayList<Operation>();

	public OperationContext(String rootXPath, String description) {
		this.rootXPath = rootXPath;
		this.description = description;
	}

	public String getRootXPath() {
		return rootXPath;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Callers add to the returned list directly.
	 */
	public List<Operation> getOperations() {
		return operations;
	}
}
