/*
 * Checks QUQI_IN000003UV01 messages with the HL7Validator registered for Actor.PDC and
 * Transaction.ITI_47, using the PDQ supplier marshaller instead of the PIX manager one. Both are
 * looked up once in a static block. validate either marshals a JAXB QUQIIN000003UV01Type into a
 * JDOM document first, or validates a given Document directly, and returns the HL7Validator's
 * report.
 */
package com.lanbelor.ihe.validators.hl7v3;

import com.lanbelor.hl7v3.util.MarshallerProvider;
import com.lanbelor.hl7v3.ws.common.QUQIIN000003UV01Type;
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

public class QueryContinuationValidator {

	private static HL7Validator hl7Validator;

	private static Marshaller PDQ_SUPPLIER_MARSHALLER;

	static {

		// Each failure is printed and swallowed, so the class still loads, and a field left
		// unassigned stays null for the validate methods.
		try {
			hl7Validator = HL7Validator.getHL7Validator(Actor.PDC,
					Transaction.ITI_47, MessageType.QUQI_IN000003UV01);
			PDQ_SUPPLIER_MARSHALLER = MarshallerProvider.getPdqSupplierMarshaller();

		} catch (NoHL7ValidatorFound ex) {
			ex.printStackTrace();
		} catch (ValidationException ve) {
			ve.printStackTrace();
		} catch (JAXBException jaxb) {
			jaxb.printStackTrace();
		}

	}

	public static ValidationReport validate(QUQIIN000003UV01Type quqiin000003uv01)
			throws ValidationException {
		// The PDQ supplier marshaller writes into this JDOMResult, which then yields the Document
		// passed to the validator.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PDQ_SUPPLIER_MARSHALLER.marshal(quqiin000003uv01, marshallingResult);

			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// JAXBException becomes ValidationException, copying its message and stack trace, so
			// only the declared exception type escapes.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document quqiin000003uv01)
			throws ValidationException {

		return hl7Validator.validate(quqiin000003uv01);
	}
}
