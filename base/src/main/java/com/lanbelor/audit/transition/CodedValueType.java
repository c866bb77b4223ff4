/*
 * Adds a code-system OID to the generated schema type. The constructor passes the code, the
 * code-system name and the display name twice to the generated superclass. It keeps the OID in its
 * own field, readable through getCodeSystem.
 */
package com.lanbelor.audit.transition;

/**
 * A coded value given as code, code system (OID), code system name and display name, the way the
 * HL7 coded types carry it. It is the coded value of the audit schema
 * ({@link generated.atna.dicom95.CodedValueType}); the display name is also the original text
 * (the DICOM "code meaning").
 */
public class CodedValueType extends generated.atna.dicom95.CodedValueType {

	/**
	 * The superclass never receives this value, so only callers holding this subclass can read it.
	 */
	private String codeSystem;

	/**
	 * @param code the code (csd-code)
	 * @param codeSystem OID of the code system, may be null
	 * @param codeSystemName name of the code system
	 * @param displayName display name and code meaning
	 */
	public CodedValueType(String code, String codeSystem, String codeSystemName, String displayName) {
		super(code, codeSystemName, displayName, displayName);
		this.codeSystem = codeSystem;
	}

	public String getCodeSystem() {
		return codeSystem;
	}
}
