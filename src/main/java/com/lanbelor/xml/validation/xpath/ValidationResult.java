/*
 * Collects the outcome of one validation run into four lists: fatal, error, warning and success.
 * It reports it either as a single pass/fail flag or as a readable text report. The list getters
 * create their lists on first access, so callers can add to them without checking for null, and a
 * setter that is passed null is undone by the next getter call.
 */
package com.lanbelor.xml.validation.xpath;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {

    private List<ValidationResultUnit> fatalUnits;

    private List<ValidationResultUnit> errordUnits;

    private List<ValidationResultUnit> warningUnits;

    private List<ValidationResultUnit> successUnits;

    /**
     * Fails on any fatal or error entry, while warnings alone still give true; an empty result
     * counts as valid.
     */
    public boolean getResult() {
        if (this.getFatalUnits().size() > 0 || this.getErrorUnits().size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * Lazily creates the list, so the same instance is returned and mutated by every later call.
     */
    public List<ValidationResultUnit> getFatalUnits() {
        if (this.fatalUnits == null) this.fatalUnits = new ArrayList<ValidationResultUnit>();
        return this.fatalUnits;
    }

    public void setFatalUnits(List<ValidationResultUnit> fatalUnits) {
        this.fatalUnits = fatalUnits;
    }

    public List<ValidationResultUnit> getErrorUnits() {
        if (this.errordUnits == null) this.errordUnits = new ArrayList<ValidationResultUnit>();
        return this.errordUnits;
    }

    public void setErrordUnits(List<ValidationResultUnit> errordUnits) {
        this.errordUnits = errordUnits;
    }

    public List<ValidationResultUnit> getWarningUnits() {
        if (this.warningUnits == null) this.warningUnits = new ArrayList<ValidationResultUnit>();
        return this.warningUnits;
    }

    public void setWarningUnits(List<ValidationResultUnit> warningUnits) {
        this.warningUnits = warningUnits;
    }

    public List<ValidationResultUnit> getSuccessUnits() {
        if (this.successUnits == null) this.successUnits = new ArrayList<ValidationResultUnit>();
        return this.successUnits;
    }

    public void setSuccessUnits(List<ValidationResultUnit> successUnits) {
        this.successUnits = successUnits;
    }

    /**
     * Lists failures by severity (fatal, then error, then warning) under a header, one entry per
     * line; successes are counted for the result but never printed.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("");
        if (this.getResult()) {
            buffer.append("DOCUMENT IS VALID" + "\n");
        } else {
            buffer.append("DOCUMENT IS NOT VALID" + "\n");
        }
        if (this.getFatalUnits().size() > 0) {
            buffer.append("*****FATAL ERRORS*****" + "\n");
            for (ValidationResultUnit validationResultUnit : this.getFatalUnits()) {
                buffer.append(validationResultUnit + "\n");
            }
        }
        if (this.getErrorUnits().size() > 0) {
            buffer.append("*****ERRORS*****" + "\n");
            for (ValidationResultUnit validationResultUnit : this.getErrorUnits()) {
                buffer.append(validationResultUnit + "\n");
            }
        }
        if (this.getWarningUnits().size() > 0) {
            buffer.append("*****WARNINGS*****" + "\n");
            for (ValidationResultUnit validationResultUnit : this.getWarningUnits()) {
                buffer.append(validationResultUnit + "\n");
            }
        }
        return buffer.toString();
    }

}
