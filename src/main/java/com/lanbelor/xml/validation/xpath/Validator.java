/*
 * Declares loading rules from a JDOM configuration document and validating a JDOM document into a
 * ValidationResult.
 */
package com.lanbelor.xml.validation.xpath;

public interface Validator {

	public void parseConfigFile(org.jdom.Document configurartionFile) throws Exception;
	
	public ValidationResult validate(final org.jdom.Document document) throws Exception;
	
}
