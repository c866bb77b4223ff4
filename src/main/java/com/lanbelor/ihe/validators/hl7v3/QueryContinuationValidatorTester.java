/*
 * Marked @Deprecated, this class holds the same Actor.PDC, ITI_47, QUQI_IN000003UV01 validation as
 * QueryContinuationValidator, with its own static validator and PDQ supplier marshaller. It
 * declares no JUnit annotations or test methods. Its two static validate overloads behave like the
 * validator's: one marshals a JAXB object to JDOM and then validates it, the other validates a
 * Document as given.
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

@Deprecated
public class QueryContinuationValidatorTester {

	private static HL7Validator hl7Validator;

	private static Marshaller PDQ_SUPPLIER_MARSHALLER;

	static {

		// Lookup failures are only printed. A field not yet assigned when one is thrown remains
		// null, which a later validate call would depend on.
		try {
			hl7Validator = HL7Validator.getHL7Validator(Actor.PDC, Transaction.ITI_47,
					MessageType.QUQI_IN000003UV01);
			PDQ_SUPPLIER_MARSHALLER = MarshallerProvider
					.getPdqSupplierMarshaller();

		} catch (NoHL7ValidatorFound ex) {
			ex.printStackTrace();
		} catch (ValidationException ve) {
			ve.printStackTrace();
		} catch (JAXBException jaxb) {
			jaxb.printStackTrace();
		}

	}

	public static ValidationReport validate(
			QUQIIN000003UV01Type quqiin000003uv01) throws ValidationException {
		// The marshaller fills this JDOMResult, and its getDocument() feeds the validator.
		JDOMResult marshallingResult = new JDOMResult();
		try {
			PDQ_SUPPLIER_MARSHALLER.marshal(quqiin000003uv01, marshallingResult);

			return hl7Validator.validate(marshallingResult.getDocument());
		} catch (JAXBException jaxb) {
			// The rethrown ValidationException keeps the JAXB message and stack trace, so the
			// method throws only its declared type.
			ValidationException validationException = new ValidationException(
					jaxb.getMessage());
			validationException.setStackTrace(jaxb.getStackTrace());
			throw validationException;
		}
	}

	public static ValidationReport validate(Document quqiin000003uv01) throws ValidationException {
		
		return hl7Validator.validate(quqiin000003uv01);
	}
}
