/*
 * A checked exception that carries only a message, with no cause kept, so the underlying error
 * must be described in the text.
 */
package com.lanbelor.xml.validation;

/**
 * A document could not be validated (it was missing, the schema could not be compiled, it
 * could not be converted or read).
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
