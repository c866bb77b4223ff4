/*
 * Checked exception carrying only a message text, with no cause attached.
 */
package com.lanbelor.ihe.transform;

/**
 * A document could not be transformed (e.g. an HL7 v2 profile into an XML schema).
 */
public class TransformationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformationException(String message) {
		super(message);
	}
}
