/*
 * Checks PRPA_IN201309UV02 messages with the HL7Validator registered for
 * Actor.PAT_IDENTITY_CONSUMER and Transaction.ITI_45. The validator and the PIX manager marshaller
 * are resolved once in a static block and shared by every call. A JAXB object is marshalled to a
 * JDOM tree before validation, while a JDOM Document goes to the validator unchanged.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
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

public class GetIdentifiersValidator {

	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;

	static {

		// The three catches print and continue, so the class loads even if a lookup fails, leaving
		// that field null for later validate calls.
		try {
			hl7Validator = HL7Validator.getHL7Validator(
					Actor.PAT_IDENTITY_CONSUMER, Transaction.ITI_45,
					MessageType.PRPA_IN201309UV02);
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

	public static ValidationReport validate(PRPAIN201309UV02 prpain201309uv02)
			throws ValidationException {
		// JDOMResult is the transform target that turns the JAXB output into a JDOM Document for
		// HL7Validator.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PIX_MANAGER_MARSHALLER.marshal(prpain201309uv02, marshallingResult);

			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// The JAXB error is wrapped in ValidationException, keeping its message and stack
			// trace, to match the method's declared exception.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document prpain201309uv02)
			throws ValidationException {

		return hl7Validator.validate(prpain201309uv02);
	}
}
