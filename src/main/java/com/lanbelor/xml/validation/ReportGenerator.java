/*
 * Builds the JDOM element for one validation message. The element name gives the severity
 * (Warning, Error or Fatal), the attributes hold line, column and xpath, and the text holds the
 * message.
 */
package com.lanbelor.xml.validation;

import org.jdom.Element;

public class ReportGenerator {
	public static Element generateWarningReportElement(int lineNumber, int columnNumber, String xpath, String report){
		return generateValidationReportElement("Warning", lineNumber, columnNumber, xpath, report);
	}
	
	public static Element generateErrorReportElement(int lineNumber, int columnNumber, String xpath, String report){
		return generateValidationReportElement("Error", lineNumber, columnNumber, xpath, report);
	}
	
	public static Element generateFatalReportElement(int lineNumber, int columnNumber, String xpath, String report){
		return generateValidationReportElement("Fatal", lineNumber, columnNumber, xpath, report);
	}
	
	private static Element generateValidationReportElement(String elementName, int lineNumber, int columnNumber, String xpath, String report){
		Element result = new Element(elementName);
		// Numbers are stored as decimal strings; for example, 12 becomes "12".
		result.setAttribute("lineNumber", "" + lineNumber);
		result.setAttribute("columnNumber", "" + columnNumber);
		result.setAttribute("xpath", xpath);
		result.setText(report);
		return result;
	}
}
