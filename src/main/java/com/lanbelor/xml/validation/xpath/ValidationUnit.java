/*
 * Describes one XPath rule: its expression, report message, error code, level and accepted values.
 * The accepted values are a mutable list that callers fill, and getReadablePossibleValues joins
 * them for reports such as those of ValidationResultUnit.
 */
package com.lanbelor.xml.validation.xpath;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule of a validation context: an XPath expression evaluated relative to each root node, the
 * values its result may have (compared without case), and the message, error code and level
 * reported when it has none of them.
 */
public class ValidationUnit {

	private String expression;
	private String message;
	private String errorCode;
	private ValidationLevel validationLevel;
	/**
	 * Starts empty and remains the same list object for the whole life of the unit.
	 */
	private List<String> possibleValues = new ArrayList<String>();

	public ValidationUnit(String expression, String message, String errorCode, ValidationLevel validationLevel) {
		this.expression = expression;
		this.message = message;
		this.errorCode = errorCode;
		this.validationLevel = validationLevel;
	}

	public String getExpression() {
		return expression;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the level, or null (reported as ERROR)
	 */
	public ValidationLevel getValidationLevel() {
		return validationLevel;
	}

	/**
	 * Callers add to the returned list directly.
	 */
	public List<String> getPossibleValues() {
		return possibleValues;
	}

	/**
	 * @return the possible values separated by "|", as written in the configuration
	 */
	public String getReadablePossibleValues() {
		// Joins the values in list order, e.g. ["true", "yes"] gives "true|yes", and an empty list
		// gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (String v : possibleValues) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append(v);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The level prints as null when none was given.
		return "expression '" + expression + "', possibleValues '" + getReadablePossibleValues() + "', errorCode '" + errorCode
				+ "', level " + validationLevel + ", message '" + message + "'";
	}
}
