/*
 * Holds one named HL7 v2 validation as an ordered map from Terser path to regular expression,
 * filled from a code map or by the caller; Hl7Validator applies the rules in this order.
 */
package com.lanbelor.adapter.validation.hl7;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.util.LinkedHashMap;

/**
 * A named set of HL7 v2 validation rules: a field (Terser path, e.g. /PID-3-1) and the regular
 * expression its whole value must match; a field without value counts as "". So ".+" makes a
 * field required and "(|[MFOU])" allows it empty or one of the codes.
 */
public class Hl7ValidationCfg
{
	private final String name;
	private final LinkedHashMap<String, String> rules = new LinkedHashMap<String, String>();

	public Hl7ValidationCfg(String name)
	{
		this.name = name;
	}

	/** reads every item of the code map as field = item key, regular expression = item value */
	public Hl7ValidationCfg(String name, CodeMap cm)
	{
		this(name);
		// A null value becomes "", a pattern that only an empty field matches. A repeated key
		// keeps its first position but takes the later expression.
		for (CodeItem ci : cm.values())
			rules.put(ci.getKey(), ci.getValue() == null ? "" : ci.getValue());
	}

	public String getName()
	{
		return name;
	}

	public LinkedHashMap<String, String> getRules()
	{
		return rules;
	}

	public String toString()
	{
		return "Hl7ValidationCfg " + name + " " + rules;
	}
}
