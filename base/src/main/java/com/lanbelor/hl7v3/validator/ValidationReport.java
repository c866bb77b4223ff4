/*
 * Accumulates schema messages while a validator's handler appends to the two live lists, then
 * answers validity and renders the messages as text.
 */
package com.lanbelor.hl7v3.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of validating an HL7 v3 message against its schema.
 */
public class ValidationReport {

    private final List<String> errors = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    /**
     * @return true if there is no error
     */
    public boolean isValid() {
        // Warnings never make a report invalid.
        return errors.isEmpty();
    }

    /**
     * The live list itself; HL7V3Validator's error handler adds to it directly.
     */
    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * @return the errors and warnings, one per line
     */
    @Override
    public String toString() {
        // Errors come first, then warnings; an empty report gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String e : errors) {
            sb.append("ERROR: ").append(e).append('\n');
        }
        for (String w : warnings) {
            sb.append("WARNING: ").append(w).append('\n');
        }
        return sb.toString();
    }
}
