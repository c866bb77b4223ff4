/*
 * Groups the validation units checked under one root XPath, with a description. The unit list
 * starts empty and is handed out directly, not as a copy, so callers fill it through
 * getValidationUnits.
 */
package com.lanbelor.xml.validation.xpath;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of validation units that are evaluated on every node the root XPath selects.
 */
public class ValidationContext {

	private String description;
	private String xPathRoot;
	private List<ValidationUnit> validationUnits = new ArrayList<ValidationUnit>();

	public ValidationContext(String description, String xPathRoot) {
		this.description = description;
		this.xPathRoot = xPathRoot;
	}

	public String getDescription() {
		return description;
	}

	public String getxPathRoot() {
		return xPathRoot;
	}

	/**
	 * Callers add to the returned list directly.
	 */
	public List<ValidationUnit> getValidationUnits() {
		return validationUnits;
	}
}
