/*
 * Immutable record that ties a ValidationUnit to the value its expression produced at one node.
 * toString builds the report line from the unit's error code, message, expression and expected
 * values.
 */
package com.lanbelor.xml.validation.xpath;

/**
 * The outcome of one validation unit on one root node: the value the expression gave and the
 * XPath of the node.
 */
public class ValidationResultUnit {

	private ValidationUnit validationUnit;
	private String value;
	private String xPath;

	public ValidationResultUnit(ValidationUnit validationUnit, String value, String xPath) {
		this.validationUnit = validationUnit;
		this.value = value;
		this.xPath = xPath;
	}

	public ValidationUnit getValidationUnit() {
		return validationUnit;
	}

	public String getValue() {
		return value;
	}

	public String getxPath() {
		return xPath;
	}

	@Override
	public String toString() {
		// The unit must not be null here. The error code prefix, e.g. "[E12] ", is left out when
		// the code is null.
		return (validationUnit.getErrorCode() != null ? "[" + validationUnit.getErrorCode() + "] " : "") + validationUnit.getMessage()
				+ " - at " + xPath + ", expression '" + validationUnit.getExpression() + "' gave '" + value + "', expected '"
				+ validationUnit.getReadablePossibleValues() + "'";
	}
}
