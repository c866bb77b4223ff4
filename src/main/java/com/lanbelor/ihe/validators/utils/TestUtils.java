/*
 * Test helpers that load XML and HL7 v2 message files, list test input files in a folder, and
 * compare validator output with an XML report of incidents. The report lookups read incident
 * elements in one fixed report namespace. They filter those elements by severity and by a systemID
 * that ends with a given file name, then pull out a line number and a description. The comparison
 * methods chain: the list equals calls contains for each incident, contains calls the
 * single-result equals, and that uses getErrorLineNumber and getErrorCause. Most lookups return
 * null instead of an empty list when nothing matches, and read failures are printed rather than
 * thrown.
 */
package com.lanbelor.ihe.validators.utils;

import com.lanbelor.ihe.hl7.validation.HL7Validator;
import com.lanbelor.ihe.hl7.validation.NoHL7ValidatorFound;
import com.lanbelor.ihe.tf.Actor;
import com.lanbelor.ihe.tf.MessageType;
import com.lanbelor.ihe.tf.Transaction;
import com.lanbelor.xml.validation.ValidationException;
import com.lanbelor.xml.validation.ValidationReport;
import com.lanbelor.xml.validation.ValidationResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

public class TestUtils {
	
	/**
	 * Demo entry point: parses two XML files and runs the HL7 v3 validation check; the parsed
	 * documents are discarded, so the two reads only show whether parsing prints a stack trace.
	 */
	public static void main(String[] args){
		readDocument("../MileZo/messages/v3/PDQQueryResponse/RSP_K21(3).xml");
		readDocument("../SpiritHL7V3Logic/src/com/lanbelor/hl7v3/schema/HL7V3/NE2008/multicacheschemas/PRPA_IN201306UV02.xsd");
		try {
			testV3();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads and returns an XML document located by {@code fileName} using Jdom API.
	 * @param fileName the XML document file path
	 * @return the generated JDoc document
	 */
	public static Document readDocument(String fileName) {
		final SAXBuilder builder = new SAXBuilder();

		try {
			final Document doc = builder.build(fileName);
			return doc;
		} catch (final JDOMException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// Reached only after a parse or I/O failure, so callers must check the result for null.
		return null;
	}

	/**
	 * Reads and returns an XML document located by {@code fileName} using DOM API.
	 * @param fileName the XML document file path
	 * @return the generated W3C document
	 */
	public static org.w3c.dom.Document readDOMDocument(String fileName) {
		// Stays null if the parser cannot be configured or the file cannot be read or parsed.
		org.w3c.dom.Document document = null;

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder loader = factory.newDocumentBuilder();
			document = loader.parse(fileName);
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Joins the file's lines with a carriage return after each one, which is the HL7 v2 segment
	 * separator, and drops the original line endings; a file with lines MSH|... and PID|...
	 * becomes MSH|...\rPID|...\r. On an I/O error the exception is swallowed and whatever was read
	 * so far, possibly an empty string, is returned.
	 */
	public static String readHL7File(final String fileName) {
		BufferedReader in;
		final StringBuffer stringBuffer = new StringBuffer("");

		try {
			in = new BufferedReader(new FileReader(fileName));

			String str;
			while ((str = in.readLine()) != null) {
				stringBuffer.append(str);
				stringBuffer.append("\r");
			}
			in.close();
		} catch (final IOException e) {

		}

		return stringBuffer.toString();
	}

	/**
	 * Looks up the validator for the given actor, transaction and message type, validates one
	 * parsed response file and prints the report; a missing validator or a validation failure is
	 * printed, not thrown.
	 */
	private static void testV3() {
		HL7Validator v3Validator;
		try {
			v3Validator = HL7Validator.getHL7Validator(Actor.PDS, Transaction.ITI_47, MessageType.PRPA_IN201306UV02);
			final Document messageContent = TestUtils.readDocument("/Users/jdoe/Documents/workspace/MileZo/messages/v3/PDQQueryResponse/RSP_K21(1).xml");
			final ValidationReport validationReport = v3Validator.validate(messageContent);
			System.out.println(validationReport);
		} catch (final NoHL7ValidatorFound e) {
			e.printStackTrace();
		} catch (final ValidationException e) {
			e.printStackTrace();
		}
	}

	private static void testV2() {
		HL7Validator v2Validator;
		try {
			v2Validator = HL7Validator.getHL7Validator(Actor.PDS, Transaction.ITI_21, MessageType.RSP_K21);
			final String messageContent = TestUtils.readHL7File("/Users/jdoe/Documents/workspace/MileZo/messages/v2/RSP_K21/RSP_K21(3).hl7");
		} catch (final NoHL7ValidatorFound e) {
			e.printStackTrace();
		} catch (final ValidationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the document pretty-printed to filePath; an IOException is ignored, so the caller
	 * cannot tell whether the write succeeded.
	 */
	public static void saveXMLFile(final String filePath, final Document doc){
		XMLOutputter sortie;
		try
		{
			sortie = new XMLOutputter( Format.getPrettyFormat());
			sortie.output(doc, new FileOutputStream(filePath));
	
		} catch (IOException e)
		{
		}

	}
	/**
	 * Overwrites any existing file with fileContent using the platform default encoding; unlike
	 * saveXMLFile, I/O errors propagate to the caller.
	 */
	public static void saveFile(final String filePath, final String fileContent) throws IOException {

		final FileWriter fstream = new FileWriter(filePath);
		final BufferedWriter out = new BufferedWriter(fstream);
		out.write(fileContent);
		out.close();
	}

	/**
	 * Builds one single-element row per entry that passes the filter, each holding folderPath and
	 * the file name joined by a slash, e.g. folder data and a.xml give data/a.xml. Entries that
	 * are not plain files keep a row whose only value is null. Returns null when listFiles does,
	 * i.e. when the path is not a readable directory.
	 */
	public static Collection<Object[]> getTestFilesFromFolder(String folderPath, FilenameFilter filenameFilter){
		File folder = new File(folderPath);
		File[] listOfFiles = folder.listFiles(filenameFilter);
		if(listOfFiles==null)
			return null;
	    Object[][] data= new Object[listOfFiles.length][1];

	    for (int i = 0; i < listOfFiles.length; i++) {
	      if (listOfFiles[i].isFile()) {
	        Object[] object = {folderPath+"/"+listOfFiles[i].getName()};
	        data[i] = object;
	      } 
	    }
	    return Arrays.asList(data);
	}

	public static List<Element> getValidationElementsByXMLFile(Document resultDocument, final String fileName){
		Iterator<Element> iterator = resultDocument.getRootElement().getDescendants(new Filter() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean matches(Object obj) {
				try {
				    Element elt = Element.class.cast(obj);
				    if(elt==null)
				    	return true;
				    if(!elt.getText().endsWith(fileName))
				    	return false;
				    return true;
					
				} catch (ClassCastException e) {
				    // Non-element descendants such as text or comments fail the cast and are
				    // rejected here.
				    return false;
				}
			}
		});
		
		List<Element> result = new ArrayList<Element>();
		while(iterator.hasNext())
			result.add(iterator.next().getParentElement());
		if(result.size()>0)
			return result;
		return null;
	}
	
	/**
	 * Keeps the incident children of the root whose trimmed systemID ends with fileName and whose
	 * severity is error in any letter case. Each incident must have both systemID and severity
	 * children, or the chained calls throw NullPointerException; returns null when none match.
	 */
	public static List<Element> getErrorElementsByXMLFile(Document resultDocument, final String fileName){
		List<Element> incidentElements = resultDocument.getRootElement().getChildren("incident",Namespace.getNamespace("http://www.oxygenxml.com/ns/report"));
		List<Element> result = new ArrayList<Element>();
		if(incidentElements!=null)
			for(Element elt : incidentElements){
				if(elt.getChild("systemID", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getText().trim().endsWith(fileName) && elt.getChild("severity", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getText().trim().equalsIgnoreCase("error"))
					result.add(elt);
			}
		if(result.size()>0)
			return result;
		return null;
	}

	
	/**
	 * Same selection as getErrorElementsByXMLFile, but for severity warning.
	 */
	public static List<Element> getWarningElementsByXMLFile(Document resultDocument, final String fileName){
		List<Element> incidentElements = resultDocument.getRootElement().getChildren("incident",Namespace.getNamespace("http://www.oxygenxml.com/ns/report"));
		List<Element> result = new ArrayList<Element>();
		if(incidentElements!=null)
			for(Element elt : incidentElements)
				if(elt.getChild("systemID", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getText().trim().endsWith(fileName) && elt.getChild("severity", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getText().trim().equalsIgnoreCase("warning"))
					result.add(elt);
		if(result.size()>0)
			return result;
		return null;
	}

	/**
	 * Reads location/start/line from the incident; if any of these children is missing the chain
	 * throws NullPointerException and -1 is returned. Non-numeric line text is not caught and
	 * raises NumberFormatException.
	 */
	public static Integer getErrorLineNumber(Element errorElement){
		try {
			return new Integer(errorElement.getChild("location", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).
					getChild("start", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).
					getChild("line", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getText());
		} catch (NullPointerException nullPointerException) {
			return -1;
		}
	}

	/**
	 * Returns the description text with whitespace collapsed, or null when the incident has no
	 * description child.
	 */
	public static String getErrorCause(Element errorElement){
		try {
			return errorElement.getChild("description", Namespace.getNamespace("http://www.oxygenxml.com/ns/report")).getTextNormalize();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * Treats null and empty lists alike: both empty gives true, and only one empty gives false.
	 * Otherwise the sizes must match and each error element must match some result; matches are
	 * not paired off, so one result can account for several elements.
	 */
	public static boolean equals(List<ValidationResult> validationResults, List<Element> errorElements){
		if((validationResults==null || validationResults.size()==0) && (errorElements==null || errorElements.size()==0))
			return true;
		if((validationResults==null || validationResults.size()==0) || (errorElements==null || errorElements.size()==0))
			return false;
		if(validationResults.size()!=errorElements.size())
			return false;
		for(Element errorElement : errorElements)
			if(!contains(validationResults, errorElement))
				return false;
		return true;
	}
	
	/**
	 * A null or empty list contains only a null element; otherwise it scans for a result that
	 * matches through the single-result equals.
	 */
	public static boolean contains(List<ValidationResult> validationResults, Element errorElement){
		if((validationResults==null || validationResults.size()==0) && errorElement == null)
			return true;
		if((validationResults==null || validationResults.size()==0) || errorElement == null)
			return false;
		for(ValidationResult validationResult:validationResults)
			if(equals(validationResult, errorElement))
				return true;
		return false;
	}
	

	public static boolean equals(ValidationResult validationResult, Element errorElement){
		if(validationResult==null)
			return errorElement==null;
		if(errorElement == null)
			return false;
		boolean isLineNumberCorrect=true, isCauseCorrect=true;
		if(validationResult.getLineNumber()!=getErrorLineNumber(errorElement))
			isLineNumberCorrect=false;
		String errorCause = getErrorCause(errorElement);
		// A null cause matches only an incident that has no description.
		if(validationResult.getCause()==null){
			if(errorCause!=null)
				isCauseCorrect=false;
		}
		else if(!validationResult.getCause().trim().equalsIgnoreCase(errorCause))
			isCauseCorrect=false;
		return isLineNumberCorrect || isCauseCorrect;
	}
	
}
