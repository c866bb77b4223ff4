/*
 * Validates HL7 messages by checking an XML form of them against an XSD schema. The static factory
 * getHL7Validator looks up the MessageProfile for an actor, transaction and message type, parses
 * that profile's schema with JDOM from the classpath folder for its HL7 version, and wraps it in
 * an XMLvsXSDValidator. validate(Message) converts the message to a JDOM document and hands it to
 * validate(Document), which runs that validator.
 */
package com.lanbelor.ihe.hl7.validation;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;

import com.lanbelor.ihe.tf.Actor;
import com.lanbelor.ihe.tf.MessageProfile;
import com.lanbelor.ihe.tf.MessageType;
import com.lanbelor.ihe.tf.MessageVersion;
import com.lanbelor.ihe.tf.Transaction;
import com.lanbelor.ihe.transform.ER7XMLTransformer;
import com.lanbelor.xml.tools.XMLTools;
import com.lanbelor.xml.validation.ValidationException;
import com.lanbelor.xml.validation.ValidationReport;
import com.lanbelor.xml.validation.XMLvsXSDValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.transform.sax.SAXSource;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMSource;

/*
 * Validates HL7 messages against the XSD schema of the message profile
 * selected by actor, transaction and message type.
 */
public class HL7Validator {
	/**
	 * Classpath folders for schema files; getHL7Validator appends a slash and the profile name to
	 * the folder that matches the profile's version.
	 */
	private final static String HL7_V3_PROFILES_LOCATION = "/com/lanbelor/ihe/schemas/hl7v3";
	private final static String HL7_V2_PROFILES_LOCATION = "/com/lanbelor/ihe/schemas/hl7v2";
	@SuppressWarnings("unused")
	private XMLvsXSDValidator validator;
	
	/**
	 * Shared static map from HL7 elementary data type codes to an XSD type; every entry put below
	 * maps to xsd:string.
	 */
	private static Hashtable<String, String> elementaryDataMap = new Hashtable<String, String>();
	
	static {
		elementaryDataMap.put("ST", "xsd:string"); // String Data - Differ from the TX data type by not being capable of supporting the presentation 
		//       formatting
		elementaryDataMap.put("IS", "xsd:string"); // Coded value from a user-defined or HL7-defined table
		elementaryDataMap.put("ID", "xsd:string"); // Values from a set of finite defined values specific to HL7
	    elementaryDataMap.put("DTM", "xsd:string"); // Date/Time with format:  [CCYYMMDDHHMM[SS[.S[S[S[S]]]]]]+/-ZZZZ
	    elementaryDataMap.put("NM", "xsd:string"); // Numeric values
		elementaryDataMap.put("TX", "xsd:string"); // Text with presentation format control
	    elementaryDataMap.put("DT", "xsd:string"); // Date format is:    YYYY[MM[DD]]
	    elementaryDataMap.put("SI", "xsd:string"); // Sequence ID	    
	 // "CX", "XPN", "XAD", "XTN", "XCN" composite datatypes
	}
	
	/**
	 * Private, so instances are built only through getHL7Validator.
	 */
	private HL7Validator(Document schema, MessageVersion messageVersion) throws ValidationException{
		validator = new XMLvsXSDValidator(schema);
	}
	
	/**
	 * The document is passed through XMLTools.reformatDocument, wrapped as a JDOMSource, and
	 * converted to an InputSource inside a SAXSource for the validator built at construction. JDOM
	 * and I/O failures are rethrown as ValidationException with the original message and stack
	 * trace.
	 */
	public ValidationReport validate(Document document) throws ValidationException {
		try {
			return validator.validate(new SAXSource(SAXSource.sourceToInputSource(
					new JDOMSource(XMLTools.reformatDocument(document)))));
		} catch (JDOMException e) {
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
	 * ER7XMLTransformer turns the HL7 message into a JDOM document, which validate(Document) then
	 * checks; conversion failures are rethrown as ValidationException in the same way.
	 */
	public ValidationReport validate(Message message) throws ValidationException{
		try {
			Document hl7MessageinXMLFormat = ER7XMLTransformer.transform(message);
			
			return validate(hl7MessageinXMLFormat);
		} catch (HL7Exception e) {
			ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		} catch (JDOMException e) {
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
	 * Resolves the schema for the actor, transaction and type. For example, PAT_IDENTITY_SRC,
	 * ITI_8 and ADT_A01 load "/com/lanbelor/ihe/schemas/hl7v2/1.3.6.1.4.12559.11.1.1.24.xsd".
	 */
	public static HL7Validator getHL7Validator(Actor actor, Transaction transaction, MessageType messageType) 
	throws NoHL7ValidatorFound, ValidationException {
		// All three keys must match. A null key or an unlisted combination, such as any lookup
		// with MessageType.ACK_A31, gives null and ends here.
		MessageProfile messageProfile = MessageProfile.getMessageProfile(actor, transaction, messageType);
		if (messageProfile == null) {
			throw new NoHL7ValidatorFound("No HL7Validator found for these inputs Actor=" + actor + ", Transaction=" + transaction + ", MessageType=" + messageType + " .");
		}
		// A profile with no schema file name is rejected the same way.
		if (messageProfile.getProfileName() == null) {
			throw new NoHL7ValidatorFound("No HL7Validator found for these inputs Actor=" + actor + ", Transaction=" + transaction + ", MessageType=" + messageType + " .");
		}
		
		SAXBuilder builder = new SAXBuilder();
		Document schema = null;
		try {
			InputStream in = null;
			// The version picks the folder: PDC, ITI_47 and PRPA_IN201305UV02 is an HL7V3 profile,
			// so the schema is read from /com/lanbelor/ihe/schemas/hl7v3/PRPA_IN201305UV02.xsd.
			if (messageProfile.getMessageVersion().equals(MessageVersion.HL7V2)) {
				System.out.println(HL7_V2_PROFILES_LOCATION + "/" + messageProfile.getProfileName());
				in = HL7Validator.class.getResourceAsStream(HL7_V2_PROFILES_LOCATION + "/" + messageProfile.getProfileName());
			}
			if (messageProfile.getMessageVersion().equals(MessageVersion.HL7V3)) {
				System.out.println(HL7_V3_PROFILES_LOCATION + "/" + messageProfile.getProfileName());
				in = HL7Validator.class.getResourceAsStream(HL7_V3_PROFILES_LOCATION + "/" + messageProfile.getProfileName());
			}
			// A schema that is not well-formed XML fails here with JDOMException.
			schema = builder.build(in);
			return new HL7Validator(schema, messageProfile.getMessageVersion());
		} catch (JDOMException e) {
			ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		} catch (IOException e) {
			ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		} catch (ValidationException e) {
			ValidationException ve = new ValidationException(e.getMessage());
			ve.setStackTrace(e.getStackTrace());
			throw ve;
		}
		
	}
}
