/*
 * Validates a PRPA_IN201305UV02 message with the rules looked up for the PDC actor on ITI-47. A
 * static initializer sets the shared validator and PDQ supplier marshaller once. The object
 * overload marshals a PRPAIN201305UV02 into JDOM before validating. The document overload hands
 * its input straight to the same validator.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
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
import org.jdom.transform.JDOMResult;

public class FindCandidatesValidator {
	private static HL7Validator hl7Validator;
	private static Marshaller PDQ_SUPPLIER_MARSHALLER;
	
	static{
		// Exceptions from either lookup are printed to standard error, and class initialization
		// carries on.
		try {
			hl7Validator = HL7Validator.getHL7Validator(Actor.PDC,
					Transaction.ITI_47, MessageType.PRPA_IN201305UV02);

			PDQ_SUPPLIER_MARSHALLER = MarshallerProvider.getPdqSupplierMarshaller();
		} catch (NoHL7ValidatorFound e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			e.printStackTrace();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	public static ValidationReport validate(PRPAIN201305UV02 prpain201305uv02) throws ValidationException {
		JDOMResult marshallingResult = new JDOMResult();
		// The marshalled output lands in the JDOMResult, and getDocument supplies it to the
		// validator.
		try {
			PDQ_SUPPLIER_MARSHALLER.marshal(prpain201305uv02, marshallingResult);
			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException e) {
			// Only JAXB errors are converted here. The new exception keeps their message and stack
			// trace.
			ValidationException validationException = new ValidationException(e.getMessage());
			validationException.setStackTrace(e.getStackTrace());
			throw validationException;
		}
	}
	
	public static ValidationReport validate(Document prpain201305uv02) throws ValidationException {
		return hl7Validator.validate(prpain201305uv02);
	}
}
