/*
 * Contract for a code system list as CodeSystemImpl implements it: key lookups that either answer
 * null or throw, and iteration over the codes only.
 */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOB;

/**
 * A code system with its codes (e.g. all codes of LOINC the platform knows).
 */
public interface CodeSystem extends CodeList {

	/** @return the code, null if the code system has none with that key */
	Code code(String code) throws CodeSystemException;

	/** @throws CodeSystemException the code system has no code with that key */
	Code codeNN(String code) throws CodeSystemException;

	/**
	 * Yields only the children that are codes.
	 */
	IteratorCOB<Code> iteratorCodes();
}
