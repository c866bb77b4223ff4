/*
 * Holds the outcome of one validation: a pass flag plus the warnings, errors and fatal errors
 * found. Callers add entries through the getters, which return the live lists, and toString
 * renders everything as plain text.
 */
package com.lanbelor.xml.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationReport {
	/**
	 * False until set; the no-argument constructor leaves it false.
	 */
	private boolean result;
	private List<ValidationResult> warnings = new ArrayList<ValidationResult>();
	private List<ValidationResult> errors = new ArrayList<ValidationResult>();
	private List<ValidationResult> fatalErrors = new ArrayList<ValidationResult>();
	
	
	
	public ValidationReport() {
		super();
	}
	
	public ValidationReport(boolean result) {
		super();
		this.result = result;
	}

	/**
	 * Stores the given lists as they are, so later changes to them show in this report.
	 */
	public ValidationReport(boolean result, List<ValidationResult> warnings,
			List<ValidationResult> errors, List<ValidationResult> fatalErrors) {
		super();
		this.result = result;
		this.warnings = warnings;
		this.errors = errors;
		this.fatalErrors = fatalErrors;
	}

	/**
	 * @return the result
	 */
	public boolean getResult() {
		return result;
	}
	/**
	 * @param result the result to set
	 */
	public void setResult(boolean result) {
		this.result = result;
	}
	/**
	 * @return the warnings
	 */
	public List<ValidationResult> getWarnings() {
		// Returns the stored list itself, which the validator appends to during validation.
		return warnings;
	}
	/**
	 * @param warnings the warnings to set
	 */
	public void setWarnings(List<ValidationResult> warnings) {
		this.warnings = warnings;
	}
	/**
	 * @return the errors
	 */
	public List<ValidationResult> getErrors() {
		return errors;
	}
	/**
	 * @param errors the errors to set
	 */
	public void setErrors(List<ValidationResult> errors) {
		this.errors = errors;
	}
	/**
	 * @return the fatalErrors
	 */
	public List<ValidationResult> getFatalErrors() {
		return fatalErrors;
	}
	/**
	 * @param fatalErrors the fatalErrors to set
	 */
	public void setFatalErrors(List<ValidationResult> fatalErrors) {
		this.fatalErrors = fatalErrors;
	}
	
	
	/**
	 * Null or empty lists are skipped. Example: a passing report with two warnings renders as
	 * ***SUCCESS***, then ***2 WARNINGS*****, then each warning's toString on its own line, then a
	 * closing line of asterisks.
	 */
	@Override
	public String toString(){
		String report = "";
		if(result){
			report += "***SUCCESS***";
		} else {
			report += "***FAILED****";
		}
		
		if(warnings != null && warnings.size() > 0){
			report += "\n***" + warnings.size() + " WARNINGS*****";
			for (ValidationResult validationResult : warnings) {
				report += "\n" + validationResult;
			}
			report += "\n*************";
		}
		
		if(errors != null && errors.size() > 0){
			report += "\n***" + errors.size() + " ERRORS*****";
			for (ValidationResult validationResult : errors) {
				report += "\n" + validationResult;
			}
			report += "\n*************";
		}
		
		if(fatalErrors != null && fatalErrors.size() > 0){
			report += "\n***" + fatalErrors.size() + " FATALERRORS*****";
			for (ValidationResult validationResult : fatalErrors) {
				report += "\n" + validationResult;
			}
			report += "\n*************";
		}
		return report;
	}
	
}
