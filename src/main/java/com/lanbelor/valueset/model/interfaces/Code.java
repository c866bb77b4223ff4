package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeItem;

/**
 * A code of a value set: the code, its display name in the language of its code system, and the
 * code system it belongs to (OID and name; those of its scheme set unless it names its own).
 */
public interface Code extends CodeItem {

	/** the code, e.g. "F" */
	String code();

	/** the display name, e.g. "Female"; the code when none is configured */
	String displayName();

	/** OID of the code system, e.g. "2.16.840.1.113883.5.1" */
	String codeSystem();

	/** name of the code system, e.g. "HL7 AdministrativeGender" */
	String codeSystemName();
}
