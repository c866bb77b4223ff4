/*
 * Validates a JDOM document against a schema and keeps each warning, error and fatal error as a
 * JDOM report element built by ReportGenerator. validate turns the document into a W3C DOM tree,
 * compiles the schema on every call, and runs a Validator whose inner handler appends to the
 * instance lists and bumps the counters. getValidationReport then wraps copies of those elements
 * under one ValidationReport root. The lists are never cleared, so a second validate on the same
 * instance adds to the earlier messages.
 */
package com.lanbelor.xml.validation;

import com.lanbelor.xml.tools.XercesXPathCalculator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.xerces.dom.ElementNSImpl;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

@SuppressWarnings("unused")
public class XSDValidatorUsingSAX {
	/**
	 * The counters and the result flag are written only by the handler, which sets result false
	 * for any message, warnings included.
	 */
	private int errorCount=0;
	private List<Element> warningElements=new ArrayList<Element>();
	private List<Element> errorElements=new ArrayList<Element>();
	private List<Element> fatalElements=new ArrayList<Element>();

	private int fatalCount;
	private int warningCount;
	private boolean result;


	public void validate(Document document, Source schemaFile) throws ValidationException {
		if(document==null) throw new ValidationException("The document to be validated was null");
		if(schemaFile==null) throw new ValidationException("The schema was null");
	
		try {
			// convert the JDOM document into a DOM tree
		      DOMSource domSource = new DOMSource(new DOMOutputter().output(document));		    

		    // create a SchemaFactory capable of understanding WXS schemas
		    SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

		    // load a WXS schema, represented by a Schema instance
		    Schema schema = factory.newSchema(schemaFile);
		    

		    Validator validator = schema.newValidator();
		    // The handler keeps this validator so it can ask it for the current element node.
		    validator.setErrorHandler(new MyErrorHandler(validator));
		    validator.validate(domSource);
		} catch (JDOMException e) {
		    ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		} catch (SAXException e) {
		    ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		} catch (IOException e) {
		    ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		}
	}

	/**
	 * Warnings come first, then errors, then fatal errors. Cloning leaves the stored elements
	 * without a parent, so the report can be built more than once.
	 */
	public Document getValidationReport() {
		Document result = new Document();

		Element rootElement = new Element("ValidationReport");
		rootElement.addContent(copyElements(warningElements));
		rootElement.addContent(copyElements(errorElements));
		rootElement.addContent(copyElements(fatalElements));

		result.setRootElement(rootElement);
		return result;
	}

	private static List<Element> copyElements(List<Element> elements) {
		List<Element> copies = new ArrayList<Element>();
		for (Element element : elements) {
			copies.add((Element) element.clone());
		}
		return copies;
	}

	/**
	 * Inner rather than static, so it writes the enclosing validator's lists and counters.
	 */
	private class MyErrorHandler implements ErrorHandler {		
		private Validator validator;

		
		public MyErrorHandler(Validator validator) {
			super();
			this.validator = validator;
		}

		@Override
		public void warning(SAXParseException e) throws SAXException ,
	  	SAXNotRecognizedException,
		  SAXNotSupportedException{
			// getProperty may throw SAXNotRecognizedException or SAXNotSupportedException, which
			// the signature passes on.
			ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");
			warningElements.add(ReportGenerator.generateWarningReportElement(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
			warningCount++;
			result=false;
		}

		@Override
		public void error(SAXParseException e) throws SAXException ,
	  	SAXNotRecognizedException,
		  SAXNotSupportedException{
			ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");
			errorElements.add(ReportGenerator.generateErrorReportElement(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
			errorCount++;
			result=false;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException ,
	  	SAXNotRecognizedException,
		  SAXNotSupportedException{
			ElementNSImpl element = (ElementNSImpl) validator.getProperty("http://apache.org/xml/properties/dom/current-element-node");
			fatalElements.add(ReportGenerator.generateFatalReportElement(e.getLineNumber(), e.getColumnNumber(), XercesXPathCalculator.getElementXPath(element), e.getMessage()));
			fatalCount++;
			result=false;
		}		
	}
}
