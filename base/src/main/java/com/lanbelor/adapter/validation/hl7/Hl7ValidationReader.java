/*
 * Loads every HL7 validation from the HL7 code mapper once and hands each out by name.
 * readAllValidations reloads the mapper and swaps in a freshly built map.
 */
package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;

import java.util.LinkedHashMap;

/**
 * Reads the HL7 v2 validations: the code maps "&lt;name&gt;_Hl7Validation" of the HL7 code mapper
 * (&lt;configdir&gt;/codemaps/hl7/). They are read on first use and again by readAllValidations.
 */
public class Hl7ValidationReader
{
	public static final String MARKER = "_Hl7Validation";

	private static LinkedHashMap<String, Hl7ValidationCfg> validations = null;

	public static synchronized void readAllValidations() throws Exception
	{
		HL7CodeMapper.instance().reloadCM();
		LinkedHashMap<String, Hl7ValidationCfg> m = new LinkedHashMap<String, Hl7ValidationCfg>();
		// Each code map whose name ends in the marker becomes one validation named without it,
		// e.g. "ADT_Hl7Validation" gives "ADT".
		for (CodeMap cm : HL7CodeMapper.instance().getMapper().getFilteredCodeMaps(new String[] { ".*" + MARKER }).getMapCodes().values())
		{
			String name = cm.getName().substring(0, cm.getName().length() - MARKER.length());
			m.put(name, new Hl7ValidationCfg(name, cm));
		}
		// The new map replaces the old reference in one step, so a map already returned to a
		// caller is not changed by a reload.
		validations = m;
	}

	public static synchronized LinkedHashMap<String, Hl7ValidationCfg> getMapValidations() throws Exception
	{
		if (validations == null)
			readAllValidations();
		return validations;
	}

	/** @return the validation, null if there is none of that name */
	public static Hl7ValidationCfg getValidationCfg(String name) throws Exception
	{
		// A null name yields null without loading anything.
		return name == null ? null : getMapValidations().get(name);
	}
}
