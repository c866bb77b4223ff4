/*
 * Checked exception raised for a value that cannot be placed in an HL7 v3 message; it carries only
 * a message, so callers must declare or catch it.
 */
package com.lanbelor.hl7v3.exception;

/**
 * A value given to a message or patient creator cannot be put into the HL7 v3 message (e.g. an
 * identifier without root).
 */
public class InvalidFieldException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFieldException(String message) {
        super(message);
    }
}
