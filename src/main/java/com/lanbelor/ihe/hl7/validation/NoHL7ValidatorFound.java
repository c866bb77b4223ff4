/*
 * Checked exception that HL7Validator.getHL7Validator throws when no profile, or no schema name,
 * matches the requested actor, transaction and message type.
 */
package com.lanbelor.ihe.hl7.validation;

public class NoHL7ValidatorFound extends Exception {
	private static final long serialVersionUID = 5386354026904440078L;

	public NoHL7ValidatorFound() {
	}

	public NoHL7ValidatorFound(String message, Throwable cause) {
		super(message, cause);
	}

	public NoHL7ValidatorFound(String message) {
		super(message);
	}

	public NoHL7ValidatorFound(Throwable cause) {
		super(cause);
	}
}
