/*
 * Runs a PRPA_IN201301UV02 object through the HL7 validator for the patient identity source actor,
 * transaction ITI-44 and that message type. It marshals the object to a JDOM document with a
 * shared static marshaller, then returns the validator's report on that document unchanged.
 */
package com.lanbelor.ihe.validators.hl7v2;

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

import org.jdom.transform.JDOMResult;

@SuppressWarnings("deprecation")
@Deprecated
public class CancelQueryValidator {
	
	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;
	
    static {
    	try {
    		// Executed once when the class loads. Failures are printed rather than rethrown, and a
    		// failed lookup also skips the marshaller assignment.
    		hl7Validator = HL7Validator.getHL7Validator(Actor.PAT_IDENTITY_SRC, Transaction.ITI_44, MessageType.PRPA_IN201301UV02);
    		PIX_MANAGER_MARSHALLER = MarshallerProvider.getPixManagerMarshaller();
		} catch (NoHL7ValidatorFound e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			e.printStackTrace();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
    }
    
	public static ValidationReport validate(PRPAIN201301UV02 obj) throws ValidationException {

		// A fresh result object on each call keeps the documents of separate calls apart. The
		// marshal call fills it, and getDocument reads it back.
		JDOMResult marshallingResult = new JDOMResult();
    	try {
			PIX_MANAGER_MARSHALLER.marshal(obj, marshallingResult);
		} catch (JAXBException e) {
			ValidationException validationException = new ValidationException(e.getMessage());
			validationException.setStackTrace(e.getStackTrace());
			throw validationException;
		}
    	return hl7Validator.validate(marshallingResult.getDocument());
    }
}
