/*
 * Checks PRPA_IN201301UV02 messages with the HL7Validator registered for Actor.PAT_IDENTITY_SRC
 * and Transaction.ITI_44, sharing one validator and one PIX manager marshaller looked up at class
 * load. The JAXB overload marshals the object to JDOM, prints the resulting XML to standard
 * output, and then validates it. The Document overload skips both marshalling and printing.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.ihe.hl7.validation.HL7Validator;
import com.lanbelor.ihe.hl7.validation.NoHL7ValidatorFound;
import com.lanbelor.ihe.tf.Actor;
import com.lanbelor.ihe.tf.MessageType;
import com.lanbelor.ihe.tf.Transaction;
import com.lanbelor.xml.validation.ValidationException;
import com.lanbelor.xml.validation.ValidationReport;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;

public class RecordAddedValidator {

	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;

	static {

		// Any of the three exceptions is printed and not rethrown, so the class loads even when a
		// lookup fails, and an unassigned field stays null.
		try {
			hl7Validator = HL7Validator.getHL7Validator(
					Actor.PAT_IDENTITY_SRC, Transaction.ITI_44,
					MessageType.PRPA_IN201301UV02);
			PIX_MANAGER_MARSHALLER = MarshallerProvider
					.getPixManagerMarshaller();

		} catch (NoHL7ValidatorFound ex) {
			ex.printStackTrace();
		} catch (ValidationException ve) {
			ve.printStackTrace();
		} catch (JAXBException jaxb) {
			jaxb.printStackTrace();
		}

	}

	public static ValidationReport validate(PRPAIN201301UV02 prpain201301uv02)
			throws ValidationException {
		// The marshaller builds its output into this JDOMResult, from which the Document is taken
		// for printing and validation.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PIX_MANAGER_MARSHALLER.marshal(prpain201301uv02, marshallingResult);

			Document doc = marshallingResult.getDocument();

			// Every call on the JAXB path writes the whole pretty-printed message to System.out,
			// so output grows with each validated message.
			System.out.println(new XMLOutputter(Format.getPrettyFormat())
					.outputString(doc));
			
			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// JAXB errors leave as ValidationException with the original message and stack trace.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document prpain201301uv02)
			throws ValidationException {

		return hl7Validator.validate(prpain201301uv02);
	}
}
