/*
 * Compiles a W3C XML Schema once and validates sources against it, gathering every reported
 * problem into a ValidationReport. Each validate call builds a fresh Validator whose handler
 * records warnings, errors and fatal errors with line, column, message and the XPath of the
 * element the validator is at. The result starts true, and only errors and fatal errors set it
 * false. The handler never rethrows, so validation goes on after recoverable errors. Checked SAX
 * and IO failures are rethrown as ValidationException carrying the original stack trace.
 */
package com.lanbelor.xml.validation;

import com.lanbelor.xml.tools.XercesXPathCalculator;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.dom.ElementNSImpl;
import org.jdom.Document;
import org.jdom.transform.JDOMSource;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLvsXSDValidator {
	private Schema schema;
	
	/**
	 * Leaves schema null. The schema is set only from the other constructors, so validate on such
	 * an instance throws ValidationException.
	 */
	public XMLvsXSDValidator() {
		super();
	}
		
	public XMLvsXSDValidator(Source schemaDocument) throws ValidationException {
		super();
		setSchemaDocument(schemaDocument);
	}





	public XMLvsXSDValidator(Document schemaDocument) throws ValidationException {
		super();
		this.setSchemaDocument(new JDOMSource(schemaDocument));
	}
	



	/**
	 * Schema parse failures become ValidationException with the SAX message and stack trace.
	 */
	private void setSchemaDocument(Source schemaDocument) throws ValidationException {
		try {
		    SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");		    
			schema = factory.newSchema(schemaDocument);
		} catch (SAXException e) {
		    ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		}
	}





	public ValidationReport validate(final Source source) throws ValidationException {
		// The lock serializes calls on one instance; each call still gets its own Validator and
		// report.
		synchronized(this) {
			if(source==null) throw new ValidationException("The document to be validated was null");
			if(schema==null) throw new ValidationException("The schema not set");
		
		    final ValidationReport validationReport = new ValidationReport();
		    validationReport.setResult(true);
			try {
			    Validator validator = schema.newValidator();
			    validator.setErrorHandler(new ErrorHandler() {
					@Override
					public void warning(SAXParseException e) throws SAXException {
						// Reads the DOM node Xerces is validating; getElementXPath turns null into
						// an empty path.
						ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");						
						validationReport.getWarnings().add(new ValidationResult(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
					}
					
					@Override
					public void fatalError(SAXParseException e) throws SAXException {
						ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");						
						validationReport.getFatalErrors().add(new ValidationResult(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
						validationReport.setResult(false);
					}
					
					@Override
					public void error(SAXParseException e) throws SAXException {
						ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");						
						validationReport.getErrors().add(new ValidationResult(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
						validationReport.setResult(false);
					}
				});
			    validator.validate(source);
			} catch (SAXException e) {
			    ValidationException ve = new ValidationException(e.getMessage());
				ve.setStackTrace(e.getStackTrace());
				throw ve;
			}  catch (IOException e) {
			    ValidationException ve = new ValidationException(e.getMessage());
				ve.setStackTrace(e.getStackTrace());
				throw ve;
			}		
			return validationReport;
		}
	}
}
