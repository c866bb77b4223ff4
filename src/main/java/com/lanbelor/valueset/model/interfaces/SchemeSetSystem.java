/*
 * Root of a loaded value set configuration, as SchemeSetSystemLoader returns it. It reaches codes
 * through their scheme set, finds scheme sets by string or by SchemeSet.SchemeSets constant, finds
 * code systems by a string key, and iterates each kind of child separately.
 */
package com.lanbelor.valueset.model.interfaces;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOB;

/**
 * A configured system of scheme sets, value sets and code systems (one per
 * {@link com.lanbelor.codesystem.define.CodeSystemDef} and language). The NN methods throw where
 * the others answer null.
 */
public interface SchemeSetSystem extends CodeList {

	Code code(String schemeSet, String code) throws CodeSystemException;

	Code codeNN(String schemeSet, String code) throws CodeSystemException;

	/**
	 * The SchemeSets overloads take a SchemeSet.SchemeSets constant in place of the scheme set
	 * string.
	 */
	Code code(SchemeSet.SchemeSets schemeSet, String code) throws CodeSystemException;

	Code codeNN(SchemeSet.SchemeSets schemeSet, String code) throws CodeSystemException;

	SchemeSet schemeSet(String table) throws CodeSystemException;

	SchemeSet schemeSetNN(String table) throws CodeSystemException;

	SchemeSet schemeSet(SchemeSet.SchemeSets table) throws CodeSystemException;

	SchemeSet schemeSetNN(SchemeSet.SchemeSets table) throws CodeSystemException;

	IteratorCOB<SchemeSet> iteratorSchemeSet();

	IteratorCOB<ValueSet> iteratorValueSet();

	IteratorCOB<CodeSystem> iteratorCodeSystems();

	CodeSystem codeSystem(String cs) throws CodeSystemException;

	CodeSystem codeSystemNN(String cs) throws CodeSystemException;

	Code codeOfCodeSystem(String cs, String code) throws CodeSystemException;

	Code codeOfCodeSystemNN(String cs, String code) throws CodeSystemException;
}
