/*
 * Wraps a code, its coding scheme and a display name as a schema coded value, so the constant
 * tables can hand these entries straight to audit messages.
 */
package com.melvitro.log.base;

import generated.atna.dicom95.CodedValueType;

/**
 * A coded value of an audit message (code, code system, display name), as used for audit
 * source types, event IDs and participant object ID types. It is a {@link CodedValueType}, so
 * the audit messages can take it where the schema asks for a coded value.
 */
public class CodedEntry extends CodedValueType {

	public CodedEntry(String code, String codeSystemName, String displayName) {
		super(code, codeSystemName, displayName, displayName);
	}

	/**
	 * @return the code
	 */
	public String getId() {
		return getCode();
	}

	public String toString() {
		// The order is code, display name, scheme: the HL7 Adapter entry prints as 4^HL7
		// Adapter^RFC-3881.
		return code + "^" + displayName + "^" + codeSystemName;
	}
}
