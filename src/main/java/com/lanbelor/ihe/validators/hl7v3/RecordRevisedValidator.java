/*
 * Checks PRPA_IN201302UV02 messages with the HL7Validator registered for Actor.PAT_IDENTITY_SRC
 * and Transaction.ITI_44. The validator and the PIX manager marshaller are fetched once in a
 * static block. A JAXB object is marshalled into a JDOM tree and then validated, while a Document
 * is validated directly. Both overloads return the shared validator's report.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201302UV02;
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

public class RecordRevisedValidator {

	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;

	static {

		// Exceptions are printed, not rethrown, so the class still loads, and any field not yet
		// set stays null for later validate calls.
		try {
			hl7Validator = HL7Validator.getHL7Validator(
					Actor.PAT_IDENTITY_SRC, Transaction.ITI_44,
					MessageType.PRPA_IN201302UV02);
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

	public static ValidationReport validate(PRPAIN201302UV02 prpain201302uv02)
			throws ValidationException {
		// JDOMResult is the target that lets the JAXB marshaller produce a JDOM Document for the
		// validator.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PIX_MANAGER_MARSHALLER.marshal(prpain201302uv02, marshallingResult);

			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// The JAXB failure is rewrapped as ValidationException with its message and stack
			// trace, keeping the declared exception contract.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document prpain201302uv02)
			throws ValidationException {
		return hl7Validator.validate(prpain201302uv02);

	}
}
