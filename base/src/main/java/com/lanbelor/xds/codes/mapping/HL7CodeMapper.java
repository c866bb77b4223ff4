/*
 * Eager singleton for the "hl7" map set, passing null as the second BaseCodeMapper argument like
 * the other plain mappers.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * The code maps of the HL7 v2 mappings (<code>&lt;configdir&gt;/codemaps/hl7/</code>).
 */
public class HL7CodeMapper extends BaseCodeMapper
{
	private static final HL7CodeMapper instance = new HL7CodeMapper();

	private HL7CodeMapper()
	{
		super("hl7", null);
	}

	public static HL7CodeMapper instance()
	{
		return instance;
	}
}
