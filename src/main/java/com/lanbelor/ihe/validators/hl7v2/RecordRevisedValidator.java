/*
 * Turns a PRPA_IN201301UV02 object into a JDOM document with a static marshaller and returns the
 * verdict of the HL7 validator chosen for the patient identity source actor, transaction ITI-44
 * and that message type. Both static fields are assigned once, at class initialisation.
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
public class RecordRevisedValidator {
	
	private static HL7Validator hl7Validator;

	private static Marshaller PIX_MANAGER_MARSHALLER;
	
    static {
    	try {
    		// The lookup runs first, so its failure also skips the marshaller line. All three
    		// exception types are printed and swallowed.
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

		JDOMResult marshallingResult = new JDOMResult();
    	try {
			PIX_MANAGER_MARSHALLER.marshal(obj, marshallingResult);
		} catch (JAXBException e) {
			// Converts the marshalling error into the declared ValidationException, copying its
			// message and stack trace.
			ValidationException validationException = new ValidationException(e.getMessage());
			validationException.setStackTrace(e.getStackTrace());
			throw validationException;
		}
    	return hl7Validator.validate(marshallingResult.getDocument());
    }
}
