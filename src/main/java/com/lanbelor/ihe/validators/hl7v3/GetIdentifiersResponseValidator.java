/*
 * Checks PRPA_IN201310UV02 messages with the HL7Validator registered for
 * Actor.PAT_IDENTITY_X_REF_MGR and Transaction.ITI_45. A static block looks up the validator and
 * the marshaller once, when the class loads. One validate overload first marshals a JAXB object
 * into a JDOM document; the other takes a document directly. Both return the validator's report.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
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

public class GetIdentifiersResponseValidator {

	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;

	static {

		// A failure here is only printed, and the class still loads. A field not yet assigned
		// stays null, so both validate methods rely on these lookups having succeeded.
		try {
			hl7Validator = HL7Validator.getHL7Validator(
					Actor.PAT_IDENTITY_X_REF_MGR, Transaction.ITI_45,
					MessageType.PRPA_IN201310UV02);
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

	public static ValidationReport validate(PRPAIN201310UV02 prpain201310uv02)
			throws ValidationException {
		// The marshaller builds its tree into this JDOMResult, and getDocument() then hands that
		// tree to the validator.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PIX_MANAGER_MARSHALLER.marshal(prpain201310uv02, marshallingResult);

			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// JAXB failures are rethrown as ValidationException with the same message and stack
			// trace, so callers handle one checked type.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document prpain201310uv02)
			throws ValidationException {

		return hl7Validator.validate(prpain201310uv02);
	}
}
