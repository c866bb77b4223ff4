/*
 * Checked exception for a value that is not a valid HL7 time stamp.
 */
package com.lanbelor.hl7.datetime;

/**
 * A value is not a valid HL7 date/time.
 */
public class DataTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataTypeException(String message) {
        super(message);
    }
}
