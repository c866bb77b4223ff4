/*
 * Holds one named mapping as an insertion-ordered map from key to source expression. It is filled
 * either from a code map or by setExpression, and Hl7Mapper evaluates the expressions.
 */
package com.lanbelor.adapter.mapping.mdmss;

import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;

import java.util.LinkedHashMap;

/**
 * A named mapping of HL7 v2 message values to keys (e.g. XDS metadata or routing keys). Each key
 * has a source expression:
 * <ul>
 * <li><code>Terser:/PID-3-1</code> the value of that field of the message,</li>
 * <li><code>FacilityDomain:/MSH-4-1</code> the domain ID the global code map FacilityIDDomain gives
 * for the value of that field,</li>
 * <li>anything else is a constant.</li>
 * </ul>
 */
public class MdmToXdsMapCfg
{
	private final String name;
	/**
	 * Keys keep the order they were first put in, and toString and getMapping list them in that
	 * order. Putting a key again replaces its expression but keeps its position.
	 */
	private final LinkedHashMap<String, String> mapping = new LinkedHashMap<String, String>();

	public MdmToXdsMapCfg(String name)
	{
		this.name = name;
	}

	/** reads every item of the code map as key = item key, expression = item value */
	public MdmToXdsMapCfg(String name, CodeMap cm)
	{
		this(name);
		// If several items share a key, the expression of the last one read is kept.
		for (CodeItem ci : cm.values())
			mapping.put(ci.getKey(), ci.getValue());
	}

	public String getName()
	{
		return name;
	}

	/** @return the source expression of the key, null if the key is not mapped */
	public String getExpression(String key)
	{
		return mapping.get(key);
	}

	public void setExpression(String key, String expression)
	{
		mapping.put(key, expression);
	}

	/**
	 * The live map is returned, so changes made by the caller change this mapping.
	 */
	public LinkedHashMap<String, String> getMapping()
	{
		return mapping;
	}

	public String toString()
	{
		return "MdmToXdsMapCfg " + name + " " + mapping;
	}
}
