/*
 * Checked exception for messages that cannot be mapped, carrying a text and, when it wraps another
 * failure, that cause.
 */
package com.lanbelor.hl7v3.mapping;

/**
 * A message cannot be mapped between HL7 v2 and HL7 v3.
 */
public class MappingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }

    public MappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
