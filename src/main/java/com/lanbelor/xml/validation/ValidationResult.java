package com.lanbelor.xml.validation;

/**
 * One message of a schema validation: where it was found (line, column and XPath of the element)
 * and what was wrong.
 */
public class ValidationResult {

	private int lineNumber;
	private int columnNumber;
	private String xPath;
	private String cause;

	public ValidationResult(int lineNumber, int columnNumber, String xPath, String cause) {
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
		this.xPath = xPath;
		this.cause = cause;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public String getxPath() {
		return xPath;
	}

	public String getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return "line " + lineNumber + ", column " + columnNumber + (xPath != null ? ", " + xPath : "") + ": " + cause;
	}
}
