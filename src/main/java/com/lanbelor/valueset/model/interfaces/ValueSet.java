/*
 * Contract for value sets as ValueSetImpl implements it: a lookup by code key that answers null
 * when the key is missing, and an iterator over the codes only.
 */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOB;

/**
 * A value set: a named selection of codes, which may come from several code systems.
 */
public interface ValueSet extends CodeList {

	/** @return the code, null if the value set has none with that key */
	Code code(String code) throws CodeSystemException;

	IteratorCOB<Code> iteratorCodes();
}
